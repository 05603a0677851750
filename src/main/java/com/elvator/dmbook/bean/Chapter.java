/*
 * Holds one chapter's identity, name, link, counts and owning Novel as a list item. getItem and
 * getSpeakString both return the name alone, so the list shows and speaks just the chapter name.
 */
package com.elvator.dmbook.bean;

import com.elvator.common.BaseItem2;

public class Chapter extends BaseItem2 {
    private int id;
    private String name;
    private String url;
    private int characterCount;
    private long size;
    private int num;
    /**
     * Back-reference to the owning book, while Novel.getDescription in turn reads the name of its
     * last chapter.
     */
    private Novel novel;

    public int getCharacterCount() {
        return characterCount;
    }

    public int getId() {
        return id;
    }

    @Override
    protected String getItem() {
        return name;
    }

    public String getName() {
        return name;
    }

    public Novel getNovel() {
        return novel;
    }

    public int getNum() {
        return num;
    }

    public long getSize() {
        return size;
    }

    @Override
    protected String getSpeakString() {
        return name;
    }

    public String getUrl() {
        return url;
    }

    public void setCharacterCount(int characterCount) {
        this.characterCount = characterCount;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setNovel(Novel novel) {
        this.novel = novel;
    }

    public void setNum(int num) {
        this.num = num;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public void setUrl(String url) {
        this.url = url;
    }
}

/*
 * Holds one crawled novel's text fields and builds display strings from them. getItem gives a
 * title line from name, author and status, and getDescription joins whichever of latest chapter,
 * update time and intro are set. getSpeakString combines the two with a full-width comma. The
 * getters and setters only store and return values, so every string reflects the fields at the
 * moment it is built.
 */
package com.elvator.newcrawler.bean;

import com.elvator.common.BaseItem2;

public class CrawlNovel extends BaseItem2 {

    private String author;
    private String chaptersUrl;
    private String downloadUrl;
    private String infoUrl;
    private String intro;
    private String lastChapter;
    private String lastUpdate;
    private String name;
    private String status;
    private String type;
    private String wordsCount;
    public String getAuthor() {
        return author;
    }

    public String getChaptersUrl() {
        return chaptersUrl;
    }

    /**
     * Each part gets its label, and a full-width comma is added only when something already
     * precedes it, so there is never a leading separator. For lastChapter "第十章", lastUpdate null
     * and intro "abc", the result is "最新章节：第十章，简介：abc".
     */
    @Override
    protected String getDescription() {
        StringBuilder builder = new StringBuilder();
        if (lastChapter != null) {
            builder.append("最新章节：");
            builder.append(lastChapter);
        }
        if (lastUpdate != null) {
            if (builder.length() > 0) {
                builder.append("，");
            }
            builder.append("更新时间：");
            builder.append(lastUpdate);
        }
        if (intro != null) {
            if (builder.length() > 0) {
                builder.append("，");
            }
            builder.append("简介：");
            builder.append(intro);
        }
        // Returns null rather than an empty string when all three fields are null, and
        // getSpeakString relies on that null. Fields that are empty but non-null still produce
        // their labels.
        return builder.length() > 0 ? builder.toString() : null;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getInfoUrl() {
        return infoUrl;
    }

    public String getIntro() {
        return intro;
    }

    /**
     * The name comes first, then "-author" and "[status]" only when those fields are non-null.
     * Name "A", author "B" and status "连载" give "A-B[连载]"; with no author the result is "A[连载]".
     */
    @Override
    protected String getItem() {
        StringBuilder builder = new StringBuilder();
        builder.append(name);
        if (author != null) {
            builder.append("-");
            builder.append(author);
        }
        if(status != null){
            builder.append("[");
            builder.append(status);
            builder.append("]");
        }
        return builder.toString();
    }

    public String getLastChapter() {
        return lastChapter;
    }

    public String getLastUpdate() {
        return lastUpdate;
    }

    public String getName() {
        return name;
    }

    @Override
    protected String getSpeakString() {
        // The null check keeps a dangling full-width comma off the end when there is nothing to
        // describe, so the result falls back to the bare item line.
        if (getDescription() != null) {
            return getItem() + "，" + getDescription();
        }
        else {
            return getItem();
        }
    }

    public String getStatus() {
        return status;
    }

    public String getType() {
        return type;
    }

    public String getWordsCount() {
        return wordsCount;
    }

    public void setAuthor(String author) {
        this.author = author;
    }

    public void setChaptersUrl(String chaptersUrl) {
        this.chaptersUrl = chaptersUrl;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public void setInfoUrl(String infoUrl) {
        this.infoUrl = infoUrl;
    }

    public void setIntro(String intro) {
        this.intro = intro;
    }

    public void setLastChapter(String lastChapter) {
        this.lastChapter = lastChapter;
    }

    public void setLastUpdate(String lastUpdate) {
        this.lastUpdate = lastUpdate;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setWordsCount(String wordsCount) {
        this.wordsCount = wordsCount;
    }

}

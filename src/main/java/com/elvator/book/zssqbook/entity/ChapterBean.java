package com.elvator.book.zssqbook.entity;

import com.elvator.common.BaseItem2;

/**
 * A chapter of the chapter package: its title, shown and spoken, and the link its text is fetched by.
 */
public class ChapterBean extends BaseItem2 {
    private String link;
    private String title;

    @Override
    protected String getItem() {
        return title;
    }

    public String getLink() {
        return link;
    }

    public void setLink(String link) {
        this.link = link;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}

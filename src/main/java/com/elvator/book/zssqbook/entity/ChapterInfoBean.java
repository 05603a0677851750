package com.elvator.book.zssqbook.entity;

/**
 * The text of one chapter; isValid tells whether the source serves it.
 */
public class ChapterInfoBean {
    private String content;
    private boolean isValid;

    public boolean isValid() {
        return isValid;
    }

    public void setValid(boolean isValid) {
        this.isValid = isValid;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }
}

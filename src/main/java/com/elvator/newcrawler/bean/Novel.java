package com.elvator.newcrawler.bean;

/**
 * A novel list of a crawled site, known by its id.
 */
public class Novel {
    private int id;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}

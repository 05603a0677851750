package com.elvator.newcrawler.bean;

/**
 * A category of a crawled site; nid is the id of its novel list.
 */
public class Cate {
    private int nid;

    public int getNid() {
        return nid;
    }

    public void setNid(int nid) {
        this.nid = nid;
    }
}

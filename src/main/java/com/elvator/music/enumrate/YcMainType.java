/*
 * Five top-level sections, each with a display label that getDescription returns.
 */
package com.elvator.music.enumrate;

public enum YcMainType {
    yc("原创"),
    fc("翻唱"),
    bz("伴奏"),
    bd("榜单"),
    gd("歌单");

    private String description;
    private YcMainType(String description){
        this.description=description;
    }

    public String getDescription() {
        return description;
    }
}

/*
 * Two ranking-list kinds, each carrying a display label that getDescription returns.
 */
package com.elvator.music.enumrate;

public enum QQRankType {
    top("巅峰榜"),
    global("全球榜");
    private String description;

    QQRankType(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}

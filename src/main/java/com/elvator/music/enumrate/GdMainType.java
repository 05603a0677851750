/*
 * Top-level playlist categories, each carrying a display label that getDescription returns; every
 * GdPartType constant points back to one of these.
 */
package com.elvator.music.enumrate;

public enum GdMainType {
    STYLE("风格"), EMOTION("情感"), SCENE("场景"), LANGUAGES("语种"), OTHER("其他");

    private String description;
    private GdMainType(String description){
        this.description=description;
    }

    public String getDescription() {
        return description;
    }
}

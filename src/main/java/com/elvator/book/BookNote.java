/*
 * Represents a marked span of book text, given by a start position and a length, with an optional
 * note. The text itself stays null until loadText reads it from a PageLayout, and it is cached
 * after that. The overridden display methods pick what to show: with a note, the note leads and a
 * 15-character excerpt of the text follows; without one, only the excerpt is used. compareTo
 * orders notes by their start position.
 */
package com.elvator.book;

import android.text.TextUtils;
import com.elvator.common.BaseItem2;

public class BookNote extends BaseItem2 {
    private String text;

    private int id;

    private int startPos;
    private int length;
    private String note;

    /**
     * Truncates to the first 15 characters, so a 40-character span yields characters 0 through 14;
     * shorter or null text is returned unchanged.
     */
    private String getShortText() {
        return this.text != null && this.text.length() > 15 ? this.text.substring(0, 15) : this.text;
    }

    public BookNote() {

    }

    public String getNote() {
        return this.note;
    }

    public String getText() {
        return this.text;
    }

    @Override
    public int compareTo(Object another) {
        return this.startPos - ((BookNote) another).getStartPos();
    }

    /**
     * Searches the loaded text first and falls back to the note only when the text is empty or
     * lacks the word.
     */
    public boolean contains(String word) {
        boolean ret = false;
        if (!TextUtils.isEmpty(this.text)) {
            ret = this.text.contains(word);
        }
        if (!ret && !TextUtils.isEmpty(this.note)) {
            return this.note.contains(word);
        }
        return ret;
    }

    public boolean hasNote() {
        return !TextUtils.isEmpty(this.note);
    }

    public void setNote(String note) {
        this.note = note;
    }

    /**
     * Reads the span at most once; a later call keeps the cached text even if a different layout
     * is passed.
     */
    public void loadText(PageLayout pageLayout) {
        if (this.text != null) {
            return;
        }
        this.text = pageLayout.readText(this.startPos, this.length);
    }

    @Override
    protected String getDescription() {
        return hasNote() ? getShortText() : null;
    }

    public int getId() {
        return this.id;
    }

    /**
     * With a note, the note becomes the item and the excerpt becomes the description; without one,
     * the excerpt is the item and the description is null.
     */
    @Override
    protected String getItem() {
        return hasNote() ? this.note : getShortText();
    }

    @Override
    protected String getSpeakString() {
        return hasNote() ? (this.note + "。\n" + getShortText()) : getShortText();
    }

    public int getStartPos() {
        return this.startPos;
    }

    public BookNote(int id, int startPos, int length, String note) {
        this.id = id;
        this.startPos = startPos;
        this.length = length;
        this.note = note;
    }
}

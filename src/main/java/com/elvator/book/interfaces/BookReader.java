/*
 * Sets out the operations of a book reader: moving between chapters, reporting page, position,
 * font size and encoding, saving bookmarks and receiving page and completion events, each with a
 * Context.
 */
package com.elvator.book.interfaces;

import android.content.Context;

public interface BookReader {
    public abstract String getBookName();
    public abstract boolean hasNext(Context context);
    /**
     * Loads the next chapter and reports it through the given ChapterHandler.
     */
    public abstract void next(Context context, ChapterHandler handler);

    public abstract void onComplete(Context context, int fontSize);

    public abstract void addBookMark(Context context, int position, int page, String text);

    public abstract void onPageChange(Context context, int page, int position, int fontSize);
    public abstract int getPage();
    public abstract int getFontSize();
    public abstract int getStartPos();
    public abstract String getEncode();
    public abstract void updateEncode(String encode);

}

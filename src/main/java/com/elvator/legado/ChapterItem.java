/*
 * Wraps one cached chapter as a list item whose shown text and spoken text are both the chapter
 * title.
 */
package com.elvator.legado;

import app.novel.db.BookCacheEntity;
import com.elvator.common.BaseItem2;

public class ChapterItem extends BaseItem2 {

    private BookCacheEntity chapter;

    /**
     * The chapter must be non-null, because both text methods dereference it.
     */
    public ChapterItem(BookCacheEntity chapter) {
        this.chapter = chapter;
    }

    public BookCacheEntity getChapter() {
        return chapter;
    }

    @Override
    protected String getItem() {
        return chapter.getChapterTitle();
    }

    @Override
    protected String getSpeakString() {
        return chapter.getChapterTitle();
    }

}

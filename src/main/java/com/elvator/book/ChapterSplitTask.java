/*
 * Splits a local book into chapters in the background when none are stored yet. doInBackground
 * lets the pager fill two lists, a recognized one and a fallback one. It stores whichever is
 * non-empty in the book's preferences, preferring the recognized list. It then appends those
 * chapters to the list it was given. On success the chapter menu opens; on failure the user hears
 * that the book has no chapters.
 */
package com.elvator.book;

import com.elvator.common.SpeechManager;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.LinkedList;
import java.util.List;

/**
 * Started by MainMenuCallback with the empty list from getBookChapters, which it fills as a side
 * effect.
 */
class ChapterSplitTask extends DefaultAsyncTask {
    final MainMenuCallback outer;
    final NavigableListDialog dialog;
    final BookInSelf self;
    final List list;
    /**
     * Chapters the pager recognized; tried first.
     */
    private final List<BookChapterItem> recognizedChapters = new LinkedList<>();
    /**
     * Chapters from the pager's second output list, used only when the first one stays empty.
     */
    private final List<BookChapterItem> fallbackChapters = new LinkedList<>();

    ChapterSplitTask(MainMenuCallback mainMenuCallback, NavigableListDialog dialog, BookInSelf self, List list) {
        this.outer = mainMenuCallback;
        this.dialog = dialog;
        this.self = self;
        this.list = list;
    }

    @Override
    public boolean onSuccess() {
        // Opens the chapter menu, which reads the book's chapters again and computes the page
        // count from them.
        outer.manager.showChapterMenu(dialog, self);
        return true;
    }

    @Override
    public boolean onFail(int result) {
        SpeechManager.getInstance().speakPriorityDefault("该书籍没有区分章节");
        return true;
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog task) {
        // One pass fills both lists; the checks below decide which list is kept.
        outer.pager.findChapters(recognizedChapters, fallbackChapters);
        // Recognized chapters win; the fallback list is ignored whenever this one has entries.
        if (!recognizedChapters.isEmpty()) {
            BookPreferences.insertChapters(outer.manager.reader, self.bookid, recognizedChapters);
            list.addAll(recognizedChapters);
            return 200;
        }
        if (!fallbackChapters.isEmpty()) {
            BookPreferences.insertChapters(outer.manager.reader, self.bookid, fallbackChapters);
            list.addAll(fallbackChapters);
            return 200;
        }
        // Neither list found anything, so nothing is stored and -1 marks the result as a failure.
        return -1;
    }
}

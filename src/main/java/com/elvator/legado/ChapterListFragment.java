/*
 * Shows a book's chapters ten per page, with a page-jump command, a load-more command and, when
 * following a reader, a current-chapter command; picking a chapter starts reading it. The first
 * constructor takes a chapter list from a book source and creates a LegadoNovelReader only on the
 * first chapter click. The second takes an existing reader, fills its blank metadata from
 * BookMetaStore, derives the starting page and watches the reader's record row through a
 * ContentObserver that must be unregistered on back or cancel. The page number and jump flag live
 * in the ReadPageState object fetched by book URL. ChapterPaging does the page arithmetic and
 * builds the chapter items.
 */
package com.elvator.legado;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.elvator.book.ReadingSession;
import com.elvator.book.R;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import app.booksource.BookSourceDetail;
import app.novel.db.BookCacheEntity;
import app.menu.Resumable;
import app.menu.StringResCommand;

/**
 * 分页显示小说的章节列表，选择某一章后开始阅读该章内容
 */
public class ChapterListFragment extends CommonListFragment implements IAsyncTask, Resumable {
    private final List<BookCacheEntity> chapters;
    /**
     * Always the same list as chapters. Paging and the click index lookup both use it.
     */
    private List<BookCacheEntity> filteredChapters;
    private final BookSourceDetail bookSource;
    private final String analyzeTrailingHeadersJson;
    private final String bookUrl;
    private final String bookName;
    private final String tocUrl;
    private LegadoNovelReader reader;
    private final ReadPageState pageState;
    /**
     * Computed once in a constructor and not updated if the list changes later.
     */
    private int pageCount;
    /**
     * Set only by the reader constructor. It marks that an existing reader is followed, which adds
     * the current-chapter item and sends chapter clicks to that reader.
     */
    private Uri recordUri;

    public ChapterListFragment(CommonListActivity activity, BookSourceDetail bookSource, String bookUrl, String bookName, List<BookCacheEntity> chapters,
                               String tocUrl, String analyzeTrailingHeadersJson) {
        super(activity);
        this.bookSource = bookSource;
        this.bookUrl = bookUrl;
        this.bookName = bookName;
        this.tocUrl = tocUrl;
        this.analyzeTrailingHeadersJson = analyzeTrailingHeadersJson;
        this.chapters = chapters;
        this.filteredChapters = chapters;
        this.pageState = ReadPageState.forBookUrl(bookUrl);
        Log.i("LFr_C2", "bookUrl=" + bookUrl + " state=" + pageState + " chapterHasJump(前)=" + pageState.chapterHasJump);
        this.pageCount = ChapterPaging.countPages(chapters.size());
        // Set to true before any list is built, so the page already in pageState is kept and
        // addPageItems lists every chapter on the page.
        this.pageState.chapterHasJump = true;
        Log.i("LFr_C2", "chapterHasJump(后)=true");
    }

    private void showPageJumpDialog() {
        ReadingSession.openPageJumpInputFromFragment(this, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String content) {
                // Non-numeric input makes Integer.valueOf throw NumberFormatException.
                int page = Integer.valueOf(content);
                Log.i("LFr_pageJump", "跳转到第" + page + "页");
                // A jump sets the flag, so the chosen page shows all ten chapters without hiding
                // the current one.
                pageState.chapterHasJump = true;
                pageState.page = page;
                refreshListView();
            }
        }, pageCount);
    }

    // 无后台任务，直接返回成功码
    @Override
    public Integer doInBackground(AsyncTaskDialog atd) {
        return 200;
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
        Log.i("LFr_fill", "currPage=" + pageState.page + " chapterHasJump=" + pageState.chapterHasJump + " maxPage=" + pageCount);
        // The stated ten items per page matches the fixed page size in ChapterPaging.
        String description = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + pageState.page + "页";
        items.add(new StringResCommand(R.string.chapter_jump, "页码跳转", description));
        // In reader mode this item sits at index 1, right after the jump command, and the change
        // observer depends on that position.
        if (recordUri != null) {
            items.add(new StringResCommand(R.string.chapter_cur, reader.currentChapterName(), mActivity.getString(R.string.chapter_cur)));
        }
        ChapterPaging.addPageItems(items, filteredChapters, pageState.page, pageState.chapterHasJump, reader);
        // Load-more appears only while pages remain. For example, 25 chapters give 3 pages, so it
        // shows on pages 1 and 2.
        if (pageState.page < pageCount) {
            items.add(new StringResCommand(R.string.loadmore, mActivity));
        }
    }

    @Override
    public String getPromptText() {
        return bookName != null ? "小说：" + bookName + " 章节列表" : "小说：章节列表";
    }

    // 监听阅读记录的变化，重新读取阅读器并更新当前章节项
    private ContentObserver changeObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Reads this reader's record rows, taking column 0 as the id, column 1 as JSON state
            // and column 2 as a class name. The last row that parses replaces reader.
            Cursor c = mActivity.getContentResolver().query(RecordProvider.myBooksUri, null, "_id=" + reader.getId(), null, null);
            while (c.moveToNext()) {
                int id = c.getInt(0);
                String info = c.getString(1);
                String clazz = c.getString(2);
                try {
                    reader = (LegadoNovelReader) JSON.parseObject(info, Class.forName(clazz));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                reader.setId(id);
            }
            c.close();
            List<BaseItem2> items = getListModel();
            // Updates only the title of the current-chapter command at index 1 and then calls
            // refreshModel instead of rebuilding the page.
            if (items.size() > 1 && items.get(1) instanceof StringResCommand) {
                StringResCommand src = (StringResCommand) items.get(1);
                if (src.cmdStrId == R.string.chapter_cur) {
                    src.cmdStr = reader.currentChapterName();
                    refreshModel();
                }
            }
        }
    };

    public ChapterListFragment(CommonListActivity activity, LegadoNovelReader reader) {
        super(activity);
        reader.setContext(activity);
        // Blank tocUrl or headers on the reader are filled from saved metadata. mergeMeta never
        // returns null, so meta can be read directly.
        BookMetaStore.BookMeta meta = BookMetaStore.mergeMeta(activity, reader.getBookUrl(), reader.getTocUrl(), reader.getAnalyzeTrailingHeadersJson());
        reader.setTocUrl(meta.tocUrl);
        reader.setAnalyzeTrailingHeadersJson(meta.analyzeTrailingHeadersJson);
        this.bookSource = null;
        this.bookUrl = reader.getBookUrl();
        this.bookName = reader.getBookName();
        this.tocUrl = meta.tocUrl;
        this.analyzeTrailingHeadersJson = meta.analyzeTrailingHeadersJson;
        this.chapters = reader.getChapterList();
        this.filteredChapters = chapters;
        this.reader = reader;
        this.pageState = ReadPageState.forBookUrl(bookUrl);
        Log.i("LFr_C3", "bookUrl=" + bookUrl + " state=" + pageState
                + " chapterHasJump=" + pageState.chapterHasJump
                + " readerChapter=" + reader.getCurChapterIndex()
                + " currPage(前)=" + pageState.page);
        // Without an earlier jump, the list opens on the page holding the reader's chapter. For
        // example, index 23 gives 23 / 10 + 1 = 3, the page for indices 20 to 29.
        if (!pageState.chapterHasJump) {
            pageState.page = reader.getCurChapterIndex() / 10 + 1;
            Log.i("LFr_C3", "初始化currPage=" + pageState.page);
        } else {
            Log.i("LFr_C3", "跳过初始化，保留currPage=" + pageState.page);
        }
        this.pageCount = ChapterPaging.countPages(filteredChapters.size());
        this.recordUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(reader.getId()));
        // Watches only this record URI, not its descendants.
        activity.getContentResolver().registerContentObserver(recordUri, false, changeObserver);
    }

    @Override
    public boolean isBackConfirm() {
        if (reader != null) {
            reader.cancel();
        }
        // Back stops the reader's work and the observer; onCanceled also unregisters.
        mActivity.getContentResolver().unregisterContentObserver(changeObserver);
        return false;
    }

    @Override
    public void onCanceled() {
        mActivity.getContentResolver().unregisterContentObserver(changeObserver);
        mActivity.back();
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Clicks are ignored while the reader loads, and isReaderLoading announces this by speech.
        if (ChapterPaging.isReaderLoading(reader)) {
            return;
        }
        if (item.cmdStrId == R.string.chapter_jump) {
            showPageJumpDialog();
        } else if (item.cmdStrId == R.string.loadmore) {
            // fillListView builds only the page in pageState, so this moves to the next page
            // instead of appending to the current one.
            pageState.chapterHasJump = true;
            pageState.page++;
            Log.i("LFr_loadmore", "currPage=" + pageState.page);
            refreshListView();
        } else if (item.cmdStrId == R.string.chapter_cur) {
            if (reader != null) {
                // The current-chapter command resumes reading from the reader's own position.
                reader.next(mActivity, null);
            }
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (ChapterPaging.isReaderLoading(reader)) {
            return;
        }
        ChapterItem chapterItem = (ChapterItem) item;
        // The index comes from BookCacheEntity equality and is an index into the full chapter
        // list, because filteredChapters is that list.
        int idx = filteredChapters.indexOf(chapterItem.getChapter());
        // In reader mode this branch is always taken, because the reader constructor sets both
        // recordUri and reader.
        if (recordUri != null && reader != null) {
            reader.setNextChapterIndex(idx);
            reader.next(mActivity, null);
            return;
        }
        // Reached only through the first constructor, where bookSource is set. Each click here
        // builds a new reader over the whole list, from the chosen chapter to the last one.
        reader = new LegadoNovelReader(bookSource, bookName, bookUrl, chapters, idx, chapters.size() - 1, tocUrl, analyzeTrailingHeadersJson);
        reader.setContext(mActivity);
        reader.setWebSite(bookSource.getName());
        reader.next(mActivity, null);
    }

    @Override
    public boolean onFail(int stringId) {
        mActivity.back();
        return false;
    }

    @Override
    public void onResume() {
        Log.i("LFr_onResume", "从阅读页面返回，刷新列表 currPage=" + pageState.page);
        // Rebuilds the list after returning from reading, using the page held in pageState.
        refreshFragment();
    }

    @Override
    public void onRightFling() {
        showPageJumpDialog();
    }

    @Override
    public boolean onSuccess() {
        refreshListView();
        return false;
    }
}

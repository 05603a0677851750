/*
 * Reads a web novel chapter by chapter through a Legado book source: ChapterLoader supplies the
 * chapter list and LegadoBridge fetches each chapter's text from the source JSON, chapter link,
 * book URL, TOC URL and trailing-header JSON. next is the entry point; it makes sure the list
 * exists, then either serves text already fetched by preLoad or starts a ChapterLoadTask, and both
 * paths report through the base class's onChapterContentLoadSuccess or onChapterContentLoadFail.
 * nextChapterIndex, content and title are shared by the caller, the task and the preload thread. A
 * blank TOC URL or header JSON is filled from BookMetaStore before each network load.
 */
package com.elvator.legado;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.evlelix.legado.booksource.LegadoBridge;

import app.booksource.BookSourceDetail;
import app.novel.db.BookCacheEntity;
import chapterloader.ChapterLoader;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Executors;

/**
 * Legado 网络小说阅读器。
 */
public class LegadoNovelReader extends NetNovelRead {

    private String sourceName;
    private String sourceJson;
    private String bookUrl;
    private String tocUrl;
    private String analyzeTrailingHeadersJson;
    /**
     * Last chapter index of the requested range, inclusive; serialized with the reader.
     */
    @JSONField(serialize = true)
    private int endChapter;
    private int startChapterIndex;
    /**
     * Left out of both JSON and Java serialization, so a restored reader starts with no list and
     * rebuilds it through loadChapterListIfNeeded once a context is set.
     */
    @JSONField(serialize = false)
    private transient List<BookCacheEntity> chapterList;
    private String currentChapterName = "";
    /**
     * Most recent content task; isLoading and cancel look only at this one.
     */
    private ChapterLoadTask requestTask;
    private int chapterTotalCount;

    /**
     * Written together under the instance lock; next uses them only when preLoadChapterIndex
     * equals nextChapterIndex and both strings are non-empty.
     */
    protected String preLoadContent;
    protected int preLoadChapterIndex;
    protected String preLoadTitle;

    public LegadoNovelReader() {
    }

    public LegadoNovelReader(BookSourceDetail bookSourceDetail, String bookName, String bookUrl,
                             List<BookCacheEntity> chapterList,
                             int startChapterPos, int endChapterPos) {
        this(bookSourceDetail, bookName, bookUrl, chapterList, startChapterPos, endChapterPos, null, null);
    }

    /**
     * Reading starts at startChapterPos; resetChapterInfo then takes that chapter's title and the
     * list size when the index lies inside the list.
     */
    public LegadoNovelReader(BookSourceDetail bookSourceDetail, String bookName, String bookUrl,
                             List<BookCacheEntity> chapterList,
                             int startChapterPos, int endChapterPos,
                             String tocUrl, String analyzeTrailingHeadersJson) {
        Log.i("LegadoNovelReader", "LegadoNovelReader: " + startChapterPos + "  " + endChapterPos);
        this.sourceName = bookSourceDetail.getName();
        this.sourceJson = bookSourceDetail.getSourceJson();
        this.bookUrl = bookUrl;
        this.tocUrl = tocUrl;
        this.analyzeTrailingHeadersJson = analyzeTrailingHeadersJson;
        this.chapterList = chapterList;
        this.startChapterIndex = startChapterPos;
        this.nextChapterIndex = startChapterPos;
        this.endChapter = endChapterPos;
        this.bookName = bookName;
        resetChapterInfo();
    }

    /**
     * Updates nothing when the list is null or the index is past its end, so the previous name and
     * count stay (count is 0 until a list arrives).
     */
    private void resetChapterInfo() {
        if (chapterList != null && nextChapterIndex < chapterList.size()) {
            this.currentChapterName = chapterList.get(nextChapterIndex).getChapterTitle();
            this.chapterTotalCount = chapterList.size();
        }
    }

    public void setChapterList(List<BookCacheEntity> chapterList) {
        this.chapterList = chapterList;
        resetChapterInfo();
    }

    public String getSourceJson() {
        return sourceJson;
    }

    public void setSourceJson(String sourceJson) {
        this.sourceJson = sourceJson;
    }

    public String getBookUrl() {
        return bookUrl;
    }

    public void setBookUrl(String bookUrl) {
        this.bookUrl = bookUrl;
    }

    public String getTocUrl() {
        return tocUrl;
    }

    public void setTocUrl(String tocUrl) {
        this.tocUrl = tocUrl;
    }

    public String getAnalyzeTrailingHeadersJson() {
        return analyzeTrailingHeadersJson;
    }

    public void setAnalyzeTrailingHeadersJson(String analyzeTrailingHeadersJson) {
        this.analyzeTrailingHeadersJson = analyzeTrailingHeadersJson;
    }

    public int getEndChapter() {
        return endChapter;
    }

    public void setEndChapter(int endChapter) {
        this.endChapter = endChapter;
    }

    public int getStartChapterIndex() {
        return startChapterIndex;
    }

    public void setStartChapterIndex(int startChapterIndex) {
        this.startChapterIndex = startChapterIndex;
    }

    public String getCurrentChapterName() {
        return currentChapterName;
    }

    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    /**
     * Loads lazily using the context field; before setContext or next it may still return null or
     * an empty list.
     */
    public List<BookCacheEntity> getChapterList() {
        if (chapterList == null || chapterList.isEmpty()) {
            loadChapterListIfNeeded(context);
        }
        return chapterList;
    }

    public void setChapterTotalCount(int chapterTotalCount) {
        this.chapterTotalCount = chapterTotalCount;
    }

    /**
     * Keeps currentChapterName in step with the new index.
     */
    @Override
    public void setNextChapterIndex(int nextChapterIndex) {
        super.setNextChapterIndex(nextChapterIndex);
        resetChapterInfo();
    }

    public void setSourceName(String sourceName) {
        this.sourceName = sourceName;
    }

    public String getSourceName() {
        return sourceName;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Prefetches the chapter at the current nextChapterIndex on a plain thread, but only for
     * content reading and only while hasNext holds.
     */
    private void preLoad() {
        if (!forContentRead) {
            return;
        }

        // Claims the slot first, so an older preload thread finishing later sees a different index
        // and discards its result.
        synchronized (this) {
            preLoadChapterIndex = nextChapterIndex;
            preLoadTitle = null;
            preLoadContent = null;
        }
        final int loadIndex = nextChapterIndex;

        if (hasNext(context)) {
            Thread thread = new Thread() {
                @Override
                public void run() {
                    // 最多尝试 5 次，失败后间隔 1 秒重试
                    int preLoadCount = 0;
                    // Up to five attempts with a one-second pause after each failure; once
                    // preLoadCount reaches 5 the condition fails and the loop exits without
                    // storing anything.
                    while (true) {
                        try {
                            if (chapterList != null
                                    && preLoadCount < 5
                                    && loadIndex < chapterList.size()) {
                                BookCacheEntity chapterEntity = chapterList.get(loadIndex);
                                // The title and stripped content are stored together, and only
                                // while this thread's index is still the preload index.
                                ensureLegadoReadMeta(context);
                                String loaded = LegadoBridge.loadLegadoChapterContentSync(
                                        sourceJson,
                                        chapterEntity.getChapterLink(),
                                        bookUrl,
                                        tocUrl,
                                        analyzeTrailingHeadersJson);
                                loaded = LegadoBridge.stripLegadoDisplayText(loaded);
                                synchronized (LegadoNovelReader.this) {
                                    // Example: a thread started for chapter 7 finishes after a
                                    // newer preLoad set the index to 8; its text is dropped.
                                    if (loadIndex == preLoadChapterIndex) {
                                        preLoadTitle = chapterEntity.getChapterTitle();
                                        preLoadContent = loaded;
                                    }
                                }
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                Thread.sleep(1000);
                            } catch (InterruptedException e1) {
                                e1.printStackTrace();
                            }
                            preLoadCount++;
                        }
                    }
                }
            };
            thread.start();
        }
    }

    /**
     * Synchronized so concurrent callers do not both fetch; a null context, a failed load or an
     * already filled list leaves chapterList as it was.
     */
    private synchronized void loadChapterListIfNeeded(Context context) {
        if (chapterList == null || chapterList.isEmpty()) {
            if (context != null) {
                try {
                    ensureLegadoReadMeta(context);
                    chapterList = ChapterLoader.getInstance(context).loadChapters(
                            bookUrl,
                            sourceJson,
                            null,
                            null,
                            tocUrl
                    );
                    if (chapterList != null && !chapterList.isEmpty()) {
                        chapterTotalCount = chapterList.size();
                        Log.d("LegadoNovelReader", "Loaded " + chapterTotalCount
                                + " chapters from network for book: " + bookName);
                    }
                } catch (Exception e) {
                    Log.e("LegadoNovelReader", "Failed to load chapter list: " + e.getMessage());
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Fills only blank values from the stored meta for bookUrl; returns early when both are
     * already set or no meta exists.
     */
    private void ensureLegadoReadMeta(Context context) {
        if (context == null || TextUtils.isEmpty(bookUrl)) {
            return;
        }
        if (!TextUtils.isEmpty(tocUrl) && !TextUtils.isEmpty(analyzeTrailingHeadersJson)) {
            return;
        }
        BookMetaStore.BookMeta meta = BookMetaStore.getMeta(context, bookUrl);
        if (meta == null) {
            return;
        }
        if (TextUtils.isEmpty(tocUrl) && !TextUtils.isEmpty(meta.tocUrl)) {
            tocUrl = meta.tocUrl;
        }
        if (TextUtils.isEmpty(analyzeTrailingHeadersJson) && !TextUtils.isEmpty(meta.analyzeTrailingHeadersJson)) {
            analyzeTrailingHeadersJson = meta.analyzeTrailingHeadersJson;
        }
    }

    /**
     * This reader keeps no encoding, font size or start position, so these return fixed defaults.
     */
    @Override
    public String getEncode() {
        return null;
    }

    @Override
    public int getFontSize() {
        return 0;
    }

    @Override
    public int getStartPos() {
        return 0;
    }

    /**
     * Progress within the range, e.g. start 10 and next 13 gives 3.
     */
    @Override
    public int getDownloadCurChapterIndex() {
        return nextChapterIndex - startChapterIndex;
    }

    /**
     * Size of the inclusive range, e.g. start 10 and end 19 gives 10.
     */
    @Override
    public int getDownloadChapterTotalCount() {
        return endChapter - startChapterIndex + 1;
    }

    @Override
    public int getCurChapterIndex() {
        return nextChapterIndex;
    }

    @Override
    public int getChapterTotalCount() {
        return chapterTotalCount;
    }

    @Override
    public String currentChapterName() {
        return currentChapterName;
    }

    /**
     * Ignores position, page and text and records the reader object itself.
     */
    @Override
    public void addBookMark(Context context, int position, int page, String text) {
        RecordProvider.addRecord(context, this);
    }

    @Override
    public int getPage() {
        return 1;
    }

    @Override
    public void onComplete(Context context, int fontSize) {
    }

    @Override
    public void onPageChange(Context context, int page, int position, int fontSize) {
    }

    @Override
    public void updatePageCount(int totalPages) {
    }

    @Override
    public void updateEncode(String encode) {
    }

    /**
     * Exceptions are only printed, so callers must handle a null or empty result.
     */
    @Override
    public List<BookCacheEntity> syncChapters() {
        try {
            if (context != null) {
                loadChapterListIfNeeded(context);
            }
            if (chapterList == null || chapterList.isEmpty()) {
                Log.e("LegadoNovelReader", "syncChapters: chapterList is null or empty");
            }
            resetChapterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapterList;
    }

    /**
     * Stores the context and handler first because the task, preload and meta lookup all read
     * these fields.
     */
    @Override
    public void next(Context context, ChapterHandler chapterHandler) {
        this.context = context;
        this.nextHandler = chapterHandler;

        loadChapterListIfNeeded(context);

        if (chapterList == null || chapterList.isEmpty()) {
            Fusion.syncForceTTS("章节列表为空");
            return;
        }
        // Only one content task runs at a time; a repeated request is dropped, with a spoken
        // notice only in content-reading mode.
        if (isLoading()) {
            if (forContentRead) {
                Fusion.syncForceTTS("正在加载章节内容");
            }
            return;
        }

        // Fast path: uses prefetched text and immediately starts prefetching the next chapter.
        if (preLoadChapterIndex == nextChapterIndex
                && !TextUtils.isEmpty(preLoadContent)
                && !TextUtils.isEmpty(preLoadTitle)) {
            content = preLoadContent;
            title = preLoadTitle;
            currentChapterName = title;
            onChapterContentLoadSuccess();
            preLoad();
        } else {
            requestTask = new ChapterLoadTask();
            // Each request runs on a newly created cached thread pool.
            requestTask.executeOnExecutor(Executors.newCachedThreadPool(), new String[0]);
        }
    }

    @Override
    public boolean isLoading() {
        return requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void cancel() {
        if (isLoading()) {
            requestTask.cancel(true);
        }
    }

    /**
     * When the list is longer than endChapter + 1 the range end is ignored, e.g. 100 chapters with
     * end 49 still allows index 80; otherwise, e.g. 50 chapters with end 49, the index must be at
     * most 49 and below 50.
     */
    @Override
    public boolean hasNext(Context context) {
        loadChapterListIfNeeded(context);

        boolean hasNext = false;
        if (chapterTotalCount > endChapter + 1) {
            if (nextChapterIndex < chapterTotalCount) {
                hasNext = true;
            }
        } else {
            if (nextChapterIndex < chapterTotalCount && nextChapterIndex <= endChapter) {
                hasNext = true;
            }
        }
        return hasNext;
    }

    /**
     * Fetches the chapter at nextChapterIndex in the background and returns 200 on success or -1
     * when the list is empty, the index is out of range or retries end.
     */
    private class ChapterLoadTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            Integer ret = -1;
            // Six failed attempts, one second apart, pass before the network check, since the
            // check runs only once the count has reached 0.
            int retryCount = 5;
            while (!isCancelled()) {
                try {
                    if (chapterList == null || chapterList.isEmpty()) {
                        chapterList = syncChapters();
                    }
                    if (chapterList != null && !chapterList.isEmpty() && nextChapterIndex < chapterList.size()) {
                        BookCacheEntity chapterEntity = chapterList.get(nextChapterIndex);
                        currentChapterName = chapterEntity.getChapterTitle();
                        title = chapterEntity.getChapterTitle();
                        ensureLegadoReadMeta(context);
                        content = LegadoBridge.loadLegadoChapterContentSync(
                                sourceJson,
                                chapterEntity.getChapterLink(),
                                bookUrl,
                                tocUrl,
                                analyzeTrailingHeadersJson);
                        content = LegadoBridge.stripLegadoDisplayText(content);
                        ret = 200;
                        break;
                    }

                    ret = -1;
                    break;
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the check URL (from a system property, with a built-in default) connects,
                    // the task gives up with -1; if not, the count resets and retries go on until
                    // cancelled.
                    if (retryCount <= 0) {
                        // 重试用尽后检查网络：网络可用则放弃，不可用则重新开始重试
                        try {
                            URL url = new URL(System.getProperty("net.check.url", "https://www.baidu.com/"));
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.connect();
                            conn.disconnect();
                            ret = -1;
                            break;
                        } catch (IOException e1) {
                            e1.printStackTrace();
                            retryCount = 5;
                            continue;
                        }
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e1) {
                        e1.printStackTrace();
                    }
                    retryCount--;
                }
            }
            return ret;
        }

        @Override
        protected void onPostExecute(Integer integer) {
            // Prefetching follows only a successful load in content-reading mode.
            if (integer == 200) {
                onChapterContentLoadSuccess();
                if (forContentRead) {
                    preLoad();
                }
            } else {
                onChapterContentLoadFail();
            }
        }
    }
}

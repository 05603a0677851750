/*
 * Reads a crawled web novel chapter by chapter, fetching chapter lists and text through
 * ChapterParser and keeping one chapter prefetched. next either serves the prefetched chapter when
 * it matches nextChapterIndex, or cancels any running ChapterLoadTask and starts a new one. After
 * either path succeeds, preLoad fetches the chapter at nextChapterIndex on a plain thread. The
 * prefetch fields are written under this object's lock, and preLoadChapterIndex lets stale
 * prefetches be discarded. resetChapterInfo keeps currentChapterName and chapterTotalCount in step
 * whenever the list or the index changes.
 */
package com.elvator.newcrawler;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.SpeakManager;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.newcrawler.bean.CrawlNovel;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.Executors;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

public class CrawlNovelReader extends NetNovelRead {

    private ChapterLoadTask requestTask;

    private String currentChapterName = "";

    private Chapter chapter;

    /**
     * Left out when fastjson serializes this object; if it is null, ChapterLoadTask fetches it
     * again through syncChapters.
     */
    @JSONField(serialize = false)
    private List<CrawlChapter> crawlChapters;

    /**
     * The prefetched chapter and the index it belongs to; they are written under this object's
     * lock and cleared together whenever a new prefetch begins.
     */
    protected String preLoadTitle;
    protected String preLoadContent;
    protected int preLoadChapterIndex;

    private void preLoad() {
        // The new index is claimed before the thread starts, so an older prefetch thread, which
        // still carries its own loadIndex, discards its result.
        synchronized (this) {
            preLoadChapterIndex = nextChapterIndex;
            preLoadTitle = null;
            preLoadContent = null;
        }
        final int loadIndex = nextChapterIndex;
        if (hasNext(context)) {
            new Thread() {
                @Override
                public void run() {
                    // Up to five attempts, with a one-second pause after each failure; the first
                    // success ends the loop.
                    for (int i = 0; i < 5; i++) {
                        try {
                            CrawlChapter crawlChapter = crawlChapters.get(loadIndex);
                            // The title and content are stored together, and only while this
                            // thread's index is still the prefetch index.
                            String loaded = ChapterParser.fetchContent(crawlChapter, chapter);
                            synchronized (CrawlNovelReader.this) {
                                // Example: a prefetch for index 4 that finishes after a later
                                // preLoad has set the prefetch index to 5 is dropped.
                                if (loadIndex == preLoadChapterIndex) {
                                    preLoadTitle = crawlChapter.getName();
                                    preLoadContent = loaded;
                                }
                            }
                            break;
                        } catch (Exception e) {
                            e.printStackTrace();
                            try {
                                sleep(1000);
                            } catch (InterruptedException ee) {
                                ee.printStackTrace();
                            }
                        }
                    }
                }
            }.start();
        }
    }

    public Chapter getChapter() {
        return chapter;
    }

    public void setChapter(Chapter chapter) {
        this.chapter = chapter;
    }

    private CrawlNovel crawlNovel;

    private int chapterTotalCount;

    public CrawlNovelReader() {
    }

    private void resetChapterInfo() {
        // A missing list or an index past the end leaves the previous name and count in place.
        if (crawlChapters != null && nextChapterIndex < crawlChapters.size()) {
            currentChapterName = crawlChapters.get(nextChapterIndex).getName();
            chapterTotalCount = crawlChapters.size();
        }
    }

    public CrawlNovelReader(Chapter chapter, CrawlNovel crawlNovel, List<CrawlChapter> crawlChapters, int nextChapterIndex) {
        this.chapter = chapter;
        this.bookName = crawlNovel.getName();
        this.crawlChapters = crawlChapters;
        this.nextChapterIndex = nextChapterIndex;
        this.crawlNovel = crawlNovel;
        resetChapterInfo();
    }

    @Override
    public boolean isLoading() {
        // Only a task that exists and has not reached FINISHED counts as loading.
        return requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public String currentChapterName() {
        return currentChapterName;
    }

    @Override
    public boolean hasNext(Context context) {
        // chapterTotalCount stays 0 until resetChapterInfo or setChapterTotalCount sets it, so
        // without a chapter list this reports no next chapter.
        return nextChapterIndex < chapterTotalCount;
    }

    @Override
    public void next(Context context, ChapterHandler h) {
        this.context = context;
        this.nextHandler = h;
        // While a load is running for reading, a spoken notice is given instead of a second
        // request; the wording depends on whether a handler was passed.
        if (isLoading() && forContentRead) {
            SpeakManager.getInstance().speakDefault(h == null ? "正在加载章节内容" : "正在加载下一个章节");
            return;
        }
        // The prefetch is used only if it belongs to this exact index and both the title and the
        // content arrived. For example, prefetch index 7 with nextChapterIndex 7 is served at
        // once, and a new prefetch starts.
        if (preLoadChapterIndex == nextChapterIndex && !TextUtils.isEmpty(preLoadContent) && !TextUtils.isEmpty(preLoadTitle)) {
            this.title = preLoadTitle;
            this.content = preLoadContent;
            this.currentChapterName = preLoadTitle;
            onChapterContentLoadSuccess();
            preLoad();
        } else {
            // Any running load is cancelled first, so the older task is stopped before the new one
            // starts writing title and content.
            cancel();
            requestTask = new ChapterLoadTask();
            // Each call runs the task on its own newly created cached pool.
            requestTask.executeOnExecutor(Executors.newCachedThreadPool());
        }
    }

    @Override
    public void cancel() {
        if (isLoading()) {
            requestTask.cancel(true);
        }
    }

    private class ChapterLoadTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... voids) {
            // Trace: failures take retryCount through 5, 4, 3, 2 and 1, each followed by a
            // one-second pause, so the sixth failure reaches the connectivity check. If the site
            // is reachable, the result is -1; if not, the count resets and the loop goes on until
            // the task is cancelled.
            int retryCount = 5;
            while (!isCancelled()) {
                try {
                    // A list that is missing, for example after deserialization, is fetched here
                    // first; if syncChapters leaves it null, get throws and the attempt falls into
                    // the retry path.
                    if (crawlChapters == null) {
                        crawlChapters = syncChapters();
                    }
                    CrawlChapter itm = crawlChapters.get(nextChapterIndex);
                    currentChapterName = itm.getName();
                    title = itm.getName();
                    content = ChapterParser.fetchContent(itm, chapter);
                    return 200;
                } catch (HttpStatusException hse) {
                    hse.printStackTrace();
                    // A 404 fails at once without retrying; other HTTP status codes go through the
                    // retry path.
                    if (hse.getStatusCode() == 404) {
                        return -1;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (retryCount-- > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException ie) {
                        ie.printStackTrace();
                    }
                } else {
                    // Network reachable: give up; otherwise start a new round of retries
                    try {
                        // Fetching a public site only probes connectivity; its content is ignored.
                        Jsoup.connect("https://www.baidu.com/").get();
                        break;
                    } catch (IOException e1) {
                        e1.printStackTrace();
                        retryCount = 5;
                    }
                }
            }

            return -1;

        }

        @Override
        protected void onPostExecute(Integer result) {
            // Only 200 from doInBackground counts as success, and only then does prefetching
            // start.
            if (result.intValue() == 200) {
                onChapterContentLoadSuccess();
                preLoad();
            } else {
                onChapterContentLoadFail();
            }
        }
    }

    /**
     * These are fixed values: each chapter is read as a single page starting at position 0, with
     * no encoding or font size kept.
     */
    @Override
    public int getPage() {
        return 1;
    }

    @Override
    public int getStartPos() {
        return 0;
    }

    @Override
    public String getEncode() {
        return null;
    }

    @Override
    public int getFontSize() {
        return 0;
    }


    @Override
    public void onPageChange(Context context, int page, int position, int fontSize) {

    }

    @Override
    public void onComplete(Context context, int fontSize) {

    }

    @Override
    public void addBookMark(Context context, int position, int page, String text) {
        // Position, page and text are not used; the record is built from this reader.
        RecordProvider.addRecord(context, this);
    }

    @Override
    public void updatePageCount(int pageCount) {

    }

    @Override
    public void updateEncode(String encode) {

    }

    @Override
    public List<CrawlChapter> syncChapters() {
        try {
            // Failures are printed and swallowed, so the previous list, possibly null, is
            // returned.
            crawlChapters = ChapterParser.fetchChapterList(crawlNovel, chapter);
            resetChapterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crawlChapters;
    }

    @Override
    public void setNextChapterIndex(int pos) {
        super.setNextChapterIndex(pos);
        // Refreshes the name and count for the new index; an out-of-range index keeps the old
        // values.
        resetChapterInfo();
    }

    @Override
    public int getChapterTotalCount() {
        return chapterTotalCount;
    }

    @Override
    public int getCurChapterIndex() {
        return nextChapterIndex;
    }

    public CrawlNovel getCrawlNovel() {
        return crawlNovel;
    }

    public void setCrawlNovel(CrawlNovel crawlNovel) {
        this.crawlNovel = crawlNovel;
    }

    public String getCurrentChapterName() {
        return currentChapterName;
    }

    public void setCrawlChapters(List<CrawlChapter> crawlChapters) {
        this.crawlChapters = crawlChapters;
        // Replacing the list also refreshes the name and count derived from it.
        resetChapterInfo();
    }

    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    public void setChapterTotalCount(int chapterTotalCount) {
        this.chapterTotalCount = chapterTotalCount;
    }

    public List<CrawlChapter> getCrawlChapters() {
        return crawlChapters;
    }
}

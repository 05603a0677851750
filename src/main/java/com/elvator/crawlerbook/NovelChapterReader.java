/*
 * Reads a crawled web novel one chapter at a time: it holds the chapter list, the next index and a
 * crawl strategy, and loads one chapter's text in a background task. next() replaces any running
 * ChapterContentTask. The task fetches the chapter list when it is absent, gets the content
 * through crawlerStrategy, retries on failure and then reports success or failure through
 * inherited callbacks. The reader is saved as JSON through RecordProvider, and fastjson calls
 * setters when parsing it back, so setStrategy and the deprecated setters rebuild crawlerStrategy.
 * resetChapterInfo must run after the list or the index changes to keep currentChapterName and
 * chapterTotalCount in step.
 */
package com.elvator.crawlerbook;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.SpeechManager;
import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.strategys.BaseCrawlStrategy;
import com.elvator.crawlerbook.strategys.CRAWLER_STRATEGY;

import java.io.IOException;
import java.util.List;

import org.jsoup.HttpStatusException;
import org.jsoup.Jsoup;

/**
 * 网络小说章节阅读器
 */
public class NovelChapterReader extends NetNovelRead {
    /**
     * Persisted form of the strategy; setStrategy turns it back into a live crawlerStrategy
     * instance.
     */
    private CRAWLER_STRATEGY strategy;
    private CrawlNovel crawlNovel;
    @Deprecated
    private String crawlerStrategyJsonStr;
    @Deprecated
    private String crawlerStrategyClassName;
    private BaseCrawlStrategy crawlerStrategy;

    private String currentChapterName = "";
    /**
     * Set only from the list size in resetChapterInfo or by its setter; hasNext compares the next
     * index against it.
     */
    private int chapterTotalCount; // 章节数目
    private ChapterContentTask requestTask;

    @JSONField(serialize = false)
    private List<CrawlChapter> crawlChapters;

    public NovelChapterReader() {
    }

    public NovelChapterReader(BaseCrawlStrategy crawlerStrategy, CrawlNovel novel, List<CrawlChapter> crawlChapters,
                              int nextChapterIndex) {
        this.crawlerStrategy = crawlerStrategy;
        // The book name comes from the strategy's own novel, not from the novel argument.
        bookName = crawlerStrategy.getNovel().getNovelName();
        this.crawlChapters = crawlChapters;
        this.nextChapterIndex = nextChapterIndex;
        // Maps the strategy's class back to its enum entry so the choice survives saving.
        strategy = CRAWLER_STRATEGY.getStrategyByClass(crawlerStrategy.getClass());
        crawlNovel = novel;
        resetChapterInfo();
    }

    private void resetChapterInfo() {
        // An out-of-range index, such as one equal to the size after the last chapter, keeps the
        // previous name and count.
        if ((crawlChapters != null) && (nextChapterIndex < crawlChapters.size())) {
            currentChapterName = crawlChapters.get(nextChapterIndex).getName();
            chapterTotalCount = crawlChapters.size();
        }
    }

    @Deprecated
    private void resetCrawlerStrategy() {
        try {
            crawlerStrategy = (BaseCrawlStrategy) JSON.parseObject(crawlerStrategyJsonStr,
                    Class.forName(crawlerStrategyClassName));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void addBookMark(Context _context, int position, int page, String text) {
        // Position, page and text are ignored; the whole reader is stored as the record.
        RecordProvider.addRecord(_context, this);
    }

    @Override
    public String currentChapterName() {
        return currentChapterName;
    }

    @Override
    public void cancel() {
        // Checking isLoading first means a null requestTask is never touched.
        if (isLoading()) {
            requestTask.cancel(true);
        }
    }

    @Override
    public boolean hasNext(Context _context) {
        return nextChapterIndex < chapterTotalCount;
    }

    private class ChapterContentTask extends AsyncTask<String, Integer, Integer> {
        @Override
        protected Integer doInBackground(String... params) {
            // Up to five failed attempts are each followed by a one-second pause (retryCount 5
            // down to 1). On the sixth failure the loop probes a public site: if that probe fails
            // the network is taken as down and the count resets to 5; if it succeeds the load
            // gives up with -1. A 404 and cancellation also end with -1.
            int retryCount = 5;
            while (!isCancelled()) {
                try {
                    if (crawlChapters == null) {
                        crawlChapters = syncChapters();
                    }
                    CrawlChapter chapter = crawlChapters.get(nextChapterIndex);
                    // Fills the inherited title and content fields that the success path reads.
                    title = crawlChapters.get(nextChapterIndex).getName();
                    content = crawlerStrategy.getContent(chapter);
                    return 200;
                } catch (HttpStatusException e) {
                    e.printStackTrace();
                    if ((e.getStatusCode() == 404)) {
                        return -1;
                    }
                } catch (Exception e1) {
                    e1.printStackTrace();
                }
                if (retryCount-- > 0) {
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {
                    // 重试用尽后检测网络：网络不通则重新计数继续重试，网络正常则放弃加载
                    try {
                        Jsoup.connect("http://www.baidu.com/").get();
                    } catch (IOException e) {
                        e.printStackTrace();
                        retryCount = 5;
                        continue;
                    }
                    break;
                }
            }
            return -1;
        }

        @Override
        protected void onPostExecute(Integer result) {
            // Runs on the main thread after a finished, uncancelled run and routes to the
            // inherited success or failure handler.
            if (result == 200) {
                onChapterContentLoadSuccess();
            } else {
                onChapterContentLoadFail();
            }
        }
    }

    /**
     * Chapters are not paged, so encoding, font size, page and start position report fixed values.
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
    public int getPage() {
        return 1;
    }

    @Override
    public int getStartPos() {
        return 0;
    }

    @Override
    public boolean isLoading() {
        // Loading means a task has been started and has not reached FINISHED.
        return requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void next(Context _context, ChapterHandler _handler) {
        context = _context;
        nextHandler = _handler;
        // A repeat request during a load only gets a spoken prompt when forContentRead is set.
        // Otherwise any running task is cancelled and a new task replaces requestTask.
        if (isLoading() && forContentRead) {
            SpeechManager.getInstance()
                    .speakDefault(_handler == null ? "正在加载章节内容" : "正在加载下一个章节");
        } else {
            cancel();
            (requestTask = new ChapterContentTask()).execute();
        }
    }

    @Override
    public void onComplete(Context _context, int fontSize) {
    }

    @Override
    public void onPageChange(Context context, int page, int position, int fontSize) {}

    /**
     * Allows the count to be restored from saved JSON while crawlChapters is still null.
     */
    public void setChapterTotalCount(int chapterTotalCount) {
        this.chapterTotalCount = chapterTotalCount;
    }

    @Override
    public void updateEncode(String encode) {
        // do nothing
    }

    @Override
    public void updatePageCount(int pageCount) {
    }

    public List<CrawlChapter> getCrawlChapters() {
        return crawlChapters;
    }

    public void setCrawlChapters(List<CrawlChapter> crawlChapters) {
        this.crawlChapters = crawlChapters;
        resetChapterInfo();
    }

    @Override
    public int getCurChapterIndex() {
        return this.nextChapterIndex;
    }

    @Override
    public int getChapterTotalCount() {
        return chapterTotalCount;
    }

    @Deprecated
    public String getCrawlerStrategyJsonStr() {
        return crawlerStrategyJsonStr;
    }

    @Deprecated
    public void setCrawlerStrategyJsonStr(String crawlerStrategyJsonStr) {
        this.crawlerStrategyJsonStr = crawlerStrategyJsonStr;
        resetCrawlerStrategy();
    }

    @Deprecated
    public String getCrawlerStrategyClassName() {
        return crawlerStrategyClassName;
    }

    @Deprecated
    public void setCrawlerStrategyClassName(String crawlerStrategyClassName) {
        this.crawlerStrategyClassName = crawlerStrategyClassName;
        resetCrawlerStrategy();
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

    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    @Override
    public void setNextChapterIndex(int nextChapterIndex) {
        // Refreshes the cached chapter name and count for the new index.
        super.setNextChapterIndex(nextChapterIndex);
        resetChapterInfo();
    }

    public CRAWLER_STRATEGY getStrategy() {
        return strategy;
    }

    public void setStrategy(CRAWLER_STRATEGY strategy) {
        this.strategy = strategy;
        try {
            // Needs a public no-argument constructor on the strategy class; on failure the
            // previous crawlerStrategy stays.
            crawlerStrategy = (BaseCrawlStrategy) strategy.getStrategyClass().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public List<CrawlChapter> syncChapters() {
        try {
            // The novel must be set on the strategy before getChapterList; on any exception the
            // previous list, possibly null, is returned.
            crawlerStrategy.setNovel(crawlNovel);
            crawlChapters = crawlerStrategy.getChapterList();
            resetChapterInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return crawlChapters;
    }
}

/*
 * Reads a web novel chapter by chapter for the shared NetNovelRead flow. next() starts a
 * ChapterLoadTask, which fetches the chapter list if it is missing, then fetches the text of the
 * entry at nextChapterIndex through BookApi. It stores title and content and reports success or
 * failure to the base class. resetChapterInfo derives currentChapterName and chapterTotalCount
 * whenever the list or index changes. The list is kept out of JSON, so saved records hold the
 * position and book but not the chapters.
 */
package com.elvator.book.zssqbook;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.book.zssqbook.entity.ChapterBean;
import com.elvator.book.zssqbook.entity.ChapterInfoBean;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.common.SpeechManager;
import com.elvator.dmbook.bean.QueryResponse;

import java.io.IOException;
import java.util.List;

import org.jsoup.Jsoup;

public class NovelChapterReader extends NetNovelRead {

    // 用于显示的属性
    private String currentChapterName = "";
    /**
     * Stays 0 until resetChapterInfo runs with a list, so hasNext returns false until then.
     */
    private int chapterTotalCount;

    @JSONField(serialize = false)
    private List<ChapterBean> chapterBeans;

    private ChapterLoadTask requestTask;
    private NovelBean novelBean;

    private void resetChapterInfo() {
        // Updates only when the index lies inside the list. An index at or past the end keeps the
        // previous name and count.
        if (chapterBeans != null && nextChapterIndex < chapterBeans.size()) {
            currentChapterName = chapterBeans.get(nextChapterIndex).getTitle();
            chapterTotalCount = chapterBeans.size();
        }
    }

    @Override
    public boolean hasNext(Context context) {
        return nextChapterIndex < chapterTotalCount;
    }

    @Override
    public void next(Context context, ChapterHandler chapterHandler) {
        // 设置状态信息
        this.context = context;
        nextHandler = chapterHandler;

        // Context and handler are stored first in every case. While a load is running with
        // forContentRead set, the call only speaks a notice. Otherwise any running task is
        // cancelled and a new one is started.
        if (isLoading() && forContentRead) {
            SpeechManager.getInstance().speakDefault(chapterHandler == null ? "正在加载章节内容" : "正在加载下一个章节");
            return;
        }

        cancel();
        requestTask = new ChapterLoadTask();
        requestTask.execute();
    }

    @Override
    public void onPageChange(Context context, int page, int position, int fontSize) {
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
    public int getStartPos() {
        return 0;
    }

    @Override
    public void updatePageCount(int pageCount) {
    }

    @Override
    public void onComplete(Context context, int fontSize) {
    }

    @Override
    public int getPage() {
        return 1;
    }

    @Override
    public String currentChapterName() {
        return currentChapterName;
    }

    @Override
    public boolean isLoading() {
        return requestTask != null && requestTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void updateEncode(String encode) {
    }

    @Override
    public void addBookMark(Context context, int position, int page, String text) {
        // Position, page and text are ignored, and the whole reader is saved as the record.
        RecordProvider.addRecord(context, this);
    }

    @Override
    public void cancel() {
        if (isLoading()) {
            requestTask.cancel(true);
        }
    }

    @Override
    public void setNextChapterIndex(int nextChapterIndex) {
        super.setNextChapterIndex(nextChapterIndex);
        resetChapterInfo();
    }

    private class ChapterLoadTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // Each failed attempt checks the counter, decrements it, then sleeps one second.
            // Starting from 5, the sixth failure triggers a probe of a fixed web page. If the
            // probe answers, the task gives up with -1. If it throws, the counter resets to 5 and
            // retries go on until the task is cancelled.
            int errorCount = 5;
            while (!isCancelled()) {
                try {
                    if (chapterBeans == null) {
                        chapterBeans = syncChapters();
                    }

                    ChapterBean chapterBean = chapterBeans.get(nextChapterIndex);

                    // 更新标题名称
                    ChapterInfoBean chapterInfoBean = BookApi.fetchChapterInfo(chapterBean);
                    if (chapterInfoBean != null) {
                        // The title comes from the list entry, not from the fetched chapter info.
                        title = chapterBean.getTitle();
                        NovelChapterReader.this.content = chapterInfoBean.getContent();
                        return 200;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                if (errorCount <= 0) {
                    try {
                        Jsoup.connect("http://www.baidu.com/").get();
                        break;
                    } catch (IOException e) {
                        e.printStackTrace();
                        // 网络不可用时重新开始一轮重试
                        errorCount = 5;
                        continue;
                    }
                }

                errorCount--;
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return -1;
        }

        @Override
        protected void onPostExecute(Integer i) {
            if (i == 200) {
                onChapterContentLoadSuccess();
            } else {
                onChapterContentLoadFail();
            }
        }
    }

    public NovelChapterReader() {
    }

    /**
     * Builds a reader from an already loaded list positioned at nextChapterIndex, and fills in the
     * derived name and count at once.
     */
    public NovelChapterReader(NovelBean book, List<ChapterBean> chapterBeans, int nextChapterIndex) {
        bookName = book.getTitle();
        this.chapterBeans = chapterBeans;
        this.nextChapterIndex = nextChapterIndex;
        this.novelBean = book;
        resetChapterInfo();
    }

    public List<ChapterBean> getChapterBeans() {
        return chapterBeans;
    }

    @Override
    public int getChapterTotalCount() {
        return chapterTotalCount;
    }

    @Override
    public int getCurChapterIndex() {
        return nextChapterIndex;
    }

    public String getCurrentChapterName() {
        return currentChapterName;
    }

    public NovelBean getNovelBean() {
        return novelBean;
    }

    public void setChapterBeans(List<ChapterBean> chapterBeans) {
        this.chapterBeans = chapterBeans;
        resetChapterInfo();
    }

    public void setChapterTotalCount(int chapterTotalCount) {
        this.chapterTotalCount = chapterTotalCount;
    }

    public void setCurrentChapterName(String currentChapterName) {
        this.currentChapterName = currentChapterName;
    }

    public void setNovelBean(NovelBean novelBean) {
        this.novelBean = novelBean;
    }

    @Override
    public List<ChapterBean> syncChapters() {
        try {
            QueryResponse<ChapterBean> response = BookApi.fetchChapterList(novelBean);
            if ((chapterBeans = response.getItems()) != null) {
                resetChapterInfo();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return chapterBeans;
    }
}

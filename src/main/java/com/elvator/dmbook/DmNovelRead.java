/*
 * Reading session for a server-hosted novel whose chapters arrive in pages of 20: chapters holds
 * the current page, currentPage its number and nextChapterIndex the position within it. next
 * either loads that chapter's text or, when the page is used up, fetches the following page. The
 * arrival of that page resets the index to 0 and loads its first chapter. Both fetches run as
 * RequestTask instances that retry each second until they get a result or are cancelled, and next
 * refuses to start another while isLoading holds. syncChapters is a blocking refresh of the
 * chapter count for callers already off the main thread.
 */
package com.elvator.dmbook;

import android.content.Context;
import android.os.AsyncTask;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.interfaces.ChapterHandler;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.SpeakManager;
import com.elvator.dmbook.bean.Chapter;
import com.elvator.dmbook.bean.Novel;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.support.Log;
import com.github.kevinsawicki.http.HttpRequest;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class DmNovelRead extends NetNovelRead {
    private Novel novel;
    private List<Chapter> chapters;
    private int currentPage;
    private int chapterNum;
    private int chapterPageCount;
    private int loadingPage;
    private RequestTask chaptersTask;
    private RequestTask contentTask;

    public DmNovelRead() {
    }

    public DmNovelRead(Novel novel, int currentPage, List<Chapter> chapters, int chapterIndex) {
        this.novel = novel;
        this.chapterNum = novel.getChapterCount();
        // Ceiling of chapterNum / 20: 45 chapters give 2 + 1 = 3 pages, 40 give exactly 2, and 0
        // gives 0.
        this.chapterPageCount = chapterNum % 20 > 0 ? chapterNum / 20 + 1 : chapterNum / 20;
        this.bookName = novel.getName();
        this.currentPage = currentPage;
        this.chapters = chapters;
        this.nextChapterIndex = chapterIndex;
    }

    @Override
    public void addBookMark(Context context, int position, int page, String text) {
        // The position, page and text are ignored; the whole session is stored as a record.
        RecordProvider.addRecord(context, this);
    }

    private void loadChapterContent() {
        // nextChapterIndex must lie inside the current page list, or get throws
        // IndexOutOfBoundsException.
        Chapter nextChapter = chapters.get(nextChapterIndex);

        String url = null;
        try {
            // Percent-encodes the URL as UTF-8, then restores slashes and colons so the scheme and
            // path survive: a space becomes + and non-ASCII characters become %XX escapes, while
            // :// and / stay as written.
            url = URLEncoder.encode(nextChapter.getUrl(), "utf-8").replace("%2F", "/").replace("%3A", ":");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        contentTask = new RequestTask(HttpRequest.get(url), true);
        contentTask.execute();
    }

    public class RequestTask extends AsyncTask<String, Integer, String> {
        private final HttpRequest request;
        private final boolean isContent;
        private final Map<String, String> params;

        public RequestTask(HttpRequest request, boolean isContent) {
            this.params = new HashMap<>();
            this.request = request;
            this.isContent = isContent;
        }

        public void putParam(String key, String value) {
            params.put(key, value);
        }

        @Override
        protected String doInBackground(String... voids) {
            // Loops until a result is returned or the task is cancelled, sleeping one second after
            // each failed attempt; cancellation is the only way it returns null.
            while (!isCancelled()) {
                try {
                    // A fresh HttpRequest is built for each attempt from the stored URL and
                    // method, because a connection can be used only once.
                    HttpRequest request = new HttpRequest(this.request.url(), this.request.method());
                    String result = null;

                    request.connectTimeout(10000);
                    request.readTimeout(10000);
                    request.form(params);

                    int stateCode = getStatusCode(request);
                    if (stateCode == 200) {
                        // Chapter text comes zipped, and only the first entry is read, decoded
                        // with the platform default charset. A missing or directory entry yields
                        // an empty string, which is still returned as a result.
                        if (isContent) {
                            BufferedInputStream in = request.buffer();
                            ZipInputStream zin = new ZipInputStream(in);
                            ByteArrayOutputStream bout = new ByteArrayOutputStream();
                            try {
                                ZipEntry entry;
                                byte[] buffer = new byte[1024];
                                entry = zin.getNextEntry();
                                if (entry != null && !entry.isDirectory()) {
                                    int readBytes;
                                    while ((readBytes = zin.read(buffer)) != -1) {
                                        bout.write(buffer, 0, readBytes);
                                    }
                                }
                                result = bout.toString();
                            } finally {
                                zin.close();
                            }
                            bout.close();
                        } else {
                            // A list response whose code field is not 200 is thrown, caught below
                            // and retried like a network error.
                            result = request.body();
                            QueryResponse<Chapter> response = JSON.parseObject(result, new TypeReference<QueryResponse<Chapter>>() {
                            });
                            if (response.getCode() != 200) {
                                throw new Exception(" query error !");
                            }
                        }

                        if (result != null) {
                            return result;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        protected int getStatusCode(HttpRequest request) throws HttpRequest.HttpRequestException {
            Log.d("[网络]请求URL  " + request.getConnection().getURL().toString());
            // Returns 200 for an OK response and the actual status otherwise; only 200 lets the
            // loop read a result.
            if (!request.ok()) {
                return request.code();
            }
            return 200;
        }

        @Override
        protected void onPostExecute(String result) {
            // AsyncTask calls this only for a task that was not cancelled, so result is a body the
            // loop accepted. A list result commits loadingPage as currentPage, restarts at index 0
            // and goes straight on to load that chapter's text if the page has any chapters.
            if (!isContent) {
                currentPage = loadingPage;
                QueryResponse<Chapter> response = JSON.parseObject(result, new TypeReference<QueryResponse<Chapter>>() {
                });
                chapters = response.getItems();
                nextChapterIndex = 0;
                if (chapters != null && chapters.size() > 0) {
                    loadChapterContent();
                }
            } else {
                // The text goes into the inherited content field before the base class is told the
                // load succeeded.
                content = result;
                onChapterContentLoadSuccess();
            }
        }
    }

    @Override
    public void cancel() {
        // cancel(true) also interrupts the worker; the sleep in doInBackground catches that, and
        // the loop stops at its next isCancelled check.
        if (chaptersTask != null && chaptersTask.getStatus() != AsyncTask.Status.FINISHED) {
            chaptersTask.cancel(true);
        }
        if (contentTask != null && contentTask.getStatus() != AsyncTask.Status.FINISHED) {
            contentTask.cancel(true);
        }
    }

    @Override
    public String currentChapterName() {
        Chapter curChapter = chapters.get(nextChapterIndex);
        return curChapter.getName();
    }

    public int getChapterNum() {
        return chapterNum;
    }

    public int getChapterPageCount() {
        return chapterPageCount;
    }

    @Override
    public int getChapterTotalCount() {
        return chapterNum;
    }

    public List<Chapter> getChapters() {
        return chapters;
    }

    @Override
    public int getCurChapterIndex() {
        // Absolute zero-based chapter position: page 3, index 4 gives 2 * 20 + 4 = 44; page 0
        // would go negative and is clamped to 0.
        return Math.max((this.currentPage - 1) * 20 + nextChapterIndex, 0);
    }

    public int getCurrentPage() {
        return currentPage;
    }

    @Override
    public String getEncode() {
        return "UTF-8";
    }

    @Override
    public int getFontSize() {
        return 0;
    }

    public int getLoadingPage() {
        return loadingPage;
    }

    public Novel getNovel() {
        return novel;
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
    public boolean hasNext(Context context) {
        // One-based position of the chapter at nextChapterIndex: page 2, index 5 gives 20 + 6 =
        // 26, so this is true when the novel has at least 26 chapters.
        int chapterIndex = (currentPage - 1) * 20 + (nextChapterIndex + 1);
        return chapterNum >= chapterIndex;
    }

    @Override
    public boolean isLoading() {
        // && binds tighter than ||, so this is true when either task exists and has not finished.
        return chaptersTask != null && chaptersTask.getStatus() != AsyncTask.Status.FINISHED || contentTask != null && contentTask.getStatus() != AsyncTask.Status.FINISHED;
    }

    @Override
    public void next(Context context, ChapterHandler handler) {
        this.context = context;
        this.nextHandler = handler;
        // While a task runs, the request is refused with a spoken notice, worded for a first load
        // when handler is null and for the next chapter otherwise.
        if (isLoading()) {
            SpeakManager.getInstance().speakDefault(handler == null ? "正在加载章节内容" : "正在加载下一个章节");
            return;
        }
        // A missing or used-up page triggers a fetch of page currentPage + 1; currentPage changes
        // only when that list arrives in onPostExecute.
        if (chapters == null || nextChapterIndex >= chapters.size()) {
            loadingPage = currentPage + 1;
            HttpRequest request = HttpRequest.post(BookApi.apiUrl("chapterlist.do"));
            chaptersTask = new RequestTask(request, false);
            String criteria = QueryConditions.equalCondition("novelid", novel.getId());
            chaptersTask.putParam("criteria", criteria);
            chaptersTask.putParam("page", String.valueOf(loadingPage));
            chaptersTask.execute();
        } else {
            loadChapterContent();
        }
    }

    @Override
    public void onComplete(Context context, int fontSize) {

    }

    @Override
    public void onPageChange(Context context, int page, int position, int fontSize) {

    }

    public void setChapterNum(int chapterNum) {
        this.chapterNum = chapterNum;
    }

    public void setChapterPageCount(int chapterPageCount) {
        this.chapterPageCount = chapterPageCount;
    }

    public void setChapters(List<Chapter> chapters) {
        this.chapters = chapters;
    }

    public void setCurrentPage(int currentPage) {
        this.currentPage = currentPage;
    }

    public void setLoadingPage(int loadingPage) {
        this.loadingPage = loadingPage;
    }

    public void setNovel(Novel novel) {
        this.novel = novel;
    }

    @Override
    public List<Chapter> syncChapters() {
        // Makes blocking network calls, so it must run off the main thread; any exception is
        // printed and the chapters held so far are returned.
        try {
            HttpRequest request = HttpRequest.post(BookApi.apiUrl("novellist.do"));
            request.connectTimeout(10000);
            request.readTimeout(10000);
            Map<String, String> params = new HashMap<>();
            params.put("id", String.valueOf(novel.getId()));
            request.form(params);

            int chapterCount = 0;
            // A failed request leaves chapterCount at 0, so nothing below changes.
            if (request.ok()) {
                List<Novel> list = JSON.parseArray(request.body(), Novel.class);
                chapterCount = list.get(0).getChapterCount();
            }

            // Only a grown count updates chapterNum and chapterPageCount. A page with fewer than
            // 20 chapters is the last, partly filled one, so it is fetched again to pick up the
            // new chapters.
            if (chapterCount > this.chapterNum) {
                this.chapterNum = chapterCount;
                this.chapterPageCount = chapterNum % 20 > 0 ? chapterNum / 20 + 1 : chapterNum / 20;

                if (this.chapters.size() < 20) {
                    request = HttpRequest.post(BookApi.apiUrl("chapterlist.do"));
                    String criteria = QueryConditions.equalCondition("novelid", novel.getId());
                    params = new HashMap<>();
                    params.put("criteria", criteria);
                    params.put("page", String.valueOf(currentPage));
                    request.connectTimeout(10000);
                    request.readTimeout(10000);
                    request.form(params);
                    if (request.ok()) {
                        QueryResponse<Chapter> response = JSON.parseObject(request.body(), new TypeReference<QueryResponse<Chapter>>() {
                        });
                        this.chapters = response.getItems();
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return chapters;
    }

    @Override
    public void updateEncode(String encode) {

    }

    @Override
    public void updatePageCount(int pageCount) {

    }

}

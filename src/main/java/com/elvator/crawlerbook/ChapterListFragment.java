/*
 * Shows a crawled novel's chapter list in pages of ten, with command rows to jump to a page,
 * resume the current chapter and load the next page. The first fillListView starts a background
 * load through AsyncTaskDialog. doInBackground fetches the chapter list from the reader, or from
 * chapterStrategy when that is set, and onSuccess computes pageCount and redraws. A
 * ContentObserver on the book's record URI reloads the reader from RecordProvider and rewrites the
 * current-chapter row. Clicks hand the list back to the reader and start its next chapter load;
 * back, cancel and failure each unregister the observer.
 */
package com.elvator.crawlerbook;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.elvator.book.R;
import com.elvator.book.ReadingSession;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.strategys.BaseCrawlStrategy;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import app.menu.StringResCommand;

import java.util.List;

public class ChapterListFragment extends CommonListFragment implements IAsyncTask {
    private NovelChapterReader novelReader;
    private BaseCrawlStrategy chapterStrategy;
    private List<CrawlChapter> crawlChapters;
    private int currentPage = 1;
    private int pageCount;
    private Uri chapterUri;
    private CrawlNovel crawlNovel;
    private boolean chapterListPending;
    private boolean pageJumped = false; // 是否已经执行页面跳转或刷新
    /**
     * Fires when the record at chapterUri changes, so the list follows chapter progress that the
     * reader saves while reading elsewhere.
     */
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Each matching row's JSON is parsed into the class named in its third column; rows
            // whose class cannot be found are skipped, and the last parsed row becomes
            // novelReader.
            Cursor cursor = mActivity.getContentResolver().query(RecordProvider.myBooksUri, null, "_id=" + novelReader.getId(), null, null);
            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String json = cursor.getString(1);
                String className = cursor.getString(2);
                Object reader = null;
                try {
                    reader = JSON.parseObject(json, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                novelReader = (NovelChapterReader) reader;
                novelReader.setId(id);
            }
            cursor.close();

            // 把修改后的章节名字显示到界面上
            List<BaseItem2> data = getListModel();
            // Index 1 holds the current-chapter row only when fillListView added it, which happens
            // when chapterUri is set; the type and id checks guard against other layouts.
            if (data.size() > 1 && data.get(1) instanceof StringResCommand) {
                CommandItem command = (StringResCommand) data.get(1);
                if (command.cmdStrId == R.string.chapter_cur) {
                    command.cmdStr = novelReader.currentChapterName();
                    refreshModel();
                }
            }
        }
    };

    public ChapterListFragment(CommonListActivity activity, NovelChapterReader reader) {
        super(activity);
        this.novelReader = reader;
        crawlChapters = reader.getCrawlChapters();
        chapterListPending = true;
        // Opens on the page holding the next chapter: next index 23 gives 23 / 10 + 1 = page 3,
        // which covers indices 20 to 29.
        currentPage = reader.getNextChapterIndex() / 10 + 1;
        chapterUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(reader.getId()));
        // Observes only this exact URI, not its descendants, so only changes to this book's record
        // call onChange.
        activity.getContentResolver().registerContentObserver(chapterUri, false, contentObserver);
    }

    private boolean isLoadingBlocked() {
        if (novelReader != null && novelReader.isLoading()) {
            SpeechManager.getInstance().speakDefault("正在加载章节内容");
            return true;
        }
        return false;
    }

    // 跳页
    private void showJumpDialog() {
        ReadingSession.openPageJumpInputFromFragment(this, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String input) {
                int pgIndex = Integer.valueOf(input);
                // After an explicit jump, fillListView shows the whole page instead of hiding
                // chapters up to the current one.
                pageJumped = true;
                currentPage = pgIndex;
                refreshListView();
                Fusion.syncForceTTS("加载成功");
            }
        }, pageCount);
    }

    private void loadChapterList() {
        AsyncTaskDialog.open(mActivity, null, "加载章节信息", this);
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dialog) {
        try {
            if (chapterStrategy == null) {
                crawlChapters = novelReader.syncChapters();
            } else {
                chapterStrategy.checkNovel(crawlNovel);
                crawlChapters = chapterStrategy.getChapterList();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // 200 marks success and -1 failure; an exception from either source falls through to this
        // check with whatever list is then held.
        if ((crawlChapters != null) && (!crawlChapters.isEmpty())) {
            return 200;
        }
        return -1;
    }

    @Override
    public void fillListView(List<BaseItem2> data) {
        String promptStr = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + currentPage + "页";
        data.add(new StringResCommand(R.string.chapter_jump, mActivity, promptStr));
        if (chapterUri != null) {
            data.add(new StringResCommand(R.string.chapter_cur, novelReader.currentChapterName(), mActivity.getString(R.string.chapter_cur)));
        }

        if (crawlChapters != null) {
            // Before any jump or load-more, rows are suppressed until the chapter named like the
            // current chapter is reached; that chapter itself is skipped because the chapter_cur
            // row already shows it, and a page without a match shows no chapters.
            boolean hasAddedCur = pageJumped; // 是否已越过“当前”章节或不需要跳过它
            // Page 2 covers indices 10 to 19, cut short at the end of the list.
            for (int i = (currentPage - 1) * 10; (i < currentPage * 10) && (i < crawlChapters.size()); i++) {
                if (hasAddedCur) {
                    data.add(crawlChapters.get(i));
                } else if (novelReader.currentChapterName().equals(crawlChapters.get(i).getName())) {
                    hasAddedCur = true;
                }
            }
        } else {
            chapterListPending = true;
        }

        if (currentPage < pageCount) {
            data.add(new StringResCommand(R.string.loadmore, mActivity));
        }
        // Cleared before loading so the refresh from onSuccess does not start a second load.
        if (chapterListPending) {
            chapterListPending = false;
            loadChapterList();
        }
    }

    @Override
    public String getPromptText() {
        if (crawlNovel != null) {
            return "小说：" + crawlNovel.getNovelName() + " " + "章节列表";
        }
        return "小说：" + novelReader.getBookName() + " " + "章节列表";
    }

    // 退出时中止小说章节的加载
    @Override
    public boolean isBackConfirm() {
        if (novelReader != null) {
            novelReader.cancel();
        }
        mActivity.getContentResolver().unregisterContentObserver(contentObserver);
        return false;
    }

    @Override
    public void onCanceled() {
        mActivity.getContentResolver().unregisterContentObserver(contentObserver);
        mActivity.back();
        Log.d("---------------------get chapter list canceled!");
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        if (isLoadingBlocked()) {
            return;
        }
        if (item.cmdStrId == R.string.chapter_jump) {
            showJumpDialog();
        } else if (item.cmdStrId == R.string.loadmore) {
            // Moving forward a page also shows full pages from now on.
            pageJumped = true;
            currentPage++;
            refreshListView();
            Fusion.syncForceTTS("加载成功");
        } else if (item.cmdStrId == R.string.chapter_cur) {
            // Resumes at the reader's own next index with the list loaded here and no chapter
            // handler.
            novelReader.setCrawlChapters(crawlChapters);
            novelReader.next(mActivity, null);
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (isLoadingBlocked()) {
            return;
        }

        // The clicked item came from crawlChapters, so indexOf yields its position in the full
        // list, not within the page.
        int index = crawlChapters.indexOf(item);
        // With a record URI the existing reader jumps to the clicked index; otherwise a new reader
        // is built from the strategy, novel and list.
        if (chapterUri != null) {
            novelReader.setCrawlChapters(crawlChapters);
            novelReader.next(mActivity, index);
        } else { // 开始一个新阅读过程
            novelReader = new NovelChapterReader(chapterStrategy, crawlNovel, crawlChapters, index);
            novelReader.next(mActivity, null);
        }
    }

    @Override
    public boolean onFail(int code) {
        mActivity.getContentResolver().unregisterContentObserver(contentObserver);
        mActivity.back();
        return false;
    }

    @Override
    public void onRightFling() {
        showJumpDialog();
    }

    @Override
    public boolean onSuccess() {
        // Ceiling division: 25 chapters give 2 + 1 = 3 pages, 20 chapters give exactly 2.
        pageCount = crawlChapters.size() / 10 + ((crawlChapters.size() % 10 == 0) ? 0 : 1);
        refreshListView();
        Fusion.syncForceTTS("加载成功");
        return true;
    }
}

/*
 * Shows one novel's chapters as a spoken list, paged 20 per page by the server, and starts reading
 * from the chosen chapter through the DmNovelRead it was built with. fillListView rebuilds the
 * list in a fixed order: a page-jump command, a current-chapter command, the chapters, then a
 * load-more command while pages remain. On first display a task dialog runs novelRead.syncChapters
 * in the background. Later pages come from syncItems, whose response is parsed in handleResponse
 * and applied in onSuccess. A content observer on the novel's record keeps the current-chapter
 * item in step with saved progress and is unregistered on leaving.
 */
package com.elvator.dmbook;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.book.ReadingSession;
import com.elvator.book.R;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.dmbook.bean.Chapter;
import com.elvator.dmbook.bean.Novel;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

import app.menu.StringResCommand;

/**
 * Novel chapter list fragment.
 */
public class ChapterListFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask, IAsyncTask {
    private Novel novel;
    private DmNovelRead novelRead;
    private List<Chapter> chapters;
    private Uri novelUri;
    /**
     * currentPage is the page shown; targetPage holds a requested page until onSuccess commits it,
     * so a failed request leaves currentPage unchanged.
     */
    private int currentPage = 0, pageCount, targetPage;
    /**
     * fromServer switches fillListView from listing only chapters after the current one to listing
     * the whole fetched page; firstLoad marks that the initial sync dialog has not yet succeeded.
     */
    private boolean fromServer = false, firstLoad;
    private QueryResponse<Chapter> response;

    private ContentObserver chapterObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Columns are read by position: 0 is the row id, 1 the JSON and 2 the class name. A
            // row whose class cannot be loaded is skipped and the previous novelRead kept.
            Cursor cursor = mActivity.getContentResolver().
                    query(RecordProvider.myBooksUri, null,
                            "_id=" + novelRead.getId(), null, null);

            while (cursor.moveToNext()) {
                int id = cursor.getInt(0);
                String json = cursor.getString(1);
                String className = cursor.getString(2);
                Object obj = null;
                try {
                    obj = JSON.parseObject(
                            json, Class.forName(className));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }
                novelRead = ((DmNovelRead) obj);
                novelRead.setId(id);
            }
            cursor.close();

            List<BaseItem2> items = getListModel();
            // Index 1 is where fillListView puts the current-chapter command, right after the jump
            // command.
            if (items.size() > 1 && items.get(1) instanceof StringResCommand) {
                CommandItem item = (StringResCommand) items.get(1);
                if (item.cmdStrId == R.string.chapter_cur) {
                    item.cmdStr = novelRead.currentChapterName();
                    refreshModel();
                }
            }

        }
    };

    public ChapterListFragment(CommonListActivity activity, DmNovelRead novelRead) {
        super(activity);
        this.novelRead = novelRead;
        this.novel = novelRead.getNovel();
        this.chapters = novelRead.getChapters();
        this.currentPage = novelRead.getCurrentPage();
        this.pageCount = novelRead.getChapterPageCount();
        firstLoad = true;
        novelUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(novelRead.getId()));
        activity.getContentResolver().registerContentObserver(novelUri, false, chapterObserver);
    }

    private boolean isBusy() {
        if (novelRead != null && novelRead.isLoading()) {
            SpeakManager.getInstance().speakDefault("正在加载章节内容");
            return true;
        }
        return false;
    }

    private void showJumpDialog() {
        ReadingSession.openPageJumpInputFromFragment(this, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String result) {
                // Non-numeric input makes Integer.valueOf throw NumberFormatException.
                int page = Integer.valueOf(result);
                syncItems(page);
            }
        }, pageCount);
    }

    private void showLoadDialog() {
        AsyncTaskDialog.open(mActivity, null, "加载章节信息", this);
    }

    private void syncItems(int page) {
        fromServer = true;
        targetPage = page;
        // The novel filter and page number travel as request headers, e.g. criteria
        // ({alias}.novelid = 7) and page 3 for a numeric id 7.
        AsyncPostDialog postDialog = new AsyncPostDialog(mActivity, null, "加载章节信息");
        postDialog.setHeader("criteria", QueryConditions.equalCondition("novelid", novel.getId()));
        postDialog.setHeader("page", String.valueOf(targetPage));
        postDialog.request(BookApi.apiUrl("chapterlist.do"), this);
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog context) {
        // Runs off the main thread, which the blocking network calls inside syncChapters need; it
        // returns 200 whatever syncChapters fetched.
        chapters = novelRead.syncChapters();
        return 200;
    }

    @Override
    public void fillListView(List<BaseItem2> listModel) {
        String msg = "共"+pageCount+"页，每一页包含20个章节项目。当前第"+currentPage+"页";
        listModel.add(new StringResCommand(R.string.chapter_jump, mActivity, msg));

        if (novelUri != null) {
            listModel.add(new StringResCommand(R.string.chapter_cur, novelRead.currentChapterName(), mActivity.getString(R.string.chapter_cur)));
        }

        // Without fromServer, only chapters after the one named as current are listed and the
        // current one is skipped. With A, B, C and current B, only C appears, and if no name
        // matches nothing is listed. A null list instead requests the next page.
        if (chapters != null) {
            if (!fromServer) {
                boolean start = false;
                for (Chapter chapter : chapters) {
                    if (chapter.getName().equals(novelRead.currentChapterName())) {
                        start = true;
                    } else if (start) {
                        listModel.add(chapter);
                    }
                }
            } else {
                listModel.addAll(chapters);
            }
        } else {
            // 自动加载更多章节
            syncItems(currentPage + 1);
        }

        // Load more is offered only while currentPage is below pageCount, so it disappears on the
        // last page.
        if (currentPage < pageCount) {
            // 到达底部提示信息
            listModel.add(new StringResCommand(R.string.loadmore, mActivity));
        }

        if (firstLoad) {
            showLoadDialog();
        }
    }

    @Override
    public String getPromptText() {
        return "小说：" + novel.getName() + " 章节列表";
    }

    @Override
    public int handleResponse(String result) throws Exception {
        // Kept in a field so onSuccess can take its items and onFail can speak its result text.
        response = JSON.parseObject(result, new TypeReference<QueryResponse<Chapter>>() {
        });
        return response.getCode();
    }

    @Override
    public boolean isBackConfirm() {
        // Stops any running chapter-list or content task and drops the observer before leaving, so
        // no record change reaches this screen afterwards.
        if (novelRead != null) {
            novelRead.cancel();
        }
        mActivity.getContentResolver().unregisterContentObserver(chapterObserver);
        return false;
    }

    @Override
    public void onCanceled() {

    }

    @Override
    public void onCmdItemClicked(CommandItem cmd) {
        if (!isBusy()) {
            int cmdStrId = cmd.cmdStrId;
            if (cmdStrId == R.string.loadmore) {
                syncItems(currentPage + 1);
            } else if (cmdStrId == R.string.chapter_jump) {
                showJumpDialog();
            } else if (cmdStrId == R.string.chapter_cur) {
                novelRead.next(mActivity, null);
            }
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (item instanceof Chapter && !isBusy()) {
            int chapterIndex = chapters.indexOf(item);

            // With a record URI, the existing session takes this page's list and page number
            // before reading from the clicked position; otherwise a new DmNovelRead starts at that
            // index.
            if (novelUri != null) {
                novelRead.setChapters(chapters);
                novelRead.setCurrentPage(currentPage);
                novelRead.next(mActivity, chapterIndex);
            } else {
                novelRead = new DmNovelRead(novel, currentPage, chapters, chapterIndex);
                novelRead.next(mActivity, null);
            }
        }
    }

    @Override
    public boolean onFail(int code) {
        return true;
    }

    @Override
    public void onRightFling() {
        showJumpDialog();
    }

    @Override
    public boolean onSuccess() {
        // The first success belongs to the initial sync dialog, whose doInBackground already
        // replaced chapters, so only the flag is cleared. Later successes come from syncItems and
        // commit targetPage and the response items.
        if (firstLoad) {
            firstLoad = false;
        } else {
            currentPage = targetPage;
            chapters = response.getItems();
        }
        Fusion.syncTTS("加载成功");
        refreshListView();
        return true;
    }

    @Override
    public boolean onFail() {
        // With no parsed response it returns false without speaking. The finally block still runs,
        // so an empty chapter list unregisters the observer and leaves the screen on every path.
        try {
            if (response == null) {
                return false;
            }
            Fusion.syncTTS(response.getResult());
        } finally {
            if (chapters == null) {
                mActivity.getContentResolver().unregisterContentObserver(chapterObserver);
                mActivity.back();
            }
        }
        return true;
    }
}

/*
 * Shows a paged, spoken chapter list for an online novel and hands the chosen chapter to a
 * NovelChapterReader. The first fill starts a background load through AsyncTaskDialog.
 * doInBackground fills chapterList, then onSuccess derives pageCount and redraws the list, while
 * failure or cancel unregisters the observer and goes back. A ContentObserver on the reader's
 * record row keeps the "current chapter" item in step with saved progress. Each page holds ten
 * chapters, and currentPage and pageChanged decide which slice is shown.
 */
package com.elvator.book.zssqbook;

import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;

import com.alibaba.fastjson.JSON;
import com.elvator.book.R;
import com.elvator.book.ReadingSession;
import com.elvator.book.records.RecordProvider;
import com.elvator.book.zssqbook.entity.BookSourceBean;
import com.elvator.book.zssqbook.entity.ChapterBean;
import com.elvator.book.zssqbook.entity.NovelBean;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.dmbook.bean.QueryResponse;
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
    /**
     * Replaced by a freshly parsed copy each time the observer fires, so references taken earlier
     * can go stale.
     */
    private NovelChapterReader novelReader;
    private NovelBean novelBean;
    private List<ChapterBean> chapterList;
    private Uri chapterUri;
    private int pageCount;
    /**
     * This is a 1-based page number. Page p covers chapter indices (p-1)*10 up to p*10-1.
     */
    private int currentPage = 1;
    /**
     * Stays false until the user pages or jumps. While it is false, the page shown lists only the
     * chapters after the one being read.
     */
    private boolean pageChanged = false;
    /**
     * When this is true, the next fillListView starts a chapter load. It is cleared there, so each
     * request starts one load.
     */
    private boolean pendingInfoLoad;

    // 用于检测阅读进度变化的Observer，检测到变化后重新读取阅读记录并刷新当前章节项
    private ContentObserver contentObserver = new ContentObserver(new Handler()) {
        @Override
        public void onChange(boolean selfChange) {
            // Reloads the reader from its saved row. Column 1 holds JSON, column 2 holds the class
            // name to parse it as, and column 0 holds the row id, which is set back on the parsed
            // reader. Rows whose class cannot be found are skipped.
            Cursor cur = mActivity.getContentResolver().query(RecordProvider.myBooksUri, null, "_id=" + novelReader.getId(), null, null);
            while (cur.moveToNext()) {
                int id = cur.getInt(0);
                String record = cur.getString(1);
                String controllerClass = cur.getString(2);
                Object controller = null;
                try {
                    controller = JSON.parseObject(record, Class.forName(controllerClass));
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                    continue;
                }

                novelReader = (NovelChapterReader) controller;
                novelReader.setId(id);
            }

            cur.close();

            List<BaseItem2> list = getListModel();
            // Index 1 holds the current-chapter item only when chapterUri is set, because
            // fillListView adds that item right after the jump item.
            if (list.size() > 1 && list.get(1) instanceof StringResCommand) {
                StringResCommand command = (StringResCommand) list.get(1);
                if (command.cmdStrId == R.string.chapter_cur) {
                    command.cmdStr = novelReader.currentChapterName();
                    refreshModel();
                }
            }
        }
    };

    public ChapterListFragment(CommonListActivity activity, NovelChapterReader reader) {
        super(activity);

        // 本地的列表
        novelReader = reader;
        chapterList = reader.getChapterBeans();
        // 等待加载书籍内容信息
        pendingInfoLoad = true;

        // Opens on the page holding the next chapter. For next index 23, 23/10+1 gives page 3,
        // which covers indices 20 to 29.
        currentPage = reader.getNextChapterIndex() / 10 + 1;

        // 注册的Uri
        chapterUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(reader.getId()));

        // 通过ContentObserver实时更新最新的阅读进度
        activity.getContentResolver().registerContentObserver(chapterUri, false, contentObserver);
    }

    /**
     * While the reader is still fetching a chapter, this speaks a notice and returns true so that
     * click handlers drop the click.
     */
    private boolean isReaderLoading() {
        if (novelReader != null && novelReader.isLoading()) {
            SpeechManager.getInstance().speakDefault("正在加载章节内容");
            return true;
        }

        return false;
    }

    private void showJumpDialog() {
        ReadingSession.openPageJumpInputFromFragment(this, new InputDialog.IInputHandler() {
            @Override
            public void onInput(String content) {
                int inputPage = Integer.valueOf(content);
                // Setting pageChanged makes the target page list all of its chapters, not only
                // those after the current one.
                pageChanged = true;
                currentPage = inputPage;
                refreshListView();
                Fusion.syncForceTTS("加载成功");
            }
        }, pageCount);
    }

    @Override
    public String getPromptText() {
        if (novelBean != null) {
            return "小说：" + novelBean.getTitle() + " 章节列表";
        }

        return "小说：" + novelReader.getBookName() + " 章节列表";
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        String hint = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + currentPage + "页";

        list.add(new StringResCommand(R.string.chapter_jump, mActivity, hint));

        if (chapterUri != null) {
            list.add(new StringResCommand(R.string.chapter_cur, novelReader.currentChapterName(), mActivity.getString(R.string.chapter_cur)));
        }

        if (chapterList != null) {
            boolean findCurPos = false;
            // Walks only the current page's slice and stops early at the list's end: with 23
            // chapters, page 3 covers indices 20 to 22. Until the user pages, items are added only
            // after the chapter whose title equals the reader's current chapter name, so if no
            // title matches, that page lists none.
            for (int i = (currentPage - 1) * 10; i < currentPage * 10 && i < chapterList.size(); i++) {
                if (pageChanged || findCurPos) {
                    list.add(chapterList.get(i));
                } else if (novelReader.currentChapterName().equals(chapterList.get(i).getTitle())) {
                    findCurPos = true;
                }
            }
        } else {
            // There are no chapters yet, so a load is requested below.
            pendingInfoLoad = true;
        }

        // The "load more" item appears only while a later page exists. Before loading, pageCount
        // is 0, so it is not shown.
        if (currentPage < pageCount) {
            list.add(new StringResCommand(R.string.loadmore, mActivity));
        }

        if (pendingInfoLoad) {
            pendingInfoLoad = false;
            loadChapterInfo();
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        if (isReaderLoading()) {
            return;
        }

        int cmd = item.cmdStrId;
        if (cmd == R.string.chapter_jump) {
            showJumpDialog();
        } else if (cmd == R.string.loadmore) {
            pageChanged = true;
            // The next page replaces the shown page rather than being appended, because
            // fillListView only ever shows one page.
            currentPage++;
            refreshListView();
            Fusion.syncForceTTS("加载成功");
        } else if (cmd == R.string.chapter_cur) {
            // The reader gets this fragment's list, which also refreshes its current name and
            // count, and then resumes from its own next index.
            novelReader.setChapterBeans(chapterList);
            novelReader.next(mActivity, null);
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (isReaderLoading()) {
            return;
        }

        // The position is an index into the full chapter list, not into the shown page.
        int pos = chapterList.indexOf(item);
        if (chapterUri != null) {
            novelReader.setChapterBeans(chapterList);
            novelReader.next(mActivity, pos);
        } else {
            // 永远都不会到这里
            novelReader = new NovelChapterReader(novelBean, chapterList, pos);
            novelReader.next(mActivity, null);
        }
    }

    @Override
    public void onRightFling() {
        showJumpDialog();
    }

    @Override
    public boolean isBackConfirm() {
        if (novelReader != null) {
            novelReader.cancel();
        }

        // Leaving through back stops any chapter load and unregisters the observer, so the
        // observer does not outlive the fragment.
        mActivity.getContentResolver().unregisterContentObserver(contentObserver);
        return false;
    }

    private void loadChapterInfo() {
        AsyncTaskDialog.open(mActivity, null, "加载章节信息", this);
    }

    @Override
    public Integer doInBackground(AsyncTaskDialog dlg) {
        // When a reader is present, its own book is refetched. Otherwise the book's primary id is
        // tried first.
        if (novelReader != null) {
            chapterList = novelReader.syncChapters();
        } else {
            try {
                QueryResponse<ChapterBean> chapters = BookApi.fetchChapterList(novelBean);

                chapterList = chapters.getItems();

                // 内容判断
                if (chapters.getItems() == null || !BookApi.fetchChapterInfo(chapterList.get(0)).isValid()) {
                    chapterList = null;
                    List<BookSourceBean> sourceList = BookApi.getAllSourceList(novelBean);
                    for (BookSourceBean source : sourceList) {
                        novelBean.setMoreSource(true);
                        novelBean.setId(source.getId());

                        QueryResponse<ChapterBean> secondChapters = BookApi.fetchChapterList(novelBean);
                        if (secondChapters.getItems() == null) {
                            continue;
                        }

                        // 内容判断
                        chapterList = secondChapters.getItems();
                        if (BookApi.fetchChapterInfo(chapterList.get(0)).isValid()) {
                            break;
                        } else {
                            chapterList = null;
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // A non-empty list reports 200, and a null or empty list reports -1.
        return chapterList != null && !chapterList.isEmpty() ? 200 : -1;
    }

    @Override
    public boolean onSuccess() {
        // This is ceiling division: 23 chapters give 2 + 1 = 3 pages, while 20 give exactly 2.
        pageCount = (chapterList.size() / 10) + (chapterList.size() % 10 == 0 ? 0 : 1);
        refreshListView();
        Fusion.syncForceTTS("加载成功");
        return true;
    }

    @Override
    public boolean onFail(int code) {
        mActivity.getContentResolver().unregisterContentObserver(contentObserver);
        mActivity.back();
        return false;
    }

    @Override
    public void onCanceled() {
        mActivity.getContentResolver().unregisterContentObserver(contentObserver);
        mActivity.back();
        Log.d("---------------------get chapter list canceled!");
    }
}

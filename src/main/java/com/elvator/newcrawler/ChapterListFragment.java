/*
 * Shows a crawled novel's chapter list ten to a page and starts reading from a chosen chapter. The
 * first fillListView call sees the needLoad flag set by the constructor and opens an async task
 * dialog. doInBackground fetches the chapters through ChapterParser, and onSuccess computes
 * pageCount, hands the list to the reader and refreshes. A content observer on the reader's stored
 * record replaces the reader when that record changes and updates the current-chapter row. The
 * observer is unregistered on back, cancel and failure.
 */
package com.elvator.newcrawler;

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
import com.elvator.common.SpeakManager;
import com.elvator.newcrawler.bean.Chapter;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.newcrawler.bean.CrawlNovel;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import app.menu.StringResCommand;

import java.util.List;

public class ChapterListFragment extends CommonListFragment implements IAsyncTask
{
	private final CrawlNovel novel;
	private final Chapter chapter;
	private List<CrawlChapter> chapters;
	private CrawlNovelReader reader;
	/**
	 * Set in the constructor, so the first fill always fetches a fresh chapter list even when the
	 * reader already holds chapters.
	 */
	private boolean needLoad;
	/**
	 * Zero until a fetch succeeds, so the header first reports 0 pages and no load-more row is
	 * added.
	 */
	private int pageCount;
	private int pageIndex = 1;
	/**
	 * Set once the user jumps or loads more; from then on pages are listed in full instead of
	 * starting after the current chapter.
	 */
	private boolean showFromStart = false;
	private Uri readerUri;

	private ContentObserver chapterObserver = new ContentObserver(new Handler())
	{

		@Override
		public void onChange(boolean selfChange)
		{
			// Reloads the reader record by id and rebuilds the reader from its stored JSON in
			// column 1, using the class named in column 2; a row whose class cannot be found is
			// skipped and the old reader is kept.
			Cursor cursor = mActivity.getContentResolver().query(
					RecordProvider.myBooksUri,
					null,
					"_id=" + reader.getId(),
					null, null);
			while (cursor.moveToNext())
			{
				int id = cursor.getInt(0);
				String packageSerializableString = cursor.getString(1);
				String readerClassName = cursor.getString(2);
				CrawlNovelReader reader = null;
				try
				{
					reader = (CrawlNovelReader) JSON.parseObject(packageSerializableString, Class.forName(readerClassName));
				}
				catch (ClassNotFoundException e)
				{
					e.printStackTrace();
					continue;
				}
				ChapterListFragment.this.reader = reader;
				ChapterListFragment.this.reader.setId(id);
			}
			cursor.close();

			List<BaseItem2> model = getListModel();
			// Index 1 is where fillListView puts the current-chapter row, right after the jump
			// row; these checks skip the update when no such row is there.
			if (model.size() <= 1)
			{
				return;
			}
			if (!(model.get(1) instanceof StringResCommand))
			{
				return;
			}

			StringResCommand chapterCur = (StringResCommand) model.get(1);
			if (chapterCur.cmdStrId == R.string.chapter_cur)
			{
				chapterCur.cmdStr = reader.currentChapterName();
				refreshModel();
			}

		}
	};

	public ChapterListFragment(CommonListActivity activity, final CrawlNovelReader reader)
	{
		super(activity);
		this.novel = reader.getCrawlNovel();
		this.chapter = reader.getChapter();
		this.reader = reader;
		this.chapters = reader.getCrawlChapters();
		this.needLoad = true;
		// Page 1 holds indices 0 to 9, so for example next chapter index 23 gives 23 / 10 + 1 =
		// page 3.
		this.pageIndex = reader.getNextChapterIndex() / 10 + 1;
		readerUri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(reader.getId()));
		// Changes to this record's URI trigger chapterObserver until one of the exit paths below
		// unregisters it.
		activity.getContentResolver().registerContentObserver(readerUri, false, chapterObserver);

	}

	private boolean isReaderBusy()
	{
		// While the reader is loading content, clicks are refused with a spoken notice.
		if (reader != null && reader.isLoading())
		{
			SpeakManager.getInstance().speakDefault("正在加载章节内容");
			return true;
		}

		return false;
	}

	private void showJumpDialog()
	{
		ReadingSession.openPageJumpInputFromFragment(this, new InputDialog.IInputHandler()
		{
			@Override
			public void onInput(String text)
			{
				// The entered text becomes pageIndex directly; pageCount is passed to the shared
				// jump dialog together with this handler.
				int page = Integer.valueOf(text);
				showFromStart = true;
				pageIndex = page;
				refreshListView();
				Fusion.syncForceTTS("加载成功");
			}

		}, pageCount);
	}

	private void loadChapterInfo()
	{
		AsyncTaskDialog.open(mActivity, null, "加载章节信息", this);
	}

	@Override
	public Integer doInBackground(AsyncTaskDialog progress)
	{
		try
		{
			chapters = ChapterParser.fetchChapterList(novel, this.chapter);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// 200 means at least one chapter was parsed; a failed fetch or an empty list gives -1.
		return (null == chapters || chapters.isEmpty()) ? -1 : 200;
	}

	@Override
	public void fillListView(List<BaseItem2> list)
	{
		String s = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + pageIndex + "页";

		list.add(new StringResCommand(R.string.chapter_jump, mActivity, s));
		if (readerUri != null)
		{
			list.add(new StringResCommand(R.string.chapter_cur, reader.currentChapterName(), mActivity.getString(R.string.chapter_cur)));
		}

		if (null != chapters)
		{
			// If the reader's next chapter starts this page nothing is skipped, e.g. next index 20
			// on page 3, whose first index is (3 - 1) * 10 = 20.
			boolean chapterFound = reader.getNextChapterIndex() == (pageIndex - 1) * 10;

			// Until the user pages, only the chapters after the current one are listed
			for (int i = (pageIndex - 1) * 10; i < (pageIndex) * 10 && i < chapters.size(); ++i)
			{
				// Entries up to and including the current chapter are skipped. If that chapter ends
				// the previous page, this page is listed from its start.
				if (showFromStart || chapterFound)
				{
					list.add(chapters.get(i));
				}
				else
				{
					if (reader.currentChapterName().equals(chapters.get(i).getName()))
					{
						chapterFound = true;
					}
				}
			}
		}
		else
		{
			needLoad = true;
		}

		// No load-more row on the last page, or while pageCount is still 0.
		if (pageIndex < pageCount)
		{
			list.add(new StringResCommand(R.string.loadmore, mActivity));
		}

		if (needLoad)
		{
			// Cleared before the task starts so the refill from onSuccess does not start another
			// fetch.
			needLoad = false;
			loadChapterInfo();
		}
	}

	@Override
	public String getPromptText()
	{
		if (novel != null)
		{
			return "小说：" + novel.getName() + " 章节列表";
		}

		return "小说：" + reader.getBookName() + " 章节列表";
	}

	@Override
	public boolean isBackConfirm()
	{
		if (reader != null)
		{
			// Leaving by back cancels any reader work and stops observing the record.
			reader.cancel();
		}
		mActivity.getContentResolver().unregisterContentObserver(chapterObserver);
		return false;
	}

	@Override
	public void onCanceled()
	{
		mActivity.getContentResolver().unregisterContentObserver(chapterObserver);
		mActivity.back();
	}

	@Override
	public void onCmdItemClicked(CommandItem commandItem)
	{
		if (isReaderBusy())
		{
			return;
		}

		int strId = commandItem.cmdStrId;
		if (strId == R.string.chapter_jump)
		{
			showJumpDialog();
		}
		else if (strId == R.string.loadmore)
		{
			showFromStart = true;
			pageIndex++;
			refreshListView();
			Fusion.syncForceTTS("加载成功");
		}
		else if (strId == R.string.chapter_cur)
		{
			// The current-chapter row resumes from the reader's own position (null index), after
			// giving it the freshly fetched list.
			reader.setCrawlChapters(this.chapters);
			reader.next(mActivity, null);
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item)
	{
		if (!isReaderBusy())
		{
			// The index comes from an equality search in the full list, so it is the chapter's
			// position across all pages.
			int index = chapters.indexOf(item);

			// readerUri is set in the constructor, so that reader jumps to the chosen index; the
			// other branch builds a new reader starting there.
			if (readerUri != null)
			{
				reader.setCrawlChapters(this.chapters);
				reader.next(mActivity, index);
			}
			else
			{
				reader = new CrawlNovelReader(chapter, novel, chapters, index);
				reader.next(mActivity, null);
			}
		}
	}

	@Override
	public boolean onFail(int statusCode)
	{
		// A failed or empty fetch stops observing and leaves the screen.
		mActivity.getContentResolver().unregisterContentObserver(chapterObserver);
		mActivity.back();
		return false;
	}

	@Override
	public void onRightFling()
	{
		showJumpDialog();
	}

	@Override
	public boolean onSuccess()
	{
		// Ceiling of size / 10: e.g. 23 chapters give 2 + 1 = 3 pages, and 20 chapters give
		// exactly 2.
		pageCount = chapters.size() / 10 + (chapters.size() % 10 == 0 ? 0 : 1);

		if (reader != null)
		{
			reader.setCrawlChapters(this.chapters);
		}
		refreshListView();
		Fusion.syncForceTTS("加载成功");
		return true;
	}
}

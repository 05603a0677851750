/*
 * Builds a paged chapter picker for a LegadoNovelReader shown in a NavigableListDialog, which
 * calls back into fillItems, onItemPicked and onCommandPicked. The page shown lives in a
 * ReadPageState shared by every menu opened for the same bookUrl, so a manual jump or load-more
 * survives reopening the menu; otherwise the page is derived from the reader's current chapter.
 * While the dialog is open, a ContentObserver watches the book's record row, reloads the reader
 * from its stored JSON and refreshes the list. The observer is unregistered when the dialog is
 * dismissed. Picking a chapter, or the current-chapter command, starts reading through reader.next
 * and closes the dialog.
 */
package com.elvator.legado;

import android.app.Activity;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.provider.BaseColumns;

import com.alibaba.fastjson.JSON;
import com.elvator.book.ListDialogUtils;
import com.elvator.book.NavigableListDialog;
import com.elvator.book.R;
import com.elvator.book.ReadingSession;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

import app.booksource.BookSourceDetail;
import app.novel.db.BookCacheEntity;
import app.menu.StringResCommand;

public class ChapterListMenu implements NavigableListDialog.ListPageProvider {
    // 按 bookUrl 共享的页码状态
    private final ReadPageState pageState;
    private NavigableListDialog menu;
    
    private Activity activity;
    private final BookSourceDetail sourceDetail;
    private final List<BookCacheEntity> allChapters;
	private List<BookCacheEntity> chapters;
    private final String bookName;
    private final String bookUrl;
    private final String tocUrl;
    private final String headersJson;

    private LegadoNovelReader reader;

    private Uri uri;

    // 总页数
    private int pageCount;

	public ChapterListMenu(Activity activity, LegadoNovelReader reader, NavigableListDialog menu) {
		super();
		this.activity=activity;
		this.reader=reader;
		reader.setContext(activity);
		this.menu=menu;
		// The reader's toc URL and header JSON are overwritten with the values merged by
		// BookMetaStore, and the same values are kept in fields for building a reader later.
		BookMetaStore.BookMeta meta =
				BookMetaStore.mergeMeta(activity, reader.getBookUrl(),
						reader.getTocUrl(), reader.getAnalyzeTrailingHeadersJson());
		reader.setTocUrl(meta.tocUrl);
		reader.setAnalyzeTrailingHeadersJson(meta.analyzeTrailingHeadersJson);
		this.sourceDetail = null;
		this.bookUrl = reader.getBookUrl();
		this.bookName = reader.getBookName();
		this.tocUrl = meta.tocUrl;
		this.headersJson = meta.analyzeTrailingHeadersJson;
		this.allChapters = reader.getChapterList();
		this.chapters = allChapters;

		this.reader = reader;
		pageState = ReadPageState.forBookUrl(bookUrl);
		Log.i("LMenu_C3", "bookUrl=" + bookUrl + " state=" + pageState
				+ " chapterHasJump=" + pageState.chapterHasJump
				+ " readerChapter=" + reader.getCurChapterIndex()
				+ " currPage(前)=" + pageState.page);

		// 用户未跳转过页码时按当前阅读章节计算页码，否则保留跳转后的页码
		if (!pageState.chapterHasJump) {
			// Ten chapters per page, with pages counted from 1: chapter index 23 gives 23 / 10 + 1
			// = 3, and index 9 gives page 1.
			pageState.page = reader.getCurChapterIndex() / 10 + 1;
			Log.i("LMenu_C3", "初始化currPage=" + pageState.page);
		} else {
			Log.i("LMenu_C3", "跳过初始化，保留currPage=" + pageState.page);
		}
		// Computed once from the chapter count and not updated when the observer reloads the
		// reader; it hides load-more on the last page and goes to the jump dialog.
		pageCount = ChapterPaging.countPages(chapters.size());

		// 监听阅读进度变化，跳转后刷新当前章节项
		uri = Uri.withAppendedPath(RecordProvider.myBooksUri, String.valueOf(reader.getId()));
		if (this.activity != null) {
			// notifyForDescendants is false, so only changes reported for this exact book URI
			// reach the observer.
			this.activity.getContentResolver().registerContentObserver(uri, false, recordObserver);
			// 菜单关闭时注销监听
			menu.setOnDismissListener(d -> this.activity.getContentResolver().unregisterContentObserver(recordObserver));
		}
	}
	
	/**
	 * Runs on a Handler bound to the thread that creates this menu, so construction needs a thread
	 * with a Looper. On each change it re-reads the row: column 0 is the id, column 1 is the
	 * reader's JSON and column 2 is its class name, and the id is set back after parsing. A row
	 * whose class can't be loaded is skipped and the previous reader is kept.
	 */
	private ContentObserver recordObserver = new ContentObserver(new Handler()) {
		
		@Override
		public void onChange(boolean selfChange) {
			if (activity!=null) {
				if (reader!=null) {
					Cursor c = activity.getContentResolver().query(RecordProvider.myBooksUri, 
							null, BaseColumns._ID + "=" + reader.getId(), null, null);
					while (c.moveToNext()) {
						int id=c.getInt(0);
		                String bookJson = c.getString(1);
		                String bookClazz = c.getString(2);
						try {
							reader=(LegadoNovelReader) JSON.parseObject(bookJson, Class.forName(bookClazz));
						} catch (ClassNotFoundException e) {
							e.printStackTrace();
							continue;
						}
						reader.setId(id);
					}
					c.close();
					// Relies on fillItems placing the current-chapter command at index 1, directly
					// after the page-jump command.
					List<BaseItem2> items=new ArrayList<BaseItem2>();
					fillItems(items);
					if (items.size()>1) {
						if (items.get(1) instanceof StringResCommand) {
							StringResCommand src = (StringResCommand) items.get(1);
							if (src.cmdStrId == R.string.chapter_cur) {
								src.cmdStr = reader.currentChapterName();
								refreshList();
							}
						}
					}
				}
			}
		}
	};
	
	@Override
	public void reload() {
		ListDialogUtils.onPageLoaded(this);
	}
	
	private void showPageJumpDialog() {
		ReadingSession.openPageJumpInput(activity, new InputDialog.IInputHandler() {

			@Override
			public void onInput(String input) {
				int num = Integer.valueOf(input);
				Log.i("LMenu_pageJump", "跳转到第" + num + "页");
				// Marking the jump stops later constructors from resetting the page to the reading
				// position.
				pageState.chapterHasJump = true;
				pageState.page = num;
				refreshList();
				Fusion.syncForceTTS("加载成功");
			};
		}, pageCount);
	}

	/**
	 * Makes the dialog call fillItems again with the current page state.
	 */
	private void refreshList () {
		Log.i("refreshListView", menu.toString());
		if (menu != null)
			menu.refreshItems();
	}
	
	@Override
	public void fillItems(List<BaseItem2> items) {
		// Item order is fixed: the jump command, then the current-chapter command when a record
		// URI and reader exist, then the page's chapters, then load-more while pages remain; the
		// observer depends on this order.
		Log.i("LMenu_fill", "currPage=" + pageState.page + " chapterHasJump=" + pageState.chapterHasJump + " maxPage=" + pageCount);
		//引导内容
		String guide = "共" + pageCount + "页，每一页包含10个章节项目。当前第" + pageState.page + "页";
		//添加跳转页码
		items.add(new StringResCommand(R.string.chapter_jump, "页码跳转", guide));
		if (uri != null) {
			//添加恢复当前阅读章节
			if (reader != null)
				items.add(new StringResCommand(R.string.chapter_cur, reader.currentChapterName(), activity.getString(R.string.chapter_cur)));
		}
		//添加章节列表
		ChapterPaging.addPageItems(items, chapters, pageState.page, pageState.chapterHasJump, reader);
		// On page 5 of 5 the load-more item is left out, so this command never moves the page past
		// pageCount.
		if (pageState.page < pageCount)
			items.add(new StringResCommand(R.string.loadmore, activity));

	}

	@Override
	public void onItemPicked(NavigableListDialog dialog, BaseItem2 item) {
		Log.i("onDataItemClicked", item.toString());
		if (ChapterPaging.isReaderLoading(reader)) {
			// 加载中不处理
			return;
		}
		// Picks are ignored while the reader reports loading, and data items are cast to
		// ChapterItem, so the paging code must add only ChapterItem entries for chapters.
		ChapterItem it = (ChapterItem) item;
		Log.i("onDataItemClicked", it.getChapter().toString());
		int index = chapters.indexOf(it.getChapter());
		Log.i("onDataItemClicked", "index: " + index);
		if (uri != null && reader != null) {
			Log.i("onDataItemClicked", "legadoNovelReader != null");
			// The target index is set before next so the reader loads the picked chapter;
			// dismissing the dialog also unregisters the record observer.
			reader.setNextChapterIndex(index);
			reader.next(activity,null);
			dialog.dismiss();
		} else if (sourceDetail != null && bookUrl != null) {
			Log.i("onDataItemClicked", "sourceDetailResponse != null");
			reader=new LegadoNovelReader(sourceDetail, bookName, bookUrl, allChapters,
					index, allChapters.size() - 1, tocUrl, headersJson);
			reader.setContext(activity);
			reader.setWebSite(sourceDetail.getName());
			reader.next(activity,null);
			dialog.dismiss();
		}
	}

	@Override
	public void onCommandPicked(NavigableListDialog dialog, CommandItem command) {
		if (ChapterPaging.isReaderLoading(reader)) {
			// 加载中不处理
			return;
		}
		if (command.cmdStrId == R.string.chapter_jump) {
			showPageJumpDialog();
		} else if (command.cmdStrId == R.string.loadmore) {
			// Counts as a manual page change, so reopening the menu keeps this later page instead
			// of recomputing it from the reading position.
			pageState.chapterHasJump = true;
			++pageState.page;
			refreshList();
			Fusion.syncForceTTS("加载成功");
		} else if (command.cmdStrId == R.string.chapter_cur) {
			if (reader != null) {
				// Calls next without setting a new index first, so reading continues from the
				// chapter the reader already holds.
				reader.next(activity,null);
				dialog.dismiss();
			}
		}
	}

	@Override
	public String getPrompt() {
		// The book name appears in the prompt only when a book URL is known.
		if (bookUrl != null) {
			return "小说：" + bookName + " 章节列表";
		} else {
			return "小说：章节列表";
		}
	}

}

/*
 * Central point for the reading menus of an open book. It opens the main menu and gives the menu
 * callbacks methods to navigate to the notes, chapter, search-result and auto-sleep screens. It
 * holds the screen (reader) used for dialogs, jumps and strings, and the book, whose type decides
 * which MenuFun entries appear. Keyword search runs in a background task and opens its results in
 * a new dialog.
 */
package com.elvator.book;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.newcrawler.CrawlNovelReader;
import com.elvator.newcrawler.bean.CrawlChapter;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.DefaultAsyncTask;

import java.util.ArrayList;
import java.util.List;

public class ReadingMenuManager {

	/**
	 * Main menu entries; the ordinal doubles as the command id in MainMenuCallback, so order
	 * matters.
	 */
	enum MenuFun {
		AddBookMark("添加书签"), JumpPage("页码跳转"), JumpPos("位置跳转"), JumpMode(
				"浏览模式"), Find("搜索关键字"), Chapter("章节"), Note("笔记"), Sign(
				"标记"), Net_AddBookMark("添加书签"), Net_Chapter("章节跳转"), Net_Search(
				"换源"), Net_JumpMode("浏览模式"), AutoSleep("定时睡眠");

		final String des;

		MenuFun(final String des) {
			this.des = des;
		}

		/**
		 * Decides by book type: the first eight entries are for local books, the Net_ entries for
		 * other books, and AutoSleep falls to the default and shows for both.
		 */
		boolean isValid(final boolean isBookInSelf) {
			switch (this) {
			case AddBookMark:
			case JumpPage:
			case JumpPos:
			case JumpMode:
			case Find:
			case Chapter:
			case Note:
			case Sign:
				return isBookInSelf;
			case Net_AddBookMark:
			case Net_Chapter:
			case Net_Search:
			case Net_JumpMode:
				return !isBookInSelf;
			default:
				return true;
			}
		}
	}

	final BookReader book;
	/**
	 * Screen that hosts dialogs and performs offset jumps and chapter changes.
	 */
	final BookContentRead reader;

	public ReadingMenuManager(final BookContentRead reader, final BookReader book) {
		this.reader = reader;
		this.book = book;
	}

	public void showReadingMenu(final PageLayout pager, final TraversalManager navigator) {
		// Reading is paused before the menu opens.
		TtsManager.getInstance().pauseCurrentReading();
		NavigableListDialog.open(reader, "阅读菜单", new MainMenuCallback(this, navigator, pager));
	}

	/**
	 * Callers check isBookInSelf or reach this only from local-book entries; the cast fails for
	 * other book types.
	 */
	final BookInSelf getBookInSelf() {
		return (BookInSelf) book;
	}

	final boolean isBookInSelf() {
		return book instanceof BookInSelf;
	}

	final void showNotesMenu(NavigableListDialog dialog, final BookInSelf self, final PageLayout pager,
			boolean isNote, List<BookNote> notes) {
		// Null means show everything the book holds; a non-null list, such as search results, is
		// used as given.
		if (notes == null) {
			notes = self.getBookNotes(isNote);
		}
		// With nothing to show, the user hears a notice and the current screen stays.
		if (notes.isEmpty()) {
			SpeechManager.getInstance().speakDefault("您还未添加任何" + (isNote ? "笔记" : "标记"));
			return;
		}
		for (BookNote note : notes) {
			// Each note gets its text from the pager before the list is built.
			note.loadText(pager);
		}
		dialog.navigateTo(new NoteListCallback(this, isNote, notes, self, pager));
	}

	final void showNoteDetailMenu(NavigableListDialog dialog, final BookInSelf self, final List<BookNote> notes,
			final BookNote note, final boolean isNote) {
		dialog.navigateTo(new NoteActionCallback(this, isNote, note, self, notes));
	}

	final void showChapterMenu(NavigableListDialog dialog, final BookInSelf self) {
		List<BookChapterItem> chapterItems = self.getBookChapters();
		int pageSize = 10;
		// Rounds up to whole pages of ten: 23 chapters give 2 + 1 = 3 pages, exactly 20 give 2.
		int pageCount = chapterItems.size() / pageSize + (chapterItems.size() % pageSize == 0 ? 0 : 1);
		dialog.navigateTo(new ChapterListCallback(this, pageCount, chapterItems, dialog));
	}

	final void showCrawlChapterMenu(NavigableListDialog dialog, final CrawlNovelReader novel) {
		List<CrawlChapter> chapterItems = novel.getCrawlChapters();
		int pageSize = 10;
		// Same rounding as the local chapter menu.
		int pageCount = chapterItems.size() / pageSize + (chapterItems.size() % pageSize == 0 ? 0 : 1);
		dialog.navigateTo(new CrawlChapterListCallback(this, pageCount, chapterItems, novel, dialog));
	}

	final void searchKeyword(final PageLayout pager, final String keyword) {
		AsyncTaskDialog.open(reader, null, "搜索", new DefaultAsyncTask() {

			// Filled on the background thread and read by the result screen created in onSuccess.
			private List<PositionTextItem> results = new ArrayList<PositionTextItem>();

			@Override
			public boolean onSuccess() {
				// Results open in a new list dialog rather than inside the menu that started the
				// search.
				NavigableListDialog.open(reader, "搜索结果界面", new NavigableListDialog.ListPageProvider() {

					@Override
					public void reload() {
						ListDialogUtils.onPageLoaded(this);
					}

					@Override
					public void fillItems(List<BaseItem2> items) {
						items.addAll(results);
					}

					@Override
					public void onItemPicked(NavigableListDialog dialog, BaseItem2 cmd) {
						PositionTextItem item = (PositionTextItem) cmd;
						// Each result holds the match offset, so picking it jumps straight there.
						reader.jumpToOffset(item.getStartPos(), true);
						dialog.dismiss();
					}

					@Override
					public void onCommandPicked(NavigableListDialog dialog, CommandItem cmd) {
						ListDialogUtils.onCommandPicked(this, dialog, cmd);
					}

					@Override
					public String getPrompt() {
						return "搜索结果界面";
					}
				});
				return true;
			}

			@Override
			public boolean onFail(int result) {
				SpeechManager.getInstance().speakPriorityDefault("没有搜索到关键字");
				return true;
			}

			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				// Each offset where the keyword occurs becomes one result with a preview of the
				// text around it.
				List<Integer> list = pager.findOffsets(keyword);
				if (!list.isEmpty()) {
					for (int offset : list) {
						String text = pager.getPreview(offset);
						PositionTextItem item = new PositionTextItem(offset, text);
						results.add(item);
					}
					return 200;
				}
				// No matches give -1, the failure result, and the user hears that nothing was
				// found.
				return -1;
			}

		});
	}

	final void openAllSiteSearch(NavigableListDialog dialog) {
		// Takes the book name from the book, closes the menu, then starts the search screen.
		String bookName = book.getBookName();
		dialog.dismiss();
		AllSiteSearchActivity.startSearch(reader, bookName);
	}

	final void showAutoSleepMenu(NavigableListDialog dialog) {
		dialog.navigateTo(new NavigableListDialog.ListPageProvider() {
			// Maps a label row to the stored value; here every index maps to itself, and
			// MainMenuCallback reads the stored value back as an index into the same labels.
			private final int[] sleepValues = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };

			@Override
			public void reload() {
				ListDialogUtils.onPageLoaded(this);
			}

			@Override
			public void fillItems(List<BaseItem2> items) {
				// Row i gets label i, so the command id equals the index into sleepValues.
				int[] sleepStrings = { R.string.no_auto_sleep, R.string.auto_sleep_5min, R.string.auto_sleep_10min,
						R.string.auto_sleep_15min, R.string.auto_sleep_20min, R.string.auto_sleep_30min,
						R.string.auto_sleep_45min, R.string.auto_sleep_60min, R.string.auto_sleep_90min,
						R.string.auto_sleep_120min };
				for (int i = 0; i < sleepStrings.length; i++) {
					items.add(new CommandItem(i, reader.getString(sleepStrings[i])));
				}
			}

			@Override
			public void onItemPicked(NavigableListDialog dialog, BaseItem2 cmd) {
				ListDialogUtils.onItemPicked(this, dialog, cmd);
			}

			@Override
			public void onCommandPicked(NavigableListDialog dialog, CommandItem cmd) {
				// The command id is the row index set in fillItems.
				int value = sleepValues[cmd.cmdStrId];
				AppSettings.getInstance().setAutoSleepValue(value);
				Fusion.syncForceTTS("设置成功!");
				dialog.dismiss();
			}

			@Override
			public String getPrompt() {
				return "读书定时睡眠设置界面";
			}
		});
	}
}

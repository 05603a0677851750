/*
 * Shows one book from a Legado book source and offers online reading and downloads. The first fill
 * runs a background task that fetches and parses the book's info page through LegadoBridge, saves
 * the table-of-contents URL and the trailing headers to BookMetaStore, and builds the list items,
 * which later fills reuse. Each command item reloads the chapter list through ChapterLoader in its
 * own progress dialog, then either opens ChapterListFragment or queues a LegadoNovelReader on
 * NovelmakeService. The first load sets bookInfo and headersJson, and every later action reads
 * them, so all commands depend on that load having succeeded.
 */
package com.elvator.legado;

import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.book.R;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.novelmake.NovelmakeService;
import com.elvator.common.ContentDetailView;
import com.elvator.common.BaseItem2;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputDialog.IInputHandler;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.evlelix.legado.booksource.LegadoBookInfoFetchResult;
import com.evlelix.legado.booksource.LegadoBridge;
import com.evlelix.legado.booksource.parse.LegadoBookInfoParsed;

import java.util.ArrayList;
import java.util.List;

import app.booksource.BookSourceDetail;
import app.booksource.BookSourceItem;
import app.booksource.LegadoBookCardItem;
import app.booksource.SearchBookItem;
import app.novel.db.BookCacheEntity;
import chapterloader.ChapterLoader;

public class BookDetailFragment extends CommonListFragment {

	/**
	 * Made in the constructor from the activity and shared by the read and both download actions.
	 */
	private ChapterLoader chapterLoader = null;

	/**
	 * Null until the first background load succeeds. fillListView checks it to choose between
	 * starting a load and reusing the built rows.
	 */
	private List<BaseItem2> items;
	private BookSourceItem searchSource;
	private SearchBookItem exploreEntry;
	private String keyword;
	private BookSourceDetail bookSource;
	private LegadoBookCardItem bookCard;
	private LegadoBookInfoParsed bookInfo;
	/**
	 * Set only by openChapterList and handed to ChapterListFragment. The download tasks keep their
	 * own lists.
	 */
	private List<BookCacheEntity> chapters;
	/** 书源运行时的尾部请求头 JSON，与目录地址一同经 {@link BookMetaStore#saveMeta} 保存。 */
	private String headersJson;

	public BookDetailFragment(CommonListActivity a) {
		super(a);
		chapterLoader = ChapterLoader.create(a);
	}

	/**
	 * searchSource is read only for the source label, and only when bookSource is null.
	 */
	public BookDetailFragment(CommonListActivity a, BookSourceItem searchSource, SearchBookItem exploreEntry,
			String keyword, BookSourceDetail bookSource, LegadoBookCardItem bookCard) {
		this(a);
		this.searchSource = searchSource;
		this.exploreEntry = exploreEntry;
		this.keyword = keyword;
		this.bookSource = bookSource;
		this.bookCard = bookCard;
	}

	@Override
	public String getPromptText() {
		return "书籍详情";
	}

	@Override
	public void fillListView(List<BaseItem2> lst) {
		// The first call starts the load and adds nothing to lst. The rows appear once onSuccess
		// refreshes the list.
		if (this.items == null) {
			AsyncTaskDialog.open(mActivity, null, "加载书籍详情", new IAsyncTask() {

				@Override
				public Integer doInBackground(AsyncTaskDialog taskDialog) {
					try {
						// The result holds the body, the final URL after the request, and a
						// runtime object. The parser gets both the card's URL and that final URL.
						LegadoBookInfoFetchResult info = LegadoBridge.fetchBookInfoHtmlWithSource(bookCard.getBookUrl(),
								bookSource.getSourceJson());
						Log.i("DetailsFragment", info.url);
						bookInfo = LegadoBridge.parseLegadoBookInfo(info.body, bookCard.getBookUrl(), info.url,
								bookSource.getSourceJson(), info.fetchRuntimeAfterUrl);
						// Without a runtime object, headersJson keeps its earlier value, which is
						// null on a first load, and that value is still saved below.
						if (info.fetchRuntimeAfterUrl != null) {
							headersJson = info.fetchRuntimeAfterUrl.peekAnalyzeTrailingHeadersJson();
						}
						// This must follow parsing because the table-of-contents URL comes from
						// bookInfo.
						BookMetaStore.saveMeta(mActivity, bookCard.getBookUrl(), bookInfo.getTocUrl(), headersJson);
						Log.i("DetailsFragment", bookInfo.toString());

						items = new ArrayList<BaseItem2>();
						items.add(new BaseItem2() {

							@Override
							protected String getItem() {
								// Falls back to the search card's name when the parsed name is
								// empty.
								return TextUtils.isEmpty(bookInfo.getName()) ? bookCard.getName() : bookInfo.getName();
							}

							@Override
							protected String getDescription() {
								// If both authors are missing, the row reads just the "作者：" label.
								return TextUtils.isEmpty(bookInfo.getAuthor())
										? ("作者：" + (bookCard.getAuthor() != null ? bookCard.getAuthor() : ""))
										: ("作者：" + bookInfo.getAuthor());
							}

							@Override
							protected String getDescription2() {
								return bookSource != null ? ("来源：" + bookSource.getName())
										: ("来源：" + searchSource.getName());
							}

							@Override
							protected String getSpeakString() {
								return getItem() + "，" + getDescription() + "，" + getDescription2();
							}
						});

						// A non-null parsed intro wins even when it is empty. Otherwise the card's
						// intro is used, and either one is stripped for display.
						final String details = LegadoBridge.stripLegadoDisplayText(
								bookInfo.getIntro() != null ? bookInfo.getIntro() : bookCard.getIntro());
						items.add(new CommandListItem("简介", details, o -> {
							// With empty text the row does nothing when clicked.
							if (!Fusion.isEmpty(details)) {
								Intent intent = new Intent(mActivity, ContentDetailView.class);
								intent.putExtra("ContentDetail", details);
								mActivity.startActivity(intent);
							}
						}));
						items.add(new CommandListItem(mActivity.getString(R.string.menu_online), o -> openChapterList()));
						items.add(new CommandListItem("下载全部章节", o -> downloadAllChapters()));
						items.add(new CommandListItem("下载部分章节", o -> downloadChapterRange()));
						// Any exception above gives -1, so onFail leaves this screen instead of
						// showing partial rows.
						return 200;
					} catch (Exception e) {
						e.printStackTrace();
					}

					return -1;
				}

				@Override
				public boolean onSuccess() {
					refreshListView();
					return false;
				}

				@Override
				public boolean onFail(int code) {
					mActivity.back();
					return false;
				}

				@Override
				public void onCanceled() {
					Fusion.syncTTS("加载已取消");
				}
			});
		} else {
			lst.addAll(items);
		}
	}

	private void openChapterList() {
		AsyncTaskDialog.open(mActivity, null, "加载章节信息", new IAsyncTask() {

			@Override
			public Integer doInBackground(AsyncTaskDialog taskDialog) {
				try {
					// Chapters are fetched again on every open. A null or empty result counts as a
					// failure.
					chapters = chapterLoader.loadChapters(bookCard.getBookUrl(), bookSource.getSourceJson(), bookCard,
							exploreEntry, bookInfo);
					return (chapters == null || chapters.isEmpty()) ? -1 : 200;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				mActivity.enter(new ChapterListFragment(mActivity, bookSource, bookCard.getBookUrl(), bookCard.getName(),
						chapters, bookInfo != null ? bookInfo.getTocUrl() : null, headersJson));
				return true;
			}

			@Override
			public boolean onFail(int code) {
				Fusion.syncTTS("加载章节列表失败");
				return false;
			}

			@Override
			public void onCanceled() {
				Fusion.syncTTS("加载已取消");
			}
		});
	}

	private void downloadAllChapters() {
		AsyncTaskDialog.open(mActivity, null, "加载章节信息", new IAsyncTask() {
			// Scoped to this task so a download never overwrites the chapters field used by
			// openChapterList.
			private List<BookCacheEntity> chapterList;

			@Override
			public Integer doInBackground(AsyncTaskDialog taskDialog) {
				try {
					chapterList = chapterLoader.loadChapters(bookCard.getBookUrl(), bookSource.getSourceJson(),
							bookCard, exploreEntry, bookInfo);
					return (chapterList == null || chapterList.isEmpty()) ? -1 : 200;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				// Covers the whole book, from index 0 through size-1 inclusive. For example, 120
				// chapters gives 0 to 119.
				NetNovelRead reader = new LegadoNovelReader(bookSource, bookCard.getName(),
						bookCard.getBookUrl(), chapterList, 0, chapterList.size() - 1,
						bookInfo != null ? bookInfo.getTocUrl() : null, headersJson);
				reader.setWebSite(bookSource.getName());
				NovelmakeService.enqueueBook(mActivity, reader);
				return true;
			}

			@Override
			public boolean onFail(int code) {
				Fusion.syncTTS("加载章节列表失败");
				return false;
			}

			@Override
			public void onCanceled() {
				Fusion.syncTTS("下载已取消");
			}
		});
	}

	private void downloadChapterRange() {
		AsyncTaskDialog.open(mActivity, null, "加载章节信息", new IAsyncTask() {
			private List<BookCacheEntity> chapterList;

			@Override
			public Integer doInBackground(AsyncTaskDialog taskDialog) {
				try {
					chapterList = chapterLoader.loadChapters(bookCard.getBookUrl(), bookSource.getSourceJson(),
							bookCard, exploreEntry, bookInfo);
					return (chapterList == null || chapterList.isEmpty()) ? -1 : 200;
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				// The chapter count is shown in both prompts and becomes the upper bound checked in
				// readRange.
				final int chapterCount = chapterList.size();
				// Two prompts are chained here. Entering the start opens the end prompt, and only
				// then is the range checked.
				InputDialog.openInput(mActivity, "请输入开始章节（从1开始，共" + chapterCount + "章）", null, null,
						InputType.TYPE_CLASS_NUMBER, InputDialog.DefaultValidator, new IInputHandler() {
							@Override
							public void onInput(String input) {
								askEndChapter(chapterCount, input);
							}
						});

				return true;
			}

			// 范围检查，有效时转为 NovelReader 交由 NovelmakeService 下载
			private void readRange(String start, int chapterCount, String end) {
				// start and end are the 1-based numbers as typed.
				// With 10 chapters, typing 3 and 5 passes indices 2 and 4.
				int s = Integer.parseInt(start);
				int e = Integer.parseInt(end);
				// Accepted only when 1 ≤ s ≤ e ≤ chapterCount. Equal start and end selects a single
				// chapter.
				if (s < 1 || e < s || e > chapterCount) {
					Fusion.syncTTS("章节范围无效，请输入1到" + chapterCount + "之间的数字");
				} else {
					NetNovelRead reader = new LegadoNovelReader(bookSource, bookCard.getName(),
							bookCard.getBookUrl(), chapterList, s - 1, e - 1,
							bookInfo != null ? bookInfo.getTocUrl() : null, headersJson);
					reader.setWebSite(bookSource.getName());
					NovelmakeService.enqueueBook(mActivity, reader);
				}
			}

			// start is the text from the first prompt, carried unchanged into readRange.
			private void askEndChapter(int chapterCount, String start) {
				// Opened only after a start is entered. Cancelling here queues nothing.
				InputDialog.openInput(mActivity, "请输入结束章节（包含，共" + chapterCount + "章）", null, null,
						InputType.TYPE_CLASS_NUMBER, InputDialog.DefaultValidator, new IInputHandler() {
							@Override
							public void onInput(String input) {
								readRange(start, chapterCount, input);
							}
						});
			}

			@Override
			public boolean onFail(int code) {
				Fusion.syncTTS("加载章节列表失败");
				return false;
			}

			@Override
			public void onCanceled() {
				Fusion.syncTTS("加载已取消");
			}
		});
	}

}

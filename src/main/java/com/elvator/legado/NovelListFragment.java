/*
 * Lists books from one Legado book source, page by page. It shows search results when a keyword is
 * set, and otherwise the pages of an explore entry. On the first fill, books is created empty and
 * loadData runs in a background dialog, appending each fetched page to books. onSuccess then
 * clears the list model and refills it from books. The fields page, hasMore and previousBooks hold
 * the paging state shared by load-more, page jump and the repeat check. Clicking a card opens
 * BookDetailFragment.
 */
package com.elvator.legado;

import com.elvator.book.R;
import com.elvator.book.ReadingSession;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog.IInputHandler;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.evlelix.legado.booksource.LegadoBridge;
import com.evlelix.legado.booksource.parse.LegadoBookCard;

import java.util.ArrayList;
import java.util.List;

import app.booksource.BookSourceDetail;
import app.booksource.BookSourceItem;
import app.booksource.LegadoBookCardItem;
import app.booksource.SearchBookItem;

public class NovelListFragment extends CommonListFragment {

	private BookSourceItem searchSource;
	private SearchBookItem exploreEntry;
    /**
     * Null until the first fill, then holds every appended page in order.
     */
    List<LegadoBookCard> books = null;
    private String keyword;	
    /**
     * The most recently appended page. The next fetch is compared with it to detect the end.
     */
    List<LegadoBookCard> previousBooks = null;
	private BookSourceDetail bookSource;
	/**
	 * Page number sent to the fetch. Load-more adds one, and the page jump sets it directly.
	 */
	private int page = 1;
	private boolean hasMore = true;
	/**
	 * Set just before a -1 return so onFail can speak it.
	 */
	private String errorMessage = null;

	public NovelListFragment(CommonListActivity a, BookSourceItem searchSource, SearchBookItem exploreEntry,
			String keyword, BookSourceDetail bookSource) {
		this(a);
		this.searchSource = searchSource;
		this.exploreEntry = exploreEntry;
		this.keyword = keyword;
		this.bookSource = bookSource;
	}
	
	public NovelListFragment(CommonListActivity a) {
		super(a);
	}

	@Override
	public void fillListView(List<BaseItem2> lst) {
		if (books == null) {
			this.books = new ArrayList<LegadoBookCard>();
			loadData();
		} else {
			// The rows are rebuilt from all loaded cards. The load-more row is added only while
			// hasMore is true, and the -2 row only when nothing was found.
			books.forEach(card -> addCard(lst, card));
			if (hasMore) {
				lst.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
			}
			if (books.isEmpty()) {
				lst.add(new CommandItem(-2, "没有找到相关小说"));
			}
		}
	}

	/**
	 * 将书籍卡片包装为列表项
	 * @param book
	 */
	private static void addCard(List<BaseItem2> lst, LegadoBookCard book) {
		lst.add(new LegadoBookCardItem(book));
	}

	@Override
	public String getPromptText() {
		return "小说列表界面";
	}

	private void loadData() {
		NovelListFragment fragment = this;
		AsyncTaskDialog.open(mActivity, null, "加载小说列表", new IAsyncTask() {
			@Override
			public Integer doInBackground(AsyncTaskDialog taskDialog) {
				try {
					List<LegadoBookCard> list;
					// A non-empty keyword selects search. Otherwise exploreEntry supplies the page
					// URL.
					if (fragment.keyword != null && !fragment.keyword.isEmpty()) {
						String searchjson = LegadoBridge.fetchSearchHtmlSync(bookSource.getSourceJson(),
								fragment.keyword, page);
						Log.i("search: " + searchjson);
						list = LegadoBridge.parseLegadoSearchList(searchjson, bookSource.getOfficialUrl(),
								bookSource.getSourceJson());
						Log.i("search: " + list);
					} else {
						String searchjson = LegadoBridge.fetchExploreListHtmlSync(bookSource.getSourceJson(),
								exploreEntry.getUrl(), page);
						list = LegadoBridge.parseLegadoExploreList(searchjson, exploreEntry.getUrl(),
								bookSource.getSourceJson());
						Log.i("explore: " + list.toString());
					}
					if (list != null && !list.isEmpty()) {
						// 去重处理
						if (previousBooks != null && !previousBooks.isEmpty()) {
							// A page whose first URL matches the previous page's is taken as a
							// repeat, so it is not appended and paging stops.
							if (previousBooks.get(0).getBookUrl().equals(list.get(0).getBookUrl())) {
								hasMore = false;
								Fusion.syncTTS("没有更多小说了");
								return 200; // 这里用200不用-1，不然会提示错误
							} else if (previousBooks.size() != list.size()) {
								hasMore = false;
							}
						}
						books.addAll(list);
						previousBooks = list;
						Fusion.syncTTS("加载成功");
						return 200;
					} else {
						// 如果搜索结果为空，说明没有更多数据
						hasMore = false;
						// An empty page ends paging. After earlier pages have loaded, the list
						// stays and only load-more is hidden.
						if (!books.isEmpty()) {
							Fusion.syncTTS("没有更多小说了");
							return 200;
						}
						errorMessage = "没有找到相关小说";
						return -1;
					}
				} catch (Exception e) {
					errorMessage = "加载小说列表失败";
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				// Clears the list and refills it from books, so it shows every page loaded so far.
				List<BaseItem2> list = getListModel();
				list.clear();
				fillListView(list);
				refreshModel();
				return true;
			}

			@Override
			public boolean onFail(int code) {
				// On failure this leaves the screen, then speaks the stored message.
				mActivity.back();
				
				Fusion.syncTTS(errorMessage);
				return true;
			}

			@Override
			public void onCanceled() {
				Fusion.syncTTS("加载已取消");
			}
		});

	}

	@Override
	public void onRightFling() {
		askPageNumber();
	}

	public void askPageNumber() {
		ReadingSession.openPageJumpInputFromFragment(this, new IInputHandler() {
			@Override
			public void onInput(final String text) {
				// The jumped-to page is appended to the books already loaded. They are not
				// replaced.
				int value = Integer.valueOf(text);
				page = value;
				loadData();
			}
		}, 9999);
	}

	@Override
	public void onCmdItemClicked(CommandItem cmd) {
		// Only load-more is handled. The -2 "not found" row does nothing.
		if (cmd.cmdStrId == R.string.loadmore) {
			page++;
			loadData();
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		LegadoBookCardItem novel = (LegadoBookCardItem) item;
		Log.i("LegadoNovelListFragment", "onDataItemClicked: " + novel);
		// The card's book URL is passed in the keyword position.
		mActivity.enter(new BookDetailFragment(mActivity, searchSource, exploreEntry, novel.getBookUrl(), bookSource, novel));
	}

}

/*
 * Lists book sources fetched page by page from a server and lets the user open one, search all
 * sites, or enter a category store. The first fillListView call finds no sources and starts the
 * request, with this fragment as the async post task. handleResponse parses the JSON, appends the
 * items to sources, caches them and sets hasMore, and then onSuccess rebuilds the list through
 * fillListView. A "load more" command increments page and repeats the request, while loadingMore
 * blocks a second request until the response is handled.
 */
package com.elvator.newcrawler;

import android.os.Handler;
import android.text.InputType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.book.R;
import com.elvator.book.post.HttpMethods;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.news.entity.Pagination;
import com.elvator.dmbook.bean.QueryResponse;
import com.elvator.legado.AllSiteSearchFragment;
import com.elvator.legado.ExploreKindsFragment;
import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import app.booksource.BookSourceItem;
import app.novel.db.BookSourceEntity;
import cache.BookSourceCache;
import bookstore.CateListFragment;

import java.util.ArrayList;
import java.util.List;

public class BookSourceListFragment extends CommonListFragment implements AsyncPostDialog.IAsyncPostTask
{
	/**
	 * Last parsed response; onFail speaks its result text, or just goes back when no response was
	 * ever parsed.
	 */
	private QueryResponse<BookSourceItem> response;
	private Handler handler = new Handler();
	/**
	 * Null until the first response arrives, and that null is what makes fillListView start the
	 * first request; later pages are appended to this same list.
	 */
	private List<BookSourceItem> sources;
	private BookSourceCache cache;
	/**
	 * Page number sent with the next request; starts at 1 and is incremented before each load-more
	 * request.
	 */
	private int page = 1;
	/**
	 * hasMore copies the hasNext flag of the last response with code 200; loadingMore is true from
	 * a load-more request until its response is handled, and together they gate the load-more
	 * command.
	 */
	private boolean hasMore = false;
	private boolean loadingMore = false;

	public BookSourceListFragment(CommonListActivity activity)
	{
		super(activity);
		cache = BookSourceCache.getInstance(activity);
	}

	/**
	 * 缓存书源数据
	 */
	private void cacheSources(QueryResponse<BookSourceItem> response)
	{
		// Each entity records the response's page number, so a response without a page object
		// throws inside the loop; the catch logs it and nothing is saved, because saveAll runs
		// only after the loop.
		if (response != null && response.getItems() != null && !response.getItems().isEmpty())
		{
			try
			{
				List<BookSourceEntity> entities = new ArrayList<>();
				for (BookSourceItem item : response.getItems())
				{
					BookSourceEntity entity = new BookSourceEntity();
					entity.setId(item.getId());
					entity.setName(item.getName());
					entity.setRemark(item.getRemark());
					entity.setPage(response.getPage().getPage());
					entity.setVs(null);
					entities.add(entity);
				}

				// 批量缓存
				cache.saveAll(entities);
				com.elvator.support.Log.d("StoresFragment", "Cached " + entities.size() + " book sources");
			}
			catch (Exception ex)
			{
				com.elvator.support.Log.e("StoresFragment", "Error caching book sources: " + ex.getMessage());
			}
		}
	}

	private void openSource(BookSourceItem item)
	{
		mActivity.enter(new ExploreKindsFragment(mActivity, item));
	}

	private void loadMoreData()
	{
		// Both flags must allow it: a second request is refused while one is pending, and none is
		// sent once the server reports no next page.
		if (!loadingMore && hasMore)
		{
			loadingMore = true;
			page++;
			HttpMethods.queryLegadoBookSourceList(mActivity, page, "", this);
		}
	}

	@Override
	public void fillListView(List<BaseItem2> list)
	{
		// With no data yet the list stays empty and page 1 is requested; the refill in onSuccess
		// then takes the else branch.
		if (sources == null)
		{
			HttpMethods.queryLegadoBookSourceList(mActivity, page, "", this);
		}
		else
		{
			list.add(new CommandListItem(R.string.total_station_search, this.mActivity.getString(R.string.total_station_search)));
			list.add(new CommandListItem(R.string.dmbookstore, this.mActivity.getString(R.string.dmbookstore)));
			list.addAll(sources);

			// For example, after page 1 reports hasNext the item appears, and clicking it requests
			// page 2.
			if (hasMore && !loadingMore)
			{
				list.add(new CommandItem(R.string.loadmore, this.mActivity.getString(R.string.loadmore)));
			}
		}
	}

	@Override
	public String getPromptText()
	{
		return "网络书城选择界面";
	}

	@Override
	public int handleResponse(String json) throws Exception
	{
		com.elvator.support.Log.d("StoresFragment", json);
		JSONObject jobj = JSON.parseObject(json);
		response = new QueryResponse<>(jobj.getIntValue("code"), jobj.getString("result"));

		// 解析书源列表数据
		JSONArray itemsArray = jobj.getJSONArray("items");
		List<BookSourceItem> items = new ArrayList<>();
		for (int i = 0; i < itemsArray.size(); i++)
		{
			JSONObject itemObj = itemsArray.getJSONObject(i);
			BookSourceItem bookSourceItem = new BookSourceItem();
			bookSourceItem.setId(itemObj.getIntValue("id"));
			bookSourceItem.setName(itemObj.getString("name"));
			bookSourceItem.setRemark(itemObj.getString("remark"));
			items.add(bookSourceItem);
		}
		response.setItems(items);

		Pagination pagination = jobj.getObject("page", Pagination.class);
		response.setPage(pagination);

		// 处理分页数据
		if (sources == null)
		{
			// The first page's list becomes sources itself, so later addAll calls grow it in
			// place.
			sources = response.getItems();
		}
		else
		{
			sources.addAll(response.getItems());
		}

		// 缓存新数据
		cacheSources(response);

		com.elvator.support.Log.d("StoresFragment", String.valueOf(response.getPage()));

		// 更新分页状态
		if (response.getCode() == 200)
		{
			// hasMore changes only for code 200; for other codes it keeps its previous value, even
			// though the items were already appended above.
			if (response.getPage() != null && response.getPage().isHasNext())
			{
				hasMore = true;
			}
			else
			{
				hasMore = false;
			}
		}
		com.elvator.support.Log.d("StoresFragment", String.valueOf(hasMore));
		// Cleared for every parsed response so the load-more item can be shown again.
		loadingMore = false;
		return response.getCode();
	}

	@Override
	public void onCmdItemClicked(CommandItem item)
	{
		if (item.cmdStrId == R.string.total_station_search)
		{
			final AllSiteSearchFragment search = new AllSiteSearchFragment(this.mActivity);
			// The search fragment is built before the dialog opens; the entered keyword is set on
			// it, and entering it is posted to run 50 ms later rather than inside the input
			// callback.
			InputDialog.openInput(this, this.mActivity.getString(R.string.input_search_word), null, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, new InputDialog.IInputHandler()
			{
				@Override
				public void onInput(String content)
				{
					search.setKeyword(content);
					handler.postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mActivity.enter(search);
						}
					}, 50);
				}
			});
		}
		else if (item.cmdStrId == R.string.dmbookstore)
		{
			mActivity.enter(new CateListFragment(mActivity));
		}
		else if (item.cmdStrId == R.string.loadmore)
		{
			loadMoreData();
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 item)
	{
		// The cast assumes every clicked data row came from sources.
		BookSourceItem kind = (BookSourceItem) item;
		openSource(kind);
	}

	@Override
	public boolean onFail()
	{
		// The finally block makes every call leave this screen, whether or not a result message is
		// spoken.
		try
		{
			if (response == null)
			{
				return false;
			}
			Fusion.syncTTS(response.getResult());
			return true;
		}
		finally
		{
			mActivity.back();
		}
	}

	@Override
	public boolean onSuccess()
	{
		Fusion.syncTTS("加载成功");
		// 重新加载列表数据
		List<BaseItem2> items = getListModel();
		// Clearing and refilling re-adds the two commands and all accumulated sources each time a
		// page arrives.
		items.clear();
		this.fillListView(items);
		refreshModel();
		return true;
	}
}

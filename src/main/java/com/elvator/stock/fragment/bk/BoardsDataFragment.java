/*
 * Shows the paged member list of one board, identified by bid. It fetches rows from
 * EastmoneyHttp.getBoardData using the current page, the page size and the sort field and
 * direction. Each row map becomes a DMStockItem with formatted percent, price, turnover amount,
 * volume ratio and turnover rate. fillListView starts the first load and later shows the
 * accumulated industryList, plus a "加载更多" command while pages remain. The background task and the
 * UI callbacks share currentPage, totalPages, isLoading and the list: page 1 resets the totals and
 * the list, and later pages append. A right fling opens BoardsDataOrderOperateMenu, whose choice
 * reaches changeSort and restarts loading from page 1.
 */
package com.elvator.stock.fragment.bk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.R;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneySectorResponse;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.MarketUtils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class BoardsDataFragment extends CommonListFragment {
	private List<BaseItem2> industryList = new ArrayList<>();
	private boolean isLoading = false;
	private int currentPage = 1;
	private int pageSize = 30;
	private int totalCount = 0;
	private int totalPages = 0;
	/**
	 * Divisor applied to the numeric f3 and f2 fields, so a raw 123 is shown as "1.23".
	 */
	private double priceRatio = 100;
	private String bid;
	private String bTitle;
	private SortOptionListItem sort;
	/**
	 * Set by changeSort so the next successful load refreshes only the list view and skips the
	 * "加载成功" announcement; it is cleared after any non-empty load.
	 */
	private boolean isSortSwitch = false;
	/**
	 * A null value gives "", and non-numeric values pass through toString. Numbers are divided by
	 * priceRatio and get two decimals and a percent sign, e.g. 256 gives "2.56%".
	 */
	private String formatBoardPercent(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			double doubleValue = ((Number) value).doubleValue();
			return String.format("%.2f%%", doubleValue / priceRatio);
		} else {
			return value.toString();
		}
	}
	/**
	 * Same scaling as formatBoardPercent but without the percent sign, e.g. 1234 gives "12.34".
	 */
	private String formatBoardPrice(Object value) {
		if (value == null) {
			return "";
		}
		if (value instanceof Number) {
			double doubleValue = ((Number) value).doubleValue();
			return String.format("%.2f", doubleValue / priceRatio);
		} else {
			return value.toString();
		}
	}
	public BoardsDataFragment(CommonListActivity activity, String bid,String bTitle,SortOptionListItem sort) {
		super(activity);
		this.bid = bid;
		this.bTitle=bTitle;
		// With no sort given, the list defaults to f3 in descending order.
		this.sort = sort!=null?sort:new SortOptionListItem("涨跌幅倒序", "f3", true);
	}
	private void loadData() {
		// The flag is set before the dialog opens so that fillListView and loadMoreData do not
		// start a second request while this one runs.
		isLoading = true;
		AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
			private EastmoneySectorResponse response;

			@Override
			public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
				try {
					// Descending order is sent as "1" and ascending as "0".
					this.response = EastmoneyHttp.getBoardData(currentPage, pageSize,
							sort.getOrderField(),
							sort.isDesc()?"1":"0",
							bid);
					Log.e("loadData", "response=" + this.response);
					if (this.response != null && this.response.getDiff() != null) {
						List<Map<String, Object>> data = response.getDiff();						
						// Only the first page sets the totals and clears the list; later pages are
						// appended. Example: a total of 75 with a page size of 30 gives (75 + 29)
						// / 30 = 3 pages.
						if (currentPage == 1) {
							totalCount = response.getTotal();
							totalPages = (totalCount + pageSize - 1) / pageSize; // 计算总页数
							industryList.clear(); // 清空列表，准备重新加载
						}
						for (Map<String, Object> item : data) {
							String bName = (String) item.get("f14");
							String code = (String) item.get("f12");
							String percent = formatBoardPercent(
									item.get("f3"));
							String price = formatBoardPrice(item.get("f2"));
							String volume;
							// Example: 250000000 gives "2.50亿", 56000 gives "5.60万" and 800 gives
							// "800.00". A non-numeric f6 is shown as its text, and a missing one
							// as "".
							if (item.get("f6") instanceof Number) {
								double volumeValue = ((Number) item.get("f6")).doubleValue();
								// 将成交额换算为万或亿单位
								if (volumeValue >= 100000000) {
									// 保留两位小数，转换为亿单位
									volume = String.format("%.2f亿", volumeValue / 100000000.0);
								} else if (volumeValue >= 10000) {
									// 保留两位小数，转换为万单位
									volume = String.format("%.2f万", volumeValue / 10000.0);
								} else {
									// 保留两位小数，保持原始单位
									volume = String.format("%.2f", volumeValue);
								}
							} else {
								volume = item.get("f6") != null ? item.get("f6").toString() : "";
							}
							String volumeRatio;
							if (item.get("f10") instanceof Number) {
								// The raw f10 is divided by 100, e.g. 153 gives "1.53".
								volumeRatio = String.format("%.2f", ((Number) item.get("f10")).doubleValue() / 100.0);
							} else {
								volumeRatio = item.get("f10") != null ? item.get("f10").toString() : "";
							}
							String turnoverRate;
							if (item.get("f8") instanceof Number) {
								// The sign is dropped before dividing by 100, e.g. -345 gives
								// "3.45%".
								turnoverRate = String.format("%.2f%%", Math.abs(((Number) item.get("f8")).doubleValue()) / 100.0);
							} else {
								turnoverRate = item.get("f8") != null ? item.get("f8").toString() : "";
							}
							// Rows that lack a name or a code are skipped without an error.
							if (!TextUtils.isEmpty(bName)&&!TextUtils.isEmpty(code)) {
								DMStockItem stockItem = new DMStockItem(bName, code, MarketUtils.determineStockType(code), percent, price, volume);
								stockItem.volumeRatio = volumeRatio;
								stockItem.turnoverRate = turnoverRate;
								// A missing or non-integer f13 throws inside the loop, and the
								// catch below ends the task with -1, keeping the rows already
								// added.
								stockItem.emMarketCode = Integer.parseInt(item.get("f13").toString());
								industryList.add(stockItem);
							}
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					return -1;
				}
				// A null response or diff also ends here with 200, leaving industryList as it was.
				return 200;
			}

			@Override
			public void onCanceled() {
				isLoading = false;
			}

			@Override
			public boolean onFail(int result) {
				isLoading = false;
				// The failure is spoken only when nothing has been loaded at all. The screen is
				// left in every case, even after earlier pages succeeded.
				if (industryList.isEmpty()) {
					Fusion.syncForceTTS("加载失败");
				}
				mActivity.back();
				return false;
			}

			@Override
			public boolean onSuccess() {
				isLoading = false;
				// An empty result speaks the failure and returns false before the one-time swipe
				// hint is checked.
				if (industryList.isEmpty()) {
					Fusion.syncForceTTS("加载失败");
					return false;
				} else {
					if (!isSortSwitch) {
						refreshFragment();
						Fusion.syncForceTTS("加载成功");
					} else {
						refreshListView();
					}
					//排序切换完成后，重置标志
					isSortSwitch = false;
				}
				// 第一次打开页面时提示右滑功能，只提示一次
				SharedPreferences prefs = mActivity.getSharedPreferences("swipe_prompt_prefs", Context.MODE_PRIVATE);
				// The hint flag is stored under its own key in the shared "swipe_prompt_prefs"
				// file, so the hint is spoken after the first non-empty load only.
				boolean hasShown = prefs.getBoolean("boards_data_prompt_shown", false);
				if (!hasShown) {
					prefs.edit().putBoolean("boards_data_prompt_shown", true).apply();
					Fusion.syncForceTTS("，右滑打开排序方式设置");
				}
				return true;
			}
		});
	}

	// 切换排序的方法
	public void changeSort(SortOptionListItem newSort) {
		// This compares references, not contents. The default sort object is created here, and the
		// menu builds its own items, so picking the matching "涨跌幅倒序" option still triggers a
		// reload.
		if (this.sort != newSort) {
			this.sort = newSort;
			currentPage = 1;
			// The list is cleared before loading so that fillListView's else branch shows no stale
			// rows from the old order.
			industryList.clear();
			isSortSwitch = true;
			loadData(); // 重新加载数据并刷新列表
			// This is spoken right after the background load starts, not after it finishes.
			Fusion.syncForceTTS("已切换到" + newSort.getItem());
		}
	}
	@Override
	public void fillListView(List<BaseItem2> itemList) {
		// On the first call the list is empty and nothing is loading, so a load starts and no rows
		// are added yet; onSuccess then refreshes the screen and this method runs again with data.
		if (industryList.isEmpty() && !isLoading) {
			loadData();
		} else {
			itemList.addAll(industryList);
			// 如果还有更多数据，添加加载更多选项
			if (totalPages > currentPage) {
				// The -1 id is what onCmdItemClicked checks to page forward.
				itemList.add(new CommandItem(-1, "加载更多"));
			}
		}
	}

	@Override
	public String getPromptText() {
		return bTitle+"板块数据";
	}
	// 加载更多数据的方法
	public void loadMoreData() {
		// This ignores taps during a running load or on the last page, so currentPage never passes
		// totalPages.
		if (!isLoading && currentPage < totalPages) {
			currentPage++;
			loadData();
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		if (cmdItem.cmdStrId == -1) {
			// 处理加载更多的点击事件
			loadMoreData();
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 listItem) {
		if (listItem instanceof DMStockItem) {
			DMStockItem stockItem = (DMStockItem) listItem;
			// The detail screen receives the market derived from the code, the f13 market code
			// stored during parsing, and the AStock classification.
			int market = MarketUtils.whichMarketForQQ(4, stockItem.getmStockCode());
			StockDetailFragment stockDetailFragment = new StockDetailFragment(mActivity, market, stockItem.getmStockCode(),
					stockItem.getmStockName(), stockItem.getmStockType(),stockItem.emMarketCode,EmClassifyEnum.AStock);
			SpeakManager.getInstance().speakPriorityDefault(mActivity.getString(R.string.enter));
			mActivity.enter(stockDetailFragment);
		}
	}

	@Override
	public void onRightFling() {
		super.onRightFling();
		// The menu keeps a reference to this fragment so that its selection can call changeSort
		// here.
		BoardsDataOrderOperateMenu boardsDataOrderOperateMenu = new BoardsDataOrderOperateMenu(mActivity,this);
		mActivity.enter(boardsDataOrderOperateMenu);
	}



}

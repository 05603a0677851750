/*
 * Lists the boards of one boardType, fetched page by page from EastmoneyHttp.getGridList with the
 * fixed field set BOARD_LIST_FIELDS. Each row becomes a DMStockItem carrying a signed change,
 * turnover amount, turnover rate, volume ratio, speed and up/down counts. It uses the same paging,
 * loading flag, first-load trigger, "加载更多" command and sort switching as BoardsDataFragment. The
 * current sort field also sets each item's first marker. A right fling opens
 * BoardsListOrderOperateMenu, and tapping a board opens StockDetailFragment with the BK
 * classification.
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

public class BoardsListFragment extends CommonListFragment {
	/**
	 * These fields are requested for each row; the parser below reads f12, f14, f3, f6, f8, f10,
	 * f22, f104 and f105.
	 */
	private static final String BOARD_LIST_FIELDS = "f12,f13,f14,f2,f3,f4,f5,f6,f7,f8,f10,f20,f22,f104,f105,f128,f140,f141,f136";
	private List<BaseItem2> boardsList = new ArrayList<>();
	private boolean isLoading = false;
	private int currentPage = 1;
	private int pageSize = 30;
	private int totalCount = 0;
	private int totalPages = 0;
	private String boardType;
	private String boardName;
	/**
	 * This default matches the "涨幅榜" option in the menu, so choosing it first does not reload.
	 */
	private SortOptionListItem sort = new SortOptionListItem("涨幅榜", "f3", true);
	private boolean isSortSwitch = false;
	private String formatAmount(Object amount) {
		if (amount == null) {
			return "";
		}
		try {
			double amountVal = toDouble(amount);
			if (amountVal >= 1e8) {
				return String.format("%.2f亿", amountVal / 1e8);
			} else if (amountVal >= 1e4) {
				return String.format("%.2f万", amountVal / 1e4);
			} else {
				return String.format("%.2f", amountVal);
			}
		} catch (Exception e) {
			return "";
		}
	}

	private String formatIndex(Object index) {
		if (index == null) {
			return "";
		}
		try {
			return String.format("%.2f", toDouble(index) / 100);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * A "+" is added for zero and positive values, so 0 gives "+0.00%" and -150 gives "-1.50%".
	 */
	private String formatPercent(Object percent) {
		if (percent == null) {
			return "";
		}
		try {
			double percentValue = toDouble(percent);
			String sign = percentValue >= 0 ? "+" : "";
			return sign + String.format("%.2f%%", percentValue / 100);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The raw value is divided by 100, so 153 gives "1.53"; parse failures give "".
	 */
	private String formatRatio(Object ratio) {
		if (ratio == null) {
			return "";
		}
		try {
			return String.format("%.2f", toDouble(ratio) / 100);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * Speed uses the same scaling and sign rule as formatPercent, e.g. 25 gives "+0.25%".
	 */
	private String formatSpeed(Object speed) {
		if (speed == null) {
			return "";
		}
		try {
			double speedValue = toDouble(speed);
			String sign = speedValue >= 0 ? "+" : "";
			return sign + String.format("%.2f%%", speedValue / 100);
		} catch (Exception e) {
			return "";
		}
	}

	/**
	 * The sign is dropped, so -345 gives "3.45%".
	 */
	private String formatTurnoverRate(Object turnover) {
		if (turnover == null) {
			return "";
		}
		try {
			return String.format("%.2f%%", Math.abs(toDouble(turnover)) / 100);
		} catch (Exception e) {
			return "";
		}
	}
	/**
	 * Non-numbers are parsed from their text. A NumberFormatException is caught by each calling
	 * formatter, which then returns "".
	 */
	private double toDouble(Object value) {
		if (value instanceof Number) {
			return ((Number) value).doubleValue();
		} else {
			return Double.parseDouble(value.toString());
		}
	}
	public BoardsListFragment(CommonListActivity activity, String boardType, String boardName) {
		super(activity);
		this.boardType = boardType;
		this.boardName = boardName;
	}

	private void loadBoardsData() {
		isLoading = true;
		AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
			private EastmoneySectorResponse response;

			@Override
			public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
				try {
					String orderField =sort.getOrderField();
					String orderType =sort.isDesc()?"1":"0";
					response = EastmoneyHttp.getGridList(mActivity, currentPage, pageSize, orderField, orderType,
							boardType, BOARD_LIST_FIELDS);
					Log.e("loadBoardsData", "response=" + response);
					if (response != null && response.getDiff() != null) {
						List<Map<String, Object>> data = response.getDiff();
						// Example: a total of 61 with a page size of 30 gives (61 + 29) / 30 = 3
						// pages; later pages append to boardsList.
						if (currentPage == 1) {
							totalCount = response.getTotal();
							totalPages = (totalCount + pageSize - 1) / pageSize; // 计算总页数
							boardsList.clear(); // 清空列表，准备重新加载
						}
						for (Map<String, Object> item : data) {
							String bName = (String) item.get("f14");
							String code = (String) item.get("f12");

							if (TextUtils.isEmpty(bName)) {
								continue;
							}
							if (TextUtils.isEmpty(code)) {
								continue;
							}
							DMStockItem stockItem = new DMStockItem();
							stockItem.mStockName = bName;
							stockItem.mStockCode = code;
							// Board rows hide the code in the title, so only the name is shown.
							stockItem.hideCodeInTitle = true;
							stockItem.priceLimit = formatPercent(item.get("f3"));
							stockItem.turnoverAmount = formatAmount(item.get("f6"));
							stockItem.turnoverRate = formatTurnoverRate(item.get("f8"));
							stockItem.volumeRatio = formatRatio(item.get("f10"));
							stockItem.speed = formatSpeed(item.get("f22"));
							Object upCountObj = item.get("f104");
							Object downCountObj = item.get("f105");

							// A missing or non-numeric count becomes 0.
							int upCount = upCountObj instanceof Number ? ((Number) upCountObj).intValue() : 0;
							int downCount = downCountObj instanceof Number ? ((Number) downCountObj).intValue() : 0;
							stockItem.upCount = upCount;
							stockItem.downCount = downCount;
							// This records which metric the current sort uses. Sorts on f3 leave
							// first at whatever DMStockItem sets by default.
							if ("f10".equals(orderField)) {
								stockItem.first = "volumeRatio";
							} else if ("f8".equals(orderField)) {
								stockItem.first = "turnoverRate";
							} else if ("f6".equals(orderField)) {
								stockItem.first = "turnoverAmount";
							} else if ("f22".equals(orderField)) {
								stockItem.first = "speed";
							}
							boardsList.add(stockItem);
						}
					}
				} catch (Exception e) {
					e.printStackTrace();
					// Any exception in the fetch or the parsing ends the task with -1, keeping the
					// rows added so far.
					return -1;
				}
				return 200;
			}

			@Override
			public void onCanceled() {
				isLoading = false;
			}

			@Override
			public boolean onFail(int result) {
				isLoading = false;
				// Failure is announced only if no page has loaded, but the screen is left either
				// way.
				if (boardsList.isEmpty()) {
					Fusion.syncForceTTS("加载" + boardName + "数据失败");
				}
				mActivity.back();
				return false;
			}

			@Override
			public boolean onSuccess() {
				isLoading = false;
				if (boardsList.isEmpty()) {
					Fusion.syncForceTTS("加载数据失败");
					return false;
				} else {
					if (!isSortSwitch) {
						refreshFragment();
						Fusion.syncForceTTS("加载成功");
					} else {
						refreshListView();
					}
					isSortSwitch = false;
				}
				// 第一次打开页面时提示右滑功能，只提示一次
				SharedPreferences prefs = mActivity.getSharedPreferences("swipe_prompt_prefs", Context.MODE_PRIVATE);
				// This uses a separate key from the board member screen, so each screen gives the
				// swipe hint once.
				boolean hasShown = prefs.getBoolean("boards_list_prompt_shown", false);
				if (!hasShown) {
					prefs.edit().putBoolean("boards_list_prompt_shown", true).apply();
					Fusion.syncForceTTS("，右滑打开排序方式设置");
				}
				return true;
			}
		});
	}
	// 切换排序的方法
	public void changeSort(SortOptionListItem newSort) {
		// This compares field and direction rather than references, so picking the option that
		// matches the current order does nothing.
		if (!this.sort.getOrderField().equals(newSort.getOrderField()) || this.sort.isDesc() != newSort.isDesc()) {
			this.sort = newSort;
			currentPage = 1;
			boardsList.clear();
			isSortSwitch = true;
			loadBoardsData(); // 重新加载数据并刷新列表
			Fusion.syncForceTTS("已切换到" + newSort.getItem());
		}
	}
	@Override
	public void fillListView(List<BaseItem2> itemList) {
		// The first call on an empty list starts a load; onSuccess then refreshes the screen, and
		// this method refills the list with data and, if more pages exist, the -1 load-more
		// command.
		if (boardsList.isEmpty() && !isLoading) {
			loadBoardsData();
		} else {
			itemList.addAll(boardsList);
			// 如果还有更多数据，添加加载更多选项
			if (totalPages > currentPage) {
				itemList.add(new CommandItem(-1, "加载更多"));
			}
		}
	}

	@Override
	public String getPromptText() {
		return boardName + "列表";
	}

	// 加载更多数据的方法
	public void loadMoreData() {
		// This skips taps during a running load and on the last page.
		if (!isLoading && currentPage < totalPages) {
			currentPage++;
			loadBoardsData();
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
			// The detail screen gets a market derived from the board code, a stock type of 5, no
			// market code and the BK classification.
			int market = MarketUtils.whichMarketForQQ(5, stockItem.mStockCode);
			SpeakManager.getInstance().speakPriorityDefault(mActivity.getString(R.string.enter));
			StockDetailFragment stockDetailFragment = new StockDetailFragment(mActivity, market,
					stockItem.mStockCode,
					stockItem.mStockName, 5, null, EmClassifyEnum.BK);
			mActivity.enter(stockDetailFragment);
		}
	}

	@Override
	public void onRightFling() {
		super.onRightFling();
		// The menu keeps this fragment so that its selection calls changeSort here.
		BoardsListOrderOperateMenu boardsListOrderOperateMenu = new BoardsListOrderOperateMenu(mActivity,this);
		mActivity.enter(boardsListOrderOperateMenu);
	}

}

/*
 * Shows a three-entry menu of screening categories and, once one is picked, asks for a keyword and
 * opens a result list. The result page is an anonymous CommonListFragment. On its first fill it
 * runs the searchCode request inside an AsyncTaskDialog and parses the JSON into DMStockItem rows
 * with parseSearchResponse. It keeps those rows and the active sort in its own fields. A right
 * fling opens ConditionScreenSortMenu, whose choice reruns the search in the new order. Tapping a
 * row derives a market and classification and opens StockDetailFragment.
 */
package com.elvator.stock.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.BaseItem2;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.MarketUtils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 条件筛选界面
 * 用于通过条件筛选股票、基金、可转债等
 */
public class ConditionScreenFragment extends CommonListFragment {
	private static final String TAG = "ConditionScreenFragment";
	
	// 类型常量
	private static final String TYPE_STOCK = "stock";
	/**
	 * These values form the third column of CONDITION_TYPES and travel as apiType to the request,
	 * the parser and the detail page.
	 */
	private static final String TYPE_FUND = "fund";
	private static final String TYPE_CB = "cb";

	// 条件筛选类型列表
	private static final String[][] CONDITION_TYPES = {
			{"条件选股", "", TYPE_STOCK},
			{"条件选基", "", TYPE_FUND},
			{"条件选债", "", TYPE_CB}
	};

	public ConditionScreenFragment(CommonListActivity activity) {
		super(activity);
	}

	/**
	 * 进入搜索结果页面
	 * 统一的搜索结果显示页面
	 * @param title 页面标题
	 * @param apiType API类型（stock/fund/cb）
	 * @param keyword 搜索关键词
	 */
	private void enterSearchResultPage(String title, String apiType, String keyword) {
		// Each call builds a new page that captures title, apiType and keyword, so every entry
		// from the menu starts with no rows and no sort.
		mActivity.enter(new CommonListFragment(mActivity) {
			private final List<DMStockItem> currentItems = new ArrayList<>();
			// Sort field and direction of the last successful load. They stay null until a sort is
			// chosen and are reused whenever reSearch gets null for either.
			private String currentSortName;
			private String currentSortWay;
			// Set while a request is running, so fillListView does not start a second load.
			private boolean isLoading = false;

			@Override
			public void fillListView(List<BaseItem2> list) {
				// The first fill, with no rows and nothing loading, starts the initial search and
				// shows an empty list for now. Once rows are stored, later fills just copy them.
				if (currentItems.isEmpty() && !isLoading) {
					reSearch(null, null, null);
					return;
				}
				list.addAll(currentItems);
			}

			@Override
			public String getPromptText() {
				return title + " - " + keyword+" 结果";
			}

			private void reSearch(String sortField, String sortWay, final String sortItemName) {
				isLoading = true;
				// A non-null menu label marks a re-sort. Failures then keep the page and its old
				// rows instead of going back, and success announces the new sort.
				final boolean isSortChange = sortItemName != null;
				// Null arguments fall back to the current sort, so the first load passes nulls
				// through to the request.
				final String finalSortField = sortField != null ? sortField : currentSortName;
				final String finalSortWay = sortWay != null ? sortWay : currentSortWay;

				AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
					private List<DMStockItem> searchResult;
					private String errorMsg;

					@Override
					public Integer doInBackground(AsyncTaskDialog asyncTaskDialog) {
						try {
							// Asks for page 1 with 50 rows, so at most 50 results are shown.
							String response = EastmoneyHttp.searchCode(apiType, keyword, 1, 50, finalSortField, finalSortWay);
							// Every early return below sets errorMsg and leaves searchResult null;
							// onSuccess reports that message when it finds no result.
							if (TextUtils.isEmpty(response)) {
								errorMsg = "请求失败，请检查网络";
								return 200;
							}

							com.alibaba.fastjson.JSONObject jsonResponse = JSON.parseObject(response);
							if (jsonResponse == null) {
								errorMsg = "解析响应数据失败";
								return 200;
							}

							// Any response code other than the string "100" counts as failure, and
							// the server's msg is appended.
							if (!"100".equals(jsonResponse.getString("code"))) {
								errorMsg = "搜索失败：" + jsonResponse.getString("msg");
								return 200;
							}

							// Rows sit at data.result.dataList; a missing level or an empty array
							// each produce their own message.
							com.alibaba.fastjson.JSONObject dataObj = jsonResponse.getJSONObject("data");
							if (dataObj == null) {
								errorMsg = "未获取到搜索结果";
								return 200;
							}

							com.alibaba.fastjson.JSONObject resultObj = dataObj.getJSONObject("result");
							if (resultObj == null) {
								errorMsg = "未获取到搜索结果";
								return 200;
							}

							com.alibaba.fastjson.JSONArray dataList = resultObj.getJSONArray("dataList");
							if (dataList == null || dataList.isEmpty()) {
								errorMsg = "未找到匹配的结果";
								return 200;
							}

							searchResult = parseSearchResponse(dataList, apiType);
							return 200;
						} catch (Exception e) {
							Log.e(TAG, "搜索异常" + e);
							errorMsg = "搜索异常：" + e.getMessage();
							// Only an exception returns -1; its message is kept in errorMsg for
							// onFail.
							return -1;
						}
					}

					@Override
					public void onCanceled() {
						// Cancelling only clears the flag; stored rows and sort stay as they were.
						isLoading = false;
					}

					@Override
					public boolean onFail(int code) {
						isLoading = false;
						Fusion.syncForceTTS(TextUtils.isEmpty(errorMsg) ? "搜索失败" : errorMsg);
						if (!isSortChange) mActivity.back();
						return true;
					}

					@Override
					public boolean onSuccess() {
						isLoading = false;
						// A null or empty result speaks errorMsg if one was set, otherwise a
						// generic message. On the initial load it then leaves the page.
						if (searchResult == null || searchResult.isEmpty()) {
							Fusion.syncForceTTS(TextUtils.isEmpty(errorMsg) ? "查询不到相关结果" : errorMsg);
							if (!isSortChange) mActivity.back();
							return true;
						}

						// Sort state and rows are replaced only after a non-empty result, so a
						// failed re-sort keeps the previous rows and order.
						currentSortName = finalSortField;
						currentSortWay = finalSortWay;
						currentItems.clear();
						currentItems.addAll(searchResult);
						refreshListView();

						if (isSortChange) {
							Fusion.syncForceTTS("已切换到" + sortItemName);
						} else {
							Fusion.syncForceTTS("加载成功");
							// The swipe hint is stored as a flag in swipe_prompt_prefs, so it is
							// announced only after the first successful initial load while the
							// flag is unset.
							SharedPreferences prefs = mActivity.getSharedPreferences("swipe_prompt_prefs", Context.MODE_PRIVATE);
							boolean hasShown = prefs.getBoolean("condition_screen_search_prompt_shown", false);
							if (!hasShown) {
								prefs.edit().putBoolean("condition_screen_search_prompt_shown", true).apply();
								Fusion.syncForceTTS("，右滑打开排序方式设置");
							}
						}
						return true;
					}
				});
			}

			@Override
			public void onRightFling() {
				super.onRightFling();
				ConditionScreenSortMenu menu = new ConditionScreenSortMenu(mActivity, apiType, item -> {
					// The label is passed as sortItemName, which makes isSortChange true; the menu
					// item's isDesc picks "desc" or "asc".
					reSearch(item.getOrderField(), item.isDesc() ? "desc" : "asc", item.getItem());
				});
				mActivity.enter(menu);
			}

			@Override
			public void onDataItemClicked(BaseItem2 item2) {
				DMStockItem dataItem = (DMStockItem) item2;

				// 确定市场代码
				int marketType = -1;
				// Rows of type 100 take the market from emMarketCode, and marketType stays -1 if
				// that is null. Other types derive it from type and code through
				// MarketUtils.whichMarketForQQ.
				if (dataItem.mStockType == 100) {
					// 直接使用条目自带的市场代码
					if (dataItem.emMarketCode != null) {
						marketType = dataItem.emMarketCode.intValue();
					}
				} else {
					// 根据股票类型和代码推断市场
					marketType = com.elvator.stock.utils.MarketUtils.whichMarketForQQ(dataItem.mStockType, dataItem.mStockCode);
				}

				// 确定证券分类
				com.elvator.stock.utils.EmClassifyEnum emClassifyEnum = null;
				// Stocks map to AStock and bonds to Bond. Funds use the classify the parser set,
				// OTCFUND or Fund, and fall back to Fund. Any other apiType maps to AStock.
				if (TYPE_STOCK.equals(apiType)) {
					emClassifyEnum = com.elvator.stock.utils.EmClassifyEnum.AStock;
				}else if (TYPE_FUND.equals(apiType)) {
					if (dataItem.classify != null) {
						emClassifyEnum = dataItem.classify;
					} else {
						// 回退到根据apiType推断
						emClassifyEnum = com.elvator.stock.utils.EmClassifyEnum.Fund;
					}
				}else if (TYPE_CB.equals(apiType)) {
					emClassifyEnum = com.elvator.stock.utils.EmClassifyEnum.Bond;
				} else {
					// 默认A股
					emClassifyEnum = com.elvator.stock.utils.EmClassifyEnum.AStock;
				}

				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				mActivity.enter(new StockDetailFragment(mActivity, marketType, dataItem.mStockCode, dataItem.mStockName,
						dataItem.mStockType, dataItem.emMarketCode, emClassifyEnum));
			}
		});
	}

	/**
	 * 根据显示名称查找API类型
	 * @param displayName 显示的条件类型名称
	 * @return API类型，如果未找到则返回null
	 */
	private String findApiType(String displayName) {
		// Matches the display name against the first column and returns the third; an unknown name
		// gives null.
		for (String[] type : CONDITION_TYPES) {
			if (type[0].equals(displayName)) {
				return type[2];
			}
		}
		return null;
	}

	/**
	 * 解析搜索响应数据
	 * @param dataList 数据列表
	 * @param apiType API类型
	 * @return DMStockItem列表
	 */
	private static List<DMStockItem> parseSearchResponse(com.alibaba.fastjson.JSONArray dataList, String apiType) {
		// Maps each dataList row to a DMStockItem, in the array's order.
		List<DMStockItem> result = new ArrayList<>();

		for (int i = 0; i < dataList.size(); i++) {
			com.alibaba.fastjson.JSONObject item = dataList.getJSONObject(i);

			// 提取代码
			String code = item.getString("SECURITY_CODE");
			// Each fallback runs only while the value is still empty, so the earliest non-empty
			// key wins; a row with both SECURITY_CODE and FUND_CODE uses SECURITY_CODE.
			if (TextUtils.isEmpty(code)) {
				code = item.getString("FUND_CODE");
			}
			if (TextUtils.isEmpty(code)) {
				code = item.getString("FUNDCODE");
			}
			if (TextUtils.isEmpty(code)) {
				code = item.getString("CODE");
			}

			// 提取名称
			String name = item.getString("SECURITY_SHORT_NAME");
			if (TextUtils.isEmpty(name)) {
				name = item.getString("SECURITY_NAME");
			}
			if (TextUtils.isEmpty(name)) {
				name = item.getString("SECURITY_FULL_NAME");
			}
			if (TextUtils.isEmpty(name)) {
				name = item.getString("FUND_SHORTNAME");
			}
			if (TextUtils.isEmpty(name)) {
				name = item.getString("FUND_ABBR");
			}
			if (TextUtils.isEmpty(name)) {
				name = item.getString("FUND_NAME");
			}
			if (TextUtils.isEmpty(name)) {
				name = item.getString("FUNDNAME");
			}
			if (TextUtils.isEmpty(name)) {
				name = item.getString("NAME");
			}
			if (TextUtils.isEmpty(name)) {
				name = item.getString("FULL_NAME");
			}

			// 代码和名称是必需的，缺少任何一个都跳过
			if (TextUtils.isEmpty(code) || TextUtils.isEmpty(name)) {
				// Rows without a code or a name are logged and dropped, so the result can be
				// shorter than dataList.
				Log.i(TAG, "跳过无法解析的条目: code=" + code + ", name=" + name);
				continue;
			}

			// 提取涨跌幅
			String changePercent = item.getString("CHG");
			// Change and price may stay null and are passed to DMStockItem as they are.
			if (TextUtils.isEmpty(changePercent)) {
				changePercent = item.getString("FUND_CHG");
			}

			// 提取最新价
			String latestPrice = item.getString("NEWEST_PRICE");
			if (TextUtils.isEmpty(latestPrice)) {
				latestPrice = item.getString("FUND_NET_ASSET_VALUE");
			}


			// 提取市场代码
			String marketNum = item.getString("MARKET_NUM");
			if (TextUtils.isEmpty(marketNum)) {
				marketNum = item.getString("FUND_MARKET_NUM_APP");
			}
			if (TextUtils.isEmpty(marketNum)) {
				marketNum = item.getString("TRADE_MARKET");
			}
			if (TextUtils.isEmpty(marketNum)) {
				marketNum = item.getString("MARKET");
			}

			// 解析市场类型
			boolean isShanghai = "1".equals(marketNum);

			// A null or non-numeric marketNum makes parseInt throw, so marketCode falls back to 1.
			// isShanghai is taken from the raw string and stays false in that case.
			int marketCode;
			try {
				marketCode = Integer.parseInt(marketNum);
			} catch (NumberFormatException e) {
				// 解析失败时默认为1
				marketCode = 1;
			}

			// 转换为 stocktype
			EmClassifyEnum emClassifyEnum = null;
			int stocktype;
			// Example: market "1" with code "688001" gives 5, and with "600001" gives 1. Any other
			// market with "300123" gives 3, and with "000001" gives 2.
			if (TYPE_STOCK.equals(apiType)) {
				// 个股：根据市场和代码判断
				if (isShanghai) {
					// 上海市场
					if (code.startsWith("688")) {
						stocktype = 5; // 科创板
					} else {
						stocktype = 1; // 上海A股
					}
				} else {
					// 深圳市场
					if (code.startsWith("300")) {
						stocktype = 3; // 创业板
					} else {
						stocktype = 2; // 深圳A股
					}
				}
			} else if (TYPE_FUND.equals(apiType)) {
				// 基金：根据 FUND_MARKET_NAME 区分场外基金
				if("场外基金".equals(item.getString("FUND_MARKET_NAME"))){
					// Fund rows get their classification from FUND_MARKET_NAME; their stocktype is
					// always 2.
					emClassifyEnum = EmClassifyEnum.OTCFUND;
				}else{
					emClassifyEnum = EmClassifyEnum.Fund;
				}
				stocktype = 2;
			} else if (TYPE_CB.equals(apiType)) {
				// 可转债：按市场区分
				if (isShanghai) {
					// Bond rows use 1 for market "1" and 2 for anything else.
					stocktype = 1;
				} else {
					stocktype = 2;
				}
			} else {
				// 其他类型
				stocktype = 4;
			}

			DMStockItem stockItem = new DMStockItem(name, code, stocktype, changePercent, latestPrice, "");
			// 设置市场代码，供详情页使用
			stockItem.emMarketCode = marketCode;
			stockItem.classify = emClassifyEnum;
			result.add(stockItem);
		}
		return result;
	}

	@Override
	public void fillListView(List<BaseItem2> list) {
		// One SimpleListItem per CONDITION_TYPES row in array order, given the name and the empty
		// second column.
		for (String[] type : CONDITION_TYPES) {
			list.add(new SimpleListItem(0, type[0], type[1]));
		}
	}

	@Override
	public String getPromptText() {
		return "条件筛选界面";
	}


	@Override
	public void onDataItemClicked(BaseItem2 item2) {
		// Taps on any other item type are ignored.
		if (!(item2 instanceof SimpleListItem)) {
			return;
		}

		String displayName = ((SimpleListItem) item2).item;
		String apiType = findApiType(displayName);

		// A name not in CONDITION_TYPES does nothing.
		if (apiType == null) {
			return;
		}
		// The keyword from the input dialog is trimmed before it opens the result page.
		Fusion.syncForceTTS("进入" + displayName);

		// 打开输入对话框获取用户输入的关键词
		InputDialog.openInput(this, "请输入" + displayName + "关键词（如：上涨5%）", null, 1, 
			InputDialog.DefaultValidator, s -> {
				// 进入统一的搜索结果页面
				enterSearchResultPage(displayName, apiType, s.trim());
			});
	}
}

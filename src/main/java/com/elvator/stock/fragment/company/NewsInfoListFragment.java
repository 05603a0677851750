/*
 * Lists up to 20 news items for one stock and opens a chosen item's page. While dataLoaded is
 * false, fillListView starts requestData, whose background task fetches raw JSON through
 * EastmoneyHttp.getSecurityNews. onSuccess hands it to parseResponse to fill newsItems, then sets
 * dataLoaded and calls refreshFragment so fillListView renders a refresh command and one row per
 * item. Row ids are indexes into newsItems, which is how a click finds its URL. An empty result or
 * a failed request is announced and the screen is left.
 */
package com.elvator.stock.fragment.company;

import android.content.Context;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * 新闻资讯界面
 */
public class NewsInfoListFragment extends CommonListFragment {
	private String stockCode;
	private Integer emMarket;
	/**
	 * Set only for emMarket 128; for those stocks the code is padded with Utils.padHKStockCode
	 * before the request.
	 */
	private boolean isHK = false;
	private boolean dataLoaded = false;
	private boolean isRefresh = false;
	/**
	 * Null until the first parse; each parse replaces it with a new list.
	 */
	private List<NewsItem> newsItems;
	
	public NewsInfoListFragment(CommonListActivity activity, String stockCode, Integer emMarket) {
		super(activity);
		this.stockCode = stockCode;
		this.emMarket = emMarket;
		// 判断是否为港股
		this.isHK = (emMarket != null && emMarket == 128);
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		if (!dataLoaded) {
			// The first fill starts the request and leaves the list empty.
			requestData();
		} else {
			// Command id -1 is the refresh handled in onCmdItemClicked.
			items.add(new CommandItem(-1, "刷新"));
			
			if (newsItems == null || newsItems.isEmpty()) {
				// A click on this row does nothing, because the bounds check rejects every id
				// while newsItems is empty.
				items.add(new SimpleListItem(0, "暂无相关资讯", ""));
				return;
			}
			
			for (int i = 0; i < newsItems.size(); i++) {
				NewsItem item = newsItems.get(i);
				// The row id is the item's index in newsItems.
				items.add(new SimpleListItem(i, item.title, item.formattedTime));
			}
		}
	}

	@Override
	public String getPromptText() {
		return "新闻资讯";
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (item instanceof SimpleListItem && newsItems != null) {
			int id = ((SimpleListItem) item).id;
			
			// The bounds check also rejects ids not found in the current newsItems.
			if (id >= 0 && id < newsItems.size()) {
				NewsItem newsItem = newsItems.get(id);
				if (!TextUtils.isEmpty(newsItem.url)) {
					// The XPath argument names the page element whose id is ContentBody.
					Utils.readForUrl(getActivity(), newsItem.url, "公司新闻", "//*[@id=\"ContentBody\"]");
				} else {
					Fusion.syncForceTTS("无可用链接");
				}
			}
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		if (item.cmdStrId == -1) {
			isRefresh = true;
			// The old newsItems stays until a new parse replaces it.
			dataLoaded = false;
			requestData();
		}
	}
	
	/**
	 * 将东方财富市场代码转换为个股资讯API所需的market参数
	 * @return market参数，1=上海A股, 0=深圳A股/北交所, 116=港股
	 */
	private String getEmMarketCode() {
		if (emMarket == null) {
			// 默认上海A股
			return "1";
		}
		
		// Maps the market for the news request, e.g. 90 gives "0"; null and any unlisted value
		// give "1".
		switch (emMarket) {
			case 0:  // 深圳主板
			case 90: // 北交所
				return "0";
			case 1:  // 上海主板
				return "1";
			case 128: // 港股
				return "116";
			default:
				// 其他市场（基金等），使用上海A股作为默认
				return "1";
		}
	}
	
	private boolean parseResponse(String response) {
		if (TextUtils.isEmpty(response)) {
			return false;
		}
		
		try {
			JSONObject json = JSON.parseObject(response);
			// Returns false for empty text, a nonzero "code", missing "data" or any exception. A
			// missing or empty "items" array still returns true, with an empty list.
			if (json == null || json.getIntValue("code") != 0) {
				Log.e("NewsInfoListFragment", "新闻资讯API返回错误: " + response);
				return false;
			}
			
			JSONObject data = json.getJSONObject("data");
			if (data == null) {
				return false;
			}
			
			JSONArray items = data.getJSONArray("items");
			if (items == null || items.isEmpty()) {
				newsItems = new ArrayList<>();
				return true;
			}
			
			// showDateTime is epoch milliseconds, formatted in the device time zone; items with a
			// zero or missing value keep a null formattedTime.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault());
			newsItems = new ArrayList<>(items.size());
			
			for (int i = 0; i < items.size(); i++) {
				JSONObject itemJson = items.getJSONObject(i);
				NewsItem item = new NewsItem();
				
				item.title = itemJson.getString("title");
				item.summary = itemJson.getString("summary");
				
				// 解析时间（毫秒时间戳）
				long showDateTime = itemJson.getLongValue("showDateTime");
				if (showDateTime > 0) {
					item.formattedTime = dateFormat.format(new Date(showDateTime));
				}
				
				// 获取链接，优先使用uniqueUrl
				String uniqueUrl = itemJson.getString("uniqueUrl");
				String url = itemJson.getString("url");
				String code = itemJson.getString("code");
				
				// Link priority is uniqueUrl, then url, then a page built from code. If all three
				// are empty, url stays null and a click announces that there is no link.
				if (!TextUtils.isEmpty(uniqueUrl)) {
					item.url = uniqueUrl;
				} else if (!TextUtils.isEmpty(url)) {
					item.url = url;
				} else if (!TextUtils.isEmpty(code)) {
					// 尝试根据code构建URL
					item.url = "http://stock.eastmoney.com/news/1699," + code + ".html";
				}
				
				newsItems.add(item);
			}
			return true;
		} catch (Exception e) {
			Log.e("NewsInfoListFragment", "解析新闻资讯数据失败: " + e.getMessage());
			e.printStackTrace();
			return false;
		}
	}
	
	private void requestData() {
		AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
			private String response;

			@Override
			public Integer doInBackground(AsyncTaskDialog dlg) {
				try {
					// 获取市场代码并转换为个股资讯API参数
					String market = getEmMarketCode();
					
					// 调用新闻资讯API获取数据
					response = EastmoneyHttp.getSecurityNews(
							isHK ? Utils.padHKStockCode(stockCode) : stockCode, // stockCode
							market,                               // market
							1,                                    // pageIndex
							20                               // pageSize
					);
					
					// Any non-empty text counts as success here; the JSON is checked later by
					// parseResponse in onSuccess.
					if (!TextUtils.isEmpty(response)) {
						return 200;
					}
					Log.e("NewsInfoListFragment", "获取新闻资讯失败");
					return -1;
				} catch (Exception e) {
					Log.e("NewsInfoListFragment", "请求新闻资讯异常: " + e.getMessage());
					e.printStackTrace();
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				// A parse failure and an empty list both fall through to the no-data announcement
				// and leave the screen.
				if (parseResponse(response)) {
					dataLoaded = true;
					if (newsItems != null && !newsItems.isEmpty()) {
						refreshFragment();
						Fusion.syncForceTTS("加载成功");
						// isRefresh is cleared only after a non-empty load.
						isRefresh = false;
						return true;
					}
				}
				Fusion.syncForceTTS("没有新闻资讯数据");
				mActivity.back();
				return true;
			}

			@Override
			public boolean onFail(int errorCode) {
				Fusion.syncForceTTS("获取新闻资讯失败");
				mActivity.back();
				return true;
			}

			// Cancelling leaves dataLoaded false, so the next fillListView call starts a new
			// request.
			@Override
			public void onCanceled() {
			}
		});
	}
	
	/**
	 * 新闻资讯数据项
	 */
	private static class NewsItem {
		String title;
		String summary;
		String formattedTime;
		String url;
	}
	
	private static class Util {
		/**
		 * 判断是否安装了指定包名的应用
		 * @param context Android Context
		 * @param packageName 包名
		 * @return true 如果应用已安装，false 如果未安装
		 */
		static boolean isAppInstalled(Context context, String packageName) {
			// getPackageInfo throws when the package is not installed, and that exception is
			// turned into false.
			try {
				context.getPackageManager().getPackageInfo(packageName, 0);
				return true;
			} catch (Exception e) {
				return false;
			}
		}
	}
}

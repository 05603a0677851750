/*
 * Shows a stock's shareholder-count history as a paged list. While nothing is loaded, fillListView
 * starts loadHolderNumData for page 1, whose background task fetches 8 records per page for the
 * code built by buildSecucode. Its onSuccess then stores the records in allItems and calls
 * refreshFragment, and displayHolderNumData renders them. currentPage, totalPages, allItems and
 * isLoading are shared by these steps and the click handlers. Tapping the id -100 row appends page
 * currentPage + 1, while the refresh command clears everything and reloads page 1.
 */
package com.elvator.stock.fragment.company;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyHolderNumResponse;
import com.elvator.stock.net.response.EastmoneyHolderNumResponse.HolderNumItem;
import com.elvator.stock.utils.Utils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * 股东人数
 */
public class HolderNumFragment extends CommonListFragment {
	private static final String TAG = "HolderNumFragment";
	private String stockCode;
	private String stockName;
	private Integer stockType;
	private Integer emMarket;
	
	// 分页相关
	private int currentPage = 0;
	/**
	 * Page count reported by the last response with a result; compared with currentPage to choose
	 * between the load-more row and the all-loaded row.
	 */
	private int totalPages = 0;
	/**
	 * Records from every page loaded so far, in load order; the list row for index i gets id 1000
	 * + i.
	 */
	private final List<HolderNumItem> allItems = new ArrayList<>();
	/**
	 * True while a request is in flight; it stops fillListView from starting another first-page
	 * load and stops load-more taps from stacking a second request.
	 */
	private boolean isLoading = false;
	private boolean isAppending = false;

	public HolderNumFragment(CommonListActivity activity, String stockName, String stockCode, Integer stockType, Integer emMarket) {
		super(activity);
		this.stockName = stockName;
		this.stockCode = stockCode;
		this.stockType = stockType;
		this.emMarket = emMarket;
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// With nothing loaded and no request running, the list is left empty and page 1 is
		// requested; once records are stored, the else branch renders them.
		if (!isLoading && allItems.isEmpty()) {
			loadHolderNumData(1, false);
		} else {
			displayHolderNumData(items);
		}
	}
	
	/**
	 * 根据股票类型构建secucode
	 */
	private String buildSecucode() {
		// The exchange suffix is appended to stockCode, e.g. emMarket 1 with code "600000" gives
		// "600000.SH".
		String suffix = "";
		
		// 优先使用emMarket判断交易所，如果没有则使用stockType
		if (emMarket != null) {
			// emMarket wins over stockType; an emMarket other than 0, 1 or 90 falls back to the
			// code prefix, not to stockType.
			switch (emMarket) {
				case 0:
					suffix = ".SZ";  // 深交所
					break;
				case 1:
					suffix = ".SH";  // 上交所
					break;
				case 90:
					suffix = ".BJ";  // 北交所
					break;
				default:
					suffix = determineMarketByCode();
					break;
			}
		} else if (stockType != null) {
			suffix = determineMarketByStockType();
		} else {
			// 根据股票代码前缀判断
			suffix = determineMarketByCode();
		}
		
		return stockCode + suffix;
	}
	
	/**
	 * 根据股票代码判断交易所
	 */
	private String determineMarketByCode() {
		// Only the first character decides, e.g. "300750" gives ".SZ" and "830799" gives ".BJ";
		// any other first character, or an empty code, gives ".SH".
		if (stockCode.startsWith("6") || stockCode.startsWith("5")) {
			// 上海(6、5开头)
			return ".SH";
		} else if (stockCode.startsWith("3") || stockCode.startsWith("0") || stockCode.startsWith("1")) {
			// 深圳(3、0、1开头)
			return ".SZ";
		} else if (stockCode.startsWith("8") || stockCode.startsWith("4") || stockCode.startsWith("9")) {
			// 北交所
			return ".BJ";
		} else {
			// 默认当作上海处理
			return ".SH";
		}
	}
	
	/**
	 * 根据股票类型判断交易所
	 */
	private String determineMarketByStockType() {
		// Reached only when emMarket is null and stockType is not, so the unboxing here has a
		// value.
		switch (stockType) {
			case 1:
			case 5:
				// 上海
				return ".SH";
			case 2:
			case 3:
				// 深圳
				return ".SZ";
			case 6:
				// 北交所
				return ".BJ";
			default:
				// 根据股票代码判断
				return determineMarketByCode();
		}
	}
	
	/**
	 * 加载股东人数数据
	 */
	private void loadHolderNumData(int pageNum, boolean isLoadMore) {
		isLoading = true;
		isAppending = isLoadMore;
		
		AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
			private EastmoneyHolderNumResponse result;

			@Override
			public Integer doInBackground(AsyncTaskDialog dlg) {
				try {
					String secucode = buildSecucode();
					Log.i(TAG, "请求股东人数数据: " + secucode + ", 页码: " + pageNum);

					// 从东方财富 API 获取数据
					result = EastmoneyHttp.getHolderNumData(secucode, pageNum, 8);
					
					// A non-empty page and a successful empty response both return 200, so
					// emptiness is handled in onSuccess; a null result, an unsuccessful request or
					// an exception returns -1.
					if (result != null && result.isRequestSuccess() && 
						result.getResult() != null && result.getResult().getData() != null &&
						!result.getResult().getData().isEmpty()) {
						return 200;
					}
					
					// 如果请求成功但没有数据
					if (result != null && result.isRequestSuccess()) {
						return 200;
					}
					
					Log.e(TAG, "获取股东人数数据失败或数据为空");
					return -1;
				} catch (Exception e) {
					e.printStackTrace();
					Log.e(TAG, "请求异常: " + e.getMessage());
					return -1;
				}
			}

			@Override
			public boolean onSuccess() {
				isLoading = false;
				
				EastmoneyHolderNumResponse.HolderNumResult holderData = result.getResult();
				
				// currentPage moves to the requested page even when that page is empty, so the
				// load-more row reflects the last request.
				currentPage = pageNum;
				if (holderData != null) {
					// Without a result, totalPages keeps its previous value.
					totalPages = holderData.getPages();
				}
				
				List<HolderNumItem> newItems = holderData != null ? holderData.getData() : null;
				if (newItems == null || newItems.isEmpty()) {
					// An empty first page announces that there is no data and leaves the screen;
					// an empty load-more page just re-renders the rows already held.
					if (!isLoadMore) {
						Fusion.syncForceTTS("没有股东人数数据");
						mActivity.back();
					}
					refreshFragment();
					return true;
				}
				
				// 如果是加载更多，追加数据；否则替换数据
				if (isLoadMore) {
					allItems.addAll(newItems);
				} else {
					// A non-append load replaces the list, so a reload of page 1 does not
					// duplicate records.
					allItems.clear();
					allItems.addAll(newItems);
				}

				refreshFragment();
				Fusion.syncForceTTS("加载成功");
				return true;
			}

			@Override
			public boolean onFail(int code) {
				// Any failed page, including a load-more page, leaves the screen.
				isLoading = false;
				Fusion.syncTTS("获取股东人数数据失败");
				mActivity.back();
				return true;
			}

			@Override
			public void onCanceled() {
				// Cancelling clears only isLoading; currentPage and allItems are untouched, so
				// load-more can be tapped again.
				isLoading = false;
			}
		});
	}
	
	/**
	 * 重置分页状态
	 */
	private void resetPagination() {
		// Used by refresh before page 1 is reloaded, so the row counts start over.
		allItems.clear();
		currentPage = 0;
		totalPages = 0;
	}
	
	/**
	 * 显示股东人数数据
	 */
	private void displayHolderNumData(List<BaseItem2> items) {
		if (allItems.isEmpty()) {
			// Placeholder row with id -1, which onDataItemClicked ignores.
			items.add(new SimpleListItem(-1, "暂无数据", "没有可用的股东人数数据"));
			return;
		}
		
		// 显示所有已加载的数据项
		for (int i = 0; i < allItems.size(); i++) {
			HolderNumItem item = allItems.get(i);
			
			// 主标题：截止日期和股东户数
			String mainTitle = formatDate(item.getEND_DATE()) + "  股东: " + formatHolderCount(item.getHOLDER_TOTAL_NUM()) + "户";
			// The main title puts the holder count in 万 from 10000 up, e.g. 123456 holders reads
			// "12.346万户".
			StringBuilder detailBuilder = new StringBuilder();
			
			// 股东数变化（数据本期较上期变化）
			String changePercentage = item.getTotalNumRatioStr();
			if (!TextUtils.isEmpty(changePercentage)) {
				// The sign of TOTAL_NUM_RATIO picks the wording: negative means fewer holders,
				// labelled concentrated, and positive means more holders, labelled dispersed; a
				// null ratio counts as 0, so only the string is shown.
				double ratio = item.getTOTAL_NUM_RATIO() != null ? item.getTOTAL_NUM_RATIO() : 0;
				detailBuilder.append("较上期 ");
				if (ratio < 0) {
					detailBuilder.append("下降").append(changePercentage).append("(集中)");
				} else if (ratio > 0) {
					detailBuilder.append("上涨").append(changePercentage).append("(分散)");
				} else {
					detailBuilder.append(changePercentage);
				}
			}
			
			// 人均持股
			Integer avgFreeShare = item.getAVG_FREE_SHARES();
			if (avgFreeShare != null) {
				detailBuilder.append("，人均: ").append(formatShares(avgFreeShare)).append("股");
			}
			
			// 股价
			String price = item.getPriceStr();
			if (!TextUtils.isEmpty(price)) {
				detailBuilder.append("，股价: ").append(price).append("元");
			}
			
			StringBuilder desc2Builder = new StringBuilder();

			// 股东户数集中度
			String holdFocus = item.getHOLD_FOCUS();
			if (!TextUtils.isEmpty(holdFocus)) {
				desc2Builder.append("集中度: ").append(holdFocus);
			}
			
			// 人均持仓金额
			String avgHoldAmt = item.getAvgHoldAmtStr();
			if (!TextUtils.isEmpty(avgHoldAmt)) {
				desc2Builder.append("，人均持仓: ").append(avgHoldAmt);
			}
			
		    // 十大股东/流通股东合计持股比例
			if (item.hasTop10Data()) {
				// desc2 always gets a top-10 clause and is never empty. Its "，" separators are
				// where onDataItemClicked breaks the detail text into lines.
				desc2Builder.append("，十大股东: ");
				desc2Builder.append(item.getHoldRatioTotalStr()).append("%");
				desc2Builder.append("，流通: ").append(item.getFreeholdRatioTotalStr()).append("%");
			} else {
				desc2Builder.append("，十大股东: 本期未披露");
			}
			
			// Ids from 1000 up mark data rows for onDataItemClicked, and id - 1000 is the index
			// into allItems.
			items.add(new SimpleListItem(1000 + i, mainTitle, detailBuilder.toString(), desc2Builder.toString()));
		}
		
		// 如果还有更多数据，添加"加载更多"提示项
		if (currentPage < totalPages) {
			// E.g. currentPage 2 and totalPages 5 give "已加载 2/5 页，点击加载第3页".
			items.add(new SimpleListItem(-100, "▼ 加载更多", "已加载 " + currentPage + "/" + totalPages + " 页，点击加载第" + (currentPage + 1) + "页"));
		} else if (totalPages > 0) {
			// When totalPages is 0, neither status row is added.
			items.add(new SimpleListItem(-102, "已加载全部数据", "共 " + allItems.size() + " 条记录，" + totalPages + " 页"));
		}
	}
	
	/**
	 * 格式化日期显示
	 */
	private String formatDate(String dateStr) {
		// An empty string or "--" gives an empty date.
		if (TextUtils.isEmpty(dateStr) || "--".equals(dateStr)) {
			return "";
		}
		
		try {
			// yyyy-MM-dd -> yyyy年M月d日
			if (dateStr.contains("-")) {
				// Any time after the day is dropped, and month and day lose leading zeros through
				// parseInt, e.g. "03" becomes 3. Fewer than three parts, or a parse failure,
				// returns the input unchanged.
				String[] parts = dateStr.split("-");
				if (parts.length >= 3) {
					String year = parts[0];
					String month = parts[1];
					String day = parts[2].split(" ")[0]; // 去掉可能的时间部分
					return year + "年" + Integer.parseInt(month) + "月" + Integer.parseInt(day) + "日";
				}
			}
		} catch (Exception e) {
			// 解析失败返回原字符串
		}
		return dateStr;
	}
	
	/**
	 * 格式化股东数显示
	 */
	private String formatHolderCount(Integer count) {
		if (count == null) return "";
		
		// 转换为万为单位显示
		if (count >= 10000) {
			double wan = count / 10000.0;
			// Three decimals, e.g. 123456 gives "12.346万"; counts below 10000 are shown as they
			// are.
			return String.format("%.3f万", wan);
		} else {
			return String.valueOf(count);
		}
	}
	
	/**
	 * 格式化股数显示
	 */
	private String formatShares(Integer shares) {
		if (shares == null) return "";
		
		// 转换为万股为单位显示
		if (shares >= 10000) {
			double wan = shares / 10000.0;
			// Two decimals, e.g. 25000 gives "2.50万".
			return String.format("%.2f万", wan);
		}
		return String.valueOf(shares);
	}

	@Override
	public String getPromptText() {
		return "股东人数 - " + stockName;
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (item instanceof SimpleListItem) {
			SimpleListItem si = (SimpleListItem) item;
			
			int id = si.id;
			if (id == -100) {
				// 加载更多
				if (!isLoading && currentPage < totalPages) {
					loadHolderNumData(currentPage + 1, true);
				}
			} else if (id >= 1000) {
				// 查看数据
				StringBuilder content = new StringBuilder();
				// Builds the detail text from si.item, then puts each "，"-separated clause of desc
				// and desc2 on its own line ending in "；". Rows -1 and -102 fall through and do
				// nothing.
				content.append(si.item).append("；\n");
				
				if (!TextUtils.isEmpty(si.desc)) {
					content.append(si.desc.replace("，", "；\n")).append("；\n");
				}
				
				if (!TextUtils.isEmpty(si.desc2)) {
					content.append(si.desc2.replace("，", "；\n")).append("；\n");
				}
				
				Utils.showContentDetail(mActivity, content.toString());
			}
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		// 刷新：重置分页并重新加载第一页
		if (item.cmdStrId == -1) {
			// Resetting first lets the non-append load start from an empty list with currentPage
			// at 1.
			resetPagination();
			loadHolderNumData(1, false);
		}
	}
}

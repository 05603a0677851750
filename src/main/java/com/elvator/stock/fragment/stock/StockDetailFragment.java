/*
 * Shows one security's quote as a spoken, configurable list. requestData fetches a field map in
 * the background, onSuccess stores it in stockData, and fillListView turns it into rows through
 * createListItem and the format helpers. Until stockData is set, fillListView only starts the
 * request; after that it adds a refresh command, one row per visible id in itemOrder that the
 * security's classify and market allow, and the list, radar and board commands. Row visibility and
 * order live in visibleItemIds and itemOrder, which are loaded from preferences in the constructor
 * and written back by saveConfig after each toggle or move. Row clicks open detail screens keyed
 * by stockCode and emMarket, while commands update the saved stock lists through StockDao.
 */
package com.elvator.stock.fragment.stock;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.DMStockInfo;
import com.elvator.stock.DMStockKLineSelectFragment;
import com.elvator.stock.DMStockRadarSetting;
import com.elvator.stock.R;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.dao.StockDao;
import com.elvator.stock.fragment.ar.RadarSettingFragment;
import com.elvator.stock.fragment.bk.BoardsDataFragment;
import com.elvator.stock.fragment.company.CompanyProfileFragment;
import com.elvator.stock.fragment.company.NewsAnnouncementFragment;
import com.elvator.stock.fragment.technical.TechnicalIndicatorsFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyResponse;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;
import com.elvator.stock.utils.StringUtils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Map;

/**
 * fillListView, onDataItemClicked and onCmdItemClicked are the CommonListFragment hooks this class
 * fills in.
 */
public class StockDetailFragment extends CommonListFragment {
	
	private static final String TAG = "StockDetailFragment";
	
	/**
	 * Preferences file holding the two comma-separated id lists that loadConfig reads and
	 * saveConfig writes.
	 */
	private static final String PREFS_NAME = "stock_detail_config";
	private static final String KEY_VISIBLE_ITEMS = "visible_items";
	private static final String KEY_ITEM_ORDER = "item_order";
	
	/**
	 * Internal market number. The retry switch in requestData may overwrite it, and it is used to
	 * build the secid and the history prefix when emMarket is absent.
	 */
	private int market;
	private String stockCode;
	private String stockName;
	private Integer stockType;
	/** 东财 secid 市场号；仅当未传入 emMarket 时根据 market 推导 */
	private Integer emMarket;
	/** 原始 EM 市场码，用于 DAO；与传入的 emMarket 同值 */
	private Integer emMarketCode;
	/**
	 * Security category. Null is read as AStock for priceRatio and the quote screen, and the
	 * category decides which rows and commands fillListView hides.
	 */
	private EmClassifyEnum classify;
	/** 切换市场重试的次数（防止无限递归） */
	private int retryCount = 0;
	
	/**
	 * Field map from the last successful response, keyed by codes such as f43. Null means not
	 * loaded: fillListView then requests it and the safeGet helpers return their defaults.
	 */
	private Map<String, Object> stockData; // 股票数据
	/**
	 * Both stay 0 until calculateYearHighLow fills them, and createListItem treats 0 as no value.
	 */
	private double yearHigh = 0; // 年内最高价
	private double yearLow = 0; // 年内最低价
	/** 静态市盈率；-1 表示未获取 */
	private double staticPE = -1;
	/** 贝塔；-1 表示未获取 */
	private double betaValue = -1;
	/**
	 * doInBackground sets these from f292 and the refresh command resets them; either flag cuts
	 * the list down to the name row.
	 */
	private boolean isDelisted = false; // 是否已退市
	private boolean isSuspended = false; // 是否已停牌
	/**
	 * Divisor that turns raw price fields into prices. It is set once in the constructor from the
	 * initial emMarket and classify, so market switches during a retry do not change it.
	 */
	private double priceRatio = 100;
	
	// 可配置的显示项ID
	private List<Integer> visibleItemIds;
	// 显示项顺序
	private List<Integer> itemOrder;
	// 默认显示的项目
	private static final Integer[] DEFAULT_ITEM_IDS = StockDetailMenuFragment.ITEM_NAMES.keySet().toArray(new Integer[0]);

	/**
	 * Every my-stock, AR-list and radar lookup goes through this DAO, always keyed by emMarketCode
	 * rather than emMarket.
	 */
	private StockDao stockDao=new StockDao();

	/**
	 * Command ids for the action rows, distinct from the -1 refresh id; any other id falls to the
	 * default branch of onCmdItemClicked.
	 */
	private static final int OP_ADD_MY_STOCK = 100;
	private static final int OP_ADD_AR_STOCK = 101;
	private static final int OP_RADAR_SETTING = 102;

	private static final int OP_VIEW_BOARD_STOCKS = 103;
	
	
	/**
	 * Delegates with classify set to AStock.
	 */
	public StockDetailFragment(CommonListActivity activity, int market,
			String stockCode, String stockName, Integer stockType, Integer emMarket) {
		this(activity, market, stockCode, stockName, stockType, emMarket, EmClassifyEnum.AStock);
	}
	
	/**
	 * emMarket is stored twice: buildSecid and the retry switch can change emMarket, while
	 * emMarketCode keeps the caller's value for the DAO. A null emMarket is read as 0 and a null
	 * classify as AStock only for priceRatio; the fields themselves keep null. loadConfig runs
	 * last, after super(activity), because it reads mActivity.
	 */
	public StockDetailFragment(CommonListActivity activity, int market,
			String stockCode, String stockName, Integer stockType, Integer emMarket, EmClassifyEnum classify) {
		super(activity);
		
		Log.i("StockDetailFragment", "market=" + market + ", stockCode=" + stockCode 
			+ ", stockName=" + stockName+ ", stockType=" + stockType + ", emMarket=" + emMarket
			+ ", classify=" + classify);
		
		this.market = market;
		this.stockCode = stockCode;
		this.stockName = stockName;
		this.stockType = stockType;
		this.emMarket = emMarket;
		this.emMarketCode = emMarket;
		this.classify = classify;
		
		this.priceRatio = EmMarketUtils.getEmMarketStockDataRatio(emMarket == null ? 0 : emMarket, classify == null ? EmClassifyEnum.AStock : classify);
		
		loadConfig();
	}

	/**
	 * Returns the live list, not a copy, so changes made by a caller are not saved until
	 * saveConfig runs.
	 */
	public List<Integer> getVisibleItemIds() {
		return visibleItemIds;
	}

	public List<Integer> getItemOrder() {
		return itemOrder;
	}

	/**
	 * Shows or hides one row id, then saves and refreshes. It returns false, without saving, when
	 * asked to hide the last visible id. A newly shown id is appended to visibleItemIds, but its
	 * place on screen comes from itemOrder.
	 */
	public boolean toggleItemVisibility(int itemId) {
		if (visibleItemIds.contains(itemId)) {
			// 移除前检查：至少保留一项，防止列表空白
			if (visibleItemIds.size() <= 1) {
				return false;
			}
			// Integer.valueOf makes remove drop the id by value; remove(int) would treat it as a
			// position.
			visibleItemIds.remove(Integer.valueOf(itemId));
		} else {
			visibleItemIds.add(itemId);
		}
		
		saveConfig();
		
		refreshFragment();
		return true;
	}

	/**
	 * Swaps the id with its upper neighbour. For order [3, 5, 7] and id 7, index is 2, removal
	 * gives [3, 5] and insertion at 1 gives [3, 7, 5]. An id that is already first, or not in
	 * itemOrder (index -1), changes nothing and nothing is saved.
	 */
	public void moveItemUp(int itemId) {
		int index = itemOrder.indexOf(itemId);
		
		if (index > 0) {
			itemOrder.remove(Integer.valueOf(itemId));
			itemOrder.add(index - 1, itemId);
			saveConfig();
			
			refreshFragment();
		}
	}

	/**
	 * Removing first and then inserting at index + 1 moves the id past its lower neighbour: [3, 5,
	 * 7] with id 3 gives [5, 3, 7]. The last id and an absent id are left alone.
	 */
	public void moveItemDown(int itemId) {
		int index = itemOrder.indexOf(itemId);
		
		if (index >= 0 && index < itemOrder.size() - 1) {
			itemOrder.remove(Integer.valueOf(itemId));
			itemOrder.add(index + 1, itemId);
			saveConfig();
			
			refreshFragment();
		}
	}

	/**
	 * Moves the id to position 0; nothing happens if it is already there or missing.
	 */
	public void moveItemToTop(int itemId) {
		int index = itemOrder.indexOf(itemId);
		
		if (index > 0) {
			itemOrder.remove(Integer.valueOf(itemId));
			itemOrder.add(0, itemId);
			saveConfig();
			
			refreshFragment();
		}
	}

	/**
	 * Removes the id and appends it at the end; the last id and an absent id are skipped.
	 */
	public void moveItemToBottom(int itemId) {
		int index = itemOrder.indexOf(itemId);
		
		if (index >= 0 && index < itemOrder.size() - 1) {
			itemOrder.remove(Integer.valueOf(itemId));
			itemOrder.add(itemId);
			saveConfig();
			
			refreshFragment();
		}
	}
	
	/**
	 * Opens the detail screen for the five navigable row ids, announcing the entry by speech
	 * first. Other rows, and items that are not SimpleListItem, do nothing. Each screen receives
	 * stockCode, stockName and the current emMarket.
	 */
	@Override
	public void onDataItemClicked(BaseItem2 item) {
		if (item instanceof SimpleListItem) {
			SimpleListItem simpleItem = (SimpleListItem) item;
			
			if (simpleItem.id == StockDetailMenuFragment.MENU_FIVE_LEVEL) { //五档报价
				FiveLevelQuoteDetailFragment fragment = new FiveLevelQuoteDetailFragment(mActivity, stockData, 
						stockName, stockCode, emMarket ==null ? 0:emMarket, classify == null ? EmClassifyEnum.AStock : classify);
				
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				mActivity.enter(fragment);
				return;
			}
			
			if (simpleItem.id == StockDetailMenuFragment.MENU_COMPANY_PROFILE) { //公司概况
				CompanyProfileFragment fragment = new CompanyProfileFragment(mActivity, stockData,
						stockName, stockCode, emMarket);
				
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				mActivity.enter(fragment);
				return;
			}
			
			if (simpleItem.id == StockDetailMenuFragment.MENU_NEWS) { //新闻公告
				NewsAnnouncementFragment fragment = new NewsAnnouncementFragment(mActivity, stockData, stockName, stockCode, emMarket, classify);
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				mActivity.enter(fragment);
				return;
			}
			
			if (simpleItem.id == StockDetailMenuFragment.MENU_HISTORY) { //历史数据
				DMStockKLineSelectFragment fragment = null;
				// A usable emMarket builds the id as emMarket + '.' + code, e.g. 1 and 123456 give
				// "1.123456". Otherwise the market picks a letter prefix and a market number:
				// market 1 gives "sh" and 1, 5 gives "bj" and 90, and everything else gives "sz"
				// and 0.
				if (null != emMarket && emMarket != -1) {
					fragment = new DMStockKLineSelectFragment(mActivity, emMarket + "." + stockCode, classify, emMarket);
				} else {
					if (market == 1) {
						fragment = new DMStockKLineSelectFragment(mActivity, "sh" + stockCode, classify, 1);
					} else if (market == 5) {
						fragment = new DMStockKLineSelectFragment(mActivity, "bj" + stockCode, classify, 90);
					} else {
						fragment = new DMStockKLineSelectFragment(mActivity, "sz" + stockCode, classify, 0);
					}
				}
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				mActivity.enter(fragment);
				return;
			}
			
			if (simpleItem.id == StockDetailMenuFragment.MENU_TECH_INDICATORS) { //技术指标
				// Passes whether the code is a market index, as DMStockInfo decides from market
				// and code.
				TechnicalIndicatorsFragment fragment = new TechnicalIndicatorsFragment(mActivity, market, 
						stockCode, stockName, emMarket, DMStockInfo.isMarketIndex(market, stockCode), null, null, null, classify);
				
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				mActivity.enter(fragment);
				return;
			}
		}
	}

	/** 格式化为带符号的百分比字符串，如 -0.32%；0时返回空字符串（不展示） */
	private String formatPercent(double value) {
		// Exactly 0 is treated as missing, so a real zero later shows as "无". Other values get two
		// decimals and a sign: 2.8333 gives "+2.83%", and -0.32 gives "-0.32%" because the minus
		// comes from the format.
		if (value == 0) {
			return "";
		}
		
		String prefix = value > 0 ? "+" : "";
		return prefix + String.format("%.2f", value) + "%";
	}
	
	/** 格式化为百分比字符串，如 0.32%；0时返回空字符串（不展示）；取绝对值，不带正负号 */
	private String formatAbsPercent(double value) {
		// Drops the sign, so -1.5 gives "1.50%"; 0 gives "" like every formatter here.
		if (value == 0) {
			return "";
		}
		
		return String.format("%.2f", Math.abs(value)) + "%";
	}

	/** 格式化价格 */
	private String formatPrice(double price) {
		if (price == 0) {
			return "";
		}
		// The decimal count comes from EmMarketUtils.getDecimalPlaces(priceRatio), so the
		// precision shown follows priceRatio.
		return String.format("%." + EmMarketUtils.getDecimalPlaces(priceRatio) + "f", price);
	}

	/** 格式化涨跌额 */
	private String formatChange(double change) {
		if (change == 0) {
			return "";
		}
		// Positive values get a '+'; negatives keep the minus from the format.
		String prefix = change > 0 ? "+" : "";
		return prefix + String.format("%." + EmMarketUtils.getDecimalPlaces(priceRatio) + "f", change);
	}

	/** 给 SimpleListItem 的字段追加内容，字段之间用 '，' 连接 */
	private void appendWithSeparator(StringBuilder builder, String label, String value) {
		// Only parts after the first get the '，' separator, so the result never starts with one.
		// An empty value becomes "无", so every label keeps a value.
		if (builder.length() > 0) {
			builder.append("，");
		}

		builder.append(label).append(TextUtils.isEmpty(value) ? "无" : value);
	}

	/** 格式化成交量（手） */
	private String formatVolume(double volume) {
		if (volume == 0) {
			return "";
		}
		// Two thresholds pick the unit: 123456 gives "12.35万", 250000000 gives "2.50亿", and
		// anything below 10000 is printed whole with no decimals.
		if (volume >= 100000000) {
			return String.format("%.2f亿", volume / 100000000);
		} else if (volume >= 10000) {
			return String.format("%.2f万", volume / 10000);
		}
		return String.format("%.0f", volume);
	}

	/** 格式化成交额（元） */
	private String formatAmount(double amount) {
		if (amount == 0) {
			return "";
		}
		// Same unit tiers as formatVolume, applied to money amounts.
		if (amount >= 100000000) {
			return String.format("%.2f亿", amount / 100000000);
		} else if (amount >= 10000) {
			return String.format("%.2f万", amount / 10000);
		}
		return String.format("%.0f", amount);
	}

	/** 格式化市值（元） */
	private String formatMarketCap(double marketCap) {
		if (marketCap == 0) {
			return "";
		}
		// Only the 亿 tier exists here. 2500000000 gives "25.00亿", while 50000000 is printed in
		// full as "50000000".
		if (marketCap >= 100000000) {
			return String.format("%.2f亿", marketCap / 100000000);
		}
		return String.format("%.0f", marketCap);
	}

	/** 格式化比率/比值 */
	private String formatRatio(double ratio) {
		if (ratio == 0) {
			return "";
		}
		// Two decimals and no unit; 0 is treated as missing.
		return String.format("%.2f", ratio);
	}

	/** 根据K线数据计算今年的最高价和最低价 */
	private void calculateYearHighLow(List<KLineNode> kLineList) {
		// Only nodes whose year string equals the current calendar year count. The first match
		// seeds both extremes and skips the comparisons through continue; later matches widen
		// them. For example, highs 10, 12, 11 and lows 9, 8, 10 give yearHigh 12 and yearLow 8.
		// With no matching node both stay 0, which the year row reads as no data.
		String currentYear = String.valueOf(Calendar.getInstance().get(Calendar.YEAR));
		yearHigh = 0;
		yearLow = 0;
		boolean first = true;
		for (KLineNode node : kLineList) {
			if (currentYear.equals(node.getYear())) {
				double high = node.getHigh();
				double low = node.getLow();
				if (first) {
					yearHigh = high;
					yearLow = low;
					first = false;
					continue;
				}
				if (high > yearHigh) {
					yearHigh = high;
				}
				if (low < yearLow) {
					yearLow = low;
				}
			}
		}
	}

	/** 根据项目ID创建列表项 */
	private BaseItem2 createListItem(int itemId) {
		// Builds one row for a menu id from stockData. It returns null when every value of the row
		// is missing, and fillListView then leaves the row out; ids without a case also give null.
		switch (itemId) {
			case StockDetailMenuFragment.MENU_NAME_CODE: //股票信息
				SimpleListItem nameItem = new SimpleListItem(StockDetailMenuFragment.MENU_NAME_CODE, 
						safeGetString("f58", stockName),
						"代码：" + safeGetString("f57", stockCode));
				nameItem.itemNum = "[n1]";
				nameItem.descNum = "[n1]";
				return nameItem;

			case StockDetailMenuFragment.MENU_PRICE_CHANGE: //当前价、涨跌额、涨跌幅（f43/f60除以priceRatio得到）
			{
				// 现价：f43 / priceRatio得到
				double price = safeGetDouble("f43", 0) / priceRatio;
				// 昨收：f60 / priceRatio得到
				double preClose = safeGetDouble("f60", 0) / priceRatio;

				// 涨跌额 = 现价 - 昨收
				double priceChange = preClose > 0 ? (price - preClose) : 0;
				
				// 涨跌幅 = (现价 - 昨收) / 昨收 * 100
				double changePercent = preClose > 0 ? ((price - preClose) / preClose * 100) : 0;

				// With f43 1234, f60 1200 and priceRatio 100, price is 12.34, preClose 12.00,
				// change 0.34, and percent 0.34 / 12 * 100 = 2.83, shown as "+2.83%". A preClose
				// of 0 or less forces both change and percent to 0, so both show as "无".
				String priceStr = formatPrice(price);
				String changeStr = formatChange(priceChange);
				String percentStr = formatPercent(changePercent);

				StringBuilder topRightBuilder = new StringBuilder();
				appendWithSeparator(topRightBuilder, "涨跌额：", changeStr);
				appendWithSeparator(topRightBuilder, "涨跌幅：", percentStr);

				// The row is dropped only when price, change and percent are all missing. One
				// present value keeps it, with "无" in the others.
				String topLeft = "现价：" + (TextUtils.isEmpty(priceStr) ? "无" : priceStr);
				if (TextUtils.isEmpty(priceStr) && TextUtils.isEmpty(changeStr) && TextUtils.isEmpty(percentStr)) {
					return null;
				}

				// The spoken description repeats the top texts but passes the percent through
				// StringUtils.spekPercent first.
				StringBuilder descBuilder = new StringBuilder();
				appendWithSeparator(descBuilder, "", topLeft);
				appendWithSeparator(descBuilder, "涨跌额：", changeStr);
				appendWithSeparator(descBuilder, "涨跌幅：", StringUtils.spekPercent(percentStr));
				String desc = descBuilder.toString();
				if (desc.endsWith("，")) {
					desc = desc.substring(0, desc.length() - 1);
				}

				return new SimpleListItem(StockDetailMenuFragment.MENU_PRICE_CHANGE, topLeft, topRightBuilder.toString(), "", desc);
			}
			
			case StockDetailMenuFragment.MENU_PRE_CLOSE_OPEN: //昨收、今开 （f60/f46除以price ratio得到）
			{
				// Both prices are divided by priceRatio, and the row stays if either one is
				// present.
				double preClose = safeGetDouble("f60", 0) / priceRatio;
				double open = safeGetDouble("f46", 0) / priceRatio;
				
				String preCloseStr = formatPrice(preClose);
				String openStr = formatPrice(open);
				if (TextUtils.isEmpty(preCloseStr) && TextUtils.isEmpty(openStr)) {
					return null;
				}
				
				return new SimpleListItem(StockDetailMenuFragment.MENU_PRE_CLOSE_OPEN,
						"昨收：" + (TextUtils.isEmpty(preCloseStr) ? "无" : preCloseStr),
						"今开：" + (TextUtils.isEmpty(openStr) ? "无" : openStr));
			}
			
			case StockDetailMenuFragment.MENU_LOW_HIGH_AMPLITUDE: //最低、最高、振幅（f45/f44除以price ratio得到）
			{
				double low = safeGetDouble("f45", 0) / priceRatio;
				double high = safeGetDouble("f44", 0) / priceRatio;
				
				// 振幅 = (最高 - 最低) / 昨收 * 100
				double preClose = safeGetDouble("f60", 0) / priceRatio;
				// Amplitude is measured against preClose, not the low. High 12.5, low 11.9 and
				// preClose 12 give 0.6 / 12 * 100 = 5.00%. Without a positive preClose it stays 0
				// and shows as "无".
				double amplitude = 0;
				if (preClose > 0) {
					amplitude = ((high - low) / preClose) * 100;
				}
				
				String lowStr = formatPrice(low);
				String highStr = formatPrice(high);
				String amplitudeStr = formatAbsPercent(amplitude);

				if (TextUtils.isEmpty(lowStr) && TextUtils.isEmpty(highStr) && TextUtils.isEmpty(amplitudeStr)) {
					return null;
				}

				StringBuilder mainBuilder = new StringBuilder();
				appendWithSeparator(mainBuilder, "最低：", lowStr);
				appendWithSeparator(mainBuilder, "最高：", highStr);
				String topLeft = mainBuilder.toString();
				String topRight = "振幅：" + (TextUtils.isEmpty(amplitudeStr) ? "无" : amplitudeStr);

				StringBuilder descBuilder = new StringBuilder();
				// topLeft always holds at least the two labels, so appendWithSeparator puts a '，'
				// before the amplitude.
				if (topLeft.length() > 0) {
					descBuilder.append(topLeft);
				}
				appendWithSeparator(descBuilder, "振幅：", StringUtils.spekPercent(amplitudeStr));
				String desc = descBuilder.toString();
				return new SimpleListItem(StockDetailMenuFragment.MENU_LOW_HIGH_AMPLITUDE, topLeft, topRight, "", desc);
			}
			
			case StockDetailMenuFragment.MENU_AVG_PRICE_LIMIT: //均价、涨停、跌停 （f71/f51/f52除以price ratio得到）
			{
				// All three raw prices are divided by priceRatio. The average goes in the title
				// and the two limits in the second text.
				double avgPrice = safeGetDouble("f71", 0) / priceRatio;
				double limitUp = safeGetDouble("f51", 0) / priceRatio;
				double limitDown = safeGetDouble("f52", 0) / priceRatio;
				
				String avgPriceStr = formatPrice(avgPrice);
				String limitUpStr = formatPrice(limitUp);
				String limitDownStr = formatPrice(limitDown);
				if (TextUtils.isEmpty(avgPriceStr) && TextUtils.isEmpty(limitUpStr) && TextUtils.isEmpty(limitDownStr)) {
					return null;
				}
				
				StringBuilder descBuilder = new StringBuilder();
				appendWithSeparator(descBuilder, "涨停：", limitUpStr);
				appendWithSeparator(descBuilder, "跌停：", limitDownStr);
				
				return new SimpleListItem(StockDetailMenuFragment.MENU_AVG_PRICE_LIMIT,
						"均价：" + (TextUtils.isEmpty(avgPriceStr) ? "无" : avgPriceStr),
						descBuilder.toString());
			}
			
			case StockDetailMenuFragment.MENU_INNER_OUTER: //内盘、外盘 （f161/f49）
			{
				// Inner and outer volume go to formatVolume unscaled, with no priceRatio division.
				double innerPlate = safeGetDouble("f161", 0);
				double outerPlate = safeGetDouble("f49", 0);
				
				String innerPlateStr = formatVolume(innerPlate);
				String outerPlateStr = formatVolume(outerPlate);
				if (TextUtils.isEmpty(innerPlateStr) && TextUtils.isEmpty(outerPlateStr)) {
					return null;
				}
				
				return new SimpleListItem(StockDetailMenuFragment.MENU_INNER_OUTER,
						"内盘：" + (TextUtils.isEmpty(innerPlateStr) ? "无" : innerPlateStr),
						"外盘：" + (TextUtils.isEmpty(outerPlateStr) ? "无" : outerPlateStr));
			}
			
			case StockDetailMenuFragment.MENU_YEAR_HIGH_LOW: //年内最高、年内最低（由年内K线数据计算）
			{
				// The extra > 0 checks make the row disappear while both fields are still 0.
				String yearHighStr = yearHigh > 0 ? formatPrice(yearHigh) : "";
				String yearLowStr = yearLow > 0 ? formatPrice(yearLow) : "";
				if (TextUtils.isEmpty(yearHighStr) && TextUtils.isEmpty(yearLowStr)) {
					return null;
				}
				
				return new SimpleListItem(StockDetailMenuFragment.MENU_YEAR_HIGH_LOW,
						"年内最高：" + (TextUtils.isEmpty(yearHighStr) ? "无" : yearHighStr),
						"年内最低：" + (TextUtils.isEmpty(yearLowStr) ? "无" : yearLowStr));
			}
			
			case StockDetailMenuFragment.MENU_VOLUME_AMOUNT: //成交量、成交额 （f47/f48）
			{
				// Volume and amount are used as sent; only the unit tiers of the formatters scale
				// them.
				double volume = safeGetDouble("f47", 0);
				double amount = safeGetDouble("f48", 0);
				
				String volumeStr = formatVolume(volume);
				String amountStr = formatAmount(amount);
				if (TextUtils.isEmpty(volumeStr) && TextUtils.isEmpty(amountStr)) {
					return null;
				}
				
				return new SimpleListItem(StockDetailMenuFragment.MENU_VOLUME_AMOUNT,
						"成交量：" + (TextUtils.isEmpty(volumeStr) ? "无" : volumeStr),
						"成交额：" + (TextUtils.isEmpty(amountStr) ? "无" : amountStr));
			}
			
			case StockDetailMenuFragment.MENU_TURNOVER_RATIO: //换手率、量比（f168/f50除以100得到）
			{
				// Both raw fields carry two implied decimals: 356 becomes 3.56, shown as "3.56%"
				// for turnover and "3.56" for the volume ratio.
				double turnoverRate = safeGetDouble("f168", 0) / 100.0;
				double volumeRatio = safeGetDouble("f50", 0) / 100.0;
				
				String turnoverRateStr = formatAbsPercent(turnoverRate);
				String volumeRatioStr = formatRatio(volumeRatio);
				if (TextUtils.isEmpty(turnoverRateStr) && TextUtils.isEmpty(volumeRatioStr)) {
					return null;
				}
				
				StringBuilder descBuilder = new StringBuilder();
				appendWithSeparator(descBuilder, "换手率：", StringUtils.spekPercent(turnoverRateStr));
				appendWithSeparator(descBuilder, "量比：", volumeRatioStr);

				return new SimpleListItem(StockDetailMenuFragment.MENU_TURNOVER_RATIO,
						"换手率：" + (TextUtils.isEmpty(turnoverRateStr) ? "无" : turnoverRateStr),
						"量比：" + (TextUtils.isEmpty(volumeRatioStr) ? "无" : volumeRatioStr),
						"",
						descBuilder.toString());
			}
			
			case StockDetailMenuFragment.MENU_DIVIDEND_BETA: //股息率、市净率 （f126/f92，f43除以price ratio得到现价）
			{
				// Dividend yield is used as sent, but price-to-book is computed: a price of 12.34
				// over a net asset value of 2 gives 6.17. If either input is 0 or below, it stays
				// 0 and shows as "无".
				double dividendYield = safeGetDouble("f126", 0); // 股息率（f126），直接使用
				double netAssetValue = safeGetDouble("f92", 0); // 每股净资产（f92）
				double currentPrice = safeGetDouble("f43", 0) / priceRatio; // 现价（f43/price ratio）

				double priceToBook = 0;
				if (currentPrice > 0 && netAssetValue > 0) {
					priceToBook = currentPrice / netAssetValue; // 市净率 = 现价 / 每股净资产
				}

				String dividendYieldStr = formatAbsPercent(dividendYield);
				String priceToBookStr = formatRatio(priceToBook);
				if (TextUtils.isEmpty(dividendYieldStr) && TextUtils.isEmpty(priceToBookStr)) {
					return null;
				}

				StringBuilder descBuilder = new StringBuilder();
				appendWithSeparator(descBuilder, "股息率：", StringUtils.spekPercent(dividendYieldStr));
				appendWithSeparator(descBuilder, "市净率：", priceToBookStr);

				return new SimpleListItem(StockDetailMenuFragment.MENU_DIVIDEND_BETA,
						"股息率：" + (TextUtils.isEmpty(dividendYieldStr) ? "无" : dividendYieldStr),
						"市净率：" + (TextUtils.isEmpty(priceToBookStr) ? "无" : priceToBookStr),
						"",
						descBuilder.toString());
			}
			
			case StockDetailMenuFragment.MENU_PE_PB: //动态市盈率、静态市盈率（f162/f163除以100得到）
			{
				// Both ratios are raw / 100, so 2345 becomes "23.45"; the staticPE field is not
				// touched here.
				double dynamicPE = safeGetDouble("f162", 0);
				double staticPEValue = safeGetDouble("f163", 0);
				
				String dynamicPEStr = formatRatio(dynamicPE / 100.0);
				String staticPEStr = formatRatio(staticPEValue / 100.0);
				if (TextUtils.isEmpty(dynamicPEStr) && TextUtils.isEmpty(staticPEStr)) {
					return null;
				}
				
				return new SimpleListItem(StockDetailMenuFragment.MENU_PE_PB,
						"动态市盈率：" + (TextUtils.isEmpty(dynamicPEStr) ? "无" : dynamicPEStr),
						"静态市盈率：" + (TextUtils.isEmpty(staticPEStr) ? "无" : staticPEStr));
			}
			
			case StockDetailMenuFragment.MENU_MARKET_CAP: //总市值、流通市值 （f116/f117元，转换为亿元显示）
			{
				// Raw values go straight to formatMarketCap, without priceRatio.
				double totalMarketCap = safeGetDouble("f116", 0);
				double circMarketCap = safeGetDouble("f117", 0);
				
				String totalMarketCapStr = formatMarketCap(totalMarketCap);
				String circMarketCapStr = formatMarketCap(circMarketCap);
				if (TextUtils.isEmpty(totalMarketCapStr) && TextUtils.isEmpty(circMarketCapStr)) {
					return null;
				}
				
				return new SimpleListItem(StockDetailMenuFragment.MENU_MARKET_CAP,
						"总市值：" + (TextUtils.isEmpty(totalMarketCapStr) ? "无" : totalMarketCapStr),
						"流通市值：" + (TextUtils.isEmpty(circMarketCapStr) ? "无" : circMarketCapStr));
			}
			
			case StockDetailMenuFragment.MENU_FIVE_LEVEL: //五档报价
			{
				// This row is a link to the quote screen, not data. It is kept when at least one
				// of the two order-book fields checked is non-zero.
				double buy1 = safeGetDouble("f39", 0);
				double sell1 = safeGetDouble("f19", 0);
				// 五档报价字段缺失时不展示该项
				if (buy1 == 0 && sell1 == 0) {
					return null;
				}
				return new SimpleListItem(StockDetailMenuFragment.MENU_FIVE_LEVEL,
						"5档报价",
						"");
			}

			case StockDetailMenuFragment.MENU_TECH_INDICATORS: //技术指标
				// These four are plain navigation rows and are always built; fillListView decides
				// per category whether to hide them.
				return new SimpleListItem(StockDetailMenuFragment.MENU_TECH_INDICATORS, "技术指标", "");
				
			case StockDetailMenuFragment.MENU_COMPANY_PROFILE: //公司概况
				return new SimpleListItem(StockDetailMenuFragment.MENU_COMPANY_PROFILE, "公司概况", "");
				
			case StockDetailMenuFragment.MENU_NEWS: //新闻公告
				return new SimpleListItem(StockDetailMenuFragment.MENU_NEWS, "新闻公告", "");
				
			case StockDetailMenuFragment.MENU_HISTORY: //历史数据
				return new SimpleListItem(StockDetailMenuFragment.MENU_HISTORY, "历史数据", "");
		}
		return null;
	}

	@Override
	public void fillListView(List<BaseItem2> itemList) {
		// A null stockData means nothing is loaded, so only the request starts and the list stays
		// empty. Once onSuccess stores the map, later calls take the else branch.
		if (stockData == null) {
			// 还没有数据时，去服务器请求数据
			requestData();
		} else {
			// The refresh command always comes first, even for delisted or suspended securities.
			itemList.add(new CommandItem(-1, "刷新"));
			
			// 如果已退市，只显示代码、名称和"已退市"
			if (isDelisted) {
				// Uses the same id as the name row but puts the status text where the code would
				// go.
				SimpleListItem delistedItem = new SimpleListItem(StockDetailMenuFragment.MENU_NAME_CODE,
						safeGetString("f58", stockName),
						"已退市");
				itemList.add(delistedItem);
			}
			// 如果已停牌，只显示代码、名称和"已停牌"
			else if (isSuspended) {
				SimpleListItem suspendedItem = new SimpleListItem(StockDetailMenuFragment.MENU_NAME_CODE,
						safeGetString("f58", stockName),
						"已停牌");
				itemList.add(suspendedItem);
			}
			else {
				// 正常显示所有字段，按照保存的顺序
				for (Integer itemId : itemOrder) {
					// 只显示可见的字段
					if (visibleItemIds.contains(itemId)) {
						//基金、指数、板块、债券、场外基金及市场47不显示“公司概况”
						if ((EmClassifyEnum.Fund.equals(classify)
								|| EmClassifyEnum.Index.equals(classify)
								|| EmClassifyEnum.BK.equals(classify)
								|| EmClassifyEnum.Bond.equals(classify)
								|| EmClassifyEnum.OTCFUND.equals(classify)
								|| emMarket == 47) && itemId == StockDetailMenuFragment.MENU_COMPANY_PROFILE) {
							continue;
						}
						
						//指数/板块及市场47不展示“5档报价”
						if ((EmClassifyEnum.Index.equals(classify) || EmClassifyEnum.BK.equals(classify) || emMarket == 47)
								&& itemId == StockDetailMenuFragment.MENU_FIVE_LEVEL) {
							continue;
						}
						
						//指数/板块不展示“均价、涨停、跌停”
						if ((EmClassifyEnum.Index.equals(classify) || EmClassifyEnum.BK.equals(classify)) && itemId == StockDetailMenuFragment.MENU_AVG_PRICE_LIMIT) {
							continue;
						}
						
						//指数/板块不展示“股息率、市净率”
						if ((EmClassifyEnum.Index.equals(classify) || EmClassifyEnum.BK.equals(classify)) && itemId == StockDetailMenuFragment.MENU_DIVIDEND_BETA) {
							continue;
						}
						
						//指数/板块不展示“动态市盈率、静态市盈率”
						if ((EmClassifyEnum.Index.equals(classify) || EmClassifyEnum.BK.equals(classify)) && itemId == StockDetailMenuFragment.MENU_PE_PB) {
							continue;
						}
						
						//板块/指数/场外基金及市场47不展示“新闻公告”
						if ((EmClassifyEnum.BK.equals(classify) || EmClassifyEnum.Index.equals(classify) || EmClassifyEnum.OTCFUND.equals(classify) || emMarket == 47) && itemId == StockDetailMenuFragment.MENU_NEWS) {
							continue;
						}
						
						//场外基金及市场150不展示“历史数据”
						if ((EmClassifyEnum.OTCFUND.equals(classify) || emMarket == 150) && itemId == StockDetailMenuFragment.MENU_HISTORY) {
							continue;
						}
						
						//场外基金及市场150不展示“技术指标”
						if ((EmClassifyEnum.OTCFUND.equals(classify) || emMarket == 150) && itemId == StockDetailMenuFragment.MENU_TECH_INDICATORS) {
							continue;
						}
						
						// A row reaches createListItem only after passing every category and
						// market filter above. emMarket is unboxed in those checks; by the time
						// stockData is set, buildSecid or the retry switch has given it a value.
						BaseItem2 item = createListItem(itemId);
						// Null means every value of the row was missing.
						if (item != null) {
							itemList.add(item);
						}
					}
				}
			}

			// 已退市或停牌时不显示操作选项
			if (!isDelisted && !isSuspended) {
				// 板块：不展示“添加到我的股票/播报列表”选项
				if (EmClassifyEnum.BK != classify) {
					// Labels come from fresh DAO lookups keyed by stockCode, stockType (0 when
					// null) and the caller's emMarketCode, so they follow the saved lists on every
					// fill.
					String optMyStock = stockDao.isInMyStock(mActivity, stockCode, stockType == null ? 0 : stockType, emMarketCode) ?
							"移出我的股票" : "添加到我的股票";
					itemList.add(new CommandItem(OP_ADD_MY_STOCK, optMyStock));

					boolean isExistAr = stockDao.isInArStock(mActivity, stockCode, stockType == null ? 0 : stockType, emMarketCode);
					itemList.add(new CommandItem(OP_ADD_AR_STOCK, isExistAr ? "移出播报列表" : "添加到播报列表"));

					//股价雷达：仅已在播报列表中时才展示
					if (isExistAr) {
						// The radar command is offered only for securities already in the AR list.
						itemList.add(new CommandItem(OP_RADAR_SETTING, "股价雷达设置"));
					}
				}

				// Boards get a board-stock command in place of the list commands.
				if (EmClassifyEnum.BK == classify) {
					itemList.add(new CommandItem(OP_VIEW_BOARD_STOCKS, "查看板块股票"));
				}
			}
		}
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		// Refresh clears the data and both status flags before the new request, so a security that
		// is no longer delisted or suspended shows its full rows again.
		if (item.cmdStrId == -1) { //刷新
			stockData = null;
			isDelisted = false; // 重置退市状态
			isSuspended = false; // 重置停牌状态
			// 刷新期间重新获取
			requestData();
			return;
		} 
		switch (item.cmdStrId) {
			
			case OP_ADD_MY_STOCK: {
				// Re-checks membership in the DAO instead of trusting the row label, then flips
				// it. Adding also passes the classify name (null when classify is null); removal
				// uses the shorter overload.
				boolean isExist = stockDao.isInMyStock(mActivity, stockCode, stockType == null ? 0:stockType, emMarketCode);
				String reason = classify != null ? classify.name() : null;
				if (!isExist) {
					stockDao.setMyStock(mActivity, stockCode, stockName, stockType == null ? 0 : stockType, true, emMarketCode, reason);
					refreshFragment();
					Fusion.syncForceTTS("添加到我的股票成功");
				} else {
					stockDao.setMyStock(mActivity, stockCode, stockName, stockType == null ? 0 : stockType, false, emMarketCode);
					refreshFragment();
					Fusion.syncForceTTS("移出我的股票成功");
				}
				break;
			}
		    
			case OP_ADD_AR_STOCK: {
				// Same toggle as the my-stock command, applied to the AR list.
				boolean isExist = stockDao.isInArStock(mActivity, stockCode, stockType == null ? 0:stockType, emMarketCode);
				String reason = classify != null ? classify.name() : null;
				if (!isExist) {
					stockDao.setArStock(mActivity, stockCode, stockName, stockType == null ? 0 : stockType, true, emMarketCode, reason);
					refreshFragment();
					Fusion.syncForceTTS("添加到播报列表成功");
				} else {
					stockDao.setArStock(mActivity, stockCode, stockName, stockType == null ? 0 : stockType, false, emMarketCode);
					refreshFragment();
					Fusion.syncForceTTS("移出播报列表成功");
				}
				break;
			}
				
			case OP_RADAR_SETTING: {
			    //未作过股价雷达设置时打开设置页面，否则进入股价雷达设置列表
				float[] settings = stockDao.queryRadarSettingByCode(mActivity, stockCode, stockType==null ? 0 : stockType, emMarketCode);
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				if (settings[0] == -1 && settings[1] == -1) {
					Intent intent = new Intent(mActivity, DMStockRadarSetting.class);
					Bundle b = new Bundle();
					b.putString("stockcode", stockCode);
					b.putString("stockname", stockName);
					intent.putExtras(b);
					mActivity.startActivity(intent);
					break;
				}

				RadarSettingFragment fragment = new RadarSettingFragment(mActivity, stockCode, stockName, stockType==null ? 0 : stockType, emMarketCode);

				mActivity.enter(fragment);
				break;
			}
			
			case OP_VIEW_BOARD_STOCKS: {
				Fusion.syncForceTTS(mActivity.getString(R.string.enter));
				// Opens the board list for this board's code and name.
				BoardsDataFragment boardsDataFragment = new BoardsDataFragment(mActivity,stockCode,stockName,null);
				mActivity.enter(boardsDataFragment);
				break;
			}
			
			// Any other command id opens the customization menu.
			default:
				showCustomMenu();
				break;
		}
	}

	private void showCustomMenu() {
		// Reached by a right fling and by unknown command ids; the menu screen receives this
		// fragment.
		StockDetailMenuFragment menuFragment = new StockDetailMenuFragment(getActivity(), this);
		mActivity.enter(menuFragment);
	}
	
	@Override
	public boolean isMenuAttached() {
		return true;
	}

	@Override
	public String getPromptText() {
		return "股票详情页面";
	}
	
	@Override
	public void onRightFling() {
		showCustomMenu();
	}

	/** 请求股票数据，若未取到数据则切换市场重试 */
	private void requestData() {
		// Runs the fetch in doInBackground under a loading dialog, then hands over to onSuccess,
		// onFail or onCanceled. The background side writes market, emMarket, isDelisted,
		// isSuspended and retryCount, which the callbacks and later fills read.
		AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
			
			// Carries the last response from doInBackground to onSuccess.
			private EastmoneyResponse<Map<String, Object>> response = null;
			
			@Override
			public Integer doInBackground(AsyncTaskDialog dialog) {
				try {
					// 构建 secid 格式：如果有 emMarket 直接使用，否则根据 market 推断
					String secid = buildSecid(market, emMarket);

					Log.i("StockDetailFragment", "请求股票详情: " + secid);
					// buildSecid reads the fields as they are now, so after a retry the switched
					// market is the one requested.
					response = EastmoneyHttp.getStockDetail(secid, null);
					
					// A response with a data map counts as success whatever f292 says; only a
					// missing response or map leads to a market switch.
					if (null != response && null != response.getData()) {
						// f292：7 表示已退市，6 表示已停牌
						Object status = response.getData().get("f292");
						// The delisted check returns early, leaving isSuspended at its earlier
						// value; the refresh command clears it beforehand.
						if (status instanceof Number && ((Number) status).intValue() == 7) {
							isDelisted = true;
							Log.i("StockDetailFragment", "股票已退市: " + stockCode);
							return 200;
						}
						isDelisted = false;
						if (status instanceof Number && ((Number) status).intValue() == 6) {
							isSuspended = true;
							Log.i("StockDetailFragment", "股票已停牌: " + stockCode);
							return 200;
						}
						isSuspended = false;
						return 200;
					}
					
					// retryCount is shared and reset in all three callbacks, so each requestData
					// starts counting from 0. With the check below, at most five requests run: the
					// fifth failure makes retryCount 5 and ends with -1.
					retryCount++;
					if (retryCount < 5) {
						// 未取到数据，依次切换市场：1 -> 2 -> 5 -> 128 -> 1，其他市场切换到 2
						switch (market) {
						// Starting from market 1, the requests go to 1, then 2 with emMarket 0,
						// then 5 with 90, then 128 with 128, then 1 with 1. emMarket is now
						// non-null, so buildSecid uses it directly on the next call.
						case 1:
							market = 2;
							emMarket = 0;
							break;
						case 2:
							market = 5;
							emMarket = 90;
							break;
						case 5:
							market = 128;
							emMarket = 128;
							break;
						case 128:
							market = 1;
							emMarket = 1;
							break;
						default:
							market = 2;
							emMarket = 0;
							break;
						}

						Log.i("StockDetailFragment", "重试第" + retryCount + "次，切换到市场: " + market);
						
						// 在同一等待框内递归重试
						return doInBackground(dialog);
					}
					Log.e("StockDetailFragment", "重试3次后仍然失败");
					return -1;
					
				} catch (Exception e) {
					// Any exception ends the whole attempt with -1, with no further market
					// switches.
					e.printStackTrace();
					Log.e("StockDetailFragment", "请求异常: " + e.getMessage());
					
					return -1;
				}
			}
			
			@Override
			public void onCanceled() {
				// Resetting here lets a later request start a fresh retry sequence.
				retryCount = 0;
			}
			
			@Override
			public boolean onFail(int code) {
				// After a failure a network message is spoken and the screen is left through back.
				retryCount = 0;
				Fusion.syncTTS("获取数据失败，请检查网络");
				mActivity.back();
				return false;
			}
			
			@Override
			public boolean onSuccess() {
				retryCount = 0;
				
				// Only a response with data is stored; otherwise a failure message is spoken and
				// stockData stays null.
				if (null != response && null != response.getData()) {
					stockData = response.getData();
					
					//刷新列表
					refreshFragment();
					
					// 根据退市状态和停牌状态给出不同提示
					if (isDelisted) {
						Fusion.syncTTS("已退市");
					} else if (isSuspended) {
						Fusion.syncTTS("已停牌");
					} else {
						Fusion.syncForceTTS("加载成功");
						// 首次提示操作说明（右滑打开设置菜单）
						final String PREFS_NAME = "swipe_prompt_prefs";
						final String KEY_STOCK_DETAIL_PROMPT = "stock_detail_prompt_shown";
						SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
						if (!prefs.getBoolean(KEY_STOCK_DETAIL_PROMPT, false)) {
							prefs.edit().putBoolean(KEY_STOCK_DETAIL_PROMPT, true).apply();
							Fusion.syncForceTTS("右滑打开自定义显示设置");
						}
					}
					
					return true;
				} else {
					Fusion.syncForceTTS("加载失败");
				}
				
				return true;
			}
		});
	}

	/**
	 * 构建东财 secid。
	 * 优先使用外部提供的 emMarket 参数。
	 * 仅当 emMarket 为 null 时，才根据内部 market 常量反推。
	 */
	private String buildSecid(int market, Integer emMarket) {
		// 优先使用外部传入的 emMarket（已包含精确的市场代码）
		if (emMarket != null) {
			// The emMarket parameter shadows the field. When given, it is used as is, e.g. 0 and
			// 123456 give "0.123456".
			return emMarket + "." + stockCode;
		}
		
		// Without emMarket, the market is mapped and the field is assigned as a side effect, so
		// later reads of emMarket see a number. Market 1 stays 1, 2 becomes 0, 5 becomes 90, and
		// any other market is used as its own number.
		if (market == 1) {
			this.emMarket = 1;
			return "1." + stockCode;
		} else if (market == 2) {
			this.emMarket = 0;
			return "0." + stockCode;
		} else if (market == 5) { //北交所
			this.emMarket = 90;
			return "90." + stockCode;
		} else {
			this.emMarket = market;
			return market + "." + stockCode;
		}
	}
	
	/**
	 * 安全转换为数字
	 */
	private double safeGetDouble(String field, double defaultValue) {
		// A missing map, a null value and "-" all yield the default. Numbers are converted
		// directly and anything else is parsed: "12.5" gives 12.5, while "abc" gives the default
		// instead of throwing.
		if (stockData == null) {
			return defaultValue;
		}
		
		Object value = stockData.get(field);
		if (value == null || "-".equals(value)) {
			return defaultValue;
		}
		
		try {
			if (value instanceof Number) {
				return ((Number) value).doubleValue();
			}
			return Double.parseDouble(value.toString());
		} catch (Exception e) {
			return defaultValue;
		}
	}
	
	/**
	 * 安全转换为字符串
	 */
	private String safeGetString(String field, String defaultValue) {
		// Same missing-value rules as safeGetDouble; callers pass the constructor's name or code
		// as the fallback.
		if (stockData == null) {
			return defaultValue;
		}
		
		Object value = stockData.get(field);
		if (value == null || "-".equals(value)) {
			return defaultValue;
		}
		
		return value.toString();
	}

	/** 从配置文件加载可见字段和字段顺序，无配置时使用默认项 */
	private void loadConfig() {
		// A stored string is split on ',' and entries that do not parse are skipped. A missing key
		// falls back to all default ids, in the order of the ITEM_NAMES key set.
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		
		// 加载可见字段
		String visibleItemsStr = prefs.getString(KEY_VISIBLE_ITEMS, null);
		if (visibleItemsStr != null) {
			visibleItemIds = new ArrayList<>();
			String[] items = visibleItemsStr.split(",");
			for (String item : items) {
				try {
					visibleItemIds.add(Integer.parseInt(item));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			visibleItemIds = new ArrayList<>();
			for (Integer itemId : DEFAULT_ITEM_IDS) {
				visibleItemIds.add(itemId);
			}
		}
		
		// 加载字段顺序
		String itemOrderStr = prefs.getString(KEY_ITEM_ORDER, null);
		if (itemOrderStr != null) {
			itemOrder = new ArrayList<>();
			String[] items = itemOrderStr.split(",");
			for (String item : items) {
				try {
					itemOrder.add(Integer.parseInt(item));
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
			}
		} else {
			itemOrder = new ArrayList<>();
			for (Integer itemId : DEFAULT_ITEM_IDS) {
				itemOrder.add(itemId);
			}
		}
		
		// The order of these two calls matters. ensureDefaultItemsExist must see itemOrder before
		// missing ids are appended; otherwise every new default id would already be in itemOrder
		// and would never become visible.
		ensureDefaultItemsExist();
		ensureDefaultItemsInOrder();
	}

	/** 确保默认项存在于可见列表或字段顺序中（兼容旧配置） */
	private void ensureDefaultItemsExist() {
		// 检查默认项是否在visibleItemIds或itemOrder中，如果都不在则添加到visibleItemIds
		for (Integer defaultItemId : DEFAULT_ITEM_IDS) {
			// A default id absent from both lists is new to this config and becomes visible. An id
			// that is in itemOrder but not in visibleItemIds stays hidden.
			if (!visibleItemIds.contains(defaultItemId) && !itemOrder.contains(defaultItemId)) {
				visibleItemIds.add(defaultItemId);
			}
		}
	}
	
	/** 确保所有默认项都在字段顺序中，缺失的追加到末尾 */
	private void ensureDefaultItemsInOrder() {
		// Missing ids are appended at the end, so the stored order is kept and new ids go last.
		for (Integer itemId : DEFAULT_ITEM_IDS) {
			if (!itemOrder.contains(itemId)) {
				itemOrder.add(itemId);
			}
		}
	}

	/** 保存当前项目状态到配置文件 */
	private void saveConfig() {
		// Writes both lists as comma-joined ids, e.g. [3, 7, 5] becomes "3,7,5", the format
		// loadConfig splits. apply writes without blocking the caller.
		SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		
		// 保存可见字段
		StringBuilder visibleItemsStr = new StringBuilder();
		for (int i = 0; i < visibleItemIds.size(); i++) {
			if (i > 0) {
				visibleItemsStr.append(",");
			}
			visibleItemsStr.append(visibleItemIds.get(i));
		}
		editor.putString(KEY_VISIBLE_ITEMS, visibleItemsStr.toString());
		
		// 保存字段顺序
		StringBuilder itemOrderStr = new StringBuilder();
		for (int i = 0; i < itemOrder.size(); i++) {
			if (i > 0) {
				itemOrderStr.append(",");
			}
			itemOrderStr.append(itemOrder.get(i));
		}
		editor.putString(KEY_ITEM_ORDER, itemOrderStr.toString());
		
		editor.apply();
	}
}

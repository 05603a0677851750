/*
 * Lists the securities of one market, chosen by an fs filter string, a page of 50 at a time, and
 * opens a detail page for the chosen one. The first fillListView call starts loadData, which
 * requests one page under a progress dialog. It builds DMStockItems in a task-local list and
 * merges them into dataList only in onSuccess. currentPage, totalPages and isLoading are shared
 * between the fill, the "加载更多" command and the task callbacks: a load-more bumps currentPage
 * before loading, and a cancel rolls it back. Prices are divided by priceRatio, taken from the
 * classify given to the constructor.
 */
package com.elvator.stock.fragment.market;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.R;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneySectorResponse;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;
import com.elvator.stock.utils.MarketUtils;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 按市场分类的股票列表页
 * 通过 clist 接口 + fs 参数按市场筛选
 */
public class MarketStockListFragment extends CommonListFragment {

    private static final String TAG = "MarketStockListFragment";

    // ===================== fs 参数常量 =====================

    /** 沪市 (主板+科创板) */
    public static final String FS_SHANGHAI = "m:1+t:2,m:1+t:23";
    /** 深市 (主板+创业板) */
    public static final String FS_SHENZHEN = "m:0+t:6,m:0+t:80";
    /** 创业板 */
    public static final String FS_GEM = "m:0+t:80";
    /** 科创板 */
    public static final String FS_KCB = "m:1+t:23";
    /** 北交所 */
    public static final String FS_BSE = "m:0+t:81+s:2048";
    /** 大盘指数-上证 */
    public static final String FS_INDEX_SH = "m:1+t:1";
    /** 大盘指数-深证 */
    public static final String FS_INDEX_SZ = "m:0+t:5";
    /** 中证指数 */
    public static final String FS_INDEX_ZZZS = "m:2";
    /** 成份股 */
    public static final String FS_INDEX_COMPONENTS = "m:1+s:3,m:0+t:5";
    /** 港股全部 */
    public static final String FS_HK = "m:128+t:3,m:128+t:4,m:128+t:1,m:128+t:2";
    /** 美股 */
    public static final String FS_US = "m:105";
    /** 外汇 */
    public static final String FS_FX = "m:133";
    /** 全球指数 */
    public static final String FS_GLOBAL_INDICES = "m:100";
    /** 债券收益率 */
    public static final String FS_BOND_YIELD = "m:171";

    // ===================== 数据字段 =====================

    private static final String FIELDS = "f2,f3,f4,f12,f13,f14,f15,f16,f17,f18";
    /**
     * Rows per request. This is also the divisor used to compute totalPages.
     */
    private static final int PAGE_SIZE = 50;

    // ===================== 成员变量 =====================

    private String fs;
    private String marketTitle;
    private EmClassifyEnum classify;
    /**
     * Holds every page loaded so far, in page order. A successful page 1 replaces the contents and
     * later pages append.
     */
    private List<BaseItem2> dataList = new ArrayList<>();
    private boolean isLoading = false;
    /**
     * currentPage is 1-based and points at the newest page requested. totalPages stays 0 until
     * page 1 succeeds, which keeps the load-more entry hidden.
     */
    private int currentPage = 1;
    private int totalCount = 0;
    private int totalPages = 0;

    private double priceRatio;

    // ===================== 构造方法 =====================

    public MarketStockListFragment(CommonListActivity activity, String fs, String marketTitle) {
        // Defaults to AStock, which also fixes priceRatio for A-share price scaling.
        this(activity, fs, marketTitle, EmClassifyEnum.AStock);
    }

    public MarketStockListFragment(CommonListActivity activity, String fs, String marketTitle, EmClassifyEnum classify) {
        super(activity);
        this.fs = fs;
        this.marketTitle = marketTitle;
        this.classify = classify;
        this.priceRatio = EmMarketUtils.getEmMarketStockDataRatio(classify);
    }

    // ===================== CommonListFragment 接口实现 =====================

    @Override
    public String getPromptText() {
        return marketTitle + "股票列表";
    }

    @Override
    public void fillListView(List<BaseItem2> baseItems) {
        // The first fill starts a load and adds nothing. Afterwards the loaded rows are shown,
        // plus a load-more entry while pages remain, e.g. 120 rows give 3 pages, so the entry
        // appears after pages 1 and 2.
        if (dataList.isEmpty() && !isLoading) {
            loadData();
        } else {
            baseItems.addAll(dataList);
            if (totalPages > currentPage) {
                // The id -1 is the command id that onCmdItemClicked matches.
                baseItems.add(new CommandItem(-1, "加载更多"));
            }
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // 跳转到个股详情
        DMStockItem stockItem = (DMStockItem) item;
        int stockMarketType = MarketUtils.whichMarketForQQ(
                stockItem.mStockType, stockItem.mStockCode);
        StockDetailFragment sdf = new StockDetailFragment(
                mActivity, stockMarketType, stockItem.mStockCode,
                stockItem.mStockName, stockItem.mStockType, stockItem.emMarketCode, classify);
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        mActivity.enter(sdf);
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        if (cmdItem.cmdStrId == -1) {
            loadMoreData();
        }
    }

    // ===================== 数据加载 =====================

    /**
     * 加载股票数据
     */
    private void loadData() {
        isLoading = true;
        // The page is captured so the callbacks act on the page this task requested, even if
        // currentPage changes meanwhile.
        final int page = currentPage;
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private EastmoneySectorResponse response;
            // Rows stay task-local until onSuccess, so a cancelled or failed load never touches
            // dataList.
            private final List<DMStockItem> rows = new ArrayList<>();

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    Map<String, Object> params = new HashMap<>();
                    params.put("fs", fs);
                    params.put("fields", FIELDS);
                    response = EastmoneyHttp.getClistData(page, PAGE_SIZE, "f4", "1", params);
                    Log.i(TAG, "response total=" + (response != null ? response.getTotal() : "null"));
                    if (response != null && response.getDiff() != null) {
                        List<Map<String, Object>> diff = response.getDiff();
                        for (Map<String, Object> item : diff) {
                            String name = getStringValue(item, "f14");
                            String code = getStringValue(item, "f12");
                            String marketCodeStr = getStringValue(item, "f13");

                            if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(code)) {
                                // Unlike the index list, the stock type here is derived from the
                                // code.
                                int stockType = MarketUtils.determineStockType(code);
                                DMStockItem itemData = new DMStockItem();
                                itemData.mStockName = name;
                                itemData.mStockCode = code;
                                itemData.mStockType = stockType;
                                // parseInt throws on an empty or non-numeric market code. The
                                // catch below then ends the whole page with -1 instead of skipping
                                // the row.
                                itemData.emMarketCode = Integer.parseInt(marketCodeStr);
                                itemData.priceLimit = formatPercent(item.get("f3"));
                                itemData.latestPrice = formatPrice(item.get("f2"));
                                itemData.changeAmount = formatPrice(item.get("f4"));
                                rows.add(itemData);
                            }
                        }
                    }
                    return 200;
                } catch (Exception e) {
                    Log.e(TAG, "加载市场股票列表异常: " + e);
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                if (response != null && response.getDiff() != null) {
                    if (page == 1) {
                        // Totals are read from page 1 only. With 120 rows, (120 + 49) / 50 gives 3
                        // pages; a total of 0 gives 0 pages.
                        totalCount = response.getTotal();
                        totalPages = (totalCount + PAGE_SIZE - 1) / PAGE_SIZE;
                        // dataList is cleared only when page 1 succeeds, so the old rows remain if
                        // that request is cancelled.
                        dataList.clear();
                    }
                    dataList.addAll(rows);
                }
                // An empty result is reported aloud but still counts as success, so the page stays
                // open.
                if (dataList.isEmpty()) {
                    Fusion.syncTTS("没有数据");
                    return true;
                }

                // For later pages the model is cleared and refilled through fillListView directly.
                // Because dataList is now non-empty, that call takes the copy branch, and
                // refreshModel then redraws.
                if (currentPage == 1) {
                    refreshListView();
                } else {
                    List<BaseItem2> listModel = getListModel();
                    listModel.clear();
                    fillListView(listModel);
                    refreshModel();
                }

                Fusion.syncForceTTS("加载成功");
                return true;
            }

            @Override
            public boolean onFail(int errorCode) {
                isLoading = false;
                // A failure on any page, first or later, leaves this page.
                mActivity.back();
                return false;
            }

            @Override
            public void onCanceled() {
                isLoading = false;
                // Rolls back the increment made by loadMoreData, but only if no other page was
                // requested since. Page 1 is never rolled back.
                if (page > 1 && currentPage == page) {
                    currentPage = page - 1;
                }
            }
        });
    }

    /**
     * 加载更多数据
     */
    private void loadMoreData() {
        // isLoading blocks a second press while a page is in flight. No request is made past the
        // last page.
        if (!isLoading && totalPages > currentPage) {
            currentPage++;
            loadData();
        }
    }

    // ===================== 工具方法 =====================

    private String formatPercent(Object value) {
        if (value == null) return "";
        try {
            double d = toDouble(value);
            // Percents are scaled by 100 in every market: 250 gives 2.50%. If parsing fails, the
            // raw text is shown instead of a blank.
            return String.format("%.2f%%", d / 100);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private String formatPrice(Object value) {
        // Divided by priceRatio as in the index list, but a value that fails to parse is shown as
        // its raw text, e.g. "-" stays "-" rather than becoming empty.
        if (value == null) return "";
        try {
            double d = toDouble(value);
            return String.format("%." + EmMarketUtils.getDecimalPlaces(priceRatio) + "f", d / priceRatio);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    private double toDouble(Object value) {
        // Row values may arrive as numbers or as text. Numbers are used directly, and anything
        // else is parsed from its toString text.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(value.toString());
    }

    private String getStringValue(Map<String, Object> item, String key) {
        // Missing values and the "-" placeholder both become empty text, so the caller skips rows
        // without a real name or code. Non-string values become their String.valueOf text.
        Object value = item.get(key);
        if (value == null) {
            return "";
        }

        if (value instanceof String) {
            String strValue = (String) value;
            if ("-".equals(strValue)) {
                return "";
            }
            return strValue;
        }

        return String.valueOf(value);
    }
}

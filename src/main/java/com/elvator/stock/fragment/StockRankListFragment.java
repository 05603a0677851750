/*
 * Builds a paged, spoken-prompt stock ranking list from the Eastmoney clist endpoint, with the
 * ranking chosen by the rank type given at construction. When fillListView finds no rows and
 * nothing loading, it starts loadData. loadData fetches the page in currentPage in the background
 * and turns each row into a DMStockItem appended to dataList. The success callback then rebuilds
 * the visible list from dataList plus a "加载更多" command item while more pages remain. Clicking that
 * item advances currentPage and repeats the fetch; clicking a stock row opens its detail fragment.
 * dataList, isLoading, currentPage and totalPages are shared between the UI callbacks and the
 * background task.
 */
package com.elvator.stock.fragment;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.R;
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
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 股票排行列表Fragment
 * 使用东方财富网 clist API 获取排行数据
 */
public class StockRankListFragment extends CommonListFragment {
    private static final String TAG = "StockRankListFragment";
    /**
     * Rows requested per call; also the divisor when totalPages is derived from the server's total
     * count.
     */
    private static final int PAGE_SIZE = 50; // 每页数量

    // 排行类型
    public static final String RANK_UP = "up"; // 涨幅排行
    /**
     * These keys, like RANK_UP above, are passed in as rankType and select both the sort column
     * sent to the server and which extra field each row gets.
     */
    public static final String RANK_DOWN = "down"; // 跌幅排行
    public static final String RANK_TURNOVER = "turnover"; // 换手率排行
    public static final String RANK_VOLUME_RATIO = "volumeRatio"; // 量比排行
    public static final String RANK_AMOUNT = "amount"; // 成交额排行
    public static final String RANK_SPEED_UP = "speedUp"; // 涨速
    public static final String RANK_SPEED_DOWN = "speedDown"; // 跌速

    // 排行类型和标题
    private String rankType;
    /**
     * Spoken in the loading, failure and prompt texts.
     */
    private String rankTitle;

    // 数据列表
    private List<BaseItem2> dataList = new ArrayList<>();

    // 分页相关变量
    private boolean isLoading = false;
    /**
     * Page numbers start at 1; loadMoreData increments this before fetching, and onFail rolls it
     * back.
     */
    private int currentPage = 1;
    private int totalCount = 0;
    /**
     * Stays 0 until the first page arrives, so no "加载更多" item can appear before then.
     */
    private int totalPages = 0;

    public StockRankListFragment(CommonListActivity activity, String rankType, String rankTitle) {
        super(activity);
        this.rankType = rankType;
        this.rankTitle = rankTitle;
    }

    /**
     * 加载数据（分页）
     */
    private void loadData() {
        // Set before the task opens so fillListView and loadMoreData cannot start a second
        // request; each of onFail, onSuccess and onCanceled clears it.
        isLoading = true;
        AsyncTaskDialog.open(mActivity, null, "加载" + rankTitle + "数据", new IAsyncTask() {
            private EastmoneySectorResponse response;

            // Returns -1 for an unknown rank type or any exception, otherwise 200, including when
            // the response or its row list is null.
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // 根据排行类型确定排序字段和排序方式
                    String sortField;
                    String sortType;

                    // Up and down rankings share one column and differ only in sortType, so the
                    // same field is ordered in opposite directions; speed-up and speed-down pair
                    // the same way.
                    switch (rankType) {
                        case RANK_UP:
                            sortField = "f3"; // 涨跌幅字段
                            sortType = "1";
                            break;
                        case RANK_DOWN:
                            sortField = "f3"; // 涨跌幅字段
                            sortType = "0";
                            break;
                        case RANK_TURNOVER:
                            sortField = "f8"; // 换手率字段
                            sortType = "1";
                            break;
                        case RANK_VOLUME_RATIO:
                            sortField = "f10"; // 量比字段
                            sortType = "1";
                            break;
                        case RANK_AMOUNT:
                            sortField = "f6"; // 成交额字段
                            sortType = "1";
                            break;
                        case RANK_SPEED_UP:
                            sortField = "f22"; // 涨速字段
                            sortType = "1";
                            break;
                        case RANK_SPEED_DOWN:
                            sortField = "f22"; // 涨速字段
                            sortType = "0";
                            break;
                        default:
                            // An unknown rank type fails before any request is made.
                            return -1;
                    }

                    // 构建fs参数
                    String fs =
                            "m:0+t:6,m:0+t:80,m:1+t:2,m:1+t:23,m:0+t:81+s:262144";

                    // 构建请求参数
                    Map<String, Object> additionalParams = new HashMap<>();
                    // The same fixed market filter is sent for every rank type.
                    additionalParams.put("fs", fs);
                    // Every key read below (f2, f3, f6, f8, f10, f12, f14, f22, f100) is in this
                    // list; dropping one would leave that value blank.
                    additionalParams.put("fields", "f1,f2,f3,f4,f5,f6,f7,f8,f9,f10,f12,f13,f14,f15,f16,f17,f18,f22,f23,f100,f152");
                    additionalParams.put("fltt", "2");

                    // 获取数据
                    response = EastmoneyHttp.getClistData(currentPage, PAGE_SIZE, sortField, sortType, additionalParams);

                    Log.i(TAG, "response=" + response);

                    // A null response or null row list adds nothing, yet the task still reports
                    // success.
                    if (response != null && response.getDiff() != null) {
                        List<Map<String, Object>> diffList = response.getDiff();

                        // 如果是第一页，初始化总数和总页数
                        if (currentPage == 1) {
                            totalCount = response.getTotal();
                            // Ceiling division, e.g. total 120 gives (120 + 49) / 50 = 3 pages and
                            // total 100 gives 149 / 50 = 2. Clearing on page 1 makes a reload
                            // replace the old rows rather than append to them.
                            totalPages = (totalCount + PAGE_SIZE - 1) / PAGE_SIZE; // 向上取整
                            dataList.clear();
                        }

                        // 转换为DMStockItem
                        for (Map<String, Object> map : diffList) {
                            // 获取字段值
                            String name = getStringValue(map, "f14");
                            String code = getStringValue(map, "f12");
                            String industry = getStringValue(map, "f100");

                            // 跳过空数据
                            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
                                // getStringValue turns a "-" placeholder into empty, so such rows
                                // are dropped too.
                                continue;
                            }

                            // 根据代码前缀判断股票类型
                            int stockType = determineStockType(code);

                            DMStockItem stockItem = new DMStockItem();
                            stockItem.mStockName = name;
                            stockItem.mStockCode = code;
                            stockItem.mStockType = stockType;
                            stockItem.classify = MarketUtils.determineClassify(stockType, code, null);
                            // Change percent and latest price are filled for every rank type; the
                            // switch below adds only the ranked column.
                            stockItem.priceLimit = formatPercent(map.get("f3")); // 涨跌幅
                            stockItem.latestPrice = formatPrice(map.get("f2")); // 最新价

                            // 设置行业信息
                            if (!TextUtils.isEmpty(industry)) {
                                stockItem.industry = industry;
                            }

                            // 按排行类型填充附加字段，first记录对应的字段名
                            switch (rankType) {
                                case RANK_TURNOVER:
                                    // 换手率排行：显示换手率
                                    stockItem.turnoverRate = formatTurnoverRate(map.get("f8"));
                                    stockItem.first = "turnoverRate";
                                    break;
                                case RANK_VOLUME_RATIO:
                                    // 量比排行：显示量比
                                    stockItem.volumeRatio = formatDecimal(map.get("f10"));
                                    stockItem.first = "volumeRatio";
                                    break;
                                case RANK_AMOUNT:
                                    // 成交额排行：显示成交额
                                    stockItem.turnoverAmount = formatAmount(map.get("f6"));
                                    stockItem.first = "turnoverAmount";
                                    break;
                                case RANK_SPEED_UP:
                                case RANK_SPEED_DOWN:
                                    // 涨速排行：显示涨速
                                    stockItem.speed = formatPercent(map.get("f22"));
                                    stockItem.first = "speed";
                                    break;
                            }

                            dataList.add(stockItem);
                        }
                    }
                } catch (Exception e) {
                    // Network, parsing and cast errors all end here and become a -1 result.
                    Log.e(TAG, "加载排行数据异常" + e);
                    return -1;
                }
                return 200;
            }

            @Override
            public boolean onFail(int status) {
                isLoading = false;
                Fusion.syncForceTTS("加载" + rankTitle + "数据失败");
                // A failed first page leaves the screen. A failed later page undoes the increment,
                // so the next "加载更多" click retries the same page while the rows already loaded
                // stay shown.
                if (currentPage == 1) {
                    mActivity.back();
                } else {
                    // 加载失败，恢复页码
                    currentPage--;
                    refreshModel();
                }
                return false;
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;

                // 如果没有数据，提示加载失败
                if (dataList.isEmpty()) {
                    // Earlier pages stay in dataList, so after page 1 this only fires when nothing
                    // at all has loaded; an empty later page still counts as success.
                    Fusion.syncForceTTS("加载" + rankTitle + "数据失败");
                    return false;
                }

                // 刷新列表
                if (currentPage == 1) {
                    // 第一页：刷新整个列表
                    refreshListView();
                } else {
                    // 后续页：只更新模型
                    List<BaseItem2> rootItemList = getListModel();
                    // The visible list is cleared and refilled from the whole dataList, so earlier
                    // pages are not duplicated.
                    rootItemList.clear();
                    fillListView(rootItemList);
                    refreshModel();
                }

                Fusion.syncForceTTS("加载成功");
                return true;
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }
        });
    }

    /**
     * 判断股票类型（根据代码前缀）
     */
    private int determineStockType(String code) {
        // Null or codes shorter than three characters fall back to type 2.
        if (TextUtils.isEmpty(code) || code.length() < 3) {
            return 2; // 默认深圳
        }

        // 科创板
        if (code.startsWith("688")) {
            // Prefix order matters: "688" is tested before the general "6", so "688001" gives 5
            // while "600000" gives 1. Likewise "300750" gives 3, "830799" gives 6 and "000001"
            // gives 2.
            return 5;
        }

        // 创业板
        if (code.startsWith("300") || code.startsWith("301")) {
            return 3;
        }

        // 北交所
        if (code.startsWith("8") || code.startsWith("4")) {
            return 6;
        }

        // 上海
        if (code.startsWith("6")) {
            return 1;
        }

        // 深圳
        if (code.startsWith("0") || code.startsWith("2")) {
            return 2;
        }

        // 默认深圳
        return 2;
    }

    /**
     * 加载更多
     */
    private void loadMoreData() {
        // 检查是否还有更多数据
        if (!isLoading && totalPages > currentPage) {
            // 需要在loadData开始前就递增页码，这样loadData中使用的就是正确的页码
            currentPage++;
            loadData();
        }
    }

    @Override
    public void fillListView(List<BaseItem2> rootItemList) {
        // 如果数据为空且不在加载中，则开始加载数据
        if (dataList.isEmpty() && !isLoading) {
            loadData();
        } else {
            // 添加数据项
            rootItemList.addAll(dataList);

            // 如果还有更多数据，显示"加载更多"
            if (totalPages > currentPage) {
                // The id -1 is what onCmdItemClicked matches to load the next page.
                rootItemList.add(new CommandItem(-1, "加载更多"));
            }
        }
    }

    @Override
    public String getPromptText() {
        return rankTitle + "排行界面";
    }

    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        // 处理"加载更多"点击事件
        if (cmdItem.cmdStrId == -1) {
            loadMoreData();
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 dataItem) {
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // The cast holds because dataList only ever receives DMStockItem objects; the command item
        // goes to onCmdItemClicked instead.
        DMStockItem stockItem = (DMStockItem) dataItem;
        int nMarket = MarketUtils.whichMarketForQQ(stockItem.mStockType, stockItem.mStockCode);
        StockDetailFragment stockDetailFragment = new StockDetailFragment(mActivity, nMarket,
                stockItem.mStockCode, stockItem.mStockName, stockItem.mStockType, null,
                stockItem.classify != null ? stockItem.classify : EmClassifyEnum.AStock);
        mActivity.enter(stockDetailFragment);
    }

    /**
     * 格式化百分比
     */
    private String formatPercent(Object value) {
        if (value == null) {
            return "";
        }
        try {
            double percent = toDouble(value);
            // Two decimals plus a percent sign, e.g. 1.234 becomes "1.23%". A value that cannot be
            // parsed, such as "-", is returned as its raw text.
            return String.format("%.2f%%", percent);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * 格式化价格
     */
    private String formatPrice(Object value) {
        if (value == null) {
            return "";
        }
        try {
            double price = toDouble(value);
            return String.format("%.2f", price);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * 格式化换手率（取绝对值）
     */
    private String formatTurnoverRate(Object value) {
        if (value == null) {
            return "";
        }
        try {
            double rate = toDouble(value);
            return String.format("%.2f%%", Math.abs(rate));
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * 格式化小数
     */
    private String formatDecimal(Object value) {
        if (value == null) {
            return "";
        }
        try {
            double decimal = toDouble(value);
            return String.format("%.2f", decimal);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * 格式化成交额
     */
    private String formatAmount(Object value) {
        if (value == null) {
            return "";
        }
        try {
            double amount = toDouble(value);
            // 123456789 becomes "1.23亿", 56789 becomes "5.68万", and 9999 stays "9999.00".
            if (amount >= 100000000) {
                // 转换为亿
                return String.format("%.2f亿", amount / 100000000);
            } else if (amount >= 10000) {
                // 转换为万
                return String.format("%.2f万", amount / 10000);
            }
            return String.format("%.2f", amount);
        } catch (Exception e) {
            return String.valueOf(value);
        }
    }

    /**
     * 安全获取字符串值
     */
    private String getStringValue(Map<String, Object> map, String key) {
        Object value = map.get(key);
        if (value == null) {
            return "";
        }
        if (value instanceof String) {
            String str = (String) value;
            // The API's "-" placeholder is treated as missing, which lets callers test with
            // TextUtils.isEmpty.
            return "-".equals(str) ? "" : str;
        }
        return String.valueOf(value);
    }

    /**
     * 将值转换为double
     */
    private double toDouble(Object value) {
        // Numbers convert directly, and anything else is parsed from its text. A parse failure
        // throws, and every format helper catches it.
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        return Double.parseDouble(value.toString());
    }
}

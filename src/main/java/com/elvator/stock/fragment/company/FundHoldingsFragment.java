/*
 * Loads a fund's holdings and lists one row per held stock, optionally headed by a report-date
 * row; tapping a stock opens its detail screen. fillListView drives the loading. The first fill
 * with no data starts an async request and adds no rows. onSuccess stores the result and calls
 * refreshFragment(), and a later fill builds the rows from holdingsData. A failed or empty load
 * speaks a message and backs out. Each stock row's id is the holding's rank, which
 * onDataItemClicked uses to find the holding again. The stock code's first digit then decides the
 * market and stock type passed to StockDetailFragment.
 */
package com.elvator.stock.fragment.company;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Map;

/**
 * 基金持仓明细列表
 * 展示基金持仓股票，点击可查看股票详情
 */
public class FundHoldingsFragment extends CommonListFragment {

    private static final String TAG = "FundHoldingsFragment";

    private String fundCode;
    private String fundName;
    private Integer emMarket;

    // 持仓数据：每项包含 rank, stock_code, stock_name, net_value_ratio, etc.
    private List<Map<String, Object>> holdingsData;
    /**
     * Guards against starting a second request while one is pending, since fillListView may run
     * again before the result arrives.
     */
    private boolean isLoading = false;
    /**
     * Set on failure so fills after the back-out add no rows and do not reload.
     */
    private boolean loadFailed = false;


    public FundHoldingsFragment(CommonListActivity aActivity, String fundCode, String fundName, Integer emMarket) {
        super(aActivity);
        this.fundCode = fundCode;
        this.fundName = fundName;
        this.emMarket = emMarket;
    }

    private void loadHoldingsData() {
        // Both flags are reset first, so a refresh after a failure is allowed to load again.
        isLoading = true;
        loadFailed = false;
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private List<Map<String, Object>> result;

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    result = EastmoneyHttp.getFundHoldings(fundCode);
                    // Null is treated as a failure (-1) and an empty list as success (200); any
                    // exception also gives -1.
                    if (result == null || result.isEmpty()) {
                        // 空列表也视为成功
                        if (result != null) {
                            return 200;
                        }
                        // 获取失败
                        Log.e(TAG, "获取持仓数据失败");
                        return -1;
                    }
                    return 200;
                } catch (Exception e) {
                    e.printStackTrace();
                    return -1;
                }
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }

            @Override
            public boolean onFail(int code) {
                isLoading = false;
                loadFailed = true;
                Fusion.syncForceTTS("获取持仓数据失败");
                // Failure leaves the screen instead of showing an empty list.
                mActivity.back();
                return true;
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                holdingsData = result;
                // An empty result is reported and the screen is left, even though the request
                // counted as successful.
                if (holdingsData == null || holdingsData.isEmpty()) {
                    Fusion.syncForceTTS("没有持仓数据");
                    mActivity.back();
                    return true;
                }
                refreshFragment();
                return false;
            }
        });
    }

    @Override
    public void fillListView(List<BaseItem2> aListItem) {
        // 已经因加载失败而触发了返回操作，不再填充列表
        if (loadFailed) {
            return;
        }
        // 未在加载且还没有数据时加载数据
        if (!isLoading && holdingsData == null) {
            // Returns at once after starting the request, so this pass leaves the list empty.
            loadHoldingsData();
            return;
        }
        // 如果holdingData仍为null（加载进行中），不填充任何项
        if (holdingsData == null) {
            return;
        }
        if (!holdingsData.isEmpty()) {
            // 显示报告期标签项
            String reportDate = (String) holdingsData.get(0).get("report_date");
            if (reportDate != null && !reportDate.isEmpty()) {
                aListItem.add(new SimpleListItem(-2, "报告期：" + reportDate, ""));
            }
        }
        for (Map<String, Object> item : holdingsData) {
            Object rankObj = item.get("rank");
            String stockName = (String) item.get("stock_name");
            String stockCode = (String) item.get("stock_code");
            String netValueRatio = (String) item.get("net_value_ratio");
            String changePercent = (String) item.get("change_percent");
            String marketValue = (String) item.get("market_value");

            // The title joins name and code, e.g. "XYZ，600000".
            String title = stockName + "，" + stockCode;
            StringBuilder content = new StringBuilder();
            content.append("占净值比例：").append(netValueRatio);
            // Adds a plus sign to non-negative changes, so "1.2%" becomes "+1.2%". An empty value
            // or a lone en dash means no change is given, and the part is skipped.
            if (changePercent != null && !changePercent.isEmpty() && !"\u2013".equals(changePercent)) {
                String sign = changePercent.startsWith("-") ? "" : "+";
                content.append("，涨跌幅：").append(sign).append(changePercent);
            }
            if (marketValue != null && !marketValue.isEmpty() && !"-".equals(marketValue)) {
                try {
                    // Commas are stripped before parsing. "12,345.6" gives 12345.6, and 12345.6 /
                    // 10000 is shown as "1.23亿元". "856.3" stays as "856.3万元", and an unparseable
                    // value is also shown raw with 万元.
                    double mv = Double.parseDouble(marketValue.replace(",", ""));
                    if (mv >= 10000) {
                        content.append("，持仓市值：").append(String.format("%.2f", mv / 10000)).append("亿元");
                    } else {
                        content.append("，持仓市值：").append(marketValue).append("万元");
                    }
                } catch (NumberFormatException e) {
                    content.append("，持仓市值：").append(marketValue).append("万元");
                }
            }

            // Only the content part has "-" and "+" turned into words, e.g. "-1.2%" becomes
            // "负1.2%". The title and the separate content argument keep the symbols.
            String itemText = "[n1]" + title + "[n0]" + content.toString().replace("-", "负").replace("+", "正");
            SimpleListItem listItem;
            // A non-numeric rank leaves id 0, so that row still appears but cannot be opened.
            int rank = 0;
            try {
                rank = Integer.parseInt(rankObj.toString());
            } catch (NumberFormatException ignored) {
            }
            listItem = new SimpleListItem(rank, title, content.toString(), "", itemText);
            // Carries the stock code on the row, apart from the rank id.
            listItem.detailedIntro = stockCode;
            listItem.itemNum = "[n1]";
            aListItem.add(listItem);
        }

        // 如果没有数据，添加空提示
        if (holdingsData.isEmpty()) {
            aListItem.add(new SimpleListItem(-3, "暂无持仓数据", ""));
        }
    }

    @Override
    public String getPromptText() {
        return fundName + " 持仓明细";
    }

    @Override
    public void onCmdItemClicked(CommandItem aItem) {
        // Command id -1 clears the data and reloads; other commands are ignored.
        if (aItem.cmdStrId == -1) {
            // 刷新持仓数据
            holdingsData = null;
            loadHoldingsData();
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 aItem) {
        if (aItem instanceof SimpleListItem) {
            SimpleListItem item = (SimpleListItem) aItem;
            // Ids -2, -3 and 0 belong to the date row, the empty row and rows with a non-numeric
            // rank, so they open nothing.
            if (item.id <= 0) return;

            // 查找对应的持仓数据
            if (holdingsData == null) return;
            // Rows are matched to holdings by rank, and the first holding with that rank wins if
            // ranks repeat.
            for (Map<String, Object> holding : holdingsData) {
                Object rankObj = holding.get("rank");
                if (rankObj == null) continue;
                try {
                    int rank = Integer.parseInt(rankObj.toString());
                    if (rank == item.id) {
                        String stockCode = (String) holding.get("stock_code");
                        String stockName = (String) holding.get("stock_name");
                        openStockDetail(stockCode, stockName);
                        break;
                    }
                } catch (NumberFormatException e) {
                    // 忽略
                }
            }
        }
    }

    private void openStockDetail(String stockCode, String stockName) {
        if (stockCode == null || stockCode.isEmpty()) return;

        int market;
        Integer stockType;
        // 按代码前缀判断市场
        if (stockCode.startsWith("6") || stockCode.startsWith("5")) {
            market = 1;
            stockType = 1;
        } else if (stockCode.startsWith("0") || stockCode.startsWith("3")) {
            market = 2;
            stockType = 0;
        } else if (stockCode.startsWith("8") || stockCode.startsWith("4")) {
            market = 5;
            stockType = 90;
        } else {
            // 其他前缀
            market = 2;
            stockType = 0;
        }

        // The enter prompt is spoken after the fragment is built and before it is entered.
        StockDetailFragment stockDetailFragment = new StockDetailFragment(mActivity, market, stockCode, stockName, null, stockType);
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        mActivity.enter(stockDetailFragment);
    }
}

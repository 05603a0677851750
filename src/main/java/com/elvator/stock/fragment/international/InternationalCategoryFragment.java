/*
 * Loads quote rows for one or more market codes and shows them as a spoken list whose entries open
 * a stock detail screen. On the first fill with nothing cached, fillListView starts loadData.
 * loadData runs one request per market code in the background through AsyncTaskDialog and turns
 * each row into an InternationalStockListItem; on success it replaces itemList and refreshes the
 * list. itemList and isLoading are the state shared by the fill, the task callbacks and click
 * handling. Prices, changes and percentages arrive scaled by 100 and are divided before
 * formatting.
 */
package com.elvator.stock.fragment.international;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneySectorResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 通用的国际市场品种列表界面。
 * <p>
 * 根据传入的 marketCodes（可以是多个东财市场编码），加载对应的行情列表并展示，点击进入详情。
 */
public class InternationalCategoryFragment extends CommonListFragment {

    private static final String TAG = "InternationalCategory";

    /**
     * Requested columns. The loop reads f14 as the name and f12 as the code, and buildDesc reads
     * f2 as the price, f4 as the change and f3 as the percent.
     */
    private static final String FIELDS = "f2,f3,f4,f12,f14";

    /** 市场编码列表（可以是多个合并展示的市场） */
    private String[] marketCodes;
    /** 列表标题 */
    private String categoryName;

    /**
     * Cache of the last successful load. Only onSuccess writes it, so a failed reload leaves the
     * earlier rows in place.
     */
    private List<BaseItem2> itemList = new ArrayList<>();
    /**
     * Set before the background task starts and cleared in every task callback, so repeated fills
     * during a load do not start a second request.
     */
    private boolean isLoading = false;

    public InternationalCategoryFragment(CommonListActivity act, String[] marketCodes, String categoryName) {
        super(act);
        this.marketCodes = marketCodes;
        this.categoryName = categoryName;
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // With no cached rows, the first fill starts the load and adds nothing; once rows exist,
        // each fill copies them into the list.
        if (itemList.isEmpty() && !isLoading) {
            loadData();
        } else {
            list.addAll(itemList);
        }
    }

    @Override
    public String getPromptText() {
        return categoryName;
    }

    @Override
    public void onDataItemClicked(BaseItem2 baseItem2) {
        // The cast holds because itemList, the only source of rows here, contains nothing but
        // InternationalStockListItem entries.
        InternationalStockListItem item = (InternationalStockListItem) baseItem2;
        Fusion.syncForceTTS("进入" + item.getItem());
        // Each row carries its own market number, so items merged from several markets open under
        // the market they came from.
        mActivity.enter(new StockDetailFragment(mActivity,
                item.emMarketCode, item.stockCode, item.stockName, 100,
                item.emMarketCode, null));
    }

    private void loadData() {
        isLoading = true;
        final CommonListActivity act = mActivity;
        AsyncTaskDialog.open(act, null, "加载", new IAsyncTask() {
            // Rows collect here per task and reach itemList only in onSuccess, so a partial or
            // failed run never mixes with the shown list.
            private final List<BaseItem2> resultList = new ArrayList<>();

            @Override
            public Integer doInBackground(AsyncTaskDialog taskDialog) {
                try {
                    for (String marketNumStr : marketCodes) {
                        EastmoneySectorResponse response = EastmoneyHttp.getInternationalMarketList(
                                marketNumStr, FIELDS);
                        // A missing response or row set skips only that market; the remaining
                        // markets are still queried.
                        if (response == null || response.getDiff() == null) {
                            continue;
                        }
                        for (java.util.Map<String, Object> map : response.getDiff()) {
                            String name = (String) map.get("f14");
                            String code = (String) map.get("f12");
                            // Rows lacking a name or code are dropped, since both are spoken and
                            // the code is needed to open the details.
                            if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
                                continue;
                            }
                            String desc = buildDesc(map);
                            String desc2 = buildDesc2(map);
                            // Parsed per row inside the try, so a non-numeric market code throws
                            // and ends the whole load with result -1.
                            int emMarketCode = Integer.parseInt(marketNumStr);
                            resultList.add(new InternationalStockListItem(name, code, emMarketCode, desc, desc2));
                        }
                    }
                } catch (Exception e) {
                    Log.e(TAG, "加载数据异常: " + e.getMessage());
                    return -1;
                }
                return 200;
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }

            @Override
            public boolean onFail(int responseCode) {
                // Failure is announced only when nothing was shown before, but the screen is left
                // in either case.
                isLoading = false;
                if (itemList.isEmpty()) {
                    Fusion.syncForceTTS("加载" + categoryName + "数据失败");
                }
                mActivity.back();
                return false;
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                // An empty result, for example when no market returned a usable row, is announced
                // and leaves itemList and the list unchanged.
                if (resultList.isEmpty()) {
                    Fusion.syncForceTTS("加载数据失败");
                    return false;
                }
                // Clearing and then adding replaces the cache in place, keeping the same list
                // object.
                itemList.clear();
                itemList.addAll(resultList);
                refreshListView();
                return true;
            }
        });
    }

    /** 构建品种主信息，如："现价xxx，涨跌额xxx，涨跌幅xx%" */
    private String buildDesc(java.util.Map<String, Object> map) {
        StringBuilder sb = new StringBuilder();
        // Each part is added only when its formatter returns text, so a row with just a price
        // yields "现价123.45，".
        String price = formatPrice(map.get("f2"));
        if (!TextUtils.isEmpty(price)) {
            sb.append("现价").append(price).append("，");
        }
        String chg = formatChange(map.get("f4"));
        if (!TextUtils.isEmpty(chg)) {
            sb.append("涨跌额").append(chg).append("，");
        }
        String pct = formatPercent(map.get("f3"));
        if (!TextUtils.isEmpty(pct)) {
            sb.append("涨跌幅").append(pct);
        }
        return sb.toString();
    }

    /** 构建辅助信息（目前保留空） */
    private String buildDesc2(java.util.Map<String, Object> map) {
        return "";
    }

    private String formatPrice(Object value) {
        if (value == null) return "";
        try {
            // A value of 12345 becomes 123.45 and prints as "123.45"; any parse error yields an
            // empty string, which buildDesc then omits.
            double val = toDouble(value) / 100D;
            return String.format("%.2f", val);
        } catch (Exception e) {
            return "";
        }
    }

    private String formatChange(Object value) {
        if (value == null) return "";
        try {
            double val = toDouble(value) / 100D;
            // Non-negative values get an explicit plus sign: -50 gives "-0.50" and 0 gives
            // "+0.00".
            return (val >= 0 ? "+" : "") + String.format("%.2f", val);
        } catch (Exception e) {
            return "";
        }
    }

    private String formatPercent(Object value) {
        if (value == null) return "";
        try {
            double val = toDouble(value) / 100D;
            // Same scaling with a percent sign: 123 gives "+1.23%".
            return (val >= 0 ? "+" : "") + String.format("%.2f%%", val);
        } catch (Exception e) {
            return "";
        }
    }

    private double toDouble(Object value) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        }
        // Non-numbers go through their string form; an unparseable value throws, which each format
        // method catches.
        return Double.parseDouble(value.toString());
    }

    /**
     * List row for one quote. Name, code and market number are kept for the detail screen, and the
     * two descriptions for display and speech.
     */
    private static class InternationalStockListItem extends BaseItem2 {
        final String stockName;
        final String stockCode;
        final int emMarketCode;
        private String desc;
        private String desc2;

        InternationalStockListItem(String stockName, String stockCode, int emMarketCode,
                                   String desc, String desc2) {
            this.stockName = stockName;
            this.stockCode = stockCode;
            this.emMarketCode = emMarketCode;
            this.desc = desc;
            this.desc2 = desc2;
        }

        @Override
        protected String getItem() {
            return stockName + "，" + stockCode;
        }

        @Override
        protected String getDescription() {
            return desc == null ? "" : desc;
        }

        @Override
        protected String getDescription2() {
            return desc2 == null ? "" : desc2;
        }

        @Override
        protected String getSpeakString() {
            String d1 = getDescription();
            String d2 = getDescription2();
            // Signs are replaced with spoken words so the sign of a change such as "+1.23%" is
            // read out as a word.
            if (d1 != null) d1 = d1.replace("+", "正").replace("-", "负");
            if (d2 != null) d2 = d2.replace("+", "正").replace("-", "负");
            // The "[n1]" prefix is passed through as given, and the parts are joined with the same
            // separator used in the visible text.
            return "[n1]" + stockName + "，" + stockCode + "，" + d1 + "，" + d2;
        }
    }
}

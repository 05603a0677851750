/*
 * Shows a fixed set of index quotes as a spoken list and opens a detail page for the chosen index.
 * The first fillListView call finds dataList empty and starts loadIndices. That method fetches all
 * INDEX_SEC_IDS in one request under a progress dialog, turns each returned row into a DMStockItem
 * and rebuilds dataList. Later fills just copy that list. isLoading is shared between the fill and
 * the task callbacks, so a fill during a running request adds nothing instead of starting a second
 * request. Price, percent and change values are all divided by priceRatio, which is fixed from the
 * Index classify.
 */
package com.elvator.stock.fragment.market;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.R;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyUlistResponse;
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
import java.util.List;

/**
 * 大盘指数选择Fragment
 */
public class IndexSelectFragment extends CommonListFragment {

    private static final String TAG = "IndexSelectFragment";

    // 主要指数secid列表
    private static final String[] INDEX_SEC_IDS = {
            "1.000001",
            "0.399001",
            "0.399006",
            "1.000510",
            "1.000016",
            "1.000300",
            "1.000905",
            "1.000852",
            "0.399303",
            "0.399673",
            "1.000688",
            "0.899050",
            "0.399101",
            "1.000011",
            "1.000012"
    };

    private List<BaseItem2> dataList = new ArrayList<>();
    private boolean isLoading = false;
    /**
     * classify is fixed for this list. It is stamped on each item and passed on to the detail
     * page, and priceRatio is derived from it once.
     */
    private EmClassifyEnum classify = EmClassifyEnum.Index;
    private double priceRatio = EmMarketUtils.getEmMarketStockDataRatio(classify);

    public IndexSelectFragment(CommonListActivity activity) {
        super(activity);
    }

    /**
     * 按数据比例换算后格式化为百分比
     */
    private String formatPercentRaw(String value) {
        // Any missing or non-numeric value becomes empty text rather than a raw placeholder. The
        // percent is divided by the same ratio as prices, e.g. raw 125 over a ratio of 100 gives
        // 1.25 before the getDecimalPlaces count and the percent sign are applied.
        if (value == null || !isNumericValue(value)) return "";
        try {
            double numValue = Double.parseDouble(value);
            double d = priceRatio;
            return String.format("%." + EmMarketUtils.getDecimalPlaces(d) + "f%%", numValue / d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 按数据比例换算后格式化价格
     */
    private String formatPriceRaw(String value) {
        // Uses the same ratio and decimal count as formatPercentRaw but adds no suffix. Any
        // failure, including one from String.format, yields empty text.
        if (value == null || !isNumericValue(value)) return "";
        try {
            double numValue = Double.parseDouble(value);
            double d = priceRatio;
            return String.format("%." + EmMarketUtils.getDecimalPlaces(d) + "f", numValue / d);
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * 判断是否为数字类型的值
     */
    private boolean isNumericValue(String value) {
        // Empty text is rejected before parsing. Anything Double.parseDouble accepts, such as
        // "NaN" or "1e3", counts as numeric.
        if (value == null || value.isEmpty()) return false;
        try {
            Double.parseDouble(value);
            return true;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    /**
     * 加载大盘指数数据
     */
    private void loadIndices() {
        // Set before the dialog opens so a fillListView call arriving mid-request does not start
        // another load. Each callback below clears it.
        isLoading = true;
        
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private EastmoneyUlistResponse response;
            
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                try {
                    // 使用ulist接口获取大盘指数实时数据
                    List<String> secIds = new ArrayList<>();
                    // A fresh list is built on each run, copied from the array because the request
                    // call takes a List.
                    for (String secId : INDEX_SEC_IDS) {
                        secIds.add(secId);
                    }

                    // Only these six fields are requested. f14, f12 and f13 become name, code and
                    // market code; f2, f3 and f4 become price, percent and change.
                    String fields = "f2,f3,f4,f12,f13,f14";
                    response = EastmoneyHttp.getUlistData(secIds, fields);
                    
                    Log.i(TAG, "response total=" + (response != null && response.getData() != null ? response.getData().getTotal() : "null"));
                    
                    // An unsuccessful or empty response leaves dataList untouched and still
                    // returns 200, so emptiness is only detected later through dataList in
                    // onSuccess.
                    if (response != null && response.isSuccess() && response.getData() != null) {
                        List<EastmoneyUlistResponse.SecurityInfo> diff = response.getData().getDiff();
                        if (diff != null && !diff.isEmpty()) {
                            // The list is cleared only once a non-empty row list is in hand, so a
                            // reload that returns no rows keeps the previous list.
                            dataList.clear();
                            for (EastmoneyUlistResponse.SecurityInfo item : diff) {
                                String name = item.getF14();
                                String code = item.getF12();
                                String marketCodeStr = item.getF13();
                                
                                if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(code)) {
                                    // A missing or unparseable market code falls back to 0 rather
                                    // than dropping the row.
                                    int marketCode = 0;
                                    try {
                                        marketCode = Integer.parseInt(marketCodeStr);
                                    } catch (NumberFormatException e) {
                                        // 如果无法解析marketCode，使用默认值
                                        marketCode = 0;
                                    }
                                    
                                    String latestPrice = formatPriceRaw(item.getF2());
                                    String priceLimit = formatPercentRaw(item.getF3());
                                    String changeAmount = formatPriceRaw(item.getF4());
                                    
                                    DMStockItem stockItem = new DMStockItem();
                                    stockItem.mStockName = name;
                                    stockItem.mStockCode = code;
                                    // The type is fixed at 4 for every index row. On click it
                                    // feeds MarketUtils.whichMarketForQQ together with the code.
                                    stockItem.mStockType = 4;
                                    stockItem.emMarketCode = marketCode;
                                    stockItem.latestPrice = latestPrice;
                                    stockItem.priceLimit = priceLimit;
                                    stockItem.changeAmount = changeAmount;
                                    stockItem.classify = classify;
                                    dataList.add(stockItem);
                                }
                            }
                        }
                    }
                    return 200;
                } catch (Exception e) {
                    // Any exception ends the task with -1 and leaves dataList as it was at that
                    // moment.
                    Log.e(TAG, "加载大盘指数异常: " + e);
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                // No rows means nothing to show. The failure is spoken, but unlike onFail the page
                // is not closed.
                if (dataList.isEmpty()) {
                    Fusion.syncForceTTS("加载大盘指数数据失败");
                    return false;
                }
                refreshListView();
                return true;
            }

            @Override
            public boolean onFail(int errorCode) {
                isLoading = false;
                Fusion.syncForceTTS("加载大盘指数数据失败");
                // A failed request speaks the failure and leaves this page.
                mActivity.back();
                return false;
            }

            @Override
            public void onCanceled() {
                isLoading = false;
            }
        });
    }

    @Override
    public String getPromptText() {
        return "大盘指数";
    }

    @Override
    public void fillListView(List<BaseItem2> baseItems) {
        // The first fill starts the load and adds nothing. While a load runs on an empty list it
        // also adds nothing; once rows exist they are copied into the model.
        if (dataList.isEmpty() && !isLoading) {
            loadIndices();
        } else {
            baseItems.addAll(dataList);
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // Every entry in this list is a DMStockItem, so the cast holds. The market type is derived
        // from the fixed type and the code, and the index's emMarketCode and classify travel to
        // the detail page.
        DMStockItem stockItem = (DMStockItem) item;
        int stockMarketType = MarketUtils.whichMarketForQQ(stockItem.mStockType, stockItem.mStockCode);
        StockDetailFragment sdf = new StockDetailFragment(mActivity, stockMarketType,
                stockItem.mStockCode, stockItem.mStockName, stockItem.mStockType, stockItem.emMarketCode, classify);
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        mActivity.enter(sdf);
    }
}

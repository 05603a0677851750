/*
 * Loads and shows one of three stock lists: limit-up, limit-down or consecutive limit-up, chosen
 * by the type given to the constructor. The first fillListView call with an empty cache starts a
 * background AsyncTaskDialog task, and later calls copy the cached items into the list. The task
 * fetches a pool of raw rows from EastmoneyHttp and turns each usable row into a DMStockItem in
 * dataList. onSuccess either refreshes the list or speaks a message and leaves when nothing was
 * found. onFail speaks a message and leaves. Tapping an item opens StockDetailFragment for that
 * stock.
 */
package com.elvator.stock.fragment.statistics;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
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
import java.util.List;
import java.util.Map;

/**
 * 涨停/跌停/连板列表Fragment
 */
public class MarketStockListFragment extends CommonListFragment {
    
    private static final String TAG = "MarketStockListFragment";
    
    // 列表类型
    public static final int TYPE_LIMIT_UP = 0;      // 涨停
    public static final int TYPE_LIMIT_DOWN = 1;    // 跌停
    public static final int TYPE_CONSECUTIVE = 2;   // 连板
    
    /**
     * Chooses which pool the task fetches; any value other than the three constants reaches the
     * default branch and returns -1.
     */
    private int listType;
    /**
     * Shown in the prompt text and spoken in every no-data and failure message.
     */
    private String title;
    /**
     * Cache written by the background task and read by fillListView; a load starts only while it
     * is empty.
     */
    private List<BaseItem2> dataList = new ArrayList<>();
    /**
     * Set before the task opens and cleared in each callback, so fillListView calls made during a
     * load don't start a second task.
     */
    private boolean isLoading = false;
    
    
    private static final String LIMIT_FIELDS = "f12,f14,f2,f3,f127,f128,f129,f100";
    private static final String FS_ALL_A = "m:0+t:6,m:0+t:80,m:1+t:2,m:1+t:23,m:0+t:81+s:262144";
    
    /**
     * Only stores the settings; nothing is fetched until the first fillListView call.
     */
    public MarketStockListFragment(CommonListActivity activity, int type, String title) {
        super(activity);
        this.listType = type;
        this.title = title;
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
        // The loading path adds nothing to items; the rows reach the list only on a later call,
        // once dataList holds entries.
        if (dataList.isEmpty() && !isLoading) {
            loadStockList();
        } else {
            items.addAll(dataList);
        }
    }

    @Override
    public String getPromptText() {
        // For example, a title of "涨停" gives "涨停股票列表".
        return title + "股票列表";
    }
    
    private void loadStockList() {
        isLoading = true;
        
        // doInBackground returns 200 after a pool is parsed, and -1 when the pool is null, the
        // type is unknown or an exception is caught.
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            private EastmoneySectorResponse response;
            // Raw rows of the last fetch, each a map keyed by short field names such as "n", "c",
            // "p" and "zdp".
            private List<Map<String, Object>> poolData;
            
            @Override
            public Integer doInBackground(AsyncTaskDialog task) {
                try {
                    // Handled apart from the other two types: here an empty pool returns -1
                    // instead of 200.
                    if (listType == TYPE_CONSECUTIVE) {
                        // 连板数据按连板数降序获取
                        poolData = EastmoneyHttp.getTopicZTPool(0, 200, "lbc:desc", null);
                        if (poolData != null && !poolData.isEmpty()) {
                            // Cleared just before rebuilding, so repeated loads don't duplicate
                            // entries.
                            dataList.clear();
                            for (Map<String, Object> item : poolData) {
                                String name = getStringValue(item, "n");
                                String code = getStringValue(item, "c");
                                
                                // getStringValue turns a "-" placeholder into an empty string, so
                                // such rows count as missing a name or code and are skipped.
                                if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
                                    continue;
                                }
                                
                                double zdp = getDoubleValue(item, "zdp", 0);
                                Object priceObj = item.get("p");
                                // A numeric "p" is divided by 1000 and shown with two decimals, so
                                // 12340 becomes "12.34"; a non-numeric value gives an empty
                                // string.
                                String currentPrice = priceObj instanceof Number ? 
                                        String.format("%.2f", ((Number) priceObj).doubleValue() / 1000) : "";
                                // The value is printed as given with a percent sign: 9.98 becomes
                                // "9.98%", and a missing value becomes "0.00%".
                                String priceLimit = String.format("%.2f%%", zdp);
                                String industry = getStringValue(item, "hybk");
                                // A missing or non-numeric "lbc" becomes 0, so the check below
                                // drops that row.
                                int connectNum = getIntValue(item, "lbc", 0);
                                int stockType = determineStockType(code);
                                
                                // 只添加连板数大于1的股票
                                if (connectNum > 1) {
                                    // For example, 3 becomes "3连板".
                                    String connectInfo = connectNum + "连板";
                                    DMStockItem stockItem = new DMStockItem();
                                    stockItem.mStockName = name;
                                    stockItem.mStockCode = code;
                                    stockItem.mStockType = stockType;
                                    stockItem.classify = MarketUtils.determineClassify(stockType, code, null);
                                    stockItem.latestPrice = currentPrice;
                                    stockItem.priceLimit = priceLimit;
                                    stockItem.industry = industry;
                                    stockItem.lbc = connectNum;
                                    stockItem.lbcDesc = connectInfo;
                                    dataList.add(stockItem);
                                }
                            }
                            // Returns 200 even when every row was filtered out; onSuccess then
                            // finds dataList empty, speaks the no-data message and goes back.
                            return 200;
                        }
                        return -1;
                    } else {
                        switch (listType) {
                            case TYPE_LIMIT_UP:
                                // 查询今日涨停
                                poolData = EastmoneyHttp.getTopicZTPool(0, 200, "fbt:asc", null);
                                if (poolData != null) {
                                    if (poolData.isEmpty()) {
                                        // Returns success without touching dataList, so onSuccess
                                        // finds it empty, speaks the no-data message and goes
                                        // back.
                                        return 200; // 无数据，但显示友好提示
                                    }
                                    dataList.clear();
                                    
                                    for (Map<String, Object> item : poolData) {
                                        String name = getStringValue(item, "n");
                                        String code = getStringValue(item, "c");
                                        
                                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
                                            continue;
                                        }
                                        
                                        double zdp = getDoubleValue(item, "zdp", 0);
                                        Object priceObj = item.get("p");
                                        String currentPrice = priceObj instanceof Number ? 
                                                String.format("%.2f", ((Number) priceObj).doubleValue() / 1000) : "";
                                        String priceLimit = String.format("%.2f%%", zdp);
                                        String industry = getStringValue(item, "hybk");
                                        int stockType = determineStockType(code);
                                        
                                        // 创建涨停DMStockItem
                                        DMStockItem stockItem = new DMStockItem();
                                        stockItem.mStockName = name;
                                        stockItem.mStockCode = code;
                                        stockItem.mStockType = stockType;
                                        stockItem.classify = MarketUtils.determineClassify(stockType, code, null);
                                        stockItem.latestPrice = currentPrice;
                                        stockItem.priceLimit = priceLimit;
                                        
                                        // Industry is set only when non-empty, so DMStockItem
                                        // keeps its own default otherwise; the consecutive branch
                                        // assigns it unconditionally.
                                        if (!TextUtils.isEmpty(industry)) {
                                            stockItem.industry = industry;
                                        }
                                        
                                        dataList.add(stockItem);
                                    }
                                    return 200;
                                }
                                return -1;
                                
                            case TYPE_LIMIT_DOWN:
                                // 查询跌停股票
                                poolData = EastmoneyHttp.getTopicDTPool(0, 200, "fund:asc", null);
                                // Same row handling as the limit-up case; only the fetch call and
                                // its sort argument differ.
                                if (poolData != null) {
                                    if (poolData.isEmpty()) {
                                        // As with limit-up, an empty pool ends in onSuccess with
                                        // an empty list.
                                        return 200; // 无数据，但显示友好提示
                                    }
                                    dataList.clear();
                                    
                                    for (Map<String, Object> item : poolData) {
                                        String name = getStringValue(item, "n");
                                        String code = getStringValue(item, "c");
                                        
                                        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(code)) {
                                            continue;
                                        }
                                        
                                        double zdp = getDoubleValue(item, "zdp", 0);
                                        Object priceObj = item.get("p");
                                        String currentPrice = priceObj instanceof Number ? 
                                                String.format("%.2f", ((Number) priceObj).doubleValue() / 1000) : "";
                                        String priceLimit = String.format("%.2f%%", zdp);
                                        String industry = getStringValue(item, "hybk");
                                        int stockType = determineStockType(code);
                                        
                                        // 创建跌停DMStockItem
                                        DMStockItem stockItem = new DMStockItem();
                                        stockItem.mStockName = name;
                                        stockItem.mStockCode = code;
                                        stockItem.mStockType = stockType;
                                        stockItem.classify = MarketUtils.determineClassify(stockType, code, null);
                                        stockItem.latestPrice = currentPrice;
                                        stockItem.priceLimit = priceLimit;
                                        
                                        if (!TextUtils.isEmpty(industry)) {
                                            stockItem.industry = industry;
                                        }
                                        
                                        dataList.add(stockItem);
                                    }
                                    return 200;
                                }
                                return -1;
                                
                            // Reached for any type other than the three constants.
                            default:
                                return -1;
                        }
                    }
                } catch (Exception e) {
                    // Every exception from fetching or parsing is logged and turned into -1.
                    Log.e(TAG, "加载" + title + "数据异常" + e.getMessage());
                    return -1;
                }
            }

            @Override
            public boolean onSuccess() {
                // The flag is cleared first, so a later fillListView can start a fresh load if the
                // cache is still empty.
                isLoading = false;
                if (dataList.isEmpty()) {
                    // The message is spoken, then the activity goes back, so an empty list is
                    // never shown.
                    Fusion.syncForceTTS("暂无" + title + "股票数据");
                    mActivity.back();
                } else {
                    refreshListView();
                }
                return true;
            }

            @Override
            public boolean onFail(int error) {
                isLoading = false;
                // Every failure, including an unknown list type, is spoken and leaves the screen.
                Fusion.syncForceTTS("加载" + title + "数据失败");
                mActivity.back();
                return false;
            }

            @Override
            public void onCanceled() {
                // Only the flag is reset; the cache stays empty, so the next fillListView call
                // starts a new load.
                isLoading = false;
            }
        });
    }
    
    private String formatPrice(Object priceObj) {
        if (priceObj == null) return "";
        try {
            double price = 0;
            if (priceObj instanceof Number) {
                price = ((Number) priceObj).doubleValue();
            }
            
            return String.format("%.2f", price);
        } catch (Exception e) {
            return String.valueOf(priceObj);
        }
    }
    
    
    /**
     * Gives "" for a missing key or a "-" placeholder; any other non-string goes through
     * String.valueOf, so a Double 5.0 becomes "5.0".
     */
    private String getStringValue(Map<String, Object> item, String key) {
        Object obj = item.get(key);
        if (obj == null) return "";
        if (obj instanceof String) {
            String str = (String) obj;
            return "-".equals(str) ? "" : str;
        }
        return String.valueOf(obj);
    }
    
    /**
     * Only Number values are read; a numeric string such as "9.98" still yields the default.
     */
    private double getDoubleValue(Map<String, Object> item, String key, double defaultValue) {
        Object obj = item.get(key);
        if (obj instanceof Number) {
            return ((Number) obj).doubleValue();
        }
        return defaultValue;
    }
    
    /**
     * intValue truncates, so 2.9 becomes 2; non-Number values yield the default.
     */
    private int getIntValue(Map<String, Object> item, String key, int defaultValue) {
        Object obj = item.get(key);
        if (obj instanceof Number) {
            return ((Number) obj).intValue();
        }
        return defaultValue;
    }
    
    
    /**
     * Maps a code prefix to the type number used by MarketUtils; order matters because "688" must
     * be tested before the general "6" rule.
     */
    private int determineStockType(String stockCode) {
        // Empty codes and codes shorter than three characters fall back to 2.
        if (TextUtils.isEmpty(stockCode) || stockCode.length() < 3) {
            return 2; // 默认深市
        }
        
        // 根据股票代码前缀判断类型
        if (stockCode.startsWith("688")) {
            // For example, "688123" stops here with 5, although it also starts with "6".
            return 5; // 科创板
        }
        if (stockCode.startsWith("300") || stockCode.startsWith("301")) {
            // For example, "300123" gives 3 before the "0"/"2" rule below could apply.
            return 3; // 创业板
        }
        if (stockCode.startsWith("8") || stockCode.startsWith("4")) {
            // Codes starting with "8" or "4" give 6; these prefixes overlap no other rule.
            return 6; // 北交所
        }
        if (stockCode.startsWith("6")) {
            // For example, "600123" gives 1.
            return 1; // 沪市
        }
        if (stockCode.startsWith("0") || stockCode.startsWith("2")) {
            // For example, "000123" gives 2.
            return 2; // 深市
        }
        
        // Any other first character, such as "9", also gives 2.
        return 2; // 默认深市
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // Items that are not DMStockItem are ignored.
        if (item instanceof DMStockItem) {
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            
            DMStockItem stockItem = (DMStockItem) item;
            // The market comes from the stored type and code, so it depends on the prefix rules in
            // determineStockType.
            int whichMarket = MarketUtils.whichMarketForQQ(stockItem.mStockType, stockItem.mStockCode);
            // Items without a classify fall back to AStock, so the detail screen always gets a
            // classify value.
            EmClassifyEnum classify = stockItem.classify != null ? stockItem.classify : EmClassifyEnum.AStock;
            
                StockDetailFragment fragment = new StockDetailFragment(mActivity, whichMarket, 
                        stockItem.mStockCode, stockItem.mStockName, stockItem.mStockType, null, classify);
                mActivity.enter(fragment);
        }
    }
}

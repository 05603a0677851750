/*
 * Shows the user's saved stocks for one group, or all of them, as a list with live quotes, and
 * reloads that list every five seconds while the auto-refresh timer runs. A load reads the group's
 * stocks from the local database in the chosen sort order, asks EastmoneyHttp for quotes for all
 * of them in one batch, and turns each quote into a DMStockItem. Stocks with no quote are added
 * without price fields. refreshModel then puts a group header row at index 0, followed by the
 * stock items. Only one load runs at a time: mIsLoading marks a running load, and mPendingReload
 * queues one more load for when it finishes.
 */
package com.elvator.stock.fragment.my;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.elvator.common.BaseItem2;
import com.elvator.stock.DMStockItem;
import com.elvator.stock.R;
import com.elvator.stock.bean.MyStockListDisplayConfig;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.stock.db.DMStockDatabase;
import com.elvator.stock.db.MyStockGroupEntity;
import com.elvator.stock.db.StockEntity;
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
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class MyStockFragment extends CommonListFragment {
    private static final int MSG_REFRESH_STOCKS = 1001;
    private static final long REFRESH_INTERVAL = 5000;

    private List<DMStockItem> myStockList = new ArrayList<>();
    /**
     * A group whose id is -1 stands for all stocks, so loads skip the per-group query. The
     * constructor replaces this default with the group it is given.
     */
    private MyStockGroupEntity group = new MyStockGroupEntity(-1,"全部");

    private DMStockItem selectedStock = null;
    private int selectedPosition = -1;

    private boolean mIsFirstLoad = true;
    private boolean isSetGroup = false;
    /**
     * Sort field and direction that both database queries use; setSortOptionListItem swaps it and
     * reloads.
     */
    private SortOptionListItem orderListItem=new SortOptionListItem("自定义正序", "mysort",false);
    //自动刷新
    private Handler mHandler;
    private Runnable refreshRunnable;
    private boolean isRefreshingEnabled = false;
    //刷新逻辑
    private volatile boolean mIsLoading = false;
    /**
     * Set when loadMyStocks is called during a running load. Repeated calls collapse into a single
     * follow-up load, which onLoadComplete starts.
     */
    private volatile boolean mPendingReload = false;

    public MyStockFragment(CommonListActivity activity,MyStockGroupEntity group) {
        super(activity);
        this.group = group;
        MyStockListDisplayConfig.init(activity);
        initTimer();
    }

    /**
     * Divides the raw value by 100 and adds a percent sign, e.g. "1234" gives "12.34%". A null,
     * empty or non-numeric value gives an empty string.
     */
    private String formatPer(String val) {
        if(isNumericValue(val)){
            double doubleVal = Double.parseDouble(val);
            return String.format("%.2f%%",doubleVal/100);
        }
        return "";
    }

    private boolean isNumericValue(String val) {
        try{
            if(val == null || val.isEmpty()){
                return false;
            }
            Float.parseFloat(val);
            return true;
        }catch (NumberFormatException e){
            return false;
        }
    }

    /**
     * Divides the raw price by the market ratio and prints it with the number of decimals
     * EmMarketUtils derives from that ratio. Input that is not numeric gives an empty string.
     */
    private String formatPriceRaw(String price, double ratio) {
        if(isNumericValue(price)){
            double doubleVal = Double.parseDouble(price);
            double result=doubleVal/ratio;
            int precision=EmMarketUtils.getDecimalPlaces(ratio);
            return String.format("%."+precision+"f",result);
        }
        return "";
    }

    /**
     * Scales a turnover value into hundred-millions or ten-thousands. For example, 250000000 gives
     * "2.50亿", 15000 gives "1.50万" and 800 gives "800.00".
     */
    private String formatAmount(float turnover) {
        double amount = turnover;
        if(amount >= 100000000){
            return String.format("%.2f亿", amount/100000000);
        }else if(amount >= 10000){
            return String.format("%.2f万", amount/10000);
        }else{
            return String.format("%.2f",amount);
        }
    }

    /**
     * Builds a new task for each load. The background step fills loadedList and returns 200 if the
     * list has items, or -1 if it is empty or the fragment is hidden; onSuccess and onFail then
     * run with that list.
     */
    private IAsyncTask createLoadAsyncTask() {
        return new IAsyncTask() {
            List<StockEntity> stockList = null;
            List<DMStockItem> loadedList = new ArrayList<>();

            @Override
            public void onCanceled() {

            }

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                if(!isFragmentVisible()){
                    return -1;
                }

                // 1. 获取本地股票列表
                if(group != null && group.id != -1){
                    // A specific group is filtered by its id; the sort direction is passed as
                    // "DESC" or "ASC", following orderListItem.
                    stockList = DMStockDatabase.getInstance(mActivity).stockDao2().getStockListByGroup(group.id,orderListItem.getOrderField(),orderListItem.isDesc()?"DESC":"ASC");
                }else{
                    stockList = DMStockDatabase.getInstance(mActivity).stockDao2().getStockList(orderListItem.getOrderField(),orderListItem.isDesc()?"DESC":"ASC");
                }
                
                if(stockList != null && !stockList.isEmpty()){
                    // 2. 准备请求参数
                    List<String> secids = new ArrayList<>();
                    // Each request id has the form "market.code". The stored market is used unless
                    // it is null or -1, in which case MarketUtils works it out from the stock type
                    // and code.
                    for (StockEntity stock : stockList) {
                        String marketPrefix;
                        if (stock.emmarket == null || stock.emmarket == -1) {
                            Integer localMarketCode = MarketUtils.whichMarketForEastMoney(stock.stocktype, stock.stockcode);
                            marketPrefix = localMarketCode + "";
                        } else {
                            marketPrefix = stock.emmarket + "";
                        }
                        secids.add(marketPrefix + "." + stock.stockcode);
                    }

                    // 3. 调用批量接口
                    EastmoneyUlistResponse response = EastmoneyHttp.getUlistData(secids);
                    List<String> fetchedStocks=new ArrayList<>();
                    if(response != null && response.isSuccess() && response.getData() != null){
                        List<EastmoneyUlistResponse.SecurityInfo> infos = response.getData().getDiff();
                        if(infos != null && !infos.isEmpty()){
                            for (EastmoneyUlistResponse.SecurityInfo info : infos) {
                                // Each quote's name, code and market come from its F14, F12 and
                                // F13 fields. A market that cannot be parsed stays 0, so it only
                                // matches a local stock whose market is also 0.
                                String stockName=info.getF14();
                                String stockCode=info.getF12();
                                int marketCode = 0;
                                try {
                                    marketCode = Integer.parseInt(info.getF13());
                                } catch (NumberFormatException ignored) {}

                                // 在本地 stockList 中查找对应的股票记录
                                StockEntity localEntity = null;
                                int stockType=0;
                                // Finds the local row for this quote by scanning the whole local
                                // list with the same market rule used to build the request. This
                                // costs one pass per quote, and the first match wins.
                                for (StockEntity stock : stockList) {
                                    Integer localMarketCode;
                                    if (stock.emmarket == null || stock.emmarket == -1) {
                                        localMarketCode = MarketUtils.whichMarketForEastMoney(stock.stocktype, stock.stockcode);
                                    } else {
                                        localMarketCode = stock.emmarket;
                                    }
                                    Log.d("localMarketCode",""+localMarketCode);
                                    if (localMarketCode == marketCode && stock.stockcode.equals(stockCode)) {
                                        localEntity = stock;
                                        stockType=stock.stocktype;
                                        break;
                                    }
                                }

                                EmClassifyEnum classify = EmClassifyEnum.AStock; // 默认 A 股
                                // A stored classification name that is not a valid enum constant,
                                // or a missing one, falls back to MarketUtils.determineClassify.
                                // If no local row matched, stockType is still 0 for that call.
                                if (localEntity != null && localEntity.classifyStr != null && !localEntity.classifyStr.isEmpty()) {
                                    try {
                                        classify = EmClassifyEnum.valueOf(localEntity.classifyStr);
                                    } catch (Exception e) {
                                        // 解析失败，走兜底逻辑
                                        classify = MarketUtils.determineClassify(stockType, stockCode, marketCode);
                                    }
                                } else {
                                    // 本地记录不存在或无分类，走兜底逻辑
                                    classify = MarketUtils.determineClassify(stockType, stockCode, marketCode);
                                }

                                // The ratio depends on both market and classification, so the
                                // classification has to be settled before any price is formatted.
                                double stockRatio=EmMarketUtils.getEmMarketStockDataRatio(marketCode,classify);

                                String latestPrice = formatPriceRaw(info.getF2(), stockRatio);
                                String priceLimit=formatPer(info.getF3());
                                String volume=info.getVolumeInLots();
                                String avgPrice=formatPriceRaw(info.getF352(),stockRatio);

                                DMStockItem item=new DMStockItem(stockName,stockCode,stockType,"");
                                item.latestPrice=latestPrice;
                                item.priceLimit=priceLimit;
                                item.volume=volume;
                                item.avgPrice=avgPrice;
                                item.emMarketCode=marketCode;
                                item.classify=classify;
                                // 行情接口数据 -全部使用
                                item.changeAmount = formatPriceRaw(info.getF4(), stockRatio);
                                item.turnoverAmount = formatAmount(info.getF6());
                                item.turnoverRate = formatPer(info.getF8());
                                item.customDisplay = true;

                                loadedList.add(item);

                                // The quote is recorded by code only, so the fallback loop below
                                // treats a stock as fetched whenever any quote carried the same
                                // code.
                                fetchedStocks.add(stockCode);
                            }
                        }
                    }
                    // 处理 fetch 失败或部分失败的股票
                    for (StockEntity stock : stockList) {
                        if (!fetchedStocks.contains(stock.stockcode)) {
                            DMStockItem item = new DMStockItem(stock.stockname, stock.stockcode, stock.stocktype, "");
                            item.emMarketCode = (stock.emmarket != null) ? stock.emmarket : 0;
                            item.classify = EmClassifyEnum.AStock;
                            item.customDisplay = true;
                            loadedList.add(item);
                        }
                    }
                }
                if(loadedList.isEmpty()) return -1;
                else return 200;
            }

            @Override
            public boolean onSuccess() {
                // loadedList replaces the displayed list rather than being merged into it.
                // onLoadComplete runs after the redraw so that a queued reload sees the new list.
                myStockList = loadedList;
                refreshModel();
                
                onLoadComplete();
                if(mIsFirstLoad){
                     Fusion.syncForceTTS("加载成功");
                     // The longer hint about right swipes is spoken once per install: the flag is
                     // stored in the "my_stock_prompt" preferences and checked only on the first
                     // successful load.
                     SharedPreferences sp = mActivity.getSharedPreferences("my_stock_prompt", Context.MODE_PRIVATE);
                     boolean isFullPromptShown = sp.getBoolean("full_prompt_shown", false);
                     
                     if (!isFullPromptShown) {
                         sp.edit().putBoolean("full_prompt_shown", true).apply();
                         Fusion.syncForceTTS("，直接右滑创建新分组，选择一个股票右滑弹出更多操作");
                     }
                }
                mIsFirstLoad = false;
                isSetGroup = false;
                return true;
            }

            @Override
            public boolean onFail(int error) {
                // If the user has left the screen, the loading flag is still released so that
                // later loads are not blocked forever.
                if(!isFragmentVisible()) {
                    onLoadComplete();
                    return true;
                }
                // An empty named group is announced only on the first load or right after a group
                // switch, so periodic refreshes stay silent. The list is redrawn with just the
                // header row.
                if(group != null && group.id != -1){
                     if(mIsFirstLoad){
                         Fusion.syncForceTTS(group.title + "分组为空");
                         mIsFirstLoad = false;
                     }
                     if(isSetGroup){
                         Fusion.syncForceTTS(group.title + "分组为空");
                         isSetGroup = false;
                     }
                     refreshModel();
                } else {
                    // When the all-stocks list is empty, there is nothing to show, so the fragment
                    // announces this and leaves the screen.
                    Fusion.syncForceTTS("我的股票列表为空");
                    onLoadComplete();
                    mActivity.back();
                    return true;
                }
                onLoadComplete();
                return true;
            }
        };
    }

    public boolean isFragmentVisible() {
        return mActivity != null && mActivity.getCurrentFragment() == this;
    }

    /**
     * Synchronized so that the timer, sort changes and screen refills cannot both see mIsLoading
     * as false and start two loads.
     */
    public synchronized void loadMyStocks() {
        if(!isFragmentVisible()) return;
        if (mIsLoading) {
            mPendingReload = true;
            return;
        }
        mIsLoading = true;
        mPendingReload = false;

        // The list is emptied before the load starts and replaced in onSuccess by the list that
        // doInBackground built, so the load builds the whole list again instead of merging.
        myStockList.clear();
        
        if (mIsFirstLoad) {
            // Only the first load shows a loading dialog. Later refreshes run doInBackground on a
            // plain thread and deliver success or failure on the UI thread, where onSuccess and
            // onFail touch the list and the activity.
            AsyncTaskDialog.open(mActivity, null, "加载", createLoadAsyncTask());
        } else {
            // Custom Async execution for refresh to distinguish success/fail updates
            IAsyncTask task = createLoadAsyncTask();
            new Thread(() -> {
                try {
                   int ret = task.doInBackground(null);
                   mActivity.runOnUiThread(() -> {
                       if (ret == 200) {
                           task.onSuccess();
                       } else {
                           task.onFail(ret);
                       }
                   });
                } catch (Exception e) {
                    e.printStackTrace();
                    // If the background step throws, the list is still redrawn and the loading
                    // flag released, so the next timer tick can load again.
                    mActivity.runOnUiThread(() -> {
                        refreshModel();
                        onLoadComplete();
                    });
                }
            }).start();
        }
    }

    /**
     * Must run at the end of every load outcome; otherwise mIsLoading stays true and each later
     * loadMyStocks call only sets the pending flag.
     */
    private void onLoadComplete() {
        mIsLoading = false;
        // 检查是否有累积的刷新请求
        if (mPendingReload) {
            mPendingReload = false;
            loadMyStocks();
        }
    }

    private void handleListItemAction(BaseItem2 item) {
        if(item instanceof DMStockItem){
            selectedStock = (DMStockItem) item;
            mActivity.enter(new MyStockActionMenuFragment(mActivity, this, selectedStock,selectedPosition));
        }
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        Log.d("fillListView","group.title="+group.title);
        if (myStockList.isEmpty()) {
            loadMyStocks();
        } else {
            refreshModel();
            loadMyStocks();
        }
        startAutoRefresh();
    }

    @Override
    public synchronized void refreshModel() {
        if(!isFragmentVisible()) return;
        List<BaseItem2> list = getListModel();
        // Index 0 is always the group header, which opens the group screen. Stock items start at
        // index 1, which onRightFling relies on.
        list.clear();
        list.add(new CommandListItem(getGroup().title, "", __ -> {
            MyStockGroupFragment fragment = new MyStockGroupFragment(mActivity,this);
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            mActivity.enter(fragment);
        }));
        list.addAll(myStockList);
        super.refreshModel();
    }

    @Override
    public String getPromptText() {
        return "我的股票界面";
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if(item instanceof DMStockItem) {
            DMStockItem dmStockItem = (DMStockItem)item;
            // A null classification opens the detail screen as an A-share.
            StockDetailFragment fragment = new StockDetailFragment(mActivity, -1, dmStockItem.mStockCode, dmStockItem.mStockName, dmStockItem.mStockType,dmStockItem.emMarketCode,dmStockItem.classify == null ? EmClassifyEnum.AStock : dmStockItem.classify);
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            mActivity.enter(fragment);
        }
    }

    @Override
    public void onRightFling() {
        // A position of 0 or below means the header row or no item is selected, and in that case a
        // right swipe creates a new group instead of opening the stock menu.
        selectedPosition = mActivity.getListView().getSelectedPosition();
        if (selectedPosition <= 0) {
           MyStockGroupFragment.newGroup(this, mActivity);
           return;
        }
        BaseItem2 action = (BaseItem2)mActivity.getListView().getItemAtPosition(selectedPosition);
        if (action == null){
            // If the list has no item at that position yet, the lookup is tried again after 500
            // ms. The retry reads selectedPosition at that moment, and handleListItemAction
            // ignores anything that is not a stock item.
            mHandler.postDelayed(() -> {
                BaseItem2  baseItem2 = (BaseItem2)mActivity.getListView().getItemAtPosition(selectedPosition);
                handleListItemAction(baseItem2);
            },500);
            return;
        }
        handleListItemAction(action);
    }

    @Override
    public boolean isBackConfirm() {
        boolean isBack = super.isBackConfirm();
        // The refresh timer is stopped only when the base class returns false.
        if(!isBack) {
            stopAutoRefresh();
        }
        return isBack;
    }


    public MyStockGroupEntity getGroup() {
        return group;
    }

    /**
     * The cleared list and the isSetGroup flag take effect on the next load, which can announce
     * the new group as empty. This method does not start a load itself.
     */
    public void setGroup(MyStockGroupEntity group) {
        this.group = group;
        myStockList.clear();
        isSetGroup = true;
    }

    public SortOptionListItem getSortOptionListItem() {
        return orderListItem;
    }
    /**
     * 设置我的股票列表排序选项并刷新列表
     */
    public void setSortOptionListItem(SortOptionListItem item) {
        this.orderListItem = item;
        loadMyStocks();
    }

    private void initTimer() {
        mHandler = new Handler(Looper.getMainLooper());
        // While refreshing is enabled, the runnable reposts itself every REFRESH_INTERVAL ms. It
        // skips the load while the fragment is hidden but keeps ticking, so loads resume when the
        // fragment is current again.
        refreshRunnable = () -> {
            if (isRefreshingEnabled) {
                if (isFragmentVisible()) {
                    loadMyStocks();
                }
                mHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
            }
        };
    }

    public void startAutoRefresh() {
        // The guard keeps repeated calls, such as each fillListView, from posting a second chain
        // of timer callbacks.
        if (!isRefreshingEnabled) {
            isRefreshingEnabled = true;
            mHandler.postDelayed(refreshRunnable, REFRESH_INTERVAL);
        }
    }

    public void stopAutoRefresh() {
        // Clearing the flag stops a callback that is already running from reposting, and
        // removeCallbacks drops the one still waiting.
        isRefreshingEnabled = false;
        mHandler.removeCallbacks(refreshRunnable);
    }
}

/*
 * Shows one stock's K-line series for a single period and lets the user step through its points
 * with the up and down keys, speaking the chosen point when the key is released. onCreate reads
 * the stock code, period, classify and market from the intent. It then builds either a list
 * fragment or a chart view behind KLineDisplayView and fills it from DMStockCache. It fetches over
 * the network only when the cache has nothing for this period or reports it needs a refresh. The
 * fetch runs in a dialog task that tries each candidate market code in turn and computes
 * indicators. It reports through OnDailyKLineLoadedListener, and the result is written back to the
 * cache, which is saved to file when the activity is destroyed.
 */
package com.elvator.stock;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;

import com.elvator.common.SpeechManager;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.common.DelMenuCommonListActivity;
import com.elvator.stock.common.EastmoneyUtils;
import com.elvator.stock.fragment.stock.DMStockKLineListFragment;
import com.elvator.stock.fragment.technical.TechnicalIndicatorsFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyKlineResponse;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

//股票K线界面
public class DMStockKLineActivity extends DelMenuCommonListActivity {
    /**
     * These defaults are replaced in onCreate by the intent extras.
     */
    private String stockcode = "sh000001";                                          //股票代码
    /**
     * Holds a string resource id such as R.string.kline_day, not the numeric period; getKlineType
     * converts it into the code sent with the request.
     */
    private int klineType = R.string.kline_year;                                    //K线类型
    private int indicatorRowId = -1;                                                //指标行ID
    private EmClassifyEnum classify;                                                //股票分类
    private int emMarket;                                                           //市场代码
    private List<KLineNode> kLineDataList = new ArrayList<>();                      //K线数据列表
    private KLineDisplayView kline;                                                 //K线视图
    private boolean mIsLoading = false;                                             //是否正在加载


    public static final String EXTRA_INDICATOR_ROW = "indicatorRow";

    /**
     * 异步加载日K线数据及技术指标
     */
    public static void asyncLoadDailyKLineIndicators(final CommonListActivity context, final String stockcode, final OnDailyKLineLoadedListener callback) {
        // 101 is the code getKlineType gives for kline_day, so this always loads daily bars.
        loadKLineDataAsync(context, stockcode, 101, callback);
    }

    /**
     * Maps a period resource id to the numeric period code for EastmoneyHttp: 1 for minute,
     * 101/102/103/106 for day/week/month/year, and the minute count for the 5, 15, 30 and 60
     * minute periods. Any other id, including the 0 used when the intent has no "klineselect",
     * falls back to 101.
     */
    private int getKlineType(int klineSelect) {
        if (klineSelect == R.string.kline_minute) return 1;
        if (klineSelect == R.string.kline_day) return 101;
        if (klineSelect == R.string.kline_week) return 102;
        if (klineSelect == R.string.kline_month) return 103;
        if (klineSelect == R.string.kline_5min) return 5;
        if (klineSelect == R.string.kline_15min) return 15;
        if (klineSelect == R.string.kline_60min) return 60;
        if (klineSelect == R.string.kline_year) return 106;
        if (klineSelect == R.string.kline_30min) return 30;
        return 101;
    }

    /**
     * Accepts the "market.code" form or the sh/sz prefixed form. Example: "1.000300" splits into
     * "1" and "000300" and is an index; "0.399001" is too; "1.600000" fails both dotted checks and
     * then both prefix checks, so it returns false.
     */
    public static boolean isMarketIndex(String stockcode) {
        if (stockcode.contains(".")) {
            String[] parts = stockcode.split("\\.");
            if (parts.length == 2) {
                String prefix = parts[0];
                String suffix = parts[1];
                // 上海市场指数判断
                if ("1".equals(prefix) && suffix.startsWith("000")) return true;
                // 深圳市场指数判断
                if ("0".equals(prefix) && suffix.startsWith("399")) return true;
            }
        }
        // sh/sz前缀代码
        return stockcode.startsWith("sh000") || stockcode.startsWith("sz399");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        klineType = intent.getIntExtra("klineselect", 0);
        stockcode = intent.getStringExtra("stockcode");
        classify = EmClassifyEnum.valueOf2(intent.getStringExtra("classify"));
        emMarket = intent.getIntExtra("emMarket", 1);
        String plan = intent.getStringExtra("plan");
        indicatorRowId = intent.getIntExtra(EXTRA_INDICATOR_ROW, -1);
        // Both branches assign kline before loadFromCache runs, because that method calls
        // kline.initKLineData; key handling and loading then work the same for either display.
        if ("list".equals(plan)) {
            DMStockKLineListFragment fragment = new DMStockKLineListFragment(this, stockcode, indicatorRowId, classify, emMarket);
            kline = fragment;
            enter(fragment);
        } else {
            kline = new DMStockKLineView(this, emMarket, classify);
            setContentView((DMStockKLineView) kline);
        }

        mEnterString = getString(R.string.klineactivity_w);
        // With an indicator row the spoken entry name becomes that row's name instead of the
        // generic K-line title.
        if (indicatorRowId >= 0) {
            mEnterString = TechnicalIndicatorsFragment.getRowName(indicatorRowId);
        }
        mContextHelpString = getString(R.string.klineactivity_w)
                + "，该界面是K线图界面，手指上、下滑动选择K线点，手指停止滑动播报相应点的信息";

        SpeechManager.getInstance().speakPriorityDefault("进入" + mEnterString);
        // The cache is read first so data can show at once; the network is hit only if nothing was
        // cached for this period or the cached entry asks for a refresh.
        loadFromCache();
        if (kLineDataList.isEmpty()) {
            startDataLoader();
        } else {
            // Not null here: kLineDataList is only non-empty when loadFromCache found an entry for
            // this stock code.
            DMStockData cacheData = DMStockCache.getInstance(this).getCacheData(stockcode);
            if (cacheData.isNeedtoRefresh(klineType)) {
                startDataLoader();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Persists the in-memory cache, including any data updateCache stored during this visit.
        DMStockCache.getInstance(this).savetoFile(this);
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // At the top level the activity speaks and closes itself; at deeper levels the parent
        // class steps back one level.
        if (mCurrentLevel == 0) {
            SpeechManager.getInstance().speakPriorityDefault("返回");
            finish();
        } else {
            super.onBackPressed();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Moving happens on key down and speaking on key up, so a held key keeps moving and only
        // the final point is read out.
        if (keyCode == getUpKeyCode()) {
            kline.movePoint(true);
        } else if (keyCode == getDownKeyCode()) {
            kline.movePoint(false);
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == getUpKeyCode()) {
            kline.reportContent();
        } else if (keyCode == getDownKeyCode()) {
            kline.reportContent();
        }
        return super.onKeyUp(keyCode, event);
    }

    public void setKLineDisplayView(KLineDisplayView kline) {
        this.kline = kline;
    }

    /**
     * 启动数据加载
     */
    private void startDataLoader() {
        mIsLoading = true;
        SpeechManager.getInstance().speakPriorityDefault("数据更新中，请稍候");
        // klineType is still a resource id here and must be converted before the request.
        int klt = getKlineType(klineType);
        DMStockKLineActivity.loadKLineDataAsync(this, stockcode, klt, new OnDailyKLineLoadedListener() {
            @Override
            public void onLoaded(List<KLineNode> klineList) {
                // New data replaces the list, is cached for this period, and re-initialises the
                // view.
                kLineDataList = klineList;
                updateCache(klineList);
                kline.initKLineData(kLineDataList, klineType, isMarketIndex(stockcode));
                kline.requestFocus();
                mIsLoading = false;
                Fusion.syncTTS("更新完成");
            }

            @Override
            public void onFailed() {
                mIsLoading = false;
                // On failure, cached data already on screen is kept; with nothing to show the
                // activity closes.
                if (!kLineDataList.isEmpty()) {
                    SpeechManager.getInstance().speakPriorityDefault("更新失败，K线为最近的历史数据");
                } else {
                    SpeechManager.getInstance().speakPriorityDefault("找不到相关的K线信息，返回");
                    finish();
                }
            }

            @Override
            public void onEmpty() {
                mIsLoading = false;
                // An empty response is handled like a failure, except for the message spoken when
                // there is no cached data.
                if (!kLineDataList.isEmpty()) {
                    SpeechManager.getInstance().speakPriorityDefault("更新失败，K线为最近的历史数据");
                } else {
                    SpeechManager.getInstance().speakPriorityDefault("没有K线数据");
                    finish();
                }
            }
        });
    }

    /**
     * 从缓存中加载数据
     */
    private void loadFromCache() {
        // No cache entry for this stock leaves kLineDataList empty, which makes onCreate start a
        // network load.
        if (DMStockCache.getInstance(this).getCacheData(stockcode) == null) {
            return;
        }
        List<KLineNode> klineList = new ArrayList<>();
        klineList.addAll(DMStockCache.getInstance(this).getCacheData(stockcode).getDatafromCache(klineType));
        // The condition below covers every period except kline_minute, so minute data is shown
        // without running the indicator calculation here. The reversal is done on a copy, so
        // kLineDataList keeps its order for the view.
        if (!klineList.isEmpty()) {
            kLineDataList = klineList;
            // 计算技术指标
            if (klineType == R.string.kline_day || klineType == R.string.kline_week ||
                    klineType == R.string.kline_month || klineType == R.string.kline_year ||
                    klineType == R.string.kline_5min || klineType == R.string.kline_15min ||
                    klineType == R.string.kline_30min || klineType == R.string.kline_60min) {
                // 确保传入的是完整数据列表
                List<KLineNode> completeData = new ArrayList<>(klineList);
                Collections.reverse(completeData); // 根据实际数据顺序调整
                TechnicalIndicatorCalculator.calculateAll(completeData);
            }
            kline.initKLineData(kLineDataList, klineType, isMarketIndex(stockcode));
        }
    }

    /**
     * 更新缓存数据
     */
    private void updateCache(List<KLineNode> klineList) {
        DMStockCache cache = DMStockCache.getInstance(this);
        DMStockData stockData = cache.getCacheData(stockcode);
        // The cache stores its own list, so replacing or changing kLineDataList later does not
        // alter the cached list.
        List<KLineNode> data = new ArrayList<>(klineList);
        if (stockData != null) {
            // The current time is stored with the data for this period.
            stockData.setDataToCache(System.currentTimeMillis(), klineType, data);
        } else {
            stockData = new DMStockData(System.currentTimeMillis(), klineType, data);
            cache.putCacheData(stockcode, stockData);
        }
    }

    public List<KLineNode> getKLineDataList() {
        return kLineDataList;
    }

    /**
     * 异步加载K线数据
     *
     * @param context    上下文
     * @param stockcode  股票代码
     * @param klineType  K线周期
     * @param callback   加载完成回调
     */
    private static void loadKLineDataAsync(final CommonListActivity context, final String stockcode, final int klineType, final OnDailyKLineLoadedListener callback) {
        AsyncTaskDialog.open(context, null, "加载",
                 new IAsyncTask() {
                    // Shared between the background step and onSuccess; each attempt overwrites
                    // it, so after the loop it holds the response of the last code tried.
                    private EastmoneyKlineResponse loadedResponse;

                    @Override
                    public Integer doInBackground(AsyncTaskDialog dialog) {
                        try {
                            // 获取所有可能的市场代码
                            List<String> marketCodes = EastmoneyUtils.getAllPossibleMarketCodes(stockcode);
                            // -1 marks an unsupported code; the same value is returned when any
                            // exception is thrown.
                            if (marketCodes == null || marketCodes.isEmpty()) {
                                Log.e("不支持的股票代码格式", stockcode);
                                return -1;
                            }

                            // 依次尝试每个市场代码，直到成功获取数据为止
                            for (String marketCode : marketCodes) {
                                // 尝试获取K线数据
                                Log.i("尝试市场代码", marketCode);
                                loadedResponse = EastmoneyHttp.getKlineData(marketCode, klineType, 1, 500, null);
                                Log.i("loadedResponse", loadedResponse != null ? loadedResponse.toString() : "null");
                                // The first market code whose response has a non-empty kline list
                                // ends the loop and its response is kept.
                                if (loadedResponse != null && loadedResponse.getKlines() != null && !loadedResponse.getKlines().isEmpty()) {
                                    Log.i("成功获取数据的市场代码", marketCode);
                                    return 200;
                                }
                            }
                            
                            Log.e("所有市场代码都返回空数据", stockcode);
                            // Returns 200 even when every code gave empty data, so that case is
                            // told apart in onSuccess and reported through onEmpty rather than
                            // onFailed.
                            return 200;
                        } catch (Exception e) {
                            e.printStackTrace();
                            return -1;
                        }
                    }

                    @Override
                    public boolean onSuccess() {
                        // 检查是否有有效数据
                        if (loadedResponse != null && loadedResponse.getKlines() != null && !loadedResponse.getKlines().isEmpty()) {
                            List<KLineNode> klineList = loadedResponse.getKlines();
                            //将新加载的数据源顺序调整
                            Collections.reverse(klineList);
                            List<KLineNode> completeData = new ArrayList<>(klineList);
                            Collections.reverse(completeData); // 根据实际数据顺序调整
                            TechnicalIndicatorCalculator.calculateAll(completeData);
                            callback.onLoaded(klineList);
                            return true;
                        } else {
                            callback.onEmpty();
                            return true;
                        }
                    }

                    @Override
                    public boolean onFail(int result) {
                        callback.onFailed();
                        return true;
                    }

                    @Override
                    public void onCanceled() {
                        // Cancelling the dialog is reported the same way as a failed load.
                        callback.onFailed();
                    }
                });
    }

    /**
     * K线数据加载回调接口
     */
    public interface OnDailyKLineLoadedListener {
        /**
         * onLoaded receives the reversed list, onFailed covers errors and cancelling, and onEmpty
         * is used when no market code returned any bars.
         */
        void onLoaded(List<KLineNode> klineList);
        void onFailed();
        void onEmpty();
    }

    //K线显示视图接口
    public interface KLineDisplayView {
        void movePoint(boolean moveUp);
        void reportContent();
        void initKLineData(List<KLineNode> klineList, int klineType, boolean isIndex);
        boolean requestFocus();
    }

    public int getKlineType() {
        return klineType;
    }
}

/*
 * Loads A-share market statistics in a background task and shows them as a list of text rows that
 * are also spoken aloud. fillListView starts a load when nothing is cached. doInBackground runs
 * seven remote queries in parallel, folds their maps into one MarketStatisticsData, and keeps the
 * average-price detail map separately. onSuccess then turns both into dataList through
 * buildDataList and refreshes the list. dataList, statsData, avgPriceStockData, isLoading and
 * isEmptyData carry the state between these steps, and the row ids set in buildDataList drive
 * onDataItemClicked.
 */
package com.elvator.stock.fragment.statistics;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.bean.MarketStatisticsData;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.fragment.stock.StockDetailFragment;
import com.elvator.stock.net.EastmoneyHttp;
import com.elvator.stock.net.response.EastmoneyResponse;
import com.elvator.stock.utils.TurnoverDataCalculator;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.IAsyncTask;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * 行情统计Fragment
 * 展示A股市场行情统计数据
 */
public class MarketStatisticsFragment extends CommonListFragment {
    private static final String TAG = "MarketStatisticsFragment";
    /** 平均股价代码 */
    private static final String AVG_PRICE_SECID = "47.800005";

    /**
     * Cached rows that fillListView hands out. They are cleared and rebuilt on each buildDataList
     * call, and the refresh row always comes first.
     */
    private List<BaseItem2> dataList = new ArrayList<>();
    /**
     * Assigned only when a background run gets past every request without an exception, so a
     * failed run leaves the previous value in place.
     */
    private MarketStatisticsData statsData;
    /**
     * Raw field map of the average-price quote. When it is null, buildDataList shows a loading
     * placeholder for that row.
     */
    private Map<String, Object> avgPriceStockData;
    /**
     * Stops a second load from starting while one is running. onSuccess, onFail and onCanceled
     * each reset it, so a later fillListView can start again.
     */
    private boolean isLoading = false;
    /**
     * Set when the fetched data has zero limit-up and zero limit-down counts. onSuccess then
     * announces that no data is available and leaves the screen.
     */
    private boolean isEmptyData = false;

    public MarketStatisticsFragment(CommonListActivity activity) {
        super(activity);
    }

    @Override
    public String getPromptText() {
        return "大盘统计界面";
    }

    @Override
    public void fillListView(List<BaseItem2> items) {
        // When dataList is empty and no load is running, this call only starts the load and adds
        // no items. During a load an empty dataList adds nothing. Once rows exist, every call
        // copies the cached rows.
        if (dataList.isEmpty() && !isLoading) {
            loadMarketStatistics();
        } else {
            items.addAll(dataList);
        }
    }

    /**
     * 加载行情统计数据
     */
    private void loadMarketStatistics() {
        // Set before the dialog opens, so a fillListView call that arrives during the load does
        // not start another one.
        isLoading = true;
        isEmptyData = false;
        AsyncTaskDialog.open(mActivity, null, "加载", new IAsyncTask() {
            // Built fresh for each load and published to statsData only after all requests have
            // been read.
            private MarketStatisticsData resultData = new MarketStatisticsData();

            @SuppressWarnings("unchecked")
            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                // One thread per submitted request. All seven are started before any result is
                // awaited, so the wait is roughly that of the slowest request rather than the sum
                // of all seven.
                ExecutorService executor = Executors.newFixedThreadPool(7);
                try {
                    Future<Map<String, Object>> shFuture = executor.submit(() ->
                            EastmoneyHttp.getMarketIndexStats("1.000001"));
                    Future<Map<String, Object>> szFuture = executor.submit(() ->
                            EastmoneyHttp.getMarketIndexStats("0.399001"));
                    Future<Map<String, Object>> bjFuture = executor.submit(() ->
                            EastmoneyHttp.getMarketIndexStats("0.899050"));
                    Future<Map<String, Object>> zdtFuture = executor.submit(() ->
                            EastmoneyHttp.getTopicZDTCount());
                    Future<Map<String, Object>> zdfFenBuFuture = executor.submit(() ->
                            EastmoneyHttp.getTopicZDFenBu());
                    Future<List<Map<String, Object>>> ztPoolFuture = executor.submit(() ->
                            EastmoneyHttp.getTopicZTPool(0, 500, "lbc:desc", null));
                    // 平均股价
                    Future<EastmoneyResponse<Map<String, Object>>> avgPriceFuture = executor.submit(() ->
                            EastmoneyHttp.getStockDetail(AVG_PRICE_SECID, null));

                    // Each get blocks until its request finishes. An exception inside any task
                    // surfaces as an ExecutionException, which sends the whole run to the catch
                    // and returns -1.
                    Map<String, Object> shData = shFuture.get();
                    if (shData != null) {
                        resultData.setShAmount(getDoubleValue(shData, "f48", 0));
                        resultData.setShTotalMarketCap(getDoubleValue(shData, "f116", 0));
                        resultData.setShFloatMarketCap(getDoubleValue(shData, "f117", 0));
                        // f174 is divided by 100 before storage, so 1523 becomes 15.23.
                        resultData.setShAvgPrice(getDoubleValue(shData, "f174", 0) / 100.0);
                        // Only the first index's time is kept. buildDataList treats it as seconds
                        // since the epoch.
                        resultData.setUpdateTime(getLongValue(shData, "f86", 0));
                    }

                    Map<String, Object> szData = szFuture.get();
                    if (szData != null) {
                        resultData.setSzAmount(getDoubleValue(szData, "f48", 0));
                        resultData.setSzTotalMarketCap(getDoubleValue(szData, "f116", 0));
                        resultData.setSzFloatMarketCap(getDoubleValue(szData, "f117", 0));
                        resultData.setSzAvgPrice(getDoubleValue(szData, "f174", 0) / 100.0);
                    }

                    // The third query feeds only the counts below, not amounts or market caps.
                    Map<String, Object> bjData = bjFuture.get();

                    // Rising, falling and flat counts are summed over all three maps. A null map,
                    // or a missing or non-numeric field, adds 0. For example, f113 values of 1200,
                    // 1500 and 100 give 2800 risers.
                    int totalRiseCount = 0;
                    int totalFallCount = 0;
                    int totalFlatCount = 0;
                    if (shData != null) {
                        totalRiseCount += getIntValue(shData, "f113", 0);
                        totalFallCount += getIntValue(shData, "f114", 0);
                        totalFlatCount += getIntValue(shData, "f115", 0);
                    }
                    if (szData != null) {
                        totalRiseCount += getIntValue(szData, "f113", 0);
                        totalFallCount += getIntValue(szData, "f114", 0);
                        totalFlatCount += getIntValue(szData, "f115", 0);
                    }
                    if (bjData != null) {
                        totalRiseCount += getIntValue(bjData, "f113", 0);
                        totalFallCount += getIntValue(bjData, "f114", 0);
                        totalFlatCount += getIntValue(bjData, "f115", 0);
                    }
                    resultData.setRiseCount(totalRiseCount);
                    resultData.setFallCount(totalFallCount);
                    resultData.setFlatCount(totalFlatCount);

                    Map<String, Object> zdtData = zdtFuture.get();
                    if (zdtData != null) {
                        // A missing key leaves its setter uncalled, so the value already held by
                        // MarketStatisticsData stays.
                        Integer ztc = (Integer) zdtData.get("ztc");
                        Integer dtc = (Integer) zdtData.get("dtc");
                        if (ztc != null) resultData.setZdtZtc(ztc);
                        if (dtc != null) resultData.setZdtDtc(dtc);
                    }

                    Map<String, Object> zdfFenBu = zdfFenBuFuture.get();
                    if (zdfFenBu != null) {
                        int up5PctCount = 0;
                        int down5PctCount = 0;
                        // Keys are percentage buckets parsed as integers, and only buckets
                        // strictly above 5 or below -5 are counted. For example, {"6":30, "5":40,
                        // "-7":12, "x":9} gives 30 up and 12 down. "5" falls in neither bucket,
                        // and "x" is skipped by the NumberFormatException catch.
                        for (Map.Entry<String, Object> entry : zdfFenBu.entrySet()) {
                            try {
                                int range = Integer.parseInt(entry.getKey());
                                int count = (Integer) entry.getValue();
                                if (range > 5) {
                                    up5PctCount += count;
                                } else if (range < -5) {
                                    down5PctCount += count;
                                }
                            } catch (NumberFormatException e) {
                            }
                        }
                        resultData.setUp5PctCount(up5PctCount);
                        resultData.setDown5PctCount(down5PctCount);
                    }

                    List<Map<String, Object>> ztPoolData = ztPoolFuture.get();
                    // The counters are set only when the pool has entries. A null or empty pool
                    // leaves them at their existing values.
                    if (ztPoolData != null && !ztPoolData.isEmpty()) {
                        int erLianBanCount = 0;
                        int sanLianBanCount = 0;
                        int siLianBanCount = 0;
                        for (Map<String, Object> stockData : ztPoolData) {
                            Object lbcObj = stockData.get("lbc");
                            if (lbcObj instanceof Number) {
                                int lbc = ((Number) lbcObj).intValue();
                                // lbc values of 4 or more share one bucket, and values of 1 or
                                // non-numeric values are not counted. For example, lbc values 1,
                                // 2, 2, 3 and 6 give 2, 1 and 1, for a consecutive total of 4.
                                if (lbc >= 4) {
                                    siLianBanCount++;
                                } else if (lbc == 3) {
                                    sanLianBanCount++;
                                } else if (lbc == 2) {
                                    erLianBanCount++;
                                }
                            }
                        }
                        resultData.setErLianBanCount(erLianBanCount);
                        resultData.setSanLianBanCount(sanLianBanCount);
                        resultData.setSiLianBanCount(siLianBanCount);
                        resultData.setConsecutiveLimitCount(erLianBanCount + sanLianBanCount + siLianBanCount);
                    }

                    // 平均股价，涨跌额/涨跌幅用 f43 现价、f60 昨收算
                    EastmoneyResponse<Map<String, Object>> avgPriceRes = avgPriceFuture.get();
                    // Whatever getData returns is stored, including null. It is stored before the
                    // turnover step, so it is kept even if that step throws.
                    if (avgPriceRes != null) {
                        avgPriceStockData = avgPriceRes.getData();
                    }

                    // The calculation runs synchronously on this background thread, after all
                    // seven requests have been read.
                    List<TurnoverDataCalculator.TimePointData> timePointList =
                            TurnoverDataCalculator.calculateAllTurnoverData();
                    if (timePointList != null && !timePointList.isEmpty()) {
                        // 取最后一个时间点的数据
                        TurnoverDataCalculator.TimePointData lastPoint =
                                timePointList.get(timePointList.size() - 1);
                        // 前一交易日总额 = 当前成交额 - 环比增加额
                        double yesterdayTotal = lastPoint.todayAmount - lastPoint.changeAmount;
                        // For example, a todayAmount of 9000 and a changeAmount of 500 give a
                        // previous total of 8500, in the calculator's units. With no time points,
                        // the previous total is never set.
                        resultData.setYesterdayTotalAmount(yesterdayTotal);
                    }

                    statsData = resultData;

                    // The run counts as empty when both limit counts are 0, which the spoken text
                    // ties to the market not yet being open. Both branches return 200, and
                    // isEmptyData carries the difference to onSuccess.
                    if (statsData == null ||
                            (statsData.getZdtZtc() == 0 && statsData.getZdtDtc() == 0)) {
                        isEmptyData = true;
                        return 200;
                    }
                    return 200;
                } catch (Exception e) {
                    Log.e(TAG, "加载大盘行情数据异常" + e.getMessage());
                    return -1;
                } finally {
                    // shutdown lets the pool threads end once their tasks finish. It does not
                    // cancel tasks still running after an early exception.
                    executor.shutdown();
                }
            }

            @Override
            public boolean onSuccess() {
                isLoading = false;
                // In the empty case the method speaks a notice and navigates back instead of
                // building rows, so dataList keeps whatever it held before.
                if (isEmptyData || statsData == null) {
                    Fusion.syncForceTTS("暂无数据，请开盘后再试");
                    mActivity.back();
                    return true;
                }
                buildDataList();
                refreshFragment();
                Fusion.syncForceTTS("加载成功");
                return true;
            }

            @Override
            public boolean onFail(int errCode) {
                // Leaves the screen after a spoken network hint. dataList and statsData are left
                // as they were.
                isLoading = false;
                Fusion.syncForceTTS("加载失败，请检查网络");
                mActivity.back();
                return false;
            }

            @Override
            public void onCanceled() {
                // Only clears the flag, so a later fillListView with an empty dataList can start a
                // new load.
                isLoading = false;
            }
        });
    }

    /**
     * 构建数据列表
     */
    private void buildDataList() {
        // Row ids read by onDataItemClicked are 200 refresh, 100 limit-up, 101 limit-down, 102
        // consecutive boards, 103 turnover and 104 average price. Rows built without an id have no
        // click case.
        dataList.clear();
        dataList.add(new SimpleListItem(200, "刷新"));

        // Because the refresh row is added first, it remains even when statsData is null.
        if (statsData == null) return;

        dataList.add(new SimpleListItem(
                String.format("上涨：%d家", statsData.getRiseCount()),
                String.format("下跌：%d家，平盘：%d家", statsData.getFallCount(), statsData.getFlatCount())));
        dataList.add(new SimpleListItem(100, "涨停", statsData.getZdtZtc() + "家"));
        dataList.add(new SimpleListItem(101, "跌停", statsData.getZdtDtc() + "家"));
        dataList.add(new SimpleListItem(102,
                String.format("2连：%d家", statsData.getErLianBanCount()),
                String.format("3连：%d家，4连以上：%d家",
                        statsData.getSanLianBanCount(), statsData.getSiLianBanCount())));
        dataList.add(new SimpleListItem(
                "涨超5%：" + statsData.getUp5PctCount() + "家",
                "跌超5%：" + statsData.getDown5PctCount() + "家"));

        // 成交总额：较昨日 = 今日总额 - 昨日总额
        double todayYi = statsData.getTotalAmount() / 100000000.0;
        double yesterdayYi = statsData.getYesterdayTotalAmount() / 100000000.0;
        double changeYi = todayYi - yesterdayYi;
        double changePct = yesterdayYi > 0 ? (changeYi / yesterdayYi) * 100 : 0;
        String line1 = String.format("%.2f亿，较昨日%+.2f亿，%+.2f%%",
                todayYi, changeYi, changePct);
        // This is the spoken form, with words in place of signs. The example above reads as
        // 增加1000.00亿 and 增长百分之9.09.
        String line2 = String.format("成交总额：%.2f亿，较昨日%s%.2f亿，%s百分之%.2f",
                todayYi,
                changeYi >= 0 ? "增加" : "减少", Math.abs(changeYi),
                changePct >= 0 ? "增长" : "降低", Math.abs(changePct));
        dataList.add(new SimpleListItem(103, "成交总额", line1, "", line2));

        // 平均股价：标题为现价，line1 为涨跌额与涨跌幅，line2 为朗读文字
        String titleAvgPrice;
        String line1AvgPrice;
        String line2AvgPriceText = "";
        if (avgPriceStockData != null) {
            // f43 and f60 are divided by 100. For example, 1523 and 1500 give 15.23 and 15.00,
            // which is a change of 0.23 and 1.53%. When the previous value is 0 or missing, both
            // the change and the percentage are 0.
            double price = getDoubleValue(avgPriceStockData, "f43", 0) / 100.0;
            double pre = getDoubleValue(avgPriceStockData, "f60", 0) / 100.0;
            double change = pre > 0 ? price - pre : 0;
            double changePercent = pre > 0 ? (change / pre) * 100 : 0;
            String changeStr = String.format("涨跌额：%s%.2f", change >= 0 ? "+" : "", change);
            String percentStr = String.format("涨跌幅：%s%.2f%%", changePercent >= 0 ? "+" : "", changePercent);
            line1AvgPrice = changeStr + "，" + percentStr;
            // The spoken text pairs 正 or 负 with absolute values instead of the signs shown in
            // line1, and zero counts as 正.
            String upDownAmount = change >= 0 ? "正" : "负";
            String upDownPercent = changePercent >= 0 ? "正" : "负";
            line2AvgPriceText = String.format("平均股价，%.2f，涨跌额：%s%s，涨跌幅：%s%s",
                    price,
                    upDownAmount, String.format("%.2f", Math.abs(change)),
                    upDownPercent, String.format("%.2f%%", Math.abs(changePercent)));
            titleAvgPrice = String.format("平均股价：%.2f", price);
        } else {
            // Without the map the row is still added, with an empty title, a loading placeholder
            // and id 104.
            line1AvgPrice = "加载中...";
            titleAvgPrice = "";
        }
        dataList.add(new SimpleListItem(104, titleAvgPrice, line1AvgPrice, "", line2AvgPriceText));
        // Market caps are divided by 1e12 to express them in 万亿, so 100,000,000,000,000 shows as
        // 100.00.
        dataList.add(new SimpleListItem(
                String.format("总市值:%.2f万亿", statsData.getTotalMarketCap() / 1_000_000_000_000.0),
                String.format("流通市值:%.2f万亿", statsData.getTotalFloatMarketCap() / 1_000_000_000_000.0)));
        // The time row is omitted when the value is 0, which happens when the first index map was
        // null or lacked the field.
        if (statsData.getUpdateTime() > 0) {
            // Seconds times 1000 gives the milliseconds Date expects, and SimpleDateFormat formats
            // in the device's default time zone.
            long updateTimeMs = statsData.getUpdateTime() * 1000L;
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            dataList.add(new SimpleListItem("更新时间", sdf.format(new Date(updateTimeMs))));
        }
    }

    /**
     * Returns the default when the key is missing or the value is not a Number, so every call site
     * here turns such fields into 0. The map itself must be non-null.
     */
    private double getDoubleValue(Map<String, Object> data, String key, double defaultValue) {
        Object value = data.get(key);
        if (value instanceof Number) return ((Number) value).doubleValue();
        return defaultValue;
    }

    private int getIntValue(Map<String, Object> data, String key, int defaultValue) {
        Object value = data.get(key);
        // intValue drops any fraction, so 12.9 becomes 12.
        if (value instanceof Number) return ((Number) value).intValue();
        return defaultValue;
    }

    private long getLongValue(Map<String, Object> data, String key, long defaultValue) {
        Object value = data.get(key);
        if (value instanceof Number) return ((Number) value).longValue();
        return defaultValue;
    }

    @Override
    public void onDataItemClicked(BaseItem2 baseItem) {
        if (!(baseItem instanceof SimpleListItem)) return;
        // Items that are not a SimpleListItem are ignored, and ids with no case below do nothing.
        int itemId = ((SimpleListItem) baseItem).id;
        switch (itemId) {
            case 200:
                // Refresh reloads without checking isLoading and keeps the old rows until a new
                // load succeeds.
                loadMarketStatistics();
                break;
            case 100:
                // Each drill-down case speaks the enter string before navigating.
                Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                mActivity.enter(new MarketStockListFragment(mActivity, MarketStockListFragment.TYPE_LIMIT_UP, "涨停"));
                break;
            case 101:
                Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                mActivity.enter(new MarketStockListFragment(mActivity, MarketStockListFragment.TYPE_LIMIT_DOWN, "跌停"));
                break;
            case 102:
                Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                mActivity.enter(new MarketStockListFragment(mActivity, MarketStockListFragment.TYPE_CONSECUTIVE, "连板"));
                break;
            case 103:
                Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                mActivity.enter(new MarketTurnoverFragment(mActivity));
                break;
            case 104:
                // 进入平均股价详情
                Fusion.syncForceTTS(mActivity.getString(R.string.enter));
                // Opens the detail screen for the average-price code, with the arguments passed as
                // given.
                mActivity.enter(new StockDetailFragment(mActivity, 2, "800005", "平均股价", null, 47));
                break;
        }
    }
}

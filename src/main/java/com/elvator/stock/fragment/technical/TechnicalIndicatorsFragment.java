/*
 * Shows the technical indicators of one stock for a single trading day as a spoken list, and lets
 * the user move between days. It takes its day series from the constructor, from the linked K-line
 * activity, or from an async load. It keeps that series newest-first in allKLineData, and
 * currentIndex picks the day whose indicators (currentIndicators) fill a date header plus nine
 * indicator rows. Periods and parameters come from the config manager on every read. Edits and
 * resets are saved first and then recomputed over a chronologically reversed copy of the series.
 * Two-finger swipes, the date picker and the jump methods all change currentIndex, then refresh
 * currentIndicators, redraw the list and speak the new date. Tapping a row opens a K-line list
 * running from the shown day back, and a right fling opens that row's parameter menu.
 */
package com.elvator.stock.fragment.technical;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.MotionEvent;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeakManager;
import com.elvator.stock.DMStockKLineActivity;
import com.elvator.stock.R;
import com.elvator.stock.TechnicalIndicatorCalculator;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.bean.TechnicalIndicators;
import com.elvator.stock.fragment.stock.DMStockKLineListFragment;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;
import com.elvator.stock.utils.StringUtils;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * 技术指标页面
 * 显示：均线、最高点、最低点、成交量、KDJ、MACD、布林线、乖离率等
 * 支持双指上下滑动切换日期
 */
public class TechnicalIndicatorsFragment extends CommonListFragment implements TechIndicatorConfigHost {

    private static final String TAG = "TechnicalIndicatorsFrag";
    /**
     * Minimum vertical travel of the first pointer, in MotionEvent pixel units, before a
     * two-finger swipe switches the day.
     */
    private static final int DUAL_TOUCH_SLOP = 50; // 双指滑动阈值

    // 列表项ID常量
    public static final int ROW_MA = 0;
    /**
     * Row ids run from ROW_MA = 0 to ROW_RSI = 8 in display order. Each row's list position is its
     * id plus one because the date header sits at position 0, and onRightFling depends on that
     * offset.
     */
    public static final int ROW_HIGH = 1;
    public static final int ROW_LOW = 2;
    public static final int ROW_VOLUME = 3;
    public static final int ROW_KDJ = 4;
    public static final int ROW_MACD = 5;
    public static final int ROW_BOLL = 6;
    public static final int ROW_BIAS = 7;
    public static final int ROW_RSI = 8;

    
    /**
     * Read only in buildStockCode, where it picks the code prefix when emMarket is -1.
     */
    private int market;
    private String stockCode;
    private String stockName;
    /**
     * Together with classify, selects the decimal precision used by the price, MACD and percent
     * formatters.
     */
    private int emMarket;
    private boolean isMarketIndex;

    // 关联的KLineActivity，用于复用数据和通信
    private DMStockKLineActivity kLineActivity;

    private EmClassifyEnum classify;

    // 缓存的K线和指标数据
    private KLineNode node;

    /**
     * Indicators of the day at currentIndex. When this is null, the list shows only the date
     * header and a no-data row.
     */
    private TechnicalIndicators currentIndicators;
    
    // 所有K线数据，用于日期切换（按时间倒序：最新在前，适用于手势滑动）
    private List<KLineNode> allKLineData = new ArrayList<>();
    /**
     * Index into allKLineData where 0 is the newest day. Larger values are older days.
     */
    private int currentIndex = 0; // 当前显示的数据索引，按倒序索引

    // 双指触摸相关
    private float lastTouchX1;
    /**
     * Y of pointer 0 at the moment the second finger went down. Swipe distance is measured from
     * this baseline.
     */
    private float lastTouchY1;
    /**
     * Armed when a second finger lands and cleared after one day switch or when a finger lifts, so
     * each two-finger gesture moves at most one day.
     */
    private boolean isDualTouch = false;

    public TechnicalIndicatorsFragment(CommonListActivity activity, int market, String stockCode, String stockName,
                                       Integer emMarket, boolean isMarketIndex) {
        // Passing null for the activity, node and indicators leaves allKLineData empty, so
        // fillListView later loads daily data itself.
        this(activity, market, stockCode, stockName, emMarket, isMarketIndex, null, null, null, null);
    }

    public TechnicalIndicatorsFragment(CommonListActivity activity, int market, String stockCode, String stockName,
                                       Integer emMarket, boolean isMarketIndex, EmClassifyEnum classify) {
        // Same as the six-argument form, but keeps classify so prices are formatted with that
        // market precision.
        this(activity, market, stockCode, stockName, emMarket, isMarketIndex, null, null, null, classify);
    }

    /**
     * 构造函数
     * @param activity 当前Activity
     * @param market 市场代码
     * @param stockCode 股票代码
     * @param stockName 股票名称
     * @param emMarket 东财市场代码
     * @param isMarketIndex 是否市场指数
     * @param kLineActivity 关联的KLineActivity，可为null
     * @param node 当前选中的K线节点，可为null
     * @param currentIndicators 该K线节点对应的技术指标数据，可为null
     */
    public TechnicalIndicatorsFragment(CommonListActivity activity, int market, String stockCode, String stockName,
                                       Integer emMarket, boolean isMarketIndex, DMStockKLineActivity kLineActivity,
                                       KLineNode node, TechnicalIndicators currentIndicators) {
        // Delegates with a null classify, so formatting precision depends on emMarket alone.
        this(activity, market, stockCode, stockName, emMarket, isMarketIndex, kLineActivity, node, currentIndicators, null);
    }

    /**
     * 完整构造函数
     */
    public TechnicalIndicatorsFragment(CommonListActivity activity, int market, String stockCode, String stockName,
                                       Integer emMarket, boolean isMarketIndex, DMStockKLineActivity kLineActivity,
                                       KLineNode node, TechnicalIndicators currentIndicators, EmClassifyEnum classify) {
        super(activity);
        this.market = market;
        this.stockCode = stockCode;
        this.stockName = stockName;
        // A null emMarket becomes 1. The market-prefix branch in buildStockCode is therefore
        // reached only when a caller passes -1 explicitly.
        this.emMarket = emMarket != null ? emMarket : 1;
        this.isMarketIndex = isMarketIndex;
        this.kLineActivity = kLineActivity;
        this.classify = classify;

        // 有node和currentIndicators时，使用它们作为初始数据
        if (node != null && currentIndicators != null) {
            this.node = node;
            this.currentIndicators = currentIndicators;
            // 尝试获取完整的KLine数据列表，用于日期切换
            if (kLineActivity != null) {
                // With no activity, allKLineData stays empty here, and fillListView later wraps
                // the node in a one-element list.
                this.allKLineData = kLineActivity.getKLineDataList();
            }
            // 设置currentIndex：优先根据node日期在列表中定位
            currentIndex = 0;
            if (node.getDate() != null) {
                String nodeDate = node.getDate();
                for (int i = 0; i < allKLineData.size(); i++) {
                    if (nodeDate.equals(allKLineData.get(i).getDate())) {
                        currentIndex = i;
                        break;
                    }
                }
            }

            // With a non-default config, this recomputes the whole series and replaces the passed
            // currentIndicators with the node at currentIndex. With the default config, the passed
            // indicators are kept.
            recalcWithCustomConfigIfNeeded();
            return;
        }

        // 尝试从kLineActivity获取已有的K线数据
        if (kLineActivity != null && kLineActivity.getKLineDataList() != null
                && !kLineActivity.getKLineDataList().isEmpty()) {
            // Second path: no preselected indicators, so the activity's series is used and the day
            // is chosen by the node's date, or the newest day when there is no node.
            allKLineData = kLineActivity.getKLineDataList();
            // 如果有node信息，根据node设置currentIndex
            if (node != null && node.getDate() != null) {
                String nodeDate = node.getDate();
                currentIndex = 0;
                for (int i = 0; i < allKLineData.size(); i++) {
                    if (nodeDate.equals(allKLineData.get(i).getDate())) {
                        currentIndex = i;
                        break;
                    }
                }
            } else {
                currentIndex = 0;
            }
            // Must run before the recalculation so currentIndicators is set even when the config
            // is default and the recalculation returns early.
            updateCurrentIndicators();
            recalcWithCustomConfigIfNeeded();
            return;
        }
    }

    @Override
    public String getPromptText() {
        return "技术指标界面";
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        // Data is resolved lazily here when the constructor could not fill the series. Once
        // allKLineData is non-empty, later calls go straight to building the rows.
        if (allKLineData.isEmpty()) {
            // 第一种情况：有node和指标数据，直接使用
            if (node != null && currentIndicators != null) {
                // Wraps the lone node so currentIndex 0 is valid and the date header has a date.
                // Date switching then has only this one day.
                allKLineData = new ArrayList<>();
                allKLineData.add(node);
                currentIndex = 0;
                recalcWithCustomConfigIfNeeded();
            }
            // 第二种情况：没有node但有kLineActivity，尝试从KLineActivity获取已有数据
            else if (kLineActivity != null && kLineActivity.getKLineDataList() != null
                    && !kLineActivity.getKLineDataList().isEmpty()) {
                allKLineData = kLineActivity.getKLineDataList();
                currentIndex = 0;
                updateCurrentIndicators();
                recalcWithCustomConfigIfNeeded(); // 根据自定义配置重新计算指标
            }
            // 第三种情况：都没有，主动加载数据
            else {
                // Returns without adding any items. The async callback fills allKLineData and
                // calls refreshFragment, which runs this method again with data.
                loadDataFromKLineActivity();
                return;
            }
        }
        buildIndicatorList(list);
    }

    /**
     * 根据currentIndex更新当前显示的指标
     */
    private void updateCurrentIndicators() {
        // An out-of-range index yields null, which the list renders as the no-data row.
        if (currentIndex >= 0 && currentIndex < allKLineData.size()) {
            KLineNode kNode = allKLineData.get(currentIndex);
            currentIndicators = kNode.getIndicators();
        } else {
            currentIndicators = null;
        }
    }

    /**
     * 构建指标列表
     */
    private void buildIndicatorList(List<BaseItem2> list) {
        // 第一项：日期信息（CommandItem，点击打开日期选择）
        String dateStr = getCurrentDateLabel();
        // Command id -2 is what onCmdItemClicked checks to open the date picker.
        list.add(new CommandItem(-2, "技术指标", dateStr));

        KLineNode kNode = allKLineData.get(currentIndex);

        // 空数据提示
        if (currentIndicators == null) {
            list.add(new SimpleListItem("暂无数据"));
            return;
        }

        // 均线行
        list.add(buildMARow());

        // 最高点行
        list.add(buildHighRow());

        // 最低点行
        list.add(buildLowRow());

        // 成交量行
        list.add(buildVolumeRow());

        // KDJ行
        list.add(buildKDJRow());

        // MACD行
        list.add(buildMACDRow());

        // 布林线行
        list.add(buildBOLLRow());

        // 乖离率行
        list.add(buildBIASRow());

        // 相对强弱行
        list.add(buildRSIRow());
    }

    /**
     * 均线行：各均线值
     */
    private SimpleListItem buildMARow() {
        // Periods come from the current config, in config order. Periods without a computed value
        // are skipped. For example, periods {5,10,20} with no MA20 give "MA5:a, MA10:b". A null
        // period array gives an empty value text.
        TechIndicatorConfig config = getConfig();
        StringBuilder sb = new StringBuilder();
        if (config.maPeriods != null) {
            for (int period : config.maPeriods) {
                Double maValue = currentIndicators.getMAValue(period);
                if (maValue == null) continue;
                if (sb.length() > 0) sb.append(", ");
                sb.append("MA").append(period).append(":").append(format2f(maValue));
            }
        }
        return new SimpleListItem(ROW_MA, "均线", sb.toString(), "");
    }

    /**
     * 最高点行
     */
    private SimpleListItem buildHighRow() {
        StringBuilder sb = new StringBuilder();
        // The second argument chooses the configured high periods rather than the low periods.
        appendExtreme(sb, currentIndicators.getPeriodHighs(), true);
        SimpleListItem item = new SimpleListItem(ROW_HIGH, "最高点", sb.toString());
        item.descNum = "[n2]";
        return item;
    }

    /**
     * 最低点行
     */
    private SimpleListItem buildLowRow() {
        StringBuilder sb = new StringBuilder();
        appendExtreme(sb, currentIndicators.getPeriodLows(), false);
        SimpleListItem item = new SimpleListItem(ROW_LOW, "最低点", sb.toString());
        item.descNum = "[n2]";
        return item;
    }

    /**
     * 成交量行
     */
    private SimpleListItem buildVolumeRow() {
        TechIndicatorConfig config = getConfig();
        StringBuilder sb = new StringBuilder();
        
        // 当日成交量
        if (currentIndicators.getVolumeToday() != null) {
            // formatVolume returns an empty string for a volume of zero or less, so the label can
            // appear with no number after it.
            sb.append("当日: ").append(formatVolume(currentIndicators.getVolumeToday().doubleValue()));
        }
        
        // 各周期成交量均量
        if (config.volumePeriods != null) {
            for (int period : config.volumePeriods) {
                // Averages are formatted with the same 亿/万 scaling as the day's own volume and
                // joined after it with ", ".
                Double ma = currentIndicators.getVolumeMA(period);
                if (ma != null) {
                    if (sb.length() > 0) sb.append(", ");
                    sb.append(period).append("日: ").append(formatVolume(ma));
                }
            }
        }
        
        return new SimpleListItem(ROW_VOLUME, "成交均量", sb.toString(), "");
    }

    /**
     * KDJ行
     */
    private SimpleListItem buildKDJRow() {
        StringBuilder sb = new StringBuilder();
        // Each present value is printed at market precision and followed by a separator. Missing
        // values are skipped.
        if (currentIndicators.getK() != null) {
            sb.append("K:").append(format2f(currentIndicators.getK())).append(", ");
        }
        if (currentIndicators.getD() != null) {
            sb.append("D:").append(format2f(currentIndicators.getD())).append(", ");
        }
        if (currentIndicators.getJ() != null) {
            sb.append("J:").append(format2f(currentIndicators.getJ()));
        }
        
        return new SimpleListItem(ROW_KDJ, "KDJ", sb.toString(), "");
    }

    /**
     * MACD行
     */
    private SimpleListItem buildMACDRow() {
        StringBuilder sb = new StringBuilder();
        if (currentIndicators.getDif() != null) {
            // DIF, DEA and the histogram use format3f, which takes its decimal places from the
            // market ratio just as format2f does.
            sb.append("DIF:").append(format3f(currentIndicators.getDif())).append(", ");
        }
        if (currentIndicators.getDea() != null) {
            sb.append("DEA:").append(format3f(currentIndicators.getDea())).append(", ");
        }
        if (currentIndicators.getMacd() != null) {
            sb.append("MACD柱:").append(format3f(currentIndicators.getMacd()));
        }
        
        return new SimpleListItem(ROW_MACD, "MACD", sb.toString(), "");
    }

    /**
     * 布林线行
     */
    private SimpleListItem buildBOLLRow() {
        StringBuilder sb = new StringBuilder();
        if (currentIndicators.getBollUpper() != null) {
            // Upper, middle and lower bands are printed in that order at market precision.
            sb.append("上轨:").append(format2f(currentIndicators.getBollUpper())).append(", ");
        }
        if (currentIndicators.getBollMid() != null) {
            sb.append("中轨:").append(format2f(currentIndicators.getBollMid())).append(", ");
        }
        if (currentIndicators.getBollLower() != null) {
            sb.append("下轨:").append(format2f(currentIndicators.getBollLower()));
        }
        
        return new SimpleListItem(ROW_BOLL, "布林线", sb.toString(), "");
    }

    /**
     * 乖离率行
     */
    private SimpleListItem buildBIASRow() {
        TechIndicatorConfig config = getConfig();
        StringBuilder sb = new StringBuilder();
        // A second builder collects the spoken form. It joins entries with a full-width comma and
        // passes each formatted percent through StringUtils.spekPercent instead of reading the raw
        // "%" text.
        StringBuilder speakSb = new StringBuilder();
        if (config.biasPeriods != null) {
            for (int period : config.biasPeriods) {
                Double biasValue = currentIndicators.getBiasValue(period);
                if (biasValue == null) continue;
                String biasStr = formatPercent(biasValue);
                if (sb.length() > 0) sb.append(", ");
                sb.append("BIAS").append(period).append(":").append(biasStr);
                if (speakSb.length() > 0) speakSb.append("，");
                speakSb.append("BIAS").append(period).append(":").append(StringUtils.spekPercent(biasStr));
            }
        }
        // The fifth argument is the spoken text, prefixed with the row title so the title is heard
        // even though the display text is separate.
        return new SimpleListItem(ROW_BIAS, "乖离率", sb.toString(), "", "乖离率，" + speakSb.toString());
    }

    /**
     * 相对强弱行
     */
    private SimpleListItem buildRSIRow() {
        TechIndicatorConfig config = getConfig();
        StringBuilder sb = new StringBuilder();
        StringBuilder speakSb = new StringBuilder();
        if (config.rsiPeriods != null) {
            for (int period : config.rsiPeriods) {
                Double rsiValue = currentIndicators.getRsiValue(period);
                if (rsiValue == null) continue;
                // RSI always uses two decimals, unlike the price rows that follow market
                // precision. The same string is used for both display and speech.
                String rsiStr = String.format("%.2f", rsiValue);
                if (sb.length() > 0) sb.append(", ");
                sb.append("RSI").append(period).append(":").append(rsiStr);
                if (speakSb.length() > 0) speakSb.append("，");
                speakSb.append("RSI").append(period).append(":").append(rsiStr);
            }
        }
        return new SimpleListItem(ROW_RSI, "相对强弱", sb.toString(), "", "相对强弱，" + speakSb.toString());
    }

    /**
     * 格式化成交量
     */
    private String formatVolume(double volume) {
        // Scales the value for display. For example, 123456789 becomes "1.23亿", 56789 becomes
        // "5.68万", and 9999 becomes "9999". Zero or negative volumes give "".
        if (volume <= 0) return "";
        if (volume >= 100000000) {
            return String.format("%.2f亿", volume / 100000000);
        } else if (volume >= 10000) {
            return String.format("%.2f万", volume / 10000);
        }
        return String.format("%.0f", volume);
    }

    /**
     * 将最高/最低极值追加到 StringBuilder
     *
     * @param sb 目标 StringBuilder
     * @param extremes 极值 Map（null 表示无数据）
     * @param isHigh true 追加最高点，false 追加最低点
     */
    private void appendExtreme(StringBuilder sb,
            Map<Integer, TechnicalIndicators.ExtremeValue> extremes, boolean isHigh) {
        // A null or empty map produces the no-data text instead of an empty value.
        if (extremes == null || extremes.isEmpty()) {
            sb.append("暂无数据");
            return;
        }
        TechIndicatorConfig config = getConfig();
        boolean first = true;
        // Iterates the configured periods, not the map keys, so the output order follows the
        // config. Periods missing from the map are left out.
        for (int period : (isHigh ? config.highPeriods : config.lowPeriods)) {
            TechnicalIndicators.ExtremeValue extreme = extremes.get(period);
            if (extreme == null) continue;
            if (!first) sb.append("，");
            first = false;
            // Produces entries such as "N日:price" at market precision, joined with a full-width
            // comma.
            sb.append(period).append("日").append(":").append(format2f(extreme.getPrice()));
        }
    }

    /**
     * 按市场精度格式化数值
     */
    private String format2f(Double value) {
        if (value == null) {
            return "";
        }
        // The market data ratio is truncated to int and turned into a decimal-place count. For
        // example, if that count is 3, the value 1.5 prints as "1.500".
        int exchangeRate = (int) EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify);
        int decimalPlaces = EmMarketUtils.getDecimalPlaces(exchangeRate);
        String format = "%." + decimalPlaces + "f";
        return String.format(format, value);
    }

    /**
     * 按市场精度格式化数值（MACD用）
     */
    private String format3f(Double value) {
        if (value == null) {
            return "";
        }
        // Precision is derived from emMarket and classify, the same way as for prices.
        int exchangeRate = (int) EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify);
        int decimalPlaces = EmMarketUtils.getDecimalPlaces(exchangeRate);
        String format = "%." + decimalPlaces + "f";
        return String.format(format, value);
    }

    /**
     * 格式化百分比
     */
    private String formatPercent(Double value) {
        if (value == null) {
            return "";
        }
        int exchangeRate = (int) EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify);
        int decimalPlaces = EmMarketUtils.getDecimalPlaces(exchangeRate);
        // "%%" emits a literal percent sign after the number. With 2 decimals, 1.234 becomes
        // "1.23%". The value is printed as given and is not multiplied by 100.
        String format = "%." + decimalPlaces + "f%%";
        return String.format(format, value);
    }

    /**
     * 获取当前日期标签
     */
    private String getCurrentDateLabel() {
        // An out-of-range index gives an empty label rather than an exception.
        if (currentIndex < 0 || currentIndex >= allKLineData.size()) {
            return "";
        }
        KLineNode kNode = allKLineData.get(currentIndex);
        String label = "";
        // Index 0 is the newest day in the series, so only that day gets the "最新" prefix.
        if (currentIndex == 0) {
            label += "最新";
        }
        label += getDateStr(kNode.getDate());
        return label;
    }

    /**
     * 将日期字符串格式化为 yyyy-MM-dd 格式
     * 支持日期格式：yyyyMMdd、yyyyMMddHHmm、yyyyMMddHHmmss
     */
    private String getDateStr(String date) {
        // Strings shorter than 8 characters, and null, are returned unchanged.
        if (date == null || date.length() < 8) {
            return date;
        }
        // 提取年月日 yyyyMMdd -> yyyy-MM-dd
        String dateStr = date.substring(0, 4) + "-" + date.substring(4, 6) + "-" + date.substring(6, 8);
        // 如果有时间部分（HHmm 或 HHmmss）
        if (date.length() >= 12) {
            String timePart = date.substring(8, 10) + ":" + date.substring(10, 12);
            if (date.length() >= 14) {
                timePart += ":" + date.substring(12, 14);
            }
            dateStr += " " + timePart;
        }
        return dateStr;
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        if (item.cmdStrId == -2) {
            // With no days loaded, the picker is not opened, because it would have nothing to
            // list.
            if (allKLineData == null || allKLineData.isEmpty()) {
                return;
            }

            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            // The picker gets the whole newest-first series and this fragment, which it holds as
            // its host.
            TechDateSelectFragment fragment = new TechDateSelectFragment(mActivity, allKLineData, this);
            mActivity.enter(fragment);
        }
    }

    /**
     * 菜单项ID映射为指标名称
     */
    public static String getRowName(int rowId) {
        // Maps a row id to the name spoken in reset confirmations. Unknown ids give an empty name.
        switch (rowId) {
            case ROW_MA: return "均线";
            case ROW_HIGH: return "最高点";
            case ROW_LOW: return "最低点";
            case ROW_VOLUME: return "成交均量";
            case ROW_KDJ: return "KDJ";
            case ROW_MACD: return "MACD";
            case ROW_BOLL: return "布林线";
            case ROW_BIAS: return "乖离率";
            case ROW_RSI: return "RSI";
            default: return "";
        }
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        // Price-extreme rows and indicator rows route to separate openers. The header and the
        // no-data item have no matching id and are ignored.
        if (item instanceof SimpleListItem) {
            SimpleListItem listItem = (SimpleListItem) item;
            int id = listItem.id;
            switch (id) {
                case ROW_MA:
                case ROW_VOLUME:
                case ROW_KDJ:
                case ROW_MACD:
                case ROW_BOLL:
                case ROW_BIAS:
                case ROW_RSI:
                    openIndicatorKLineSelect(id);
                    break;
                case ROW_HIGH:
                case ROW_LOW:
                    openDailyKLineForExtreme(id);
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onRightFling() {
        // Positions 1 to 9 map to row ids 0 to 8. For example, position 5 gives row id 4, which is
        // ROW_KDJ. Position 0, the date header, opens nothing.
        int current = mActivity.getListView().getSelectedPosition();
        // 第一项是 CommandItem（日期），第二至第十项是 SimpleListItem（ROW_MA ~ ROW_RSI）
        if (current >= 1 && current <= 9) {
            int rowId = current - 1;
            openEditMenu(rowId);
        }
    }

    private void openEditMenu(int rowId) {
        // This fragment is passed for both callback parameters of the edit menu, so confirmations
        // and config changes come back here.
        TechnicalIndicatorsEditMenuFragment editMenu = new TechnicalIndicatorsEditMenuFragment(mActivity, this, this, rowId);
        mActivity.enter(editMenu);
    }

    /**
     * 在均量/均值进入K线列表
     */
    private void openIndicatorKLineSelect(int rowId) {
        // Uses the emMarket-based code unless emMarket is -1.
        String symbolCode = buildStockCode();
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // Copies the days from the shown day to the oldest. For example, with 100 days and
        // currentIndex 10, it copies 90 nodes, newest-first. The copy detaches the list from later
        // changes to allKLineData.
        List<KLineNode> subKLineData = new ArrayList<>(allKLineData.subList(currentIndex, allKLineData.size()));
        if (kLineActivity != null) {
            // 复用K线页面的切换
            DMStockKLineListFragment frag = new DMStockKLineListFragment(mActivity, symbolCode, rowId, classify, emMarket);
            // When linked to the K-line activity, the new list is registered as its display view
            // and inherits its K-line period. Otherwise the daily period is assumed.
            kLineActivity.setKLineDisplayView(frag);
            frag.initKLineData(subKLineData, kLineActivity.getKlineType(), DMStockKLineActivity.isMarketIndex(symbolCode));
            mActivity.enter(frag);
        } else {
            DMStockKLineListFragment frag = new DMStockKLineListFragment(mActivity, symbolCode, rowId, classify, emMarket);
            frag.initKLineData(subKLineData, R.string.kline_day, DMStockKLineActivity.isMarketIndex(symbolCode));
            mActivity.enter(frag);
        }
    }

    /**
     * 在最高点/最低点进入K线列表
     */
    private void openDailyKLineForExtreme(int rowId) {
        String symbolCode = buildStockCode();
        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // Same slice as for the indicator rows: from the shown day back to the oldest.
        List<KLineNode> subKLineData = new ArrayList<>(allKLineData.subList(currentIndex, allKLineData.size()));
        if (kLineActivity != null) {
            // 复用K线页面的切换
            DMStockKLineListFragment frag = new DMStockKLineListFragment(mActivity, symbolCode, rowId, classify, emMarket);
            kLineActivity.setKLineDisplayView(frag);
            frag.initKLineData(subKLineData, kLineActivity.getKlineType(), DMStockKLineActivity.isMarketIndex(symbolCode));
            mActivity.enter(frag);
        } else {
            DMStockKLineListFragment frag = new DMStockKLineListFragment(mActivity, symbolCode, rowId, classify, emMarket);
            frag.initKLineData(subKLineData, R.string.kline_day, DMStockKLineActivity.isMarketIndex(symbolCode));
            mActivity.enter(frag);
        }
    }

    /**
     * 打开定点K线切换页面，显示最高点/最低点对应的K线列表
     */
    private void openKLineListForExtreme(int rowId) {
        // Chooses the high or low map from the shown day's indicators.
        boolean isHigh = (rowId == ROW_HIGH);
        Map<Integer, TechnicalIndicators.ExtremeValue> extremes =
                isHigh ? currentIndicators.getPeriodHighs() : currentIndicators.getPeriodLows();

        if (extremes == null || extremes.isEmpty()) {
            Fusion.syncForceTTS("暂无数据");
            return;
        }

        // 按配置的周期顺序取第一个极值日期
        TechIndicatorConfig config = getConfig();
        String earliestExtremeDate = null;
        // Takes the date of the first configured period that has a dated extreme. For example,
        // with high periods {5,20} and no date for 5, the 20-day extreme's date is used.
        for (int period : (isHigh ? config.highPeriods : config.lowPeriods)) {
            TechnicalIndicators.ExtremeValue extreme = extremes.get(period);
            if (extreme != null && extreme.getDate() != null) {
                earliestExtremeDate = extreme.getDate();
                break;
            }
        }
        if (earliestExtremeDate == null) {
            Fusion.syncForceTTS("暂无极值日期数据");
            return;
        }

        Fusion.syncForceTTS(mActivity.getString(R.string.enter));
        // The popup receives the full series, the extreme's date and a row title, so it can
        // position itself on that date.
        KLineListPopupFragment frag = new KLineListPopupFragment(mActivity, allKLineData, earliestExtremeDate, isHigh ? "最高点" : "最低点", this);
        mActivity.enter(frag);
    }

    @Override
    public void confirmResetSpecificConfig(int rowId) {
        // The confirmation is spoken before the reset, so speech starts while the recalculation
        // runs.
        Fusion.syncForceTTS("已恢复" + getRowName(rowId) + "默认参数");
        resetSpecificIndicatorConfig(rowId);
    }

    @Override
    public void confirmResetConfig() {
        Fusion.syncForceTTS("已恢复默认参数");
        resetConfigAndRecalc();
    }

    // 接口方法实现
    @Override
    public void recalcWithConfig() {
        // With no days there is nothing to compute. Unlike recalcWithCustomConfigIfNeeded, this
        // runs for default configs too and redraws the list.
        if (allKLineData.isEmpty()) return;
        
        // allKLineData是按时间倒序存储，计算指标需要时间正序，所以临时反转
        List<KLineNode> reversedData = new ArrayList<>(allKLineData);
        Collections.reverse(reversedData);
        
        TechIndicatorConfig config = getConfig();
        TechnicalIndicatorCalculator.calculateAllCustom(
                reversedData,
                config.maPeriods,
                config.kdjN, config.kdjK, config.kdjD,
                config.macdShort, config.macdLong, config.macdDea,
                config.bollN, config.bollK,
                config.biasPeriods,
                config.rsiPeriods,
                config.volumePeriods,
                config.highPeriods,
                config.lowPeriods
        );
        // 同步回原列表（反转后的数据已有指标）
        int size = reversedData.size();
        // Index i of the newest-first list corresponds to size-1-i of the reversed copy. For
        // example, with 3 days, i=0 (newest) takes reversed index 2.
        for (int i = 0; i < allKLineData.size() && i < size; i++) {
            allKLineData.get(i).setIndicators(reversedData.get(size - 1 - i).getIndicators());
        }
        // Re-reads the shown day's indicators so the rebuilt rows use the new values.
        updateCurrentIndicators();
        refreshFragment();
    }

    @Override
    public TechIndicatorConfig getConfig() {
        // Read fresh on every call, so each row and each recalculation reflects the last saved
        // config.
        return TechIndicatorConfigManager.getInstance(mActivity).getConfig();
    }

    @Override
    public void saveConfig(TechIndicatorConfig config) {
        TechIndicatorConfigManager.getInstance(mActivity).saveConfig(config);
    }

    public int[] getVolumePeriods() {
        return getConfig().volumePeriods;
    }

    public void setVolumePeriods(int[] volumePeriods) {
        // Updates only the volume periods, saves them, then recomputes the series and redraws.
        TechIndicatorConfig config = getConfig();
        config.volumePeriods = volumePeriods;
        saveConfig(config);
        recalcWithConfig();
    }

    /**
     * Only the fields of the given row are restored. Other fields stay untouched, and an unknown
     * row id leaves the config unchanged.
     */
    public void resetSpecificConfig(TechIndicatorConfig config, int rowId) {
        switch (rowId) {
            case ROW_MA:
                // Default arrays are cloned so later edits to the config's array elements cannot
                // change the shared default constants.
                config.maPeriods = TechIndicatorConfig.DEFAULT_MA_PERIODS.clone();
                break;
            case ROW_HIGH:
                config.highPeriods = TechIndicatorConfig.DEFAULT_HIGH_PERIODS.clone();
                break;
            case ROW_LOW:
                config.lowPeriods = TechIndicatorConfig.DEFAULT_LOW_PERIODS.clone();
                break;
            case ROW_VOLUME:
                config.volumePeriods = TechIndicatorConfig.DEFAULT_VOLUME_PERIODS.clone();
                break;
            case ROW_KDJ:
                config.kdjN = TechIndicatorConfig.DEFAULT_KDJ_N;
                config.kdjK = TechIndicatorConfig.DEFAULT_KDJ_K;
                config.kdjD = TechIndicatorConfig.DEFAULT_KDJ_D;
                break;
            case ROW_MACD:
                config.macdShort = TechIndicatorConfig.DEFAULT_MACD_SHORT;
                config.macdLong = TechIndicatorConfig.DEFAULT_MACD_LONG;
                config.macdDea = TechIndicatorConfig.DEFAULT_MACD_DEA;
                break;
            case ROW_BOLL:
                config.bollN = TechIndicatorConfig.DEFAULT_BOLL_N;
                config.bollK = TechIndicatorConfig.DEFAULT_BOLL_K;
                break;
            case ROW_BIAS:
                config.biasPeriods = TechIndicatorConfig.DEFAULT_BIAS_PERIODS.clone();
                break;
            case ROW_RSI:
                config.rsiPeriods = TechIndicatorConfig.DEFAULT_RSI_PERIODS.clone();
                break;
        }
    }

    public void resetSpecificIndicatorConfig(int rowId) {
        TechIndicatorConfig config = getConfig();
        // The order is reset, save, then recalculate. The recalculation reads the config back
        // through getConfig, so it must see the saved values.
        resetSpecificConfig(config, rowId);
        saveConfig(config);
        recalcWithConfig();
    }

    public void resetConfigAndRecalc() {
        // A freshly constructed config is taken as the default set for every indicator.
        TechIndicatorConfig defaultConfig = new TechIndicatorConfig();
        saveConfig(defaultConfig);
        recalcWithConfig();
    }

    /**
     * 处理双指触摸事件
     */
    public boolean handleDualTouchEvent(MotionEvent event) {
        // Tracks only pointer 0's vertical position relative to where it was when the second
        // finger landed. The horizontal position is not used.
        int action = event.getActionMasked();
        
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
                // 第二个手指按下，进入双指模式
                if (event.getPointerCount() == 2) {
                    isDualTouch = true;
                    lastTouchY1 = event.getY(0);
                }
                break;
                
            case MotionEvent.ACTION_MOVE:
                if (isDualTouch && event.getPointerCount() == 2) {
                    // 双指滑动，检测垂直方向
                    float currentY1 = event.getY(0);
                    // Positive deltaY means the first finger moved down the screen.
                    float deltaY = currentY1 - lastTouchY1;
                    
                    // For example, a baseline of 300 and a current Y of 360 give deltaY 60, which
                    // exceeds 50 and switches to the older day. A travel of 40 does nothing yet.
                    if (Math.abs(deltaY) > DUAL_TOUCH_SLOP) {
                        // Down moves to an older day and up moves to a newer one. The flag is then
                        // cleared, so the gesture must be re-armed by a new second finger before
                        // it can switch again.
                        if (deltaY > 0) {
                            // 双指向下滑动，切换到前一天（索引增大）
                            switchToPreviousDay();
                        } else {
                            // 双指向上滑动，切换到后一天（索引减小）
                            switchToNextDay();
                        }
                        // 重置触摸状态，防止连续触发
                        isDualTouch = false;
                    }
                }
                break;
                
            case MotionEvent.ACTION_POINTER_UP:
                // 抬起一个手指，退出双指模式
                isDualTouch = false;
                break;
        }
        
        // Always reports the event as consumed, whatever the action.
        return true;
    }

    /**
     * 切换到后一天
     */
    private void switchToNextDay() {
        // Index 0 is the newest day, so moving to the next day decrements the index until it
        // reaches 0. At 0 the user hears a boundary message.
        if (currentIndex > 0) {
            currentIndex--;
            updateCurrentIndicators();
            refreshFragment();
            speakCurrentDate();
        } else {
            SpeakManager.getInstance().speakPriorityDefault("已是最后一天");
        }
    }

    /**
     * 切换到前一天
     */
    private void switchToPreviousDay() {
        // Moving to an older day increments the index up to size-1. At that end the user hears a
        // boundary message.
        if (currentIndex < allKLineData.size() - 1) {
            currentIndex++;
            updateCurrentIndicators();
            refreshFragment();
            speakCurrentDate();
        } else {
            SpeakManager.getInstance().speakPriorityDefault("已是第一天");
        }
    }

    /**
     * 播报当前日期
     */
    private void speakCurrentDate() {
        if (currentIndex >= 0 && currentIndex < allKLineData.size()) {
            KLineNode kNode = allKLineData.get(currentIndex);
            // Builds the spoken date from the node's year, month and day fields, and prefixes "今日"
            // only for index 0.
            String dateText = (currentIndex == 0 ? "今日" : "") + kNode.getYear() + "年" + kNode.getMonth() + "月" + kNode.getDay() + "日";
            SpeakManager.getInstance().speakPriorityDefault(dateText);
        }
    }

    /**
     * 根据K线数据跳转到指定日期
     * 
     * @param date 日期字符串，格式：yyyyMMdd 或 yyyyMMddHHmm 或 yyyyMMddHHmmss
     */
    public void jumpToDate(String date) {
        // 去掉日期中可能存在的分隔符
        String cleanDate = date.replaceAll("-", "").replaceAll(" ", "").replaceAll(":", "");
        // The input has its '-', space and ':' removed, so a value such as "yyyy-MM-dd HH:mm"
        // becomes "yyyyMMddHHmm". It must then equal a node date exactly, so a date-only input
        // does not match a node whose date includes a time.
        for (int i = 0; i < allKLineData.size(); i++) {
            if (allKLineData.get(i).getDate().equals(cleanDate)) {
                currentIndex = i;
                updateCurrentIndicators();
                refreshFragment();
                speakCurrentDate();
                return;
            }
        }
        // Only reached when no day matches, in which case currentIndex and the list are left as
        // they were.
        Fusion.syncForceTTS("未找到该日期数据");
    }

    /**
     * 根据K线节点跳转到对应日期
     */
    public void jumpToKLineNode(KLineNode klineNode) {
        // Matches by exact date string. If nothing matches, it returns with no speech and no
        // change.
        for (int i = 0; i < allKLineData.size(); i++) {
            if (allKLineData.get(i).getDate().equals(klineNode.getDate())) {
                currentIndex = i;
                updateCurrentIndicators();
                refreshFragment();
                speakCurrentDate();
                return;
            }
        }
    }

    public List<KLineNode> getAllKLineData() {
        // Returns the fragment's own list reference, so changes made by callers affect the days
        // this page shows.
        return allKLineData;
    }

    /**
     * 配置不是默认参数时，按自定义参数重新计算指标
     */
    private void recalcWithCustomConfigIfNeeded() {
        // Runs during setup paths, before the list is built, so it does not call refreshFragment.
        // A null or default config keeps the indicators already on the nodes.
        TechIndicatorConfig config = getConfig();
        if (config == null || config.isDefault()) {
            return;
        }

        if (allKLineData == null || allKLineData.isEmpty()) {
            return;
        }

        // Same reverse, calculate and copy-back scheme as recalcWithConfig: chronological order
        // for the calculator, newest-first for the list.
        List<KLineNode> reversed = new ArrayList<>(allKLineData);
        Collections.reverse(reversed);
        TechnicalIndicatorCalculator.calculateAllCustom(reversed,
                config.maPeriods, config.kdjN, config.kdjK, config.kdjD,
                config.macdShort, config.macdLong, config.macdDea,
                config.bollN, config.bollK, config.biasPeriods, config.rsiPeriods,
                config.volumePeriods, config.highPeriods, config.lowPeriods);
        int size = reversed.size();
        for (int i = 0; i < allKLineData.size() && i < size; i++) {
            allKLineData.get(i).setIndicators(reversed.get(size - 1 - i).getIndicators());
        }
        updateCurrentIndicators();
    }

    /**
     * 构建股票代码，优先使用emMarket进行构建
     */
    private String buildStockCode() {
        // Produces "emMarket.stockCode", for example 1 and "600000" give "1.600000". The prefix
        // form is built only when emMarket is -1.
        if (emMarket != -1) {
            return emMarket + "." + stockCode;
        }
        // 根据市场类型构建股票代码
        String symbolCode = "sh" + stockCode;
        // market 5 gives the "bj" prefix, 2 gives "sz", and every other value keeps "sh".
        if (market == 5) {
            symbolCode = "bj" + stockCode; // 北交所
        } else if (market == 2) {
            symbolCode = "sz" + stockCode; // 深证
        }
        return symbolCode;
    }

    private void loadDataFromKLineActivity() {
        final String symbolCode = buildStockCode();
        // Loads daily data asynchronously for this code. Exactly one of the three callbacks is
        // expected to update the page.
        DMStockKLineActivity.asyncLoadDailyKLineIndicators(
                mActivity, symbolCode,
                new DMStockKLineActivity.OnDailyKLineLoadedListener() {
                    @Override
                    public void onLoaded(List<KLineNode> klineData) {
                        // Replaces the series with the loaded days, shows the newest day and
                        // applies any custom config before redrawing.
                        allKLineData = klineData;
                        currentIndex = 0;
                        updateCurrentIndicators();
                        recalcWithCustomConfigIfNeeded();
                        refreshFragment();
                        Fusion.syncForceTTS("加载成功");

                        // 首次进入时播报提示
                        SharedPreferences sp = mActivity.getSharedPreferences("swipe_prompt_prefs", Context.MODE_PRIVATE);
                        // A SharedPreferences flag makes the right-fling hint speak only on the
                        // first successful load, until the app's preferences are cleared.
                        boolean promptShown = sp.getBoolean("tech_indicators_prompt_shown", false);
                        if (!promptShown) {
                            sp.edit().putBoolean("tech_indicators_prompt_shown", true).apply();
                            Fusion.syncForceTTS("，" + "选择一个指标右滑打开参数设置");
                        }
                    }

                    @Override
                    public void onEmpty() {
                        // On empty or failed loads, the page speaks the reason and leaves, because
                        // there are no days to show.
                        Fusion.syncTTS("没有数据");
                        mActivity.back();
                    }

                    @Override
                    public void onFailed() {
                        Fusion.syncTTS("加载失败");
                        mActivity.back();
                    }
                });
    }
}

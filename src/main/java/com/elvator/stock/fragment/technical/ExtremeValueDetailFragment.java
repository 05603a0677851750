/*
 * Shows the per-period highest or lowest prices stored on one K-line node's technical indicators.
 * The construction-time row ID decides which of the two period maps is used. The list order and
 * the set of periods come from the indicator config. Each row carries its period as its ID, so a
 * click can look up that period's extreme date. The click then opens a K-line popup around that
 * date, built from the full K-line list that was passed in.
 */
package com.elvator.stock.fragment.technical;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.bean.KLineNode;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.stock.bean.TechnicalIndicators;
import com.elvator.stock.utils.EmClassifyEnum;
import com.elvator.stock.utils.EmMarketUtils;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;
import java.util.Map;

/**
 * 极值明细Fragment
 * 显示指定最高点或最低点的详细数据，包括周期、数值、日期
 */
public class ExtremeValueDetailFragment extends CommonListFragment {

    /** 当前K线节点 */
    private KLineNode kLineNode;
    /** 行ID：1=最高点，其他为最低点 */
    private int rowId;
    /** 是否为最高点（true=最高点，false=最低点） */
    private boolean isHigh;
    /** 指标配置 */
    private TechIndicatorConfig config;
    /** 所有K线数据列表（用于日期跳转） */
    private List<KLineNode> allKLineData;
    /** 市场代码 */
    private int emMarket;
    /** 证券分类枚举 */
    private EmClassifyEnum classify;
    /** 极值数据Map：key=period, value=ExtremeValue */
    private Map<Integer, TechnicalIndicators.ExtremeValue> extremes;

    public ExtremeValueDetailFragment(CommonListActivity mActivity, KLineNode kLineNode, int rowId,
                                       TechIndicatorConfig config, List<KLineNode> allKLineData,
                                       int emMarket, EmClassifyEnum classify) {
        super(mActivity);
        this.kLineNode = kLineNode;
        this.rowId = rowId;
        // Only a row ID equal to ROW_HIGH selects highs; every other row ID selects lows.
        this.isHigh = (rowId == TechnicalIndicatorsFragment.ROW_HIGH);
        this.config = config;
        this.allKLineData = allKLineData;
        this.emMarket = emMarket;
        this.classify = classify;

        TechnicalIndicators indicators = kLineNode.getIndicators();
        // The map is picked once here, so fillListView and onDataItemClicked always read the same
        // high or low map.
        this.extremes = isHigh ? indicators.getPeriodHighs() : indicators.getPeriodLows();
    }

    public ExtremeValueDetailFragment(CommonListActivity mActivity, KLineNode kLineNode, int rowId,
                                       TechIndicatorConfig config, List<KLineNode> allKLineData) {
        // This shorter constructor uses market code 1 and a null classify, and these feed the
        // decimal-place lookup used for price formatting.
        this(mActivity, kLineNode, rowId, config, allKLineData, 1, null);
    }

    private String formatDate(String dateStr) {
        // Inserts hyphens after the first 4 and 6 characters and drops anything past the eighth.
        // Null or shorter strings are returned unchanged.
        if (dateStr == null || dateStr.length() < 8) return dateStr;
        return dateStr.substring(0, 4) + "-" + dateStr.substring(4, 6) + "-" + dateStr.substring(6, 8);
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        if (extremes == null || extremes.isEmpty()) {
            listItems.add(new SimpleListItem("暂无数据"));
            return;
        }
        String label = isHigh ? "最高" : "最低";
        // Rows follow the configured period array order. The map's own iteration order is not
        // used.
        int[] displayPeriods = isHigh ? config.highPeriods : config.lowPeriods;
        int count = displayPeriods.length;
        for (int i = 0; i < count; i++) {
            int p = displayPeriods[i];
            TechnicalIndicators.ExtremeValue value = extremes.get(p);
            // A configured period with no computed extreme is skipped rather than shown empty.
            if (value == null) continue;
            String periodLabel = p + "日" + label;
            // The precision comes from the market's data ratio. If getDecimalPlaces returns 2, the
            // pattern is "%.2f" and a price of 12.3 prints as 12.30.
            String priceStr = String.format("%." + EmMarketUtils.getDecimalPlaces(
                    EmMarketUtils.getEmMarketStockDataRatio(emMarket, classify)) + "f", value.getPrice());
            String dateStr = formatDate(value.getDate());
            // The period is stored as the item ID so onDataItemClicked can read it back and look
            // up the same map entry.
            SimpleListItem item = new SimpleListItem(p, periodLabel, priceStr, dateStr);
            item.descNum = "[n2]";
            listItems.add(item);
        }
    }

    @Override
    public String getPromptText() {
        return isHigh ? "最高点明细" : "最低点明细";
    }

    @Override
    public void onDataItemClicked(BaseItem2 item) {
        if (!(item instanceof SimpleListItem)) return;
        SimpleListItem simpleItem = (SimpleListItem) item;
        int period = simpleItem.id;  // 使用id字段存储周期
        // Items without a positive period, such as the placeholder row for no data, are ignored.
        if (period <= 0) return;
        if (extremes == null) return;

        TechnicalIndicators.ExtremeValue value = extremes.get(period);
        if (value != null && value.getDate() != null) {
            String levelText = isHigh ? "最高点" : "最低点";
            // The callback passed here calls mActivity.back() when the popup's isBackConfirm runs
            // it.
            KLineListPopupFragment popup = new KLineListPopupFragment(mActivity, allKLineData, value.getDate(),
                    period + "日" + levelText, null, () -> mActivity.back());
            Fusion.syncForceTTS(mActivity.getString(R.string.enter));
            mActivity.enter(popup);
        } else {
            // Reached when the period has no extreme or the extreme has no date. The user hears a
            // message and no popup opens.
            Fusion.syncForceTTS("暂无极值日期数据");
        }
    }
}

/*
 * Shows settlement totals folded into day, month or year rows and lets the user drill down through
 * them. The static loadSettlements runs the folded query when folding is enabled and, through
 * openSettlements, opens a new instance for a non-empty result. In every other case it hands false
 * to the caller's RefreshRequestHandler. The folding level is read once from the first row's date
 * text. Clicking a day row queries that day's settlements and opens SettlementListFragment.
 * Clicking a month or year row reloads the folded view for that span, with the same filters
 * carried into each deeper query.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.CountDateSettlementEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.FoldingType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class FoldingStatisticsFragment extends CommonListFragment {

    /**
     * Rows in list order; each row's list index is also its CommandItem id, which onCmdItemClicked
     * uses to index back into this list.
     */
    private final List<CountDateSettlementEntity> settlements;
    private final Long startTime;
    private final Long endTime;
    private final Boolean settledState;
    private final Float minAmount;
    private final Float maxAmount;
    private final Integer categoryId;
    private final Integer targetId;

    /**
     * 按时间进行了折叠
     */
    private final FoldingType foldingType;

    /**
     * settlements must hold at least one row, since the folding level is read from element 0;
     * openSettlements only builds this fragment for a non-empty result.
     */
    public FoldingStatisticsFragment(CommonListActivity activity, List<CountDateSettlementEntity> settlements, Long startTime, Long endTime, Float minAmount, Float maxAmount, Integer targetId, Integer categoryId, Boolean settledState) {
        super(activity);
        this.settlements = settlements;
        this.startTime = startTime;
        this.endTime = endTime;
        this.settledState = settledState;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.categoryId = categoryId;
        this.targetId = targetId;
        final String dateStr = settlements.get(0).dateStr;
        // A day label contains both 月 and 日, so 日 must be tested first; a label containing neither
        // is taken as a year.
        if (dateStr.contains("日")) {
            foldingType = com.elvator.financial.enums.FoldingType.DAY;
        } else if (dateStr.contains("月")) {
            foldingType = com.elvator.financial.enums.FoldingType.MONTH;
        } else {
            foldingType = com.elvator.financial.enums.FoldingType.YEAY;
        }
    }

    /**
     * When folding is off the query never runs and callback receives false at once; otherwise
     * callback is reached only through openSettlements, when the folded result is empty.
     */
    public static void loadSettlements(CommonListActivity activity, Long startTime, Long endTime, Float minAmount, Float maxAmount, Integer targetId, Integer categoryId, Boolean settledState, RefreshRequestHandler callback) {
        if (DatabaseManager.getInstance().isBillFoldingEnabled()) {
            DatabaseManager.getInstance().queryCountDateSettlementsAsync(startTime, endTime, minAmount, maxAmount, targetId, categoryId, settledState, result -> FoldingStatisticsFragment.openSettlements(callback, activity, startTime, endTime, minAmount, maxAmount, targetId, categoryId, settledState, result));
        } else {
            callback.onRefreshRequest(false);
        }
    }

    /**
     * 重新载入这个界面(更新日期范围)
     *
     * @param startTime 开始时间
     * @param endTime   结束时间
     */
    private void reload(Long startTime, Long endTime) {
        // Every filter is kept. The handler's argument is ignored.
        loadSettlements(mActivity, startTime, endTime, minAmount, maxAmount, targetId, categoryId, settledState, o -> queryDetails(startTime, endTime, o));
    }

    /**
     * A non-empty result is pushed as a new fragment level that carries the same time range and
     * filters forward.
     */
    private static void openSettlements(RefreshRequestHandler callback, CommonListActivity activity, Long startTime, Long endTime, Float minAmount, Float maxAmount, Integer targetId, Integer categoryId, Boolean settledState, List result) {
        if (Fusion.isEmpty(result))
            callback.onRefreshRequest(false);
        else
            activity.enter(new FoldingStatisticsFragment(activity, result, startTime, endTime, minAmount, maxAmount, targetId, categoryId, settledState));
    }

    /**
     * An empty detail result is spoken aloud instead of opening an empty list; settledState is
     * passed on to SettlementListFragment.
     */
    private void openDetail(List detail) {
        if (Fusion.isEmpty(detail)) {
            Fusion.syncTTS("没有相关结算");
        } else {
            mActivity.enter(new SettlementListFragment(mActivity, detail, settledState));
        }
    }

    private void queryDetails(Long startTime, Long endTime, Object o) {
        // findInfos takes the two ids in the other order than summarizeByDay.
        DatabaseManager.getInstance().querySettlementInfosFilteredAsync(startTime, endTime, minAmount, maxAmount, categoryId, targetId, settledState, result -> openDetail(result));
    }

    @Override
    public void fillListView(List<BaseItem2> listItems) {
        // Row text depends on settledState: null shows unsettled, settled and combined figures,
        // true shows only settled ones, false only unsettled ones. With 2 unsettled records of
        // 10.50 and 3 settled of 4.50, the null case reports a combined 5 records and 15.00.
        for (int i = 0; i < settlements.size(); i++) {
            CountDateSettlementEntity settlementEntity = settlements.get(i);
            if (settledState == null) {
                listItems.add(new CommandItem(i, String.format("%s，%d笔待结算，共%.2f元，共%s次，%d笔已结算，共%.2f元，共%s次，总计%d笔，%.2f元，共%s次；",
                        settlementEntity.dateStr,
                        settlementEntity.unsettledCount, settlementEntity.unsettledMoney, DialogHelper.formatAmount(settlementEntity.unsettledNum),
                        settlementEntity.settledCount, settlementEntity.settledMoney, DialogHelper.formatAmount(settlementEntity.settledNum),
                        settlementEntity.settledCount + settlementEntity.unsettledCount,
                        settlementEntity.settledMoney + settlementEntity.unsettledMoney,
                        DialogHelper.formatAmount(settlementEntity.settledNum + settlementEntity.unsettledNum))));
            } else if (settledState) {
                listItems.add(new CommandItem(i, String.format("%s，共%d笔，共%.2f元，共%s次；",
                        settlementEntity.dateStr, settlementEntity.settledCount, settlementEntity.settledMoney, DialogHelper.formatAmount(settlementEntity.settledNum))));
            } else {
                listItems.add(new CommandItem(i, String.format("%s，共%d笔，共%.2f元，共%s次；",
                        settlementEntity.dateStr, settlementEntity.unsettledCount, settlementEntity.unsettledMoney, DialogHelper.formatAmount(settlementEntity.unsettledNum))));
            }
        }
    }

    @Override
    public String getPromptText() {
        if (foldingType == com.elvator.financial.enums.FoldingType.DAY) {
            return "按日统计界面";
        } else if (foldingType == com.elvator.financial.enums.FoldingType.MONTH) {
            return "按月统计界面";
        } else {
            return "按年统计界面";
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        final CountDateSettlementEntity entity = settlements.get(item.cmdStrId);
        final String dateStr = entity.dateStr;
        if (foldingType == com.elvator.financial.enums.FoldingType.DAY) {
            // Day labels are parsed by position: four year digits, one separator character, the
            // month up to 月 and the day between 月 and 日; a label that breaks this layout makes
            // substring or valueOf throw.
            final int year = Integer.valueOf(dateStr.substring(0, 4));
            final int month = Integer.valueOf(dateStr.substring(5, dateStr.indexOf("月")));
            final int day = Integer.valueOf(dateStr.substring(dateStr.indexOf("月") + 1, dateStr.indexOf("日")));
            final Calendar start = DateFormatter.createCalendar(year, month, day);
            final Calendar end = DateFormatter.createCalendar(year, month, day);
            // end is a separate calendar moved one day past start, so the detail query covers just
            // the clicked day.
            end.add(Calendar.DAY_OF_MONTH, 1);
            queryDetails(start.getTimeInMillis(), end.getTimeInMillis(), null);
        } else {
            final Calendar start;
            final Calendar end;
            final int year = Integer.valueOf(dateStr.substring(0, 4));
            // Year labels carry no month, so the span starts at month 1 and end is moved a full
            // year; month rows move end by one month.
            final int month = foldingType == com.elvator.financial.enums.FoldingType.MONTH ? Integer.valueOf(dateStr.substring(5, dateStr.indexOf("月"))) : 1;
            start = DateFormatter.createCalendar(year, month, 1);
            end = DateFormatter.createCalendar(year, month, 1);
            if (foldingType == com.elvator.financial.enums.FoldingType.MONTH) {
                end.add(Calendar.MONTH, 1);
            } else {
                end.add(Calendar.YEAR, 1);
            }
            // If this narrower folded query is off or returns nothing, reloadForRange retries the
            // same span through reload, whose handler then opens the plain settlement list for it.
            loadSettlements(mActivity, start.getTimeInMillis(), end.getTimeInMillis(), minAmount, maxAmount, targetId, categoryId, settledState, o -> reloadForRange(start, end, o));
        }
    }

    /**
     * Converts the two calendars to epoch milliseconds for reload.
     */
    private void reloadForRange(Calendar start, Calendar end, Object o) {
        reload(start.getTimeInMillis(), end.getTimeInMillis());
    }
}

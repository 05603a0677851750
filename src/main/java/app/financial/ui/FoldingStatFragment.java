/*
 * Shows revenue and expenditure totals grouped by day, month or year for a fixed filter, and lets
 * the user drill down. openStatistics is the entry: when bill folding is enabled it queries
 * grouped totals and opens this fragment. If folding is disabled or the result is empty, it calls
 * the handler with FALSE instead. Each page keeps the full filter, so clicking a month or year row
 * runs openStatistics again over that period, and its fallback loads the plain record list.
 * Clicking a day row loads the records directly, and a non-empty list opens in CashFlowFragment.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.CountDateMoneyEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.enums.FoldingType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class FoldingStatFragment extends CommonListFragment {
    /**
     * The filter fields are boxed so they can be null; they are passed unchanged to both queries.
     */
    private final Long startMillis;
    private final Long endMillis;
    private final Float minAmount;
    private final Float maxAmount;
    private final Integer accountId;
    private final Integer targetId;
    private final StatementType statementType;
    private final Integer cateId;
    private final Integer parentCateId;
    private final FoldingType folding;
    /**
     * Must hold at least one element, since the constructor reads items.get(0) to choose the
     * folding.
     */
    private final List<CountDateMoneyEntity> items;

    /**
     * Uses the given period instead of the startMillis and endMillis fields, so a clicked row
     * narrows only the time range and keeps the rest of the filter.
     */
    private void loadRecords(final Long startMillis, final Long endMillis) {
        DatabaseManager.getInstance().queryFilteredRevenueExpendituresAsync(startMillis, endMillis,
                minAmount, maxAmount, accountId, targetId, statementType, cateId, parentCateId,
                false, this::showRecordList);
    }

    private static void openFoldingPage(final RefreshRequestHandler handler,
                                        final CommonListActivity activity, final Long startMillis,
                                        final Long endMillis, final Float minAmount, final Float maxAmount,
                                        final Integer accountId, final Integer targetId,
                                        final StatementType statementType, final Integer cateId,
                                        final Integer parentCateId, final List list) {
        // An empty result calls the handler with FALSE instead of opening an empty page.
        if (Fusion.isEmpty(list)) {
            handler.onRefreshRequest(Boolean.FALSE);
        } else {
            activity.enter(new FoldingStatFragment(activity, list, startMillis, endMillis,
                    minAmount, maxAmount, accountId, targetId, statementType, cateId, parentCateId));
        }
    }

    private void showRecordList(final List list) {
        if (Fusion.isEmpty(list)) {
            Fusion.syncTTS("没有相关流水");
        } else {
            mActivity.enter(new CashFlowFragment(mActivity, list));
        }
    }

    /**
     * The selection argument is ignored; the signature only fits the handler lambda in
     * onCmdItemClicked.
     */
    private void loadPeriod(final Calendar start, final Calendar end,
                            final Object ignoredSelection) {
        loadRecords(start.getTimeInMillis(), end.getTimeInMillis());
    }

    public FoldingStatFragment(CommonListActivity mActivity,
                               List<CountDateMoneyEntity> items,
                               Long startMillis, Long endMillis,
                               Float minAmount, Float maxAmount,
                               Integer accountId, Integer targetId,
                               StatementType statementType,
                               Integer cateId, Integer parentCateId) {
        super(mActivity);
        this.items = items;
        this.startMillis = startMillis;
        this.endMillis = endMillis;
        this.minAmount = minAmount;
        this.maxAmount = maxAmount;
        this.accountId = accountId;
        this.targetId = targetId;
        this.statementType = statementType;
        this.cateId = cateId;
        this.parentCateId = parentCateId;
        // the date label's format tells how the statistics are grouped
        String sample = items.get(0).dateStr;
        // 日 is checked first because day labels also contain 月, as the parsing in onCmdItemClicked
        // shows.
        if (sample.contains("日")) {
            folding = FoldingType.DAY;
        } else if (sample.contains("月")) {
            folding = FoldingType.MONTH;
        } else {
            // Any label with neither 日 nor 月 is treated as a year.
            folding = FoldingType.YEAY;
        }
    }

    public static void openStatistics(final CommonListActivity activity, final Long startMillis,
                                      final Long endMillis, final Float minAmount,
                                      final Float maxAmount, final Integer accountId, final Integer targetId,
                                      final StatementType statementType, final Integer cateId,
                                      final Integer parentCateId, final RefreshRequestHandler handler) {
        if (DatabaseManager.getInstance().isBillFoldingEnabled()) {
            DatabaseManager.getInstance().queryCountDateMoneyAsync(startMillis, endMillis,
                    minAmount, maxAmount, accountId, targetId, statementType, cateId, parentCateId,
                    list -> openFoldingPage(handler, activity, startMillis, endMillis, minAmount,
                            maxAmount, accountId, targetId, statementType, cateId, parentCateId, list));
        } else {
            handler.onRefreshRequest(Boolean.FALSE);
        }
    }

    @Override
    public void fillListView(final List<BaseItem2> list) {
        for (int i = 0; i < items.size(); i++) {
            CountDateMoneyEntity item = items.get(i);
            // A row shows both totals when both are non-zero and only revenue when just that is
            // non-zero; otherwise it shows the expenditure, even when that is zero.
            if (item.revenue != 0 && item.expenditure != 0) {
                list.add(new CommandItem(i, String.format("%s，收入%.2f元，支出%.2f元", item.dateStr,
                        item.revenue, item.expenditure)));
            } else if (item.revenue != 0) {
                list.add(new CommandItem(i, String.format("%s，收入%.2f元", item.dateStr,
                        item.revenue)));
            } else {
                list.add(new CommandItem(i, String.format("%s，支出%.2f元", item.dateStr,
                        item.expenditure)));
            }
        }
    }

    @Override
    public String getPromptText() {
        if (folding == FoldingType.DAY) {
            return "按日统计界面";
        } else if (folding == FoldingType.MONTH) {
            return "按月统计界面";
        } else {
            return "按年统计界面";
        }
    }

    @Override
    public void onCmdItemClicked(final CommandItem item) {
        String str = items.get(item.cmdStrId).dateStr;
        if (folding == FoldingType.DAY) {
            // The year is taken from the first four characters, the month from index 5 up to 月,
            // and the day from after 月 up to 日. Example: month text 4 and day text 9 give month 4
            // and day 9.
            int year = Integer.valueOf(str.substring(0, 4));
            int month = Integer.valueOf(str.substring(5, str.indexOf("月")));
            int day = Integer.valueOf(str.substring(str.indexOf("月") + 1, str.indexOf("日")));
            Calendar start = DateFormatter.createCalendar(year, month, day);
            Calendar end = DateFormatter.createCalendar(year, month, day);
            // The range ends exactly one day after the start.
            end.add(Calendar.DATE, 1);
            loadRecords(start.getTimeInMillis(), end.getTimeInMillis());
        } else {
            int year = Integer.valueOf(str.substring(0, 4));
            // Year folding starts at month 1, day 1, so the range covers the whole year.
            int month = 1;
            if (folding == FoldingType.MONTH) {
                month = Integer.valueOf(str.substring(5, str.indexOf("月")));
            }
            Calendar start = DateFormatter.createCalendar(year, month, 1);
            Calendar end = DateFormatter.createCalendar(year, month, 1);
            if (folding == FoldingType.MONTH) {
                end.add(Calendar.MONTH, 1);
            } else {
                end.add(Calendar.YEAR, 1);
            }
            // drill down one level; fall back to the record list when nothing can be folded
            openStatistics(mActivity, start.getTimeInMillis(), end.getTimeInMillis(), minAmount,
                    maxAmount, accountId, targetId, statementType, cateId, parentCateId,
                    m -> loadPeriod(start, end, m));
        }
    }
}

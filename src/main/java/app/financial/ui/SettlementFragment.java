/*
 * Main settlement tab: shows counts and money totals of settled and unsettled settlements and
 * routes each action into the settlement list or editor. The totals come from a synchronous
 * grouped SQL query each time the list is filled. Listing settled or unsettled records, and the
 * date-range chooser opened by the last row, all go through querySettlements, which opens
 * FoldingStatisticsFragment and, from its callback, loads the matching records asynchronously and
 * enters SettlementListFragment.
 */
package app.financial.ui;

import android.content.Intent;
import android.database.Cursor;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.MainActivity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

public class SettlementFragment extends MainFragment {
    public SettlementFragment(MainActivity activity) {
        super(activity);
    }

    private void openStatistics() {
        // Date-range chooser for unsettled settlements; every choice passes Boolean.FALSE.
        this.mActivity.enter(new CommonListFragment(this.mActivity) {
            private Calendar startCalendar;
            private Calendar endCalendar;

            public void fillListView(List<BaseItem2> commandItems) {
                commandItems.add(new CommandItem(0, "今天"));
                commandItems.add(new CommandItem(1, "近3天"));
                commandItems.add(new CommandItem(2, "本周"));
                commandItems.add(new CommandItem(3, "本月"));
                commandItems.add(new CommandItem(4, "自定义时间"));
                commandItems.add(new CommandItem(5, "全部"));
            }

            public String getPromptText() {
                return "按时间统计界面";
            }

            public void onCmdItemClicked(CommandItem commandItem) {
                // Calendar fields 11 to 14 are hour of day, minute, second and millisecond, so
                // both calendars start at today's midnight; adding one day (field 5) moves the end
                // bound to the midnight after today.
                this.startCalendar = Calendar.getInstance();
                this.startCalendar.set(11, 0);
                this.startCalendar.set(12, 0);
                this.startCalendar.set(13, 0);
                this.startCalendar.set(14, 0);
                this.endCalendar = Calendar.getInstance();
                this.endCalendar.set(11, 0);
                this.endCalendar.set(12, 0);
                this.endCalendar.set(13, 0);
                this.endCalendar.set(14, 0);
                this.endCalendar.add(5, 1);
                // Case 0 (today) matches no branch and keeps the default range of today only.
                switch(commandItem.cmdStrId) {
                    case 1:
                        // Minus two days gives three calendar days, today included.
                        this.startCalendar.add(5, -2);
                        break;
                    case 2:
                        // Weeks start on Monday, so Sunday is treated as the last day
                        int dayOfWeek = this.startCalendar.get(7);
                        if (dayOfWeek == 1) {
                            dayOfWeek = 8;
                        }

                        // Field 7 is day of week with Sunday as 1. Wednesday (4) adds -2 and lands
                        // on Monday; Sunday becomes 8 and adds -6, reaching the Monday six days
                        // earlier.
                        this.startCalendar.add(5, 2 - dayOfWeek);
                        break;
                    case 3:
                        // Setting day of month to 1 starts the range at midnight on the first of
                        // the month.
                        this.startCalendar.set(5, 1);
                        break;
                    case 4:
                        // Only the start picker opens here; the query waits for both picks in
                        // onActivityResult.
                        DialogHelper.startYearMonthDayPicker(this.mActivity, 7);
                        return;
                    case 5:
                        // Null bounds request every unsettled settlement regardless of date.
                        SettlementFragment.this.querySettlements(null, null, Boolean.FALSE);
                        return;
                }

                SettlementFragment.this.querySettlements(this.startCalendar.getTimeInMillis(), this.endCalendar.getTimeInMillis(), Boolean.FALSE);
            }

            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // Request 7 picks the start date, request 8 the end date
                if (resultCode == -1) {
                    // resultCode -1 is Activity.RESULT_OK, so cancelled pickers change nothing;
                    // other request codes are ignored.
                    if (requestCode == 7 || requestCode == 8) {
                        int year = data.getIntExtra("SelectResult1", 0);
                        int month = data.getIntExtra("SelectResult2", 0);
                        int dayOfMonth = data.getIntExtra("SelectResult3", 0);
                        Calendar calendar = Calendar.getInstance();
                        // Clearing keeps the current clock time out of the time-of-day fields.
                        calendar.clear();
                        calendar.set(1, year);
                        // The picker's month is 1-based and Calendar's is 0-based, so 3 becomes 2.
                        calendar.set(2, month - 1);
                        calendar.set(5, dayOfMonth);
                        if (requestCode == 7) {
                            this.startCalendar = calendar;
                            DialogHelper.startYearMonthDayPicker(this.mActivity, 8);
                        } else {
                            // One day is added so the chosen end day is covered: picking day 15
                            // gives the midnight that starts day 16.
                            calendar.add(5, 1);
                            this.endCalendar = calendar;
                            SettlementFragment.this.querySettlements(this.startCalendar.getTimeInMillis(), this.endCalendar.getTimeInMillis(), Boolean.FALSE);
                        }
                    }

                }
            }
        });
    }

    private void querySettlements(Long startTime, Long endTime, Boolean settled) {
        FoldingStatisticsFragment.loadSettlements(this.mActivity, startTime, endTime, null, null, null, null, settled, (ui) -> {
            this.querySettlementsFromDb(startTime, endTime, settled, ui);
        });
    }

    private void showSettlementList(Boolean payout, List settlements) {
        // An empty result is spoken instead of opening an empty list.
        if (Fusion.isEmpty(settlements)) {
            Fusion.syncTTS("没有相关结算");
        } else {
            this.mActivity.enter(new SettlementListFragment(this.mActivity, settlements, payout));
        }

    }

    /**
     * The settled flag arrives here as payout and is handed both to the database query and,
     * through showSettlementList, to SettlementListFragment.
     */
    private void querySettlementsFromDb(Long startTime, Long endTime, Boolean payout, Object ui) {
        DatabaseManager.getInstance().querySettlementInfosAsync(startTime, endTime, payout, (settlements) -> {
            this.showSettlementList(payout, settlements);
        });
    }

    protected String getTitle() {
        return "结算";
    }

    public void fillListView(List<BaseItem2> items) {
        super.fillListView(items);
        // Runs synchronously on the calling thread at every fill; one row comes back per distinct
        // settled value.
        Cursor cursor = DatabaseManager.getInstance().database.query("SELECT settled, count(*) as total, sum(money) as totalmoney FROM Settlement GROUP BY settled", null);
        // Totals stay zero for a state with no rows.
        int settledCount = 0;
        float settledMoney = 0.0F;
        int unsettledCount = 0;
        float unsettledMoney = 0.0F;

        while(cursor.moveToNext()) {
            int settled = cursor.getInt(0);
            int c = cursor.getInt(1);
            float m = cursor.getFloat(2);
            // Only 1 counts as settled; any other value fills the unsettled totals.
            if (settled == 1) {
                settledCount = c;
                settledMoney = m;
            } else {
                unsettledCount = c;
                unsettledMoney = m;
            }
        }

        cursor.close();
        items.add(new CommandItem(0, "新增", HelpInfoPrefs.getInstance().helpTextOrNull("新增一笔待结算账单；")));
        // Totals use two decimals, e.g. 3 records worth 12.5 read 共3笔 共12.50元.
        items.add(new CommandItem(1, "已结算", String.format("共%d笔 共%.2f元", settledCount, settledMoney)));
        items.add(new CommandItem(2, "未结算", String.format("共%d笔 共%.2f元", unsettledCount, unsettledMoney)));
        items.add(new CommandItem(3, "去结算", HelpInfoPrefs.getInstance().helpTextOrNull("按条件选择待结算的账单；")));
    }

    public void onCmdItemClicked(CommandItem commandItem) {
        switch(commandItem.cmdStrId) {
            case 0:
                this.mActivity.enter(new SettlementEditFragment(this.mActivity));
                break;
            case 1:
                // These rows pass null bounds, so every settled or every unsettled record is
                // loaded.
                this.querySettlements(null, null, Boolean.TRUE);
                break;
            case 2:
                this.querySettlements(null, null, Boolean.FALSE);
                break;
            case 3:
                this.openStatistics();
        }

    }
}

/*
 * Builds a voice-prompted statistics menu whose entries each open a chain of list screens through
 * mActivity.enter, and each chain collects one or more filters before running a query. Date,
 * category, item, target and account choices all go through showStatements, which opens
 * FoldingStatFragment and, on its callback, runs the filtered revenue/expenditure query and shows
 * the rows in CashFlowFragment. The loan branch queries borrow records directly and shows them in
 * BorrowListFragment2. The settlement condition screen keeps its filters in fields of an anonymous
 * fragment, lets sub-screens edit them and return with back(), and hands them to
 * FoldingStatisticsFragment and then to the settlement query. An empty query result is spoken
 * through Fusion.syncTTS and opens no screen.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.MainActivity;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureCateInfo;
import com.elvator.financial.db.SettlementCateEntity;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.DateType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.List;

/**
 * Top-level statistics page. Every nested screen is an anonymous CommonListFragment that captures
 * its data in a closure, so selections never pass through Intents or shared fields of this class.
 */
public class StatisticsFragment extends MainFragment {
    public StatisticsFragment(MainActivity activity) {
        super(activity);
    }

    @Override
    protected String getTitle() {
        return "统计";
    }

    /**
     * Command ids do not follow display order: the account entry has id 6 but is fifth, and the
     * loan entry has id 4 but is last. onCmdItemClicked switches on the id, so the order can
     * change without touching the dispatch.
     */
    @Override
    public void fillListView(List<BaseItem2> items) {
        super.fillListView(items);
        items.add(new CommandItem(0, "按时间统计", HelpInfoPrefs.getInstance().helpTextOrNull("可统计当天、昨天、近7天、近30天、本年、去年等固定时间的收入和支出情况，也可自定义时间范围；")));
        items.add(new CommandItem(1, "按分类统计", HelpInfoPrefs.getInstance().helpTextOrNull("可根据支出或收入的分类统计账单，例如家庭支出；")));
        items.add(new CommandItem(2, "按项目统计", HelpInfoPrefs.getInstance().helpTextOrNull("可根据分类下的具体项目统计账单，例如话费；")));
        items.add(new CommandItem(3, "按对象统计", HelpInfoPrefs.getInstance().helpTextOrNull("可根据具体的对象，例如客户统计账单；")));
        items.add(new CommandItem(6, "按账户统计", HelpInfoPrefs.getInstance().helpTextOrNull("可统计某个特定资产账户下的流入和留出账单；")));
        items.add(new CommandItem(5, "多条件统计", HelpInfoPrefs.getInstance().helpTextOrNull("可自定义条件范围，例如时间，金额，账户等。可设置多个条件；")));
        items.add(new CommandItem(7, "结算统计", HelpInfoPrefs.getInstance().helpTextOrNull("统计您总结算下的账单；")));
        items.add(new CommandItem(4, "借贷统计", HelpInfoPrefs.getInstance().helpTextOrNull("统计您的借入和借出账单；")));
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        // Dispatch uses cmdStrId, not list position. Id 5 opens QueryConditionFragment, id 7 opens
        // the settlement condition screen built by showConditionSettings, and any other id does
        // nothing.
        switch (item.cmdStrId) {
            case 0: {
                showDateStatistics();
                break;
            }
            case 1: {
                showCategoryStatistics();
                break;
            }
            case 2: {
                showItemStatistics();
                break;
            }
            case 3: {
                showTargetStatistics();
                break;
            }
            case 4: {
                showLoanStatistics();
                break;
            }
            case 5: {
                showSettlementStatistics();
                break;
            }
            case 6: {
                showAccountStatistics();
                break;
            }
            case 7: {
                showConditionSettings();
                break;
            }
        }
    }

    /**
     * Loads the category tree asynchronously; showItemTypes runs with the result and builds the
     * picker screens from it.
     */
    private void showItemStatistics() {
        DatabaseManager.getInstance().queryRevenueExpenditureCateInfo(this::showItemTypes);
    }

    /**
     * The entity id goes into the last filter slot (itemId), and every other filter is null,
     * meaning no filter.
     */
    private void queryByItem(RevenueExpenditureCateEntity item) {
        showStatements(null, null, null, null, null, null, null, null, item.id);
    }

    /**
     * Three nested screens: income or expense, then top-level category, then sub-item. All of them
     * read the same captured info object, so the database is queried only once for the whole
     * chain.
     */
    private void showItemTypes(RevenueExpenditureCateInfo info) {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> items) {
                // The counts come precomputed on info. Nothing here counts the lists.
                items.add(new CommandItem(0, String.format("支出项目 共%d项", info.expenditureSubCatesCount)));
                items.add(new CommandItem(1, String.format("收入项目 共%d项", info.revenuSubCatesCount)));
            }

            @Override
            public String getPromptText() {
                return "收支项目界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                // Id 1 picks the revenue list. Any other id, in practice 0, picks the expenditure
                // list.
                List<RevenueExpenditureCateEntity> cates = item.cmdStrId == 1 ? info.revenueCates : info.expenditureCates;
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> items) {
                        // The command id is the list index, so onCmdItemClicked can index straight
                        // back into cates with cmdStrId.
                        for (int i = 0; i < cates.size(); i++) {
                            RevenueExpenditureCateEntity cate = cates.get(i);
                            items.add(new CommandItem(i, cate.name));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "分类列表界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem item) {
                        RevenueExpenditureCateEntity cate = cates.get(item.cmdStrId);
                        // A constant category is queried as a category at once. Any other category
                        // opens a third screen listing the sub-entries that info.getSubCatesOf
                        // returns for its id.
                        if (cate.isConstant()) {
                            queryByCategory(cate);
                        } else {
                            List<RevenueExpenditureCateEntity> subCates = info.getSubCatesOf(cate.id);
                            mActivity.enter(new CommonListFragment(mActivity) {
                                @Override
                                public void fillListView(List<BaseItem2> items) {
                                    for (int i = 0; i < subCates.size(); i++) {
                                        RevenueExpenditureCateEntity subCate = subCates.get(i);
                                        items.add(new CommandItem(i, subCate.name));
                                    }
                                }

                                @Override
                                public String getPromptText() {
                                    return "项目列表界面";
                                }

                                @Override
                                public void onCmdItemClicked(CommandItem item) {
                                    // Indexes into subCates, the captured list of this third
                                    // screen, because its ids were assigned from 0 in fillListView
                                    // above.
                                    RevenueExpenditureCateEntity subCate = subCates.get(item.cmdStrId);
                                    // The chosen sub-entry is passed as a category filter
                                    // (categoryId slot), not as an item filter.
                                    queryByCategory(subCate);
                                }
                            });
                        }
                    }
                });
            }
        });
    }

    /**
     * Date picker screen. Each fixed choice turns into a half-open range [start, end) of epoch
     * milliseconds, and the last choice gathers a custom range through two picker round-trips.
     */
    private void showDateStatistics() {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> items) {
                items.add(new CommandItem(0, "今天"));
                items.add(new CommandItem(1, "昨天"));
                items.add(new CommandItem(2, "近7天"));
                items.add(new CommandItem(3, "近30天"));
                items.add(new CommandItem(4, "本周"));
                items.add(new CommandItem(5, "上周"));
                items.add(new CommandItem(6, "本月"));
                items.add(new CommandItem(7, "上月"));
                items.add(new CommandItem(8, "本季度"));
                items.add(new CommandItem(9, "本年"));
                items.add(new CommandItem(10, "去年"));
                items.add(new CommandItem(11, "自定义时间"));
            }

            @Override
            public String getPromptText() {
                return "按时间统计界面";
            }

            // These are fields of the anonymous fragment, not locals, so the start chosen in the
            // first picker round-trip is still there when the second round-trip supplies the end.
            private Calendar startDate;
            private Calendar endDate;

            @Override
            public void onCmdItemClicked(CommandItem item) {
                // Both bounds start from the current time, cut back to local midnight. startDate
                // becomes today at 00:00.
                startDate = Calendar.getInstance();
                startDate.set(Calendar.HOUR_OF_DAY, 0);
                startDate.set(Calendar.MINUTE, 0);
                startDate.set(Calendar.SECOND, 0);
                startDate.set(Calendar.MILLISECOND, 0);

                endDate = Calendar.getInstance();
                endDate.set(Calendar.HOUR_OF_DAY, 0);
                endDate.set(Calendar.MINUTE, 0);
                endDate.set(Calendar.SECOND, 0);
                endDate.set(Calendar.MILLISECOND, 0);
                // The end is exclusive: tomorrow at 00:00. Each case below only moves these
                // bounds, so the range always ends at a midnight.
                endDate.add(Calendar.DATE, 1);

                switch (item.cmdStrId) {
                    case 0: {
                        // Today: [today 00:00, tomorrow 00:00), unchanged.
                        break;
                    }
                    case 1: {
                        // Both bounds move back one day, giving [yesterday 00:00, today 00:00).
                        startDate.add(Calendar.DATE, -1);
                        endDate.add(Calendar.DATE, -1);
                        break;
                    }
                    case 2: {
                        // Minus 6, not 7, because today counts. With today on the 10th, the range
                        // is [4th, 11th), which is 7 days.
                        startDate.add(Calendar.DATE, -6);
                        break;
                    }
                    case 3: {
                        // Same reasoning as above: minus 29 plus today gives 30 whole days.
                        startDate.add(Calendar.DATE, -29);
                        break;
                    }
                    case 4: {
                        // Weeks start on Monday, so Sunday counts as the last day
                        int weekDay = startDate.get(Calendar.DAY_OF_WEEK);
                        // DAY_OF_WEEK runs from 1 (Sunday) to 7 (Saturday). Mapping Sunday to 8
                        // makes Monday through Sunday run 2..8.
                        if (weekDay == Calendar.SUNDAY) {
                            weekDay = 8;
                        }
                        // Moves back to this Monday. On a Wednesday (4) it adds 2-4 = -2. On a
                        // Sunday (8) it adds -6. The end stays tomorrow, so the current week so
                        // far is covered.
                        startDate.add(Calendar.DATE, 2 - weekDay);
                        break;
                    }
                    case 5: {
                        int weekDay = startDate.get(Calendar.DAY_OF_WEEK);
                        if (weekDay == Calendar.SUNDAY) {
                            weekDay = 8;
                        }
                        // The start goes to last week's Monday: on a Wednesday it adds 2-4-7 = -9.
                        // The end, which was Thursday 00:00, adds 1-4 = -3 and becomes this Monday
                        // 00:00, so last Sunday is the final day included.
                        startDate.add(Calendar.DATE, 2 - weekDay - 7);
                        endDate.add(Calendar.DATE, 1 - weekDay);
                        break;
                    }
                    case 6: {
                        // This month: the start moves to the 1st, and the end stays tomorrow.
                        startDate.set(Calendar.DATE, 1);
                        break;
                    }
                    case 7: {
                        // The month moves first and the day is set second. Calendar.add clamps the
                        // day, so on Mar 31 this gives Feb 28 or 29 and then Feb 1.
                        startDate.add(Calendar.MONTH, -1);
                        startDate.set(Calendar.DATE, 1);
                        // The day before tomorrow is today, and its 1st is the exclusive end.
                        // Without the -1, on Jan 31 the end would become Feb 1 and take in all of
                        // February.
                        endDate.add(Calendar.DATE, -1);
                        endDate.set(Calendar.DATE, 1);
                        break;
                    }
                    case 8: {
                        // MONTH is zero-based. August (7) gives 7/3*3 = 6, which is July, the
                        // first month of its quarter.
                        int month = startDate.get(Calendar.MONTH);
                        month = (month / 3) * 3;
                        startDate.set(Calendar.MONTH, month);
                        startDate.set(Calendar.DATE, 1);
                        break;
                    }
                    case 9: {
                        // January 1 of the current year, with the end left at tomorrow.
                        startDate.set(Calendar.MONTH, 0);
                        startDate.set(Calendar.DATE, 1);
                        break;
                    }
                    case 10: {
                        startDate.set(Calendar.MONTH, 0);
                        startDate.set(Calendar.DATE, 1);
                        // The year shifts after the date is set to Jan 1, giving Jan 1 of the
                        // previous year.
                        startDate.add(Calendar.YEAR, -1);

                        // Stepping back to today before setting Jan 1 keeps the end in the current
                        // year. On Dec 31, tomorrow is already in the next year.
                        endDate.add(Calendar.DATE, -1);
                        endDate.set(Calendar.MONTH, 0);
                        endDate.set(Calendar.DATE, 1);
                        break;
                    }
                    case 11: {
                        // Starts the picker with request code 7 and returns without querying. The
                        // range finishes in onActivityResult.
                        DialogHelper.startYearMonthDayPicker(mActivity, 7);
                        return;
                    }
                }

                // A fixed choice runs its query at once with the computed half-open bounds.
                queryByDateRange(startDate.getTimeInMillis(), endDate.getTimeInMillis());
            }

            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                // A cancelled picker leaves the bounds as they are and runs no query.
                if (resultCode != Activity.RESULT_OK) {
                    return;
                }
                // Request 7 picks the start date, request 8 the end date
                if (requestCode == 7 || requestCode == 8) {
                    // The three extras default to 0 when absent. year, month and day are read as
                    // picked values.
                    int year = data.getIntExtra("SelectResult1", 0);
                    int month = data.getIntExtra("SelectResult2", 0);
                    int day = data.getIntExtra("SelectResult3", 0);

                    Calendar c = Calendar.getInstance();
                    // Fields not set below are cleared: midnight.
                    c.clear();
                    c.set(Calendar.YEAR, year);
                    // The picker's month is treated as 1-based, and Calendar's is 0-based.
                    c.set(Calendar.MONTH, month - 1);
                    c.set(Calendar.DATE, day);

                    if (requestCode == 7) {
                        startDate = c;
                        // The start is stored, then a second picker with request code 8 asks for
                        // the end.
                        DialogHelper.startYearMonthDayPicker(mActivity, 8);
                    } else {
                        // One day is added so the picked end day is included under the exclusive
                        // upper bound.
                        c.add(Calendar.DATE, 1);
                        endDate = c;
                        // startDate holds the value from request 7. If that was never set, it
                        // still holds today's midnight from the item click that opened the picker.
                        queryByDateRange(startDate.getTimeInMillis(), endDate.getTimeInMillis());
                    }
                }
            }
        });
    }

    /**
     * A date-only query: the first two filter slots are set and the rest are null.
     */
    private void queryByDateRange(long startDate, long endDate) {
        showStatements(startDate, endDate, null, null, null, null, null, null, null);
    }

    /**
     * Same asynchronous category load as the item statistics, with a two-level picker built from
     * it.
     */
    private void showCategoryStatistics() {
        DatabaseManager.getInstance().queryRevenueExpenditureCateInfo(this::showCategoryTypes);
    }

    private void showCategoryTypes(RevenueExpenditureCateInfo info) {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> items) {
                items.add(new CommandItem(0, "支出分类"));
                items.add(new CommandItem(1, "收入分类"));
            }

            @Override
            public String getPromptText() {
                return "收支分类界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                // Id 1 is revenue and anything else is expenditure, as in showItemTypes.
                List<RevenueExpenditureCateEntity> cates = item.cmdStrId == 1 ? info.revenueCates : info.expenditureCates;
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> items) {
                        for (int i = 0; i < cates.size(); i++) {
                            RevenueExpenditureCateEntity cate = cates.get(i);
                            items.add(new CommandItem(i, cate.name));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "分类列表界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem item) {
                        // The command id equals the index into the captured cates list.
                        RevenueExpenditureCateEntity cate = cates.get(item.cmdStrId);
                        if (cate.isConstant()) {
                            // A constant category filters on categoryId. Any other category sends
                            // its own id through queryByItem, in the itemId slot.
                            queryByCategory(cate);
                        } else {
                            queryByItem(cate);
                        }
                    }
                });
            }
        });
    }

    /**
     * A category-only query: categoryId is the second-to-last slot.
     */
    private void queryByCategory(RevenueExpenditureCateEntity cate) {
        showStatements(null, null, null, null, null, null, null, cate.id, null);
    }

    /**
     * Loads all targets asynchronously before building the target picker.
     */
    private void showTargetStatistics() {
        DatabaseManager.getInstance().queryTargetsAsync(targets -> {
            // With no targets at all, a spoken message is the only result and no screen opens.
            if (Fusion.isEmpty(targets)) {
                Fusion.syncTTS("没有对象");
                return;
            }
            mActivity.enter(new CommonListFragment(mActivity) {
                @Override
                public void fillListView(List<BaseItem2> items) {
                    // Ids -2 (search) and -1 (none) cannot collide with list indexes, which start
                    // at 0, so the click handler tells them apart by sign.
                    items.add(new CommandItem(-2, "搜索对象"));
                    for (int i = 0; i < targets.size(); i++) {
                        TargetEntity target = targets.get(i);
                        items.add(new CommandItem(i, target.name));
                    }
                    items.add(new CommandItem(-1, "无"));
                }

                @Override
                public String getPromptText() {
                    return "对象选择界面";
                }

                @Override
                public void onCmdItemClicked(CommandItem item) {
                    if (item.cmdStrId == -1) {
                        // The none entry passes null, which queryByTarget turns into target id -1.
                        queryByTarget(null);
                    } else if (item.cmdStrId == -2) {
                        // Opens a text input that uses the default validator. The entered keyword
                        // goes to searchTargets.
                        InputDialog.openInput(mActivity, "请输入搜索关键字", null, null,
                                InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> searchTargets(text));
                    } else {
                        TargetEntity target = targets.get(item.cmdStrId);
                        // A parentId of -2 marks a group entry. Its id is used to load the targets
                        // of that type instead of filtering on the group itself.
                        if (target.parentId == -2) {
                            DatabaseManager.getInstance().queryTargetsByTypeAsync(target.id, items -> showCategoryTargets(items));
                        } else {
                            queryByTarget(target);
                        }
                    }
                }

                private void searchTargets(String text) {
                    // Strip ASCII and full-width punctuation from the keyword
                    text = text.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&;*（）——+|{}【】‘；：”“’。，、？|-]", "");
                    // The cleaned keyword is matched by name asynchronously, and the hits go to
                    // showSearchResult.
                    DatabaseManager.getInstance().queryTargetsByNameAsync(text, items -> showSearchResult(items));
                }

                private void showSearchResult(List<TargetEntity> items) {
                    // No match gives a spoken message instead of an empty list screen.
                    if (Fusion.isEmpty(items)) {
                        Fusion.syncTTS("没有找到相关对象");
                        return;
                    }
                    // Unlike the other nested screens, this one is built with the enclosing
                    // fragment's handler.
                    mActivity.enter(new CommonListFragment(mActivity, handler) {
                        @Override
                        public void fillListView(List<BaseItem2> items2) {
                            for (int i = 0; i < items.size(); i++) {
                                TargetEntity target = items.get(i);
                                items2.add(new CommandItem(i, target.name));
                            }
                        }

                        @Override
                        public String getPromptText() {
                            return "搜索结果界面";
                        }

                        @Override
                        public void onCmdItemClicked(CommandItem item2) {
                            // Indexes into the search hits (items), not into the full target list.
                            // The ids were assigned from 0 over items.
                            TargetEntity target = items.get(item2.cmdStrId);
                            queryByTarget(target);
                        }
                    });
                }

                private void showCategoryTargets(List<TargetEntity> items) {
                    // An empty group gives a spoken message and opens no screen.
                    if (Fusion.isEmpty(items)) {
                        Fusion.syncTTS("该分类下没有对象");
                        return;
                    }
                    mActivity.enter(new CommonListFragment(mActivity) {
                        @Override
                        public void fillListView(List<BaseItem2> items2) {
                            for (int i = 0; i < items.size(); i++) {
                                TargetEntity target = items.get(i);
                                items2.add(new CommandItem(i, target.name));
                            }
                        }

                        @Override
                        public String getPromptText() {
                            return "对象分类界面";
                        }

                        @Override
                        public void onCmdItemClicked(CommandItem item) {
                            // Indexes into the members of the group.
                            TargetEntity target = items.get(item.cmdStrId);
                            queryByTarget(target);
                        }
                    });
                }
            });
        });
    }

    /**
     * null becomes target id -1, the value the none entry stands for. A real target passes its own
     * id. Both go in the sixth filter slot.
     */
    private void queryByTarget(TargetEntity target) {
        showStatements(null, null, null, null, null, target == null ? -1 : target.id, null, null, null);
    }

    /**
     * Common exit for the single-filter screens. Nine nullable filters, where null means
     * unfiltered, are handed to FoldingStatFragment, and its callback runs the list query with the
     * same values.
     */
    private void showStatements(Long startDate, Long endDate, Float minAmount, Float maxAmount, Integer accountId, Integer targetId, StatementType type, Integer categoryId, Integer itemId) {
        FoldingStatFragment.openStatistics(mActivity, startDate, endDate, minAmount, maxAmount, accountId, targetId, type, categoryId, itemId,
                result -> queryStatements(startDate, endDate, minAmount, maxAmount, accountId, targetId, type, categoryId, itemId, result)
        );
    }

    /**
     * The query is built from the filter values alone. The callback's result is accepted but not
     * passed to the database call.
     */
    private void queryStatements(Long startDate, Long endDate, Float minAmount, Float maxAmount, Integer accountId, Integer targetId, StatementType type, Integer categoryId, Integer itemId, Object result) {
        // The filtered rows arrive asynchronously and go to showFlowList.
        DatabaseManager.getInstance().queryFilteredRevenueExpendituresAsync(
                startDate, endDate, minAmount, maxAmount, accountId, targetId, type, categoryId, itemId,
                false, infos -> showFlowList(infos));
    }

    private void showFlowList(List infos) {
        // No matching rows gives a spoken message and opens no screen.
        if (Fusion.isEmpty(infos)) {
            Fusion.syncTTS("没有相关流水");
            return;
        }

        mActivity.enter(new CashFlowFragment(mActivity, infos));
    }

    /**
     * Loan menu: borrowed in, lent out, by target, or by date. Each branch queries borrow records
     * directly instead of going through showStatements.
     */
    private void showLoanStatistics() {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> items) {
                items.add(new CommandItem(0, "借入统计"));
                items.add(new CommandItem(1, "借出统计"));
                items.add(new CommandItem(2, "按对象统计"));
                items.add(new CommandItem(3, "按时间统计"));
            }

            @Override
            public String getPromptText() {
                return "借贷统计界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                switch (item.cmdStrId) {
                    case 0:
                    case 1: {
                        // Id 0 (borrowed in) gives toUs = true, and id 1 (lent out) gives false.
                        // The flag selects both the query and the list's display mode.
                        boolean toUs = item.cmdStrId == 0;
                        DatabaseManager.getInstance().queryBorrowsAsync(toUs, borrows -> showBorrowList(toUs, borrows));
                        break;
                    }
                    case 2: {
                        // Loads the targets, then shows a picker without the none entry.
                        DatabaseManager.getInstance().queryTargetsAsync(targets -> showTargetPicker(targets));
                        break;
                    }
                    case 3: {
                        // The date range comes back through the callback as an Object. false and
                        // the prompt text are passed straight to DateRangeFragment.
                        mActivity.enter(new DateRangeFragment(mActivity, result -> queryByDate(result), false, "按时间统计界面"));
                        break;
                    }
                }
            }

            private void showBorrowList(boolean toUs, List borrows) {
                if (Fusion.isEmpty(borrows)) {
                    Fusion.syncTTS("找不到相关记录");
                    return;
                }
                mActivity.enter(new BorrowListFragment2(mActivity, toUs, borrows));
            }

            private void queryByDate(Object o) {
                // The cast assumes DateRangeFragment returns a DateType. Any other type throws
                // ClassCastException here.
                DateType dateType = (DateType) o;
                // The DateType bounds are converted to epoch milliseconds for the borrow query.
                DatabaseManager.getInstance().queryBorrowsByDateAsync(dateType.getStartDate().getTime(), dateType.getEndDate().getTime(),
                        borrows -> showBorrows(borrows));
            }

            private void showBorrows(List borrows) {
                if (Fusion.isEmpty(borrows)) {
                    Fusion.syncTTS("找不到相关记录");
                    return;
                }
                // A null direction is passed because a date query can return both borrowed and
                // lent records.
                mActivity.enter(new BorrowListFragment2(mActivity, null, borrows));
            }

            // Same picker layout as showTargetStatistics, but with no none entry, and each choice
            // loads borrow records instead of flow statements.
            private void showTargetPicker(List<TargetEntity> targets) {
                if (Fusion.isEmpty(targets)) {
                    Fusion.syncTTS("没有对象");
                    return;
                }
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> items) {
                        items.add(new CommandItem(-2, "搜索对象"));
                        for (int i = 0; i < targets.size(); i++) {
                            TargetEntity target = targets.get(i);
                            items.add(new CommandItem(i, target.name));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "对象选择界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem item) {
                        if (item.cmdStrId == -2) {
                            InputDialog.openInput(mActivity, "请输入搜索关键字", null, null,
                                    InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, text -> searchTargets(text));
                        } else {
                            TargetEntity target = targets.get(item.cmdStrId);
                            // A group entry (parentId -2) expands to its member targets, as in the
                            // flow statistics picker.
                            if (target.parentId == -2) {
                                DatabaseManager.getInstance().queryTargetsByTypeAsync(target.id, items -> showCategoryTargets(items));
                            } else {
                                queryTargetRecords(target);
                            }
                        }
                    }

                    private void searchTargets(String text) {
                        // Strip ASCII and full-width punctuation from the keyword
                        text = text.replaceAll("[`~!@#$%^&*()+=|{}':;',\\[\\]<>/?~！@#￥%……&;*（）——+|{}【】‘；：”“’。，、？|-]", "");
                        // Same punctuation stripping as the flow statistics search, then an
                        // asynchronous name lookup.
                        DatabaseManager.getInstance().queryTargetsByNameAsync(text, items -> showSearchResult(items));
                    }

                    private void showSearchResult(List<TargetEntity> items) {
                        if (Fusion.isEmpty(items)) {
                            Fusion.syncTTS("没有找到相关对象");
                            return;
                        }
                        mActivity.enter(new CommonListFragment(mActivity, handler) {
                            @Override
                            public void fillListView(List<BaseItem2> items2) {
                                for (int i = 0; i < items.size(); i++) {
                                    TargetEntity target = items.get(i);
                                    items2.add(new CommandItem(i, target.name));
                                }
                            }

                            @Override
                            public String getPromptText() {
                                return "搜索结果界面";
                            }

                            @Override
                            public void onCmdItemClicked(CommandItem item2) {
                                // Indexes into the search hits, not the full target list.
                                TargetEntity target = items.get(item2.cmdStrId);
                                queryTargetRecords(target);
                            }
                        });
                    }

                    private void showCategoryTargets(List<TargetEntity> items) {
                        if (Fusion.isEmpty(items)) {
                            Fusion.syncTTS("该分类下没有对象");
                            return;
                        }
                        mActivity.enter(new CommonListFragment(mActivity) {
                            @Override
                            public void fillListView(List<BaseItem2> items2) {
                                for (int i = 0; i < items.size(); i++) {
                                    TargetEntity target = items.get(i);
                                    items2.add(new CommandItem(i, target.name));
                                }
                            }

                            @Override
                            public String getPromptText() {
                                return "对象分类界面";
                            }

                            @Override
                            public void onCmdItemClicked(CommandItem item) {
                                // Indexes into the members of the group.
                                TargetEntity target = items.get(item.cmdStrId);
                                queryTargetRecords(target);
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Borrow records for one target id. The target must be non-null here because its id is read
     * directly.
     */
    private void queryTargetRecords(TargetEntity target) {
        DatabaseManager.getInstance().queryBorrowsByTargetAsync(target.id, records -> showRecordList(records));
    }

    private void showRecordList(List records) {
        if (Fusion.isEmpty(records)) {
            Fusion.syncTTS("找不到相关记录");
            return;
        }
        // A null direction again, since records for one target can go either way.
        mActivity.enter(new BorrowListFragment2(mActivity, null, records));
    }

    private void showAccountStatistics() {
        // Accounts load asynchronously, and the picker is built in showAccountList.
        DatabaseManager.getInstance().queryAccountsAsync(accounts -> showAccountList(accounts));
    }

    private void showAccountList(List<AccountEntity> accounts) {
        // With no accounts, a spoken message is the only result.
        if (Fusion.isEmpty(accounts)) {
            Fusion.syncTTS("没有账户");
            return;
        }
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> items) {
                for (int i = 0; i < accounts.size(); i++) {
                    AccountEntity account = accounts.get(i);
                    // The command id is the index into accounts, which is read back on click.
                    items.add(new CommandItem(i, account.accountName));
                }
            }

            @Override
            public String getPromptText() {
                return "账户选择界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                AccountEntity account = accounts.get(item.cmdStrId);
                // An account-only query: accountId is the fifth slot, and all other filters are
                // null.
                showStatements(null, null, null, null, account.id, null, null, null, null);
            }
        });
    }

    private void showSettlementStatistics() {
        // The multi-condition entry opens QueryConditionFragment with false. Filtering happens
        // inside that fragment.
        mActivity.enter(new QueryConditionFragment(mActivity, false));
    }

    /**
     * Settlement condition screen. Filter state lives in the anonymous fragment's fields,
     * sub-screens set it and return with back(), and search turns it into a settlement query.
     */
    private void showConditionSettings() {
        mActivity.enter(new CommonListFragment(mActivity) {
            // The filters persist while this screen stays on the stack. A null field means that
            // filter is not applied.
            private DateType dateRange;
            private String minAmount;
            private String maxAmount;
            private SettlementCateEntity settlementCate;
            private TargetEntity target;
            // Boxed on purpose for three states: false for unsettled, true for settled, null for
            // all.
            private Boolean settled;

            @Override
            public String getPromptText() {
                return "查询条件设置界面";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                switch (item.cmdStrId) {
                    case 0: {
                        // The chosen range is stored through setDateRange.
                        mActivity.enter(new DateRangeFragment(mActivity, result -> setDateRange(result)));
                        break;
                    }
                    case 1: {
                        // The callback casts and stores the chosen settlement category directly.
                        mActivity.enter(new SettlementCateListFragment(mActivity, result -> settlementCate = (SettlementCateEntity) result));
                        break;
                    }
                    case 2: {
                        DatabaseManager.getInstance().queryTargetsAsync(targets -> showTargetPicker(targets));
                        break;
                    }
                    case 5: {
                        // Id 5 asks for the minimum first, and its callback chains to the maximum
                        // dialog, so both strings arrive together in setAmountRange.
                        DialogHelper.openInput(mActivity, "请输入最小金额", null, minS -> inputMaxAmount(minS));
                        break;
                    }
                    case 3: {
                        mActivity.enter(new CommonListFragment(mActivity) {
                            @Override
                            public void fillListView(List<BaseItem2> items) {
                                // The ids map to the settled field below.
                                items.add(new CommandItem(0, "未结算"));
                                items.add(new CommandItem(1, "已结算"));
                                items.add(new CommandItem(2, "全部"));
                            }

                            @Override
                            public String getPromptText() {
                                return "类型选择界面";
                            }

                            @Override
                            public void onCmdItemClicked(CommandItem item) {
                                switch (item.cmdStrId) {
                                    case 0: {
                                        settled = false;
                                        break;
                                    }
                                    case 1: {
                                        settled = true;
                                        break;
                                    }
                                    case 2: {
                                        // null means no settled filter, and the summary row shows
                                        // it as all.
                                        settled = null;
                                        break;
                                    }
                                }
                                // Returns to the condition screen after storing the choice.
                                mActivity.back();
                            }
                        });
                        break;
                    }
                    case 4: {
                        // Id 4 runs the query with the filters set so far. A right fling does the
                        // same.
                        search();
                        break;
                    }
                }
            }

            private void inputMaxAmount(String minS) {
                // The minimum is carried in the closure until the maximum is entered.
                DialogHelper.openInput(mActivity, "请输入最大金额", null, maxS -> setAmountRange(minS, maxS));
            }

            private void setAmountRange(String minS, String maxS) {
                // Stored as raw text and parsed only in search.
                this.minAmount = minS;
                this.maxAmount = maxS;
                // Refreshes the list so the amount summary row shows the new range.
                refreshFragment();
            }

            private void setDateRange(Object o) {
                // Same DateType cast as the loan date query. The value is read again in
                // fillListView and search.
                dateRange = (DateType) o;
            }

            private void showTargetPicker(List<TargetEntity> targets) {
                // Unlike the other pickers, this one opens even with no targets, so none and all
                // can still be chosen.
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> items) {
                        if (!Fusion.isEmpty(targets)) {
                            for (int i = 0; i < targets.size(); i++) {
                                TargetEntity target = targets.get(i);
                                items.add(new CommandItem(i, target.name));
                            }
                        }
                        items.add(new CommandItem(-1, "无"));
                        items.add(new CommandItem(-2, "全部"));
                    }

                    @Override
                    public String getPromptText() {
                        return "对象选择界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem item) {
                        if (item.cmdStrId == -1) {
                            // none becomes a placeholder entity with id -1, the same value
                            // queryByTarget uses for no target, so search sends -1 as the target
                            // filter.
                            target = new TargetEntity();
                            target.name = "无";
                            target.id = -1;
                        } else if (item.cmdStrId == -2) {
                            // all clears the target, and search then sends a null target id,
                            // meaning no target filter.
                            target = null;
                        } else {
                            target = targets.get(item.cmdStrId);
                        }
                        mActivity.back();
                    }
                });
            }

            @Override
            public void fillListView(List<BaseItem2> items) {
                // Each row's secondary text summarises the current filter, or is null when the
                // filter is unset. The ids match the switch in onCmdItemClicked.
                items.add(new CommandItem(0, "时间范围", dateRange == null ? null : DateFormatter.formatDate(dateRange.getStartDate()) + " 到 " + DateFormatter.formatDate(dateRange.getEndDate())));
                items.add(new CommandItem(5, "金额范围", minAmount != null && minAmount != null ? (minAmount + " 到 " + maxAmount) : null));
                items.add(new CommandItem(1, "项目", settlementCate == null ? null : settlementCate.name));
                items.add(new CommandItem(2, "对象", target == null ? null : target.name));
                // The three-state settled value decides the label: null is all, true is settled,
                // false is unsettled.
                items.add(new CommandItem(3, "类型", settled == null ? "全部" : (settled ? "已结算" : "未结算")));
                items.add(new CommandItem(4, "查询"));
            }

            @Override
            public void onRightFling() {
                // A right fling is a shortcut for the query row.
                search();
            }

            private void search() {
                Long startDate = null;
                Long endDate = null;
                // With no range chosen, both bounds stay null and the date is not filtered.
                if (dateRange != null) {
                    startDate = dateRange.getStartDate().getTime();
                    endDate = dateRange.getEndDate().getTime();
                }

                // The none placeholder yields -1, and all (null) yields no target filter.
                Integer targetId = target != null ? target.id : null;

                Float minAmountNum = null;
                Float maxAmountNum = null;
                // The amount range applies only when both strings are non-empty. Float.valueOf
                // throws NumberFormatException for text that is not a number.
                if (!TextUtils.isEmpty(minAmount) && !TextUtils.isEmpty(maxAmount)) {
                    minAmountNum = Float.valueOf(minAmount);
                    maxAmountNum = Float.valueOf(maxAmount);
                }
                Integer cateId = settlementCate != null ? settlementCate.id : null;

                // The lambda needs effectively final values, and startDate, endDate and the
                // amounts are reassigned above, so they are copied here. cateId and targetId are
                // already effectively final.
                Long finalEndDate = endDate;
                Long finalStartDate = startDate;
                Float finalMaxAmount = maxAmountNum;
                Float finalMinAmount = minAmountNum;
                // The summary screen receives the filters first. Its callback then runs the
                // detailed settlement query with the same values.
                FoldingStatisticsFragment.loadSettlements(mActivity, startDate, endDate, minAmountNum, maxAmountNum, targetId,
                        cateId, settled, result -> {
                            querySettlements(
                                    finalStartDate, finalEndDate, finalMinAmount, finalMaxAmount, cateId, targetId, result);
                        });
            }

            private void querySettlements(Long startDate, Long endDate, Float minAmount, Float maxAmount, Integer categoryId, Integer targetId, Object result) {
                // settled is read from the field when the callback runs, not captured when search
                // started.
                DatabaseManager.getInstance().querySettlementInfosFilteredAsync(startDate, endDate, minAmount, maxAmount,
                        categoryId, targetId, settled,
                        infos -> showSettlementList(infos));
            }

            private void showSettlementList(List infos) {
                // No matching settlements gives a spoken message and opens no list.
                if (Fusion.isEmpty(infos)) {
                    Fusion.syncTTS("没有相关结算");
                    return;
                }
                // The list receives the settled filter as well, along with the rows.
                mActivity.enter(new SettlementListFragment(mActivity, infos, settled));
            }
        });
    }
}

/*
 * Collects optional filters for a revenue and expenditure query and runs it when the query row is
 * clicked or on a right fling. Each row starts a picker or input flow that writes one field of
 * this fragment: a two-step date picker whose results arrive in onActivityResult, a two-step
 * amount input, an account list, a target list and a nested category picker. queryTransactions
 * turns the fields into nullable query arguments, leaving a filter null when it is unset. The
 * result opens either the recycle list or the cash flow list depending on deleted.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureCateInfo;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * 补充查询条件的界面
 */
public class QueryConditionFragment extends CommonListFragment {

    /**
     * When true the category filter becomes a whole income or expenditure type chosen by
     * incomeOnly, and it takes precedence over category both in the query and in the list text.
     */
    private boolean allCategories = false;
    private boolean incomeOnly = false;

    /**
     * Passed to the transaction query, picks the recycle list over the cash flow list, and makes
     * the category and account lookups pass null instead of false.
     */
    private final boolean deleted;

    /**
     * Set from picker requests 7 and 8; startDate holds midnight of its day and endDate the last
     * millisecond of its day.
     */
    private Date startDate;
    private Date endDate;

    /**
     * Raw text from the two amount dialogs; it is parsed to numbers only when the query is built.
     */
    private String minAmountText;
    private String maxAmountText;

    private RevenueExpenditureCateEntity category;
    private TargetEntity target;
    private AccountEntity account;

    public QueryConditionFragment(CommonListActivity activity, boolean deleted) {
        super(activity);
        this.deleted = deleted;
    }

    /**
     * Builds up to three nested levels: type (id 0 expenditure, 1 revenue), category list, then
     * item list. The counts 2 and 3 passed to notifyBackToPreviousLevel match how many levels were
     * entered to reach the screen making the choice, so control returns to this condition screen.
     */
    private void showCategoryPicker(RevenueExpenditureCateInfo info) {
        mActivity.enter(new CommonListFragment(mActivity) {
            @Override
            public void fillListView(List<BaseItem2> listItems) {
                listItems.add(new CommandItem(0, "支出项目"));
                listItems.add(new CommandItem(1, "收入项目"));
            }

            @Override
            public String getPromptText() {
                return "收支分类界面, 请选择要统计的分类（或项目），右滑选择全部";
            }

            @Override
            public void onCmdItemClicked(CommandItem item) {
                // The type row's id picks which category list of info is shown.
                final List<RevenueExpenditureCateEntity> cates = item.cmdStrId == 1 ? info.revenueCates : info.expenditureCates;
                mActivity.enter(new CommonListFragment(mActivity) {
                    @Override
                    public void fillListView(List<BaseItem2> listItems) {
                        for (int i = 0; i < cates.size(); i++) {
                            final RevenueExpenditureCateEntity entity = cates.get(i);
                            listItems.add(new CommandItem(i, entity.name));
                        }
                    }

                    @Override
                    public String getPromptText() {
                        return "分类列表界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem item) {
                        final RevenueExpenditureCateEntity entity = cates.get(item.cmdStrId);
                        // A constant category has no item list to choose from, so it is selected
                        // directly.
                        if (entity.isConstant()) {
                            allCategories = false;
                            category = entity;
                            mActivity.notifyBackToPreviousLevel(mActivity, 2);
                            return;
                        }
                        // Items under the clicked category are looked up by its id.
                        final List<RevenueExpenditureCateEntity> subCates = info.getSubCatesOf(entity.id);
                        mActivity.enter(new CommonListFragment(mActivity) {
                            @Override
                            public void fillListView(List<BaseItem2> listItems) {
                                for (int i = 0; i < subCates.size(); i++) {
                                    final RevenueExpenditureCateEntity entity = subCates.get(i);
                                    listItems.add(new CommandItem(i, entity.name));
                                }
                            }

                            @Override
                            public String getPromptText() {
                                return "项目列表界面";
                            }

                            @Override
                            public void onCmdItemClicked(CommandItem item) {
                                allCategories = false;
                                category = subCates.get(item.cmdStrId);
                                mActivity.notifyBackToPreviousLevel(mActivity, 3);
                            }
                        });
                    }

                    // A right fling on the category list selects the highlighted category itself
                    // rather than one of its items; queryTransactions then filters by parent id
                    // when it is a non-constant top-level category.
                    @Override
                    public void onRightFling() {
                        final BaseItem2 baseItem2 = mActivity.getListView().getSelectedListItem();
                        if (baseItem2 != null) {
                            if (baseItem2 instanceof CommandItem) {
                                final int cmdStrId = ((CommandItem) baseItem2).cmdStrId;
                                allCategories = false;
                                category = cates.get(cmdStrId);
                                mActivity.notifyBackToPreviousLevel(mActivity, 2);
                            }
                        }
                    }
                });
            }

            // On the type list a right fling on a highlighted row selects every category of that
            // type, leaving category untouched but overridden by allCategories; with nothing
            // highlighted it clears the category filter entirely.
            @Override
            public void onRightFling() {
                final BaseItem2 baseItem2 = mActivity.getListView().getSelectedListItem();
                if (baseItem2 != null && baseItem2 instanceof CommandItem) {
                    final int cmdStrId = ((CommandItem) baseItem2).cmdStrId;
                    allCategories = true;
                    incomeOnly = cmdStrId == 1;
                    mActivity.back();
                } else {
                    allCategories = false;
                    category = null;
                    mActivity.back();
                }
            }
        });
    }

    /**
     * An empty account list is spoken aloud instead of opening an empty picker.
     */
    private void showAccountPicker(List accounts) {
        if (Fusion.isEmpty(accounts)) {
            Fusion.syncTTS("没有账户");
        } else {
            mActivity.enter(new CommonListFragment(mActivity) {
                @Override
                public void fillListView(List<BaseItem2> listItems) {
                    for (int i = 0; i < accounts.size(); i++) {
                        final AccountEntity accountEntity = (AccountEntity) accounts.get(i);
                        listItems.add(new CommandItem(i, accountEntity.accountName));
                    }
                }

                @Override
                public String getPromptText() {
                    return "账户选择界面";
                }

                @Override
                public void onCmdItemClicked(CommandItem item) {
                    // The row id is the index into accounts, so the chosen entity is stored and
                    // the picker closes.
                    account = (AccountEntity) accounts.get(item.cmdStrId);
                    mActivity.back();
                }
            });
        }
    }

    /**
     * Stores both bounds together and redraws the list so the amount row shows them.
     */
    private void setAmountRange(String minText, String maxText) {
        minAmountText = minText;
        maxAmountText = maxText;
        refreshFragment();
    }

    /**
     * Second step of the amount flow: min from the first dialog is captured here so both values
     * are stored at once.
     */
    private void inputAmountRange(String min) {
        DialogHelper.openInput(mActivity, "请输入最大金额", null, max -> setAmountRange(min, max));
    }

    /**
     * An empty result is spoken aloud; otherwise deleted decides which list screen shows the
     * records.
     */
    private void showTransactions(List transactions) {
        if (Fusion.isEmpty(transactions)) {
            Fusion.syncTTS("没有相关流水");
        } else if (deleted) {
            mActivity.enter(new RevenueRecycleFragment(mActivity, transactions));
        } else {
            mActivity.enter(new CashFlowFragment(mActivity, transactions));
        }
    }

    private void queryTransactions() {
        final Long startTime;
        final Long endTime;
        // Only endDate is tested because the picker chain always sets startDate before endDate.
        if (endDate != null) {
            startTime = startDate.getTime();
            endTime = endDate.getTime();
        } else {
            startTime = null;
            endTime = null;
        }
        final Integer targetId = target != null ? target.id : null;
        final StatementType statementType;
        final Integer categoryId;
        final Integer categoryParentId;
        if (allCategories) {
            statementType = incomeOnly ? StatementType.GeneralRevenue : StatementType.GeneralExpenditure;
            categoryId = null;
            categoryParentId = null;
        } else if (category != null) {
            statementType = null;
            // A non-constant category with parentId -1 is a top-level category, so the query
            // matches all its items by parent id; any other category matches its own id only.
            if (!category.isConstant() && category.parentId == -1) {
                categoryId = null;
                categoryParentId = category.id;
            } else {
                categoryId = category.id;
                categoryParentId = null;
            }
        } else {
            statementType = null;
            categoryId = null;
            categoryParentId = null;
        }
        final Integer accountId = account != null ? account.id : null;
        final Float minAmount;
        final Float maxAmount;
        // Both bounds are required; with either one empty no amount filter is applied at all. Text
        // that is not a number makes Float.valueOf throw NumberFormatException.
        if (TextUtils.isEmpty(minAmountText) || TextUtils.isEmpty(maxAmountText)) {
            minAmount = null;
            maxAmount = null;
        } else {
            minAmount = Float.valueOf(minAmountText);
            maxAmount = Float.valueOf(maxAmountText);
        }
        DatabaseManager.getInstance().queryFilteredRevenueExpendituresAsync(startTime, endTime,
                minAmount, maxAmount, accountId, targetId, statementType, categoryId, categoryParentId, deleted,
                result -> showTransactions(result));
    }

    /**
     * Row ids are not in display order: they are the cases handled in onCmdItemClicked (0 time, 5
     * amount, 4 account, 1 category, 2 target, 3 query). Each row shows its current value, or none
     * when unset.
     */
    @Override
    public void fillListView(List<BaseItem2> listItems) {
        String timeRange = null;
        if (startDate != null && endDate != null) {
            timeRange = DateFormatter.formatDate(startDate) + " 到 " + DateFormatter.formatDate(endDate);
        }
        listItems.add(new CommandItem(0, "时间范围", timeRange));
        String amountRange = null;
        if (minAmountText != null && minAmountText != null) {
            amountRange = minAmountText + " 到 " + maxAmountText;
        }
        listItems.add(new CommandItem(5, "金额范围", amountRange));
        listItems.add(new CommandItem(4, "账户", account == null ? null : account.accountName));
        String categoryName = null;
        if (allCategories) {
            categoryName = incomeOnly ? "所有收入" : "所有支出";
        } else if (category != null) {
            categoryName = category.name;
        }
        listItems.add(new CommandItem(1, "分类及项目", categoryName));
        listItems.add(new CommandItem(2, "对象", target != null ? target.name : null));
        listItems.add(new CommandItem(3, "查询"));
    }

    @Override
    public String getPromptText() {
        return "条件设置界面";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Only picker requests 7 (start) and 8 (end) are handled; other request codes and
        // cancelled results return without changes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case 7:
                case 8:
                    break;
                default:
                    return;
            }
            // Missing extras default to 0.
            int year = intent.getIntExtra("SelectResult1", 0);
            int month = intent.getIntExtra("SelectResult2", 0);
            int day = intent.getIntExtra("SelectResult3", 0);
            Calendar calendar = Calendar.getInstance();
            // Cleared time-of-day fields start at midnight, and only the date fields are set.
            calendar.clear();
            calendar.set(Calendar.YEAR, year);
            // Calendar months are zero-based, so a picked month of 3 becomes index 2.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);
            if (requestCode == 7) {
                startDate = calendar.getTime();
                // Picking a start date immediately opens the end date picker, so a range is always
                // entered as a pair.
                DialogHelper.startYearMonthDayPicker(mActivity, 8);
            } else {
                // Moves the end to the last millisecond of its day so records from the whole end
                // day fall inside the range.
                calendar.set(Calendar.HOUR_OF_DAY, 23);
                calendar.set(Calendar.MINUTE, 59);
                calendar.set(Calendar.SECOND, 59);
                calendar.set(Calendar.MILLISECOND, 999);
                endDate = calendar.getTime();
                refreshFragment();
            }
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        switch (item.cmdStrId) {
            case 0:
                DialogHelper.startYearMonthDayPicker(mActivity, 7);
                break;
            case 1: {
                // Category info is loaded asynchronously and the picker opens once it arrives.
                DatabaseManager.getInstance().queryRevenueExpenditureCateInfoAsync(deleted ? null : false, info -> showCategoryPicker(info));
            }
            break;
            case 2: {
                // The target list hands back the chosen object, which is stored as target.
                mActivity.enter(new TargetListFragment(mActivity, object -> target = (TargetEntity) object));
            }
            break;
            case 3: {
                queryTransactions();
            }
            break;
            case 4: {
                // Accounts are loaded asynchronously and passed to showAccountPicker.
                DatabaseManager.getInstance().queryAccountsFiltered(deleted ? null : false, result -> showAccountPicker(result));
            }
            break;
            case 5: {
                // Asks for the minimum first; inputAmountRange then asks for the maximum.
                DialogHelper.openInput(mActivity, "请输入最小金额", null, min -> inputAmountRange(min));
            }
            break;
        }
    }

    @Override
    public void onRightFling() {
        // A right fling runs the query with the current filters, as the query row does.
        queryTransactions();
    }
}

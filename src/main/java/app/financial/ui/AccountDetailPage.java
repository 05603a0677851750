/*
 * Shows one account's detail page as a list of command items, and routes clicks on those items to
 * entry, statistics, statement and repayment pages. The constructor subscribes to live sums for
 * this account: the current cycle's income and expense, the credit balance between statement days,
 * and the account balance. Each callback stores its value in a field and calls scheduleRefresh;
 * fillListView then formats the rows from those cached fields. Credit accounts get a pending-bill
 * or repayment row plus available-limit and statement rows. Other account types get balance and
 * monthly inflow and outflow rows.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureDao;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountDetailPage extends AutoRefreshFragment {

    /**
     * The same object is passed to fragments opened from this page, and updateAccountBalance
     * writes the live balance into its money field.
     */
    private final AccountEntity account;
    /**
     * These stay 0 until the observers deliver values; for credit accounts outside the repayment
     * window, fillListView also overwrites creditBalance.
     */
    private float monthlyExpense, monthlyIncome, creditBalance;

    public AccountDetailPage(CommonListActivity activity, AccountEntity account) {
        super(activity);
        this.account = account;

        RevenueExpenditureDao revenueExpenditureDao = DatabaseManager.getInstance().revenueExpenditureDao;
        // Day on which the summed cycle starts, passed to DateFormatter.cycleStartOf/cycleEndOf: a
        // credit account's statement day, otherwise day 1.
        int start = 0;
        switch (account.accountType) {
            case Credit:
                start = account.paymentDate;
                break;
            default:
                start = 1;
                break;
        }

        // The observers are tied to the activity's lifecycle until this page is left, so the
        // activity passed in must be a MainActivity.
        observe(revenueExpenditureDao.sumExpenditureByAccountLive(account.id, DateFormatter.cycleStartOf(start), DateFormatter.cycleEndOf(start)), this::setMonthlyExpense);
        // Uses the same cycle range as the expense sum, so the income and expense rows cover the
        // same days.
        observe(revenueExpenditureDao.sumRevenueByAccountLive(account.id, DateFormatter.cycleStartOf(start), DateFormatter.cycleEndOf(start)), this::setMonthlyIncome);

        // 当前日>=账单日 并且当前日<=最后还款日 - 显示上一个账单日到当前账单日的差额
        Calendar c = Calendar.getInstance();
        int day = c.get(Calendar.DATE);
        // The credit-balance subscription is made only when today is inside the window at
        // construction time.
        if (account.inRepaymentWindow(day)) {
            if (day < account.paymentDate) {
                // The statement day fell in the previous month.
                c.add(Calendar.MONTH, -1);
            }
            // Midnight of the most recent statement day; for statement day 5 and today the 10th,
            // this is the 5th of this month at 00:00.
            c.set(Calendar.DATE, account.paymentDate);
            c.set(Calendar.HOUR_OF_DAY, 0);
            c.set(Calendar.MINUTE, 0);
            c.set(Calendar.SECOND, 0);
            c.set(Calendar.MILLISECOND, 0);
            Date thisPaymentDate = c.getTime();

            // One month earlier gives the previous statement day, which is the start of the billed
            // period.
            c.add(Calendar.MONTH, -1);
            Date lastPaymentDate = c.getTime();

            // Moving forward a month and re-setting the day lands on the same instant as
            // thisPaymentDate.
            c.add(Calendar.MONTH, 1);
            c.set(Calendar.DATE, account.paymentDate);
            Date thisRepaymentDate = c.getTime();

            // If the due day precedes the statement day, the due date falls in the following
            // month. Example: statement day 20, due day 8, today the 3rd: the statement date is
            // the 20th of last month, and this step moves the calendar to the current month.
            if (account.repaymentDate < account.paymentDate) {
                c.add(Calendar.MONTH, 1);
            }
            // Day after the due day at 00:00, so the whole due day is inside the range; in the
            // example above this is the 9th.
            c.set(Calendar.DATE, account.repaymentDate + 1);
            Date lastRepaymentDate = c.getTime();
            // The four bounds are passed as epoch milliseconds.
            observe(revenueExpenditureDao.sumAccountBalanceLive(account.id, lastPaymentDate.getTime(), thisPaymentDate.getTime(), thisRepaymentDate.getTime(), lastRepaymentDate.getTime()), this::setCreditBalance);
        }

        // 提前监听数据变化.
        observe(DatabaseManager.getInstance().accountDao.getBalanceSum(account.id), r -> updateAccountBalance(account, r));
    }

    private void setMonthlyExpense(Float monthlyExpense) {
        // A null sum, as an aggregate over no rows can return, is shown as 0.
        this.monthlyExpense = monthlyExpense == null ? 0f : monthlyExpense;
        scheduleRefresh();
    }
    private void setMonthlyIncome(Float monthlyIncome) {
        this.monthlyIncome = monthlyIncome == null ? 0f : monthlyIncome;
        scheduleRefresh();
    }
    private void setCreditBalance(Float creditBalance) {
        this.creditBalance = creditBalance == null ? 0f : creditBalance;
        scheduleRefresh();
    }

    private void updateAccountBalance(AccountEntity account, Float money) {
        if (money != null) {
            // A null result keeps the previous balance instead of zeroing it; a refresh is still
            // requested.
            account.money = money;
        }
        scheduleRefresh();
    }

    @Override
    public void fillListView(List<BaseItem2> list) {
        String expenseHelpText = HelpInfoPrefs.getInstance().helpTextOrNull("点击可进行支出记账；");
        // Negative ids identify the rows; onCmdItemClicked matches on the same values.
        list.add(new CommandItem(-1, "支一笔", expenseHelpText));

        String incomeHelpText = HelpInfoPrefs.getInstance().helpTextOrNull("点击可进行收入记账；");
        list.add(new CommandItem(-2, "收一笔", incomeHelpText));

        switch (this.account.accountType) {
            default:
                list.add(new CommandItem(-3, String.format("余额: %.2f元", this.account.money)));
                list.add(new CommandItem(-4, String.format("本月流入: %.2f元", this.monthlyIncome)));
                list.add(new CommandItem(-5, String.format("本月流出: %.2f元", this.monthlyExpense)));
                break;
            case Credit:
                // 根据目前的日期和账单日，显示待还款金额。
                Calendar c = Calendar.getInstance();
                int day = c.get(Calendar.DATE);
                if (!account.inRepaymentWindow(day)) {
                    // Outside the window the pending bill is the cycle's income plus expense. The
                    // row shows its magnitude, and the stored value is also what the repayment
                    // page starts from.
                    creditBalance = this.monthlyIncome + this.monthlyExpense;
                    // Calendar.MONTH is 0-based, so +1 gives the human month and %12 wraps
                    // December. Example: December (11), day 20, statement day 15 gives (11+1)%12+1
                    // = 1, so January; on the 10th it gives 12.
                    int month = (c.get(Calendar.MONTH) + ((day < account.paymentDate) ? 0 : 1)) % 12 + 1; // 账单日当天或之后，出账月份为下月
                    String billInfo = String.format("%d月%d日待出账%.2f元", month, account.paymentDate, Math.abs(creditBalance));
                    list.add(new CommandItem(-9, billInfo));
                } else {
                    // 账单日 <= 日 <= 最后还款日，显示上个月账单日到本月账单日的差额
                    int daysLeft = account.repaymentDate - day;
                    int dueMonth = c.get(Calendar.MONTH) + 1;
                    if (daysLeft < 0) {
                        daysLeft += c.getActualMaximum(Calendar.DAY_OF_MONTH);
                        dueMonth = dueMonth % 12 + 1;
                    }
                    if (daysLeft == 0) {
                        // Math.min with 0 shows only debt; a positive balance shows 0 to repay.
                        String payReminder = String.format("%d月%d日待还: %.2f元，已到最后还款日", dueMonth, account.repaymentDate, Math.abs(Math.min(creditBalance, 0f)));
                        list.add(new CommandItem(-9, payReminder));
                    } else {
                        String payReminder = String.format("%d月%d日待还: %.2f元，距离最后还款日还有%d天", dueMonth, account.repaymentDate, Math.abs(Math.min(creditBalance, 0f)), daysLeft);
                        list.add(new CommandItem(-9, payReminder));
                    }
                }
                // A positive money is a credit balance and anything else is debt. Available limit
                // is limit plus money, so a debt of -300 against a 5000 limit leaves 4700.
                String availableLimit = String.format("%s%.2f元，可用额度%.2f元", account.money > 0f ? "余额" : "总欠款", Math.abs(account.money), (account.creditLimit + account.money));
                list.add(new CommandItem(-7, availableLimit));
                list.add(new CommandItem(-8, "信用账单"));
                break;
        }
    }

    @Override
    public String getPromptText() {
        return "账户管理界面";
    }


    /**
     * An empty result only speaks a message and opens no page; the same holds for the other show
     * methods.
     */
    private void showInflowRecords(List<RevenueExpenditureInfo> revenueExpenditures) {
        if (Fusion.isEmpty(revenueExpenditures)) {
            Fusion.syncTTS("没有相关流水");
            return;
        }

        this.mActivity.enter(new CashFlowFragment(this.mActivity, revenueExpenditures));
    }

    private void showOutflowRecords(List<RevenueExpenditureInfo> revenueExpenditures) {
        if (Fusion.isEmpty(revenueExpenditures)) {
            Fusion.syncTTS("没有相关流水");
            return;
        }

        this.mActivity.enter(new CashFlowFragment(this.mActivity, revenueExpenditures));
    }

    /**
     * The callback argument is ignored; the method only has this signature so it can be passed as
     * the openStatistics callback.
     */
    private void queryOutflowRecords(Object result) {
        DatabaseManager.getInstance().queryExpendituresByAccountAsync(account.id, DateFormatter.monthStart(), DateFormatter.monthEnd(), this::showOutflowRecords);
    }

    private void showCreditRecords(List<RevenueExpenditureInfo> revenueExpenditures) {
        if (Fusion.isEmpty(revenueExpenditures)) {
            Fusion.syncTTS("没有相关流水");
            return;
        }

        this.mActivity.enter(new CashFlowFragment(this.mActivity, revenueExpenditures));
    }

    private void queryCreditRecords(int start, Object result) {
        // Queries both revenues and expenditures over the statement cycle that starts on the given
        // day.
        DatabaseManager.getInstance().queryRevenueExpendituresByAccountAsync(account.id, DateFormatter.cycleStartOf(start), DateFormatter.cycleEndOf(start), this::showCreditRecords);
    }


    @Override
    public void onCmdItemClicked(CommandItem cmdItem) {
        // The balance row (-3) has no case, so clicking it does nothing. Both variants of the -9
        // row open the repayment page.
        switch (cmdItem.cmdStrId) {
            case -2: // 收一笔
                mActivity.enter(new EntryEditFragment(mActivity, true, account));
                break;
            case -8: // 信用账单
                mActivity.enter(new CreditStatementFragment(mActivity, account));
                break;
            case -1: // 支一笔
                mActivity.enter(new EntryEditFragment(mActivity, false, account));
                break;
            case -4: // 本月流入
                // The amount range starts just above zero, so only positive records are counted.
                // The callback loads this month's revenues and shows them as a list.
                FoldingStatFragment.openStatistics(this.mActivity, DateFormatter.monthStart(), DateFormatter.monthEnd(), 0.0001f, Float.MAX_VALUE, this.account.id, null, null, null, null, (result)-> DatabaseManager.getInstance().queryRevenuesByAccountAsync(account.id, DateFormatter.monthStart(), DateFormatter.monthEnd(),
                        this::showInflowRecords));
                break;
            case -5: // 本月流出
                // The range runs from a large negative bound up to just above zero, limiting this
                // view to outflows.
                FoldingStatFragment.openStatistics(this.mActivity, DateFormatter.monthStart(), DateFormatter.monthEnd(), -2.1474836E09F, 0.0001f, this.account.id, null, null, null, null, this::queryOutflowRecords);
                break;
            case -7: {
                int statementDate = this.account.paymentDate;
                // Covers the credit cycle starting on the statement day; statementDate is captured
                // for the callback's record query.
                FoldingStatFragment.openStatistics(this.mActivity, DateFormatter.cycleStartOf(statementDate), DateFormatter.cycleEndOf(statementDate), -2.1474836E09F, 0.0001f, this.account.id, null, null, null, null, (result) -> queryCreditRecords(statementDate, result));
                break;
            }
            case -9: // 还款
                // The anonymous page reads creditBalance once, when it is created.
                this.mActivity.enter(new CommonListFragment(this.mActivity) {

                    private String repaymentAmount;
                    private AccountEntity repaymentAccount;

                    {
                        // Locale.US keeps a dot as the decimal separator, so Float.valueOf in
                        // saveRepayment can parse the prefilled text.
                        repaymentAmount = String.format(Locale.US, "%.2f", Math.abs(Math.min(creditBalance, 0f)));
                        // May be null, which confirmRepayment reports before saving.
                        repaymentAccount = DatabaseManager.getInstance().getDefaultCreditRepaymentAccount();
                    }

                    private void setRepaymentAmount(String amount) {
                        repaymentAmount = amount;
                        refreshFragment();
                    }

                    // Receives the account chosen in AccountListFragment. No refresh is requested
                    // here, unlike setRepaymentAmount.
                    private void setRepaymentAccount(Object account) {
                        repaymentAccount = (AccountEntity) account;
                    }

                    // Writes two Repayment records: plus the amount on the credit account and
                    // minus it on the paying account. The chosen account becomes the default for
                    // next time. Both inserts are asynchronous, and only the second one's callback
                    // announces success and leaves the page.
                    private void saveRepayment(boolean isOk) {
                        if (isOk) {
                            // 保存还款记录
                            RevenueExpenditureEntity re = new RevenueExpenditureEntity();
                            re.type = StatementType.Repayment;
                            re.accountId = AccountDetailPage.this.account.id;
                            re.money = Float.valueOf(repaymentAmount);
                            DatabaseManager.getInstance().insertRevenueExpenditureAsync(re, (rowId) -> {
                            });
                            // 减轻余额账户的金额
                            RevenueExpenditureEntity re2 = new RevenueExpenditureEntity();
                            re2.type = StatementType.Repayment;
                            re2.accountId = repaymentAccount.id;
                            re2.money = -Float.valueOf(repaymentAmount);
                            DatabaseManager.getInstance().setDefaultCreditRepaymentAccount(repaymentAccount);
                            DatabaseManager.getInstance().insertRevenueExpenditureAsync(re2, (rowId) -> {
                                Fusion.syncForceTTS("还款成功");
                                mActivity.back();
                            });
                        }
                    }

                    private void confirmRepayment() {
                        // The amount is checked before the account, so only the first missing
                        // value is reported.
                        if (Fusion.isEmpty(repaymentAmount)) {
                            Fusion.syncTTS("还款金额不能为空，请输入还款金额");
                        } else if (repaymentAccount == null) {
                            Fusion.syncTTS("还款账户不能为空，请选择账户");
                        } else {
                            ConfirmDialog.open(this.mActivity, String.format("还款金额: %s , 还款账户: %s 。确定要还款吗？", repaymentAmount, repaymentAccount.accountName), this::saveRepayment);
                        }
                    }

                    @Override
                    public void fillListView(List<BaseItem2> list) {
                        list.add(new CommandItem(0, "还款金额", repaymentAmount + "元"));
                        list.add(new CommandItem(1, "还款账户", repaymentAccount == null ? null : repaymentAccount.accountName));
                        list.add(new CommandItem(2, "确定还款"));
                    }

                    @Override
                    public String getPromptText() {
                        return "还款界面";
                    }

                    @Override
                    public void onCmdItemClicked(CommandItem cmdItem) {
                        switch (cmdItem.cmdStrId) {
                            case 0:
                                DialogHelper.openInput(mActivity, "请输入还款金额", repaymentAmount, this::setRepaymentAmount);
                                break;
                            case 1:
                                this.mActivity.enter(new AccountListFragment(this.mActivity, this::setRepaymentAccount));
                                break;
                            case 2:
                                confirmRepayment();
                                break;
                        }
                    }

                    @Override
                    public void onRightFling() {
                        confirmRepayment();
                    }
                });
                break;
        }
    }
}

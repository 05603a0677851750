/*
 * Edits or creates one account as a spoken list screen, keeping every field as editable state that
 * the list rows display and the command handlers change. The two type-only constructors start a
 * blank account and the entity constructor loads an existing one. Each change re-renders the list
 * through refreshFragment. Saving validates the fields, writes the entity asynchronously, and in
 * the completion callback logs any balance difference as a BalanceUpdate entry, then steps back
 * twice. Credit accounts keep debt as a positive number on screen but as a negative money value on
 * the entity.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import app.reminder.RepaymentReminder;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Date;
import java.util.List;
import java.util.Locale;

public class AccountEditFragment extends CommonListFragment
{
    private String name;

    /**
     * Held as text so the input dialogs can edit it directly; saveAccount parses it with
     * Float.valueOf, which throws NumberFormatException on non-numeric text.
     */
    private String balance = "0";

    private String creditLimit;

    private boolean includedInAssets = true;

    private int billingDay = 10;

    private int repayDay = 20;

    private boolean reminderEnabled = false;

    private String note;

    private final AccountType type;

    private AccountEntity account;

    /**
     * The balance as stored on the entity when the screen opened, with sign as stored;
     * recordBalanceChange measures the edit against it.
     */
    private final float initialBalance;

    /**
     * Lets finishSaveAccount tell whether the reminder toggle was changed during this edit.
     */
    private final boolean initialReminderEnabled;

    public AccountEditFragment(CommonListActivity activity, AccountType type)
    {
        super(activity);
        this.type = type;

        // Credit accounts start excluded from total assets; the user can still toggle this on row
        // 2.
        if (type == AccountType.Credit)
            includedInAssets = false;

        // Setup initialBalance.
        initialBalance = 0;
        initialReminderEnabled = false;
    }

    public AccountEditFragment(CommonListActivity activity, AccountEntity entity)
    {
        super(activity);
        account = entity;

        name = entity.accountName;

        // Credit money is stored negative, so it is flipped for display: money -500 shows as
        // "500.00" owed.
        if (account.accountType == AccountType.Credit)
            balance = String.format(Locale.US, "%.2f", -account.money);
        else
            balance = String.format(Locale.US, "%.2f", account.money);

        creditLimit = String.format(Locale.US, "%.2f", account.creditLimit);
        includedInAssets = account.assets;
        type = account.accountType;
        billingDay = account.paymentDate;
        repayDay = account.repaymentDate;
        note = account.remark;

        // Setup initialBalance.
        initialBalance = account.money;

        reminderEnabled = account.repaymentRemind;
        initialReminderEnabled = reminderEnabled;
    }

    public AccountEditFragment(CommonListActivity activity,
                               AccountType type,
                               RefreshRequestHandler handler)
    {
        super(activity, handler);
        this.type = type;

        if (type == AccountType.Credit)
            includedInAssets = false;

        // Setup initialBalance.
        initialBalance = 0;
        initialReminderEnabled = false;
    }

    private static void ignoreResult(int result)
    {

    }

    private void setName(String name)
    {
        this.name = name;
        refreshFragment();
    }

    private void setBalance(String balance)
    {
        this.balance = balance;
        refreshFragment();
    }

    private void setNote(String note)
    {
        this.note = note;
        refreshFragment();
    }

    private void setCreditLimit(String creditLimit)
    {
        this.creditLimit = creditLimit;
        refreshFragment();
    }

    /**
     * Insert callback: the new id is copied onto the entity before it goes to the refresh handler,
     * so the listener gets a usable id.
     */
    private void finishAddAccount(float money, int accountId)
    {
        recordBalanceChange(accountId, money);

        account.money = money;

        Fusion.syncForceTTS("添加成功");
        account.id = accountId;
        if (handler != null)
            handler.onRefreshRequest(account);

        mActivity.back();
        mActivity.back();
    }

    /**
     * Update callback. Only switching the reminder off does anything here: it removes the reminder
     * by the id held on the entity; switching it on adds no reminder in this method.
     */
    private void finishSaveAccount(float money, Object obj)
    {
        recordBalanceChange(account.id, money);

        account.money = money;

        Fusion.syncForceTTS("保存成功");

        if (initialReminderEnabled != reminderEnabled)
        {
            if (!reminderEnabled)
                RepaymentReminder.getInstance().removeReminder(account.repaymentRemindId);
        }

        mActivity.back();
        mActivity.back();
    }

    /**
     * Logs the balance edit as a transaction rather than a silent overwrite; no entry is written
     * when the balance is unchanged. Example: credit account at money -500 edited to a debt of 800
     * gives newBalance -800 and an entry of -300.
     */
    private void recordBalanceChange(int accountId, float newBalance)
    {
        if (newBalance != initialBalance)
        {
            RevenueExpenditureEntity re = new RevenueExpenditureEntity();
            re.money = newBalance - initialBalance;
            re.accountId = accountId;
            re.type = StatementType.BalanceUpdate;
            re.date = new Date();

            // The insert result is not needed, so the callback discards it.
            DatabaseManager.getInstance().insertRevenueExpenditureAsync(re, AccountEditFragment::ignoreResult);
        }
    }

    /**
     * Validates, copies every field onto the entity, then inserts or updates asynchronously; the
     * money value is passed to the callback rather than written to the entity first.
     */
    private void saveAccount()
    {
        if (Fusion.isEmpty(name))
        {
            Fusion.syncTTS("账户名称不能为空");
            return;
        }

        // Only credit accounts need a limit; for other types creditLimit stays unparsed and
        // unused.
        if (type == AccountType.Credit && Fusion.isEmpty(creditLimit))
        {
            Fusion.syncTTS("总额度不能为空");
            return;
        }

        // 新的账号
        boolean isNew = account == null;

        // A new entity is created only on the first save; after that, account is non-null, so a
        // second save would take the update path.
        if (isNew)
            account = new AccountEntity();

        account.accountName = name;
        if (type == AccountType.Credit)
            account.creditLimit = Float.valueOf(creditLimit);

        account.assets = includedInAssets;
        account.accountType = type;

        account.paymentDate = billingDay;
        account.repaymentDate = repayDay;

        account.remark = note;

        account.repaymentRemind = reminderEnabled;

        float money = Float.valueOf(balance);

        // Undo the display flip: an entered debt of 800 is kept as -800, and an entered -200 (a
        // surplus) becomes 200.
        if (type == AccountType.Credit)
            money = -money;

        if (isNew)
        {
            // A separate final copy, because money is reassigned above and so cannot be captured
            // by the lambda.
            final float money2 = money;
            DatabaseManager.getInstance().insertAccountAsync(account, id -> finishAddAccount(money2, id));
        }
        else
        {
            final float money2 = money;
            DatabaseManager.getInstance().updateAccountAsync(account, obj -> finishSaveAccount(money2, obj));
        }
    }

    @Override
    public void fillListView(List<BaseItem2> list)
    {
        // The first CommandItem argument is the id that onCmdItemClicked switches on, so row ids
        // and handler cases must stay in step.
        list.add(new CommandItem(0, "账户名称", name));

        // Credit accounts get limit, debt, billing day, repayment day and reminder rows; every
        // other type shows only the balance.
        switch (type)
        {
            case Credit:
                list.add(new CommandItem(4, "总额度", creditLimit == null ? null : creditLimit + "元"));
                list.add(new CommandItem(1, "当前欠款", balance == null ? null : balance + "元"));
                list.add(new CommandItem(5, "出账日", String.format("每月%d号", billingDay)));
                list.add(new CommandItem(6, "还款日", String.format("每月%d号", repayDay)));
                list.add(new CommandItem(7, "日程联动", (reminderEnabled ? "开启" : "关闭") +
                        HelpInfoPrefs.getInstance().textIfHelpEnabled("。开启后，最后还款日将收到日程提醒；")));
                break;
            default:
                list.add(new CommandItem(1, "当前余额", balance));
                break;
        }

        list.add(new CommandItem(2, "计入总资产", (includedInAssets ? "是" : "否") +
                HelpInfoPrefs.getInstance().textIfHelpEnabled("。选择否，资产账户下的余额将不计入总资产；")));
        list.add(new CommandItem(3, "备注", note));

        list.add(new CommandItem(100, "保存"));
    }

    @Override
    public String getPromptText()
    {
        return "账户编辑界面";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 3 picks the billing day, 4 the repayment day.
        if (resultCode == Activity.RESULT_OK && (requestCode == 3 || requestCode == 4))
        {
            // A missing extra yields day 0.
            int day = data.getIntExtra("SelectResult1", 0);
            if (requestCode == 3)
                billingDay = day;
            else
                repayDay = day;

            refreshFragment();
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item)
    {
        switch (item.cmdStrId)
        {
            case 0:
                InputDialog.openInput(mActivity, "请输入账户名称", null, name, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::setName);
                break;
            case 1:
            {
                String inputPrompt = "请输入" + item.cmdStr;
                if (type == AccountType.Credit)
                    inputPrompt = "请输入当前欠款金额，如果无欠款且账户中有余额，在数字前输入减号";

                // The credit prompt tells the user to type a minus sign when the account holds
                // money rather than debt, which matches the sign flip in saveAccount.
                DialogHelper.openInput(mActivity, inputPrompt, balance, this::setBalance);
            }
            break;
            case 2:
            {
                includedInAssets = !includedInAssets;
                Fusion.syncTTS("切换为" + (includedInAssets ? "是" : "否"));
                refreshFragment();
            }
            break;
            case 3:
                InputDialog.openInput(mActivity, "请输入备注", null, note, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::setNote);
                break;
            case 4:
                DialogHelper.openInput(mActivity, "请输入" + item.cmdStr, creditLimit, this::setCreditLimit);
                break;
            case 5:
                // The request code chosen here is what onActivityResult uses to route the picked
                // day to billingDay.
                DialogHelper.startDayPicker(mActivity, 3);
                break;
            case 6:
                DialogHelper.startDayPicker(mActivity, 4);
                break;
            case 7:
            {
                reminderEnabled = !reminderEnabled;
                Fusion.syncTTS(reminderEnabled ? "已开启" : "已关闭");
                refreshFragment();
            }
            break;
            case 100:
                saveAccount();
                break;
        }
    }

    /**
     * A right fling is a shortcut for the save row.
     */
    @Override
    public void onRightFling()
    {
        saveAccount();
    }
}

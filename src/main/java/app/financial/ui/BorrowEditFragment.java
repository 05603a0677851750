/*
 * Edits or creates one borrow record, in either direction chosen by the lending flag, as a spoken
 * list screen. A new record starts from today's date and from the default counterparty and account
 * stored for that direction. An existing record is loaded from a BorrowInfo, after which the
 * amount and account are locked. Picker screens and input dialogs write back into the fields, each
 * followed by refreshFragment. save validates, fills a BorrowEntity, then inserts or updates
 * asynchronously, and the completion callback speaks a message and steps back.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.BorrowEntity;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.TargetEntity;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BorrowEditFragment extends CommonListFragment
{
    /**
     * Null for a new record; non-null switches the screen into edit mode for the remaining-amount
     * row, the locks and the update path.
     */
    private BorrowInfo borrowInfo;

    private String amount;

    /**
     * Defaults to "0", so a new record saved without interest parses to 0 rather than failing.
     */
    private String totalInterest = "0";

    /**
     * Only set when editing; a new record derives its remaining amount in save instead.
     */
    private String remainingAmount;

    private Date borrowDate;

    private Date repayDate;

    private AccountEntity account;

    private final boolean lending;

    private TargetEntity target;

    private String note;

    public BorrowEditFragment(CommonListActivity activity, boolean lending)
    {
        super(activity);
        this.lending = lending;

        borrowDate = Calendar.getInstance().getTime();

        // Defaults are kept per direction, so lending and borrowing each remember their own last
        // counterparty and account.
        target = DatabaseManager.getInstance().getDefaultBorrowTarget(lending);
        account = DatabaseManager.getInstance().getDefaultBorrowAccount(lending);
    }

    public BorrowEditFragment(CommonListActivity activity, BorrowInfo borrowInfo)
    {
        super(activity);
        this.borrowInfo = borrowInfo;

        // The lending flag takes the entity's borrowedIn value as is, and save writes it back the
        // same way.
        lending = borrowInfo.borrowEntity.borrowedIn;
        borrowDate = borrowInfo.borrowEntity.date;
        account = borrowInfo.accountEntity;
        target = borrowInfo.targetEntity;
        amount = String.format(Locale.US, "%.2f", borrowInfo.borrowEntity.money);
        totalInterest = String.format(Locale.US, "%.2f", borrowInfo.borrowEntity.rate);
        remainingAmount = String.format(Locale.US, "%.2f", borrowInfo.borrowEntity.repaymentMoney);
        note = borrowInfo.borrowEntity.remark;
        repayDate = borrowInfo.borrowEntity.repaymentDate;
    }

    private void setTarget(Object target)
    {
        // The picker returns an Object, so it is cast here; anything other than a TargetEntity
        // would throw ClassCastException.
        this.target = (TargetEntity) target;
        refreshFragment();
    }

    private void setAmount(String amount)
    {
        this.amount = amount;
        refreshFragment();
    }

    private void setInterest(String interest)
    {
        this.totalInterest = interest;
        refreshFragment();
    }

    private void setNote(String note)
    {
        this.note = note;
        refreshFragment();
    }

    /**
     * An update pops two screens, while an insert in finishAfterSave pops only one.
     */
    private void finishAfterUpdate(Object obj)
    {
        Fusion.syncForceTTS("保存成功");
        mActivity.back();
        mActivity.back();
    }

    private void finishAfterSave(int id)
    {
        Fusion.syncForceTTS("保存成功");

        mActivity.back();
    }

    /**
     * The checks run in order and stop at the first missing field, so only one problem is spoken
     * per attempt.
     */
    private void save()
    {
        if (TextUtils.isEmpty(amount))
        {
            Fusion.syncTTS("借款金额不能为空");
            return;
        }

        if (account == null)
        {
            Fusion.syncTTS("借款账户不能为空，请选择");
            return;
        }

        if (target == null)
        {
            Fusion.syncTTS((lending ? "出借人" : "借款人") + "不能为空，请选择");
            return;
        }

        // The amount and interest strings must parse as floats; Float.valueOf throws
        // NumberFormatException otherwise.
        float borrowAmount = Float.valueOf(amount);
        float interest = Float.valueOf(totalInterest);
        BorrowEntity borrowEntity;

        // When editing, the remaining amount comes from the user's row 8 value. A new record
        // starts owing principal plus interest: amount 1000 and interest 50 give 1050.
        if(borrowInfo != null)
        {
            borrowEntity = borrowInfo.borrowEntity;
            borrowEntity.repaymentMoney = Float.valueOf(remainingAmount);
        }
        else
        {
            borrowEntity = new BorrowEntity();
            borrowEntity.repaymentMoney = borrowAmount + interest;
        }

        borrowEntity.borrowedIn = lending;
        borrowEntity.targetId = target.id;
        borrowEntity.money = borrowAmount;
        borrowEntity.rate = interest;
        borrowEntity.date = borrowDate;
        borrowEntity.repaymentDate = repayDate;
        borrowEntity.accountId = account.id;
        borrowEntity.remark = note;

        if (borrowInfo != null)
        {
            DatabaseManager.getInstance().updateBorrowAsync(borrowEntity, this::finishAfterUpdate);
        }
        else
        {
            // Only a new record updates the stored defaults, and it does so before the insert
            // finishes.
            DatabaseManager.getInstance().setDefaultBorrowTarget(lending, target);
            DatabaseManager.getInstance().setDefaultBorrowAccount(lending, account);

            DatabaseManager.getInstance().insertBorrowAsync(borrowEntity, this::finishAfterSave);
        }
    }

    @Override
    public void fillListView(List<BaseItem2> list)
    {
        // Empty counterparty and account rows show help text instead, when help is enabled.
        list.add(new CommandItem(0, lending ? "出借人" : "借款人",
                target == null ? HelpInfoPrefs.getInstance().helpTextOrNull(lending ? "在此填写向谁借款；" : "在此填写钱借给谁；") : target.getName()));
        list.add(new CommandItem(1, "借款金额", amount == null ? null : amount + "元"));
        list.add(new CommandItem(2, "总利息", totalInterest == null ? null : totalInterest + "元"));

        // The remaining-amount row exists only in edit mode, which is why save reads
        // remainingAmount only for an existing record.
        if (borrowInfo != null)
            list.add(new CommandItem(8, "待还金额", remainingAmount));

        list.add(new CommandItem(3, "借款日期", DateFormatter.format(borrowDate)));
        list.add(new CommandItem(4, "还款日期", repayDate == null ? null : DateFormatter.format(repayDate)));
        list.add(new CommandItem(6, "借款账户", account == null ? HelpInfoPrefs.getInstance().helpTextOrNull(lending ? "您要将借款存入哪个账户；" : "从您的哪个账户扣款；") : account.accountName));
        list.add(new CommandItem(7, "备注", note));

        list.add(new CommandItem(5, "保存"));
    }

    @Override
    public String getPromptText()
    {
        return lending ? "借入编辑界面" : "借出编辑界面";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Request code 5 picks the borrow date, 6 the repayment date.
        if (resultCode == Activity.RESULT_OK && (requestCode == 5 || requestCode == 6))
        {
            // Missing extras give 0 for year, month and day.
            int year = data.getIntExtra("SelectResult1", 0);
            int month = data.getIntExtra("SelectResult2", 0);
            int day = data.getIntExtra("SelectResult3", 0);

            Calendar calendar = Calendar.getInstance();
            calendar.set(Calendar.YEAR, year);
            // The picker returns a 1-based month, while Calendar.MONTH is 0-based, so month 3
            // becomes 2. The hour and minute stay those of the moment the result arrives.
            calendar.set(Calendar.MONTH, month - 1);
            calendar.set(Calendar.DAY_OF_MONTH, day);

            if(requestCode == 5)
                borrowDate = calendar.getTime();
            else
                repayDate = calendar.getTime();

            refreshFragment();
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item)
    {
        switch (item.cmdStrId)
        {
            case 0:
                mActivity.enter(new TargetListFragment(mActivity, this::setTarget));
                break;
            case 1:
                // The principal is fixed once the record exists; only the interest and remaining
                // amount can change.
                if (borrowInfo != null)
                {
                    Fusion.syncTTS("不允许修改借款金额");
                }
                else
                {
                    DialogHelper.openInput(mActivity, "请输入" + item.cmdStr, amount, this::setAmount);
                }
                break;
            case 2:
                DialogHelper.openInput(mActivity, "请输入" + item.cmdStr, totalInterest, this::setInterest);
                break;
            case 3:
                DialogHelper.startYearMonthDayPicker(mActivity, 5);
                break;
            case 4:
                DialogHelper.startYearMonthDayPicker(mActivity, 6);
                break;
            case 5:
                save();
                break;
            case 6:
            {
                if (borrowInfo != null)
                {
                    Fusion.syncTTS("不允许修改" + item.cmdStr);
                }
                else
                {
                    // Selecting an account replaces the field directly and re-renders, without a
                    // setter method.
                    mActivity.enter(new AccountListFragment(mActivity, obj -> {
                        account = (AccountEntity) obj;
                        refreshFragment();
                    }));
                }
            }
            break;
            case 7:
                InputDialog.openInput(mActivity, "请输入备注", null, note, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::setNote);
                break;
            case 8:
                DialogHelper.openInput(mActivity, "请输入" + item.cmdStr, remainingAmount, s -> {
                    this.remainingAmount = s;
                    refreshFragment();
                });
                break;
        }
    }

    @Override
    public void onRightFling()
    {
        save();
    }
}

/*
 * Edits an existing flow record described by a RevenueExpenditureInfo. The constructor copies the
 * amount (absolute value, two decimals), category, target, account, time and remark out of info
 * into fields. Row clicks use the same dialogs, list fragments and two-step date then time pickers
 * as the new-entry screen, and their callbacks write back into the fields. updateRecord writes the
 * fields into the entity held by info and passes old and new account and amount to transferAsync.
 * onUpdated then speaks a confirmation, hands the same info to the refresh handler and goes back.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SelectorWidget;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class FlowEditFragment extends CommonListFragment {
    /**
     * Shared with the caller; its entity is changed in place by updateRecord, and the caller gets
     * it back through the refresh handler.
     */
    private final RevenueExpenditureInfo info;
    private String amountText;
    private RevenueExpenditureCateEntity category;
    private TargetEntity target;
    private AccountEntity account;
    private Date time;
    private String remark;
    private Calendar calendar;

    private void setAmountText(final String str) {
        this.amountText = str;
        refreshFragment();
    }

    private void setTarget(final Object object) {
        this.target = (TargetEntity) object;
    }

    private void setAccount(final Object object) {
        this.account = (AccountEntity) object;
    }

    private void setRemark(String str) {
        this.remark = str;
    }

    /**
     * info.revenueExpenditureEntity is the object updateRecord changed, so the handler receives the updated
     * values.
     */
    private void onUpdated(final Object object) {
        Fusion.syncForceTTS("修改成功");
        handler.onRefreshRequest(info);
        this.mActivity.back();
    }

    /**
     * The old amount and account are read before the entity is changed, because entity is the same
     * object as info.revenueExpenditureEntity. transferAsync needs both the old and the new pair.
     */
    private void updateRecord() {
        float originalMoney = info.revenueExpenditureEntity.money;
        AccountEntity originalAccount = info.accountEntity;
        // The text is unsigned because the constructor formatted the absolute value. The sign
        // follows the original amount, not the type: original -30.00 with text "45" gives -45.
        float money = Float.valueOf(amountText);
        // expenditures are stored as negative amounts, so keep the original sign
        if (originalMoney < 0) {
            money = -money;
        }
        RevenueExpenditureEntity entity = info.revenueExpenditureEntity;
        entity.date = time;
        // A null category keeps the record's existing cateId.
        if (category != null) {
            entity.cateId = category.id;
        }
        entity.money = money;
        if (target != null) {
            entity.targetId = target.getId();
        } else {
            // -1 is written when no target is set.
            entity.targetId = -1;
        }
        entity.accountId = account.getId();
        entity.remark = remark;

        // transferAsync gets the original account and amount alongside the new ones; onUpdated
        // runs when it completes.
        DatabaseManager.getInstance().transferAsync(entity, originalAccount, account,
                originalMoney, money, this::onUpdated);
    }

    public FlowEditFragment(CommonListActivity mActivity, RevenueExpenditureInfo info,
                            RefreshRequestHandler handler) {
        super(mActivity, handler);
        this.info = info;
        RevenueExpenditureEntity entity = info.revenueExpenditureEntity;
        // Locale.US gives a dot as decimal separator, so Float.valueOf can parse the text back.
        // Example: money -12.5 becomes "12.50".
        amountText = String.format(Locale.US, "%.2f", Math.abs(entity.money));
        category = info.revenueExpenditureCateEntity;
        target = info.targetEntity;
        account = info.accountEntity;
        time = entity.date;
        remark = entity.remark;
    }

    @Override
    public void fillListView(List<BaseItem2> groups) {
        groups.add(new CommandItem(0, "金额", amountText == null ? null : amountText + "元"));
        // Without a category the row is left out, so command 1 cannot be chosen.
        if (category != null) {
            groups.add(new CommandItem(1, "分类", category.name));
        }
        groups.add(new CommandItem(2, "对象", target != null ? target.name : null));
        // The account is read without a null check, so info.accountEntity must be set before this
        // screen opens.
        groups.add(new CommandItem(3, "账户", account.accountName));
        groups.add(new CommandItem(4, "时间", DeviceInfo2.formatTime(mActivity, time.getTime(), false)));
        groups.add(new CommandItem(5, "备注", remark));
        groups.add(new CommandItem(6, "修改"));
    }

    @Override
    public String getPromptText() {
        return "流水修改界面";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                int year = data.getIntExtra("SelectResult1", 0);
                int month = data.getIntExtra("SelectResult2", 0);
                int day = data.getIntExtra("SelectResult3", 0);
                calendar.set(Calendar.YEAR, year);
                // The picker month is 1-based; Calendar.MONTH is 0-based.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                // The time selector starts at the current clock, not at the record's stored time.
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(System.currentTimeMillis());

                Intent i = new Intent(mActivity, SelectorWidget.class);
                i.putExtra("Selectors", 3);
                i.putExtra("StartValue1", 0);
                i.putExtra("EndValue1", 23);
                i.putExtra("CurrentValue1", c.get(Calendar.HOUR_OF_DAY));
                i.putExtra("CounterPrompt1", "请设置时，当前时为");
                i.putExtra("StartValue2", 0);
                i.putExtra("EndValue2", 59);
                i.putExtra("CurrentValue2", c.get(Calendar.MINUTE));
                i.putExtra("CounterPrompt2", "请设置分，当前分为");
                i.putExtra("StartValue3", 0);
                i.putExtra("EndValue3", 59);
                i.putExtra("CurrentValue3", c.get(Calendar.SECOND));
                i.putExtra("CounterPrompt3", "请设置秒，当前秒为");
                mActivity.startActivityForResult(i, 2);
            } else if (requestCode == 2) {
                int hour = data.getIntExtra("SelectResult1", 0);
                int min = data.getIntExtra("SelectResult2", 0);
                int sec = data.getIntExtra("SelectResult3", 0);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, min);
                calendar.set(Calendar.SECOND, sec);
                // time changes only after both the date and the time step return RESULT_OK.
                time = calendar.getTime();
                refreshFragment();
            }
        }
    }

    @Override
    public void onCmdItemClicked(CommandItem item) {
        switch (item.cmdStrId) {
        case 0:
            DialogHelper.openInput(mActivity, "请输入金额", amountText, this::setAmountText);
            break;
        case 1:
            // The category list is filtered by the stored type: GeneralRevenue shows income
            // categories, any other type shows expenditure ones.
            mActivity.enter(new RevenueCategoryFragment(mActivity,
                    info.revenueExpenditureEntity.type == StatementType.GeneralRevenue, object -> {
                category = (RevenueExpenditureCateEntity) object;
            }));
            break;
        case 2:
            mActivity.enter(new TargetListFragment(mActivity, this::setTarget));
            break;
        case 3:
            mActivity.enter(new AccountListFragment(mActivity, this::setAccount));
            break;
        case 4:
            // A fresh calendar per click, so an earlier unfinished pick does not carry over.
            calendar = Calendar.getInstance();
            DialogHelper.startYearMonthDayPicker(mActivity, 1);
            break;
        case 5:
            InputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT,
                    InputDialog.DefaultValidator, this::setRemark);
            break;
        case 6:
            updateRecord();
            break;
        }
    }

    @Override
    public void onRightFling() {
        // A right fling saves just like the modify row.
        updateRecord();
    }
}

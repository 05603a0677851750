/*
 * Lets the user compose a new income or expenditure record as a list of command rows and save it.
 * The constructor seeds account, category and target from the defaults DatabaseManager keeps for
 * this direction, and sets time to now. Row clicks open an input dialog, a list fragment or a
 * picker, and each callback writes back into a field that fillListView renders. Time is set in two
 * steps: a date picker started with request code 1, then an hour/minute/second selector started
 * from onActivityResult with request code 2. saveRecord checks the fields, builds the entity,
 * stores the chosen values as new defaults and inserts asynchronously; onSaved then speaks a
 * confirmation and goes back.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SelectorWidget;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureCateEntity;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.TargetEntity;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class EntryEditFragment extends CommonListFragment {
    /**
     * Chooses the defaults that are loaded and saved, the account row label, the prompt text, the
     * statement type and the sign of the stored amount.
     */
    private final boolean income;
    /**
     * Raw text from the amount dialog, parsed with Float.valueOf only at save time.
     */
    private String amountText;
    private RevenueExpenditureCateEntity category;
    private TargetEntity target;
    private AccountEntity account;
    private Date time;
    private String remark;
    /**
     * Created anew on each click of the time row and filled by the date result, then the time
     * result; time itself is replaced only after the second step.
     */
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
        refreshFragment();
    }

    private void onSaved(final int id) {
        Fusion.syncForceTTS("保存成功");
        this.mActivity.back();
    }

    /**
     * Checks run in order amount, category, account; the first missing one is spoken and nothing
     * is saved. Target and remark may stay empty. Example: expenditure with text "12.5" is stored
     * as money -12.5.
     */
    private void saveRecord() {
        if (TextUtils.isEmpty(amountText)) {
            Fusion.syncTTS("您还未输入金额，请输入金额");
            return;
        }
        if (category == null) {
            Fusion.syncTTS("您还未设置分类，请选择分类");
            return;
        }
        if (account == null) {
            Fusion.syncTTS("您还未设置账户，请选择账户");
            return;
        }
        RevenueExpenditureEntity entity = new RevenueExpenditureEntity();
        entity.date = time;
        entity.cateId = category.id;
        entity.type = income ? StatementType.GeneralRevenue : StatementType.GeneralExpenditure;
        entity.money = Float.valueOf(amountText);
        // expenditures are stored as negative amounts
        if (!income) {
            entity.money = -entity.money;
        }
        if (target != null) {
            entity.targetId = target.getId();
        }
        entity.accountId = account.getId();
        entity.remark = remark;
        // The chosen account, category and target become the defaults for the next entry of the
        // same direction; target is passed even when it is null.
        DatabaseManager.getInstance().setDefaultRevenueAccount(income, account);
        DatabaseManager.getInstance().setDefaultRevenueExpenditureCate(income, category);
        DatabaseManager.getInstance().setDefaultRevenueExpenditureTarget(income, target);
        // The insert runs asynchronously; onSaved receives the new id but does not use it.
        DatabaseManager.getInstance().insertRevenueExpenditureAsync(entity, this::onSaved);
    }

    public EntryEditFragment(CommonListActivity mActivity, boolean income) {
        super(mActivity);
        this.income = income;
        account = DatabaseManager.getInstance().getDefaultRevenueAccount(income);
        time = Calendar.getInstance().getTime();
        category = DatabaseManager.getInstance().getDefaultRevenueExpenditureCate(income);
        target = DatabaseManager.getInstance().getDefaultRevenueExpenditureTarget(income);
    }

    /**
     * The defaults are loaded first by this(...), then only the account is replaced by the
     * caller's; category and target keep their defaults.
     */
    public EntryEditFragment(CommonListActivity mActivity, boolean income,
                             AccountEntity account) {
        this(mActivity, income);
        this.account = account;
    }

    @Override
    public void fillListView(List<BaseItem2> groups) {
        // The ids 0 to 6 are the keys onCmdItemClicked switches on; a null value leaves the row
        // without a value, and the amount gets the unit 元 appended.
        groups.add(new CommandItem(0, "金额", amountText == null ? null : amountText + "元"));
        groups.add(new CommandItem(1, "分类", category == null ? null : category.name));
        groups.add(new CommandItem(2, "对象", target == null ? null : target.name));
        groups.add(new CommandItem(3, income ? "收款账户" : "支出账户", account != null ? account.accountName : null));
        groups.add(new CommandItem(4, "时间", DeviceInfo2.formatTime(mActivity, time.getTime(), false)));
        groups.add(new CommandItem(5, "备注", remark));
        groups.add(new CommandItem(6, "保存"));
    }

    @Override
    public String getPromptText() {
        return income ? "收入编辑界面" : "支出编辑界面";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only RESULT_OK results are handled, so cancelling either picker leaves time unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == 1) {
                int year = data.getIntExtra("SelectResult1", 0);
                int month = data.getIntExtra("SelectResult2", 0);
                int day = data.getIntExtra("SelectResult3", 0);
                calendar.set(Calendar.YEAR, year);
                // The picker gives a 1-based month while Calendar.MONTH is 0-based, so a result of
                // 3 is stored as 2.
                calendar.set(Calendar.MONTH, month - 1);
                calendar.set(Calendar.DAY_OF_MONTH, day);

                // The time selector starts at the current clock time, not at the previously chosen
                // time.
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
                // Request code 2 routes the selector's result to the second branch below.
                mActivity.startActivityForResult(i, 2);
            } else if (requestCode == 2) {
                int hour = data.getIntExtra("SelectResult1", 0);
                int min = data.getIntExtra("SelectResult2", 0);
                int sec = data.getIntExtra("SelectResult3", 0);
                calendar.set(Calendar.HOUR_OF_DAY, hour);
                calendar.set(Calendar.MINUTE, min);
                calendar.set(Calendar.SECOND, sec);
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
            mActivity.enter(new RevenueCategoryFragment(mActivity, income, object -> {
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
            // The calendar starts at the moment of the click, so milliseconds and any field not
            // set by the pickers keep that moment's values.
            calendar = Calendar.getInstance();
            DialogHelper.startYearMonthDayPicker(mActivity, 1);
            break;
        case 5:
            // The remark dialog opens with the current remark as its initial text.
            InputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT,
                    InputDialog.DefaultValidator, this::setRemark);
            break;
        case 6:
            saveRecord();
            break;
        }
    }

    @Override
    public void onRightFling() {
        // A right fling saves just like the save row.
        saveRecord();
    }
}

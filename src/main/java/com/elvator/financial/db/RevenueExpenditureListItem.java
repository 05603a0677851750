/*
 * Presents one RevenueExpenditureInfo as a list row. getItem builds a summary joined by full-width
 * semicolons, chosen by statement type. getDescription supplies the remark, and getSpeakString
 * joins the two with a help hint for speech output. editItem and enterEditor open fragments on the
 * given activity after filtering out rows that must not be changed.
 */
package com.elvator.financial.db;

import app.financial.ui.FlowEditFragment;
import app.financial.ui.StatementOperationFragment;
import app.financial.ui.DateFormatter;
import app.financial.ui.HelpInfoPrefs;

import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public class RevenueExpenditureListItem extends BaseItem2 {
    private final RevenueExpenditureInfo info;

    public RevenueExpenditureListItem(RevenueExpenditureInfo info) {
        this.info = info;
    }

    public RevenueExpenditureInfo getInfo() {
        return info;
    }

    @Override
    protected String getDescription() {
        return info.getRevenueExpenditureEntity().remark;
    }

    /**
     * Every branch dereferences account, and the general branch also dereferences cate, so both
     * relations must be present. %+.2f always prints the sign, so -12.5 becomes -12.50. The target
     * segment, with its separator, appears only when a target is linked.
     */
    @Override
    protected String getItem() {
        RevenueExpenditureEntity revenue = info.getRevenueExpenditureEntity();
        RevenueExpenditureCateEntity cate = info.getRevenueExpenditureCateEntity();
        TargetEntity target = info.getTargetEntity();
        AccountEntity account = info.getAccountEntity();

        java.util.Date date = revenue.date;
        return switch (revenue.type) {
            case GeneralRevenue, GeneralExpenditure ->
                    String.format("%s；%+.2f元；%s；%s%s；%s", cate.name, revenue.money, account.accountName, target == null ? "" : target.name + "；", DateFormatter.formatDate(date), revenue.refund ? "已退款" : "");
            case BorrowIn, AppendBorrowIn ->
                    String.format("借入；%+.2f元；%s；%s%s；", revenue.money, account.accountName, target != null ? target.name + "；" : "", DateFormatter.formatDate(date));
            case BorrowOut, AppendBorrowOut ->
                    String.format("借出；%+.2f元；%s；%s%s；", revenue.money, account.accountName, target != null ? target.name + "；" : "", DateFormatter.formatDate(date));
            // The sign picks the label: zero or more is a receipt, and below zero a repayment.
            case Repayment ->
                    String.format("%s；%+.2f元；%s；%s%s", revenue.money >= 0 ? "收款" : "还款", revenue.money, account.accountName, target != null ? target.name + "；" : "", DateFormatter.formatDate(date));
            case BalanceUpdate ->
                    String.format("余额变更；%+.2f元；%s；%s；", revenue.money, account.accountName, DateFormatter.formatDate(date));
            default ->
                    String.format("%s；%+.2f元；%s；%s%s；", revenue.type.getName(), revenue.money, account.accountName, target != null ? target.name + "；" : "", DateFormatter.formatDate(date));
        };
    }

    public void editItem(final CommonListActivity activity, final CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        RevenueExpenditureInfo info = getInfo();
        // Loan-linked rows only produce a spoken refusal and never open the operation screen.
        if (info.getRevenueExpenditureEntity().borrowId >= 0) {
            Fusion.syncTTS("借贷流水不允许修改和删除！");
        } else {
            activity.enter(new StatementOperationFragment(activity, info, refreshRequestHandler));
        }
    }

    public void enterEditor(final CommonListActivity activity) {
        final RevenueExpenditureEntity revenue = info.getRevenueExpenditureEntity();
        final StatementType type = revenue.type;
        // Only non-refunded general revenue or expenditure rows can be edited; for any other row
        // the call returns silently.
        if (revenue.refund || (type != StatementType.GeneralRevenue && type != StatementType.GeneralExpenditure)) {
            return;
        }
        activity.enter(new FlowEditFragment(activity, info, o -> {
        }));
    }

    @Override
    protected String getSpeakString() {
        String description = getDescription();
        // A null remark drops the comma segment. The help hint differs between keypad and touch
        // devices.
        if (description == null) {
            return getItem() + HelpInfoPrefs.getInstance().textIfHelpEnabled(DeviceInfo2.isKeypadDevice() ? "。按删除键弹出菜单；" : "。右滑弹出操作菜单；");
        } else {
            return getItem() + "，" + description + HelpInfoPrefs.getInstance().textIfHelpEnabled(DeviceInfo2.isKeypadDevice() ? "。按删除键弹出菜单；" : "。右滑弹出操作菜单；");
        }
    }
}

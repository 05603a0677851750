/*
 * Presents one BorrowInfo as a list row, building the title, the description and the spoken text
 * from the borrow and its optional target.
 */
package com.elvator.financial.db;

import com.elvator.common.BaseItem2;

public class BorrowListItem extends BaseItem2 {
    public final BorrowInfo info;
    public final BorrowEntity borrow;
    public final TargetEntity target;

    public BorrowListItem(BorrowInfo info) {
        this.info = info;
        this.borrow = info.borrowEntity;
        this.target = info.targetEntity;
    }

    @Override
    protected String getDescription() {
        if (borrow.repaymentDate != null && !borrow.close) {
            // Divides the milliseconds left by 86,400,000 and truncates toward zero. For example,
            // 36 hours left gives 1, a deadline 12 hours past gives 0, and longer overdue spans
            // turn negative.
            int day = (int) ((borrow.repaymentDate.getTime() - System.currentTimeMillis()) / (1000 * 60 * 60 * 24));
            return String.format("%tF为最后还款日，还剩%d天。%s", borrow.repaymentDate, day, borrow.remark == null ? "" : borrow.remark);
        } else {
            return borrow.remark;
        }
    }

    @Override
    protected String getItem() {
        // The target is null when the borrow has no linked target, so this title leaves out the
        // counterpart segment.
        if (target == null) {
            return String.format("%.2f元 %tF%s %s%.2f元", borrow.money, borrow.date,
                    borrow.borrowedIn ? "借入" : "借出",
                    borrow.borrowedIn ? "待还" : "待收",
                    borrow.repaymentMoney);
        } else {
            return String.format("%.2f元 %tF向%s%s %s%.2f元", borrow.money, borrow.date, target.name,
                    borrow.borrowedIn ? "借入" : "借出",
                    borrow.borrowedIn ? "待还" : "待收",
                    borrow.repaymentMoney);
        }
    }

    @Override
    protected String getSpeakString() {
        String desc = getDescription();
        // The description can be null when there is no deadline or the borrow is closed and no
        // remark was entered, so only the title is spoken then.
        if (desc != null) {
            return getItem() + " ," + desc;
        } else {
            return getItem();
        }
    }
}

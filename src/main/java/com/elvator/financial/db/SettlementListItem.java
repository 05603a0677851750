/*
 * Wraps one SettlementInfo as a list item, turning its joined rows into a one-line summary, using
 * the remark as description, and joining both for the spoken text.
 */
package com.elvator.financial.db;

import android.text.TextUtils;

import app.financial.ui.DateFormatter;
import app.financial.ui.DialogHelper;

import com.elvator.common.BaseItem2;

public class SettlementListItem extends BaseItem2 {
    private final SettlementInfo settlementInfo;

    public SettlementListItem(SettlementInfo settlementInfo) {
        this.settlementInfo = settlementInfo;
    }

    public SettlementInfo getSettlementInfo() {
        return settlementInfo;
    }

    @Override
    protected String getDescription() {
        // The remark can be null or empty, which is why getSpeakString checks it before appending.
        return settlementInfo.settlementEntity.remark;
    }

    @Override
    protected String getItem() {
        // settlementEntity is read with no null check, so the embedded row must be present; only
        // the category and Target may be null.
        SettlementEntity settlementEntity = settlementInfo.settlementEntity;
        SettlementCateEntity settlementCateEntity = settlementInfo.settlementCateEntity;
        TargetEntity targetEntity = settlementInfo.targetEntity;

        // Money always prints with two decimals, so 12.5 shows as 12.50元. targetEntity may be
        // null, and its name brings its own separator; a null category prints an empty name.
        return String.format("%s，%.2f元，%s次，%s%s，%s结算",
                settlementCateEntity == null ? "" : settlementCateEntity.getName(),
                settlementEntity.money,
                DialogHelper.formatAmount(settlementEntity.num),
                targetEntity == null ? "" : targetEntity.name + "，",
                DateFormatter.formatDate(settlementEntity.date),
                settlementEntity.settled ? "已" : "待"
        );
    }

    @Override
    protected String getSpeakString() {
        String desc = getDescription();
        // TextUtils.isEmpty treats null and "" alike, so a missing remark speaks just the summary;
        // otherwise the summary and remark are joined with the same full-width comma that getItem
        // uses.
        if (TextUtils.isEmpty(desc))
            return getItem();
        else
            return getItem() + "，" + desc;
    }
}

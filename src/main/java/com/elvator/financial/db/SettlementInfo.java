/*
 * A Settlement row with its category and Target, which Room loads by matching cateId and targetId
 * to id; an unmatched link stays null.
 */
package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.Data;

@Data
public class SettlementInfo {
    @Embedded
    public SettlementEntity settlementEntity;

    @Relation(parentColumn = "cateId", entityColumn = "id")
    public SettlementCateEntity settlementCateEntity;

    @Relation(parentColumn = "targetId", entityColumn = "id")
    public TargetEntity targetEntity;

    public SettlementInfo() {}
}

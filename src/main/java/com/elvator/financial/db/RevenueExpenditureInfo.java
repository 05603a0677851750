/*
 * Room result wrapper: embeds one RevenueExpenditure row and loads its category, target and
 * account by matching their id columns. A relation is null when no row has that id, for example
 * the default -1.
 */
package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
public class RevenueExpenditureInfo {
    @Embedded
    public RevenueExpenditureEntity revenueExpenditureEntity;

    @Relation(parentColumn = "cateId", entityColumn = "id")
    public RevenueExpenditureCateEntity revenueExpenditureCateEntity;

    @Relation(parentColumn = "targetId", entityColumn = "id")
    public TargetEntity targetEntity;

    @Relation(parentColumn = "accountId", entityColumn = "id")
    public AccountEntity accountEntity;
}

/*
 * Pairs a budget row's columns, embedded flat, with the category whose id equals the budget's
 * cateId; the DAO sets the category to null when none matches.
 */
package com.elvator.financial.db;

import androidx.room.Embedded;
import androidx.room.Relation;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class BudgetInfo {
    @Embedded
    public BudgetEntity budgetEntity;
    @Relation(parentColumn = "cateId", entityColumn = "id")
    public RevenueExpenditureCateEntity revenueExpenditureCateEntity;
}

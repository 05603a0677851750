/*
 * Carries a month held as text and three float totals, budgetExpenditure, revenue and expenditure,
 * each read from a query column of the same name.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Per-month result row.
 */
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class CountMonthMoneyEntity {
    @ColumnInfo(name = "month")
    public String month;
    @ColumnInfo(name = "budgetExpenditure")
    public float budgetExpenditure;
    @ColumnInfo(name = "revenue")
    public float revenue;
    @ColumnInfo(name = "expenditure")
    public float expenditure;
}

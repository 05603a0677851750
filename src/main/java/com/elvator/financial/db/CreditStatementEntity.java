package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * Result row of a credit statement: its YYYYMM label and the net total of the period.
 */
@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class CreditStatementEntity {
    @ColumnInfo(name = "month")
    public String month;
    @ColumnInfo(name = "totalMoney")
    public float totalMoney;
}

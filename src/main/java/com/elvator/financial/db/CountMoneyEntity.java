/*
 * Maps one result row that pairs an integer accountId with a float totalMoney, both read by those
 * column names.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
public class CountMoneyEntity {
    @ColumnInfo(name = "accountId")
    public int accountId;
    @ColumnInfo(name = "totalMoney")
    public float totalMoney;
}

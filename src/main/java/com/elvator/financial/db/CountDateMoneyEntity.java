/*
 * Maps one result row: the text under the day column goes into dateStr, with float revenue and
 * expenditure totals beside it.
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
public class CountDateMoneyEntity {
    @ColumnInfo(name = "day")
    public String dateStr;
    @ColumnInfo(name = "revenue")
    public float revenue;
    @ColumnInfo(name = "expenditure")
    public float expenditure;
}

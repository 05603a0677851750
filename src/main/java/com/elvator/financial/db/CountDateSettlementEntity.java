/*
 * Maps one result row keyed by day text: the day goes into dateStr, next to integer settledCount
 * and unsettledCount and the float values unsettledMoney, unsettledNum, settledMoney and
 * settledNum, each read from a column of the same name.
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
public class CountDateSettlementEntity {
        @ColumnInfo(name = "day")
        public String dateStr;
        @ColumnInfo(name = "settledCount")
        public int settledCount;
        @ColumnInfo(name = "unsettledCount")
        public int unsettledCount;
        @ColumnInfo(name = "unsettledMoney")
        public float unsettledMoney;
        @ColumnInfo(name = "unsettledNum")
        public float unsettledNum;
        @ColumnInfo(name = "settledMoney")
        public float settledMoney;
        @ColumnInfo(name = "settledNum")
        public float settledNum;
}

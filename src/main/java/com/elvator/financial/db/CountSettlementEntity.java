/*
 * Maps one result row holding a settled flag, where any nonzero column value reads as true, and an
 * integer total.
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
public class CountSettlementEntity {
    @ColumnInfo(name = "settled")
    public boolean settled;
    @ColumnInfo(name = "total")
    public int total;
}

/*
 * Holds a category id and a consumed amount, which Room fills from result columns named cateId and
 * consumed.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;

import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
public class BudgetConsumed {
     @ColumnInfo(name = "cateId")
     public int cateId;
     @ColumnInfo(name = "consumed")
     public float consumed;
}

/*
 * Room row for the Settlement table holding an amount, date, count, remark and settled flag, tied
 * to other rows through cateId and targetId.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import lombok.Data;

@Data
@Entity(tableName = "Settlement")
public class SettlementEntity {
    @ColumnInfo(name = "date")
    public Date date = new Date();

    @ColumnInfo(name = "cateId", defaultValue = "-1")
    public int cateId = -1;
    @ColumnInfo(name = "targetId", defaultValue = "-1")
    public int targetId = -1;

    @ColumnInfo(name = "money")
    public float money;

    @ColumnInfo(name = "remark")
    public String remark;

    @ColumnInfo(name = "settled")
    public boolean settled;

    @ColumnInfo(name = "num")
    public float num = 1;

    /**
     * With autoGenerate, Room lets the database assign the key when id is left at 0.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
}

package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import lombok.Data;

@Data
@Entity(tableName = "SettlementCate")
public class SettlementCateEntity {
    @ColumnInfo(name = "name")
    public String name;//名称

    @ColumnInfo(name = "money")
    public float money; //金额

    @ColumnInfo(name = "countdownminutes")
    public int countdownMinutes; // 0为不展示

    /**
     * Stored as a nullable Long through DateConverters.
     */
    @ColumnInfo(name = "countdownsyncdate")
    public Date countdownSyncDate;

    /**
     * An id of 0 means unsaved. Insert turns 0 into a generated id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
}

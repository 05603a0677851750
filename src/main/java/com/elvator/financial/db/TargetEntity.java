/*
 * Room row for the Target table: a name, a del flag that hides the row from every TargetDao read,
 * a parentId stored as pId, and a generated id.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.Data;

@Data
@Entity(tableName = "Target")
public class TargetEntity {
    @ColumnInfo(name = "name")
    public String name;

    @ColumnInfo(name = "del", defaultValue = "0")
    public boolean del;

    @ColumnInfo(name = "pId", defaultValue = "-1")
    public int parentId = -1;

    @PrimaryKey(autoGenerate = true)
    public int id;
}

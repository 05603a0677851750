/*
 * Maps one row of the RevenueExpenditureCate table. Lombok @Data adds accessors, equals, hashCode
 * and toString over these fields.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import lombok.Data;

@Data
@Entity(tableName = "RevenueExpenditureCate")
public class RevenueExpenditureCateEntity {
    @ColumnInfo(name = "name")
    public String name;

    /**
     * The -1 default applies only to rows inserted without a pId, because the DAO insert always
     * binds parentId.
     */
    @ColumnInfo(name = "pId", defaultValue = "-1")
    public int parentId;

    @ColumnInfo(name = "revenue")
    public boolean revenue;

    @ColumnInfo(name = "constant", defaultValue = "0")
    public boolean constant;

    // Soft-delete flag
    @ColumnInfo(name = "del", defaultValue = "0")
    public boolean del;

    /**
     * An id of 0 means unsaved: the insert turns it into NULL so SQLite assigns the next id.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
}

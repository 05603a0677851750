package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.financial.enums.BudgetType;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.ToString;

@Getter
@EqualsAndHashCode
@ToString
@NoArgsConstructor
@Entity(tableName = "budget")
public class BudgetEntity {
    @ColumnInfo(name = "dateStart")
    public Date dateStart;
    @ColumnInfo(name = "dateEnd")
    public Date dateEnd;
    @ColumnInfo(name = "money")
    public float money;
    /**
     * Defaults to -1 both in the field and in the schema; observeTotalBudget reads the -1 rows.
     */
    @ColumnInfo(name = "cateId", defaultValue = "-1")
    public int cateId = -1;
    @ColumnInfo(name = "type", defaultValue = "0")
    public BudgetType type = BudgetType.Month;
    /**
     * When left at 0, the insert binds NULL, so SQLite picks the key.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
}

package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.financial.enums.AccountType;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Column defaults apply only to rows written without that column, such as by raw SQL or a
 * migration. Inserts made through Room from this class supply every field.
 */
@Entity(tableName = "Account")
@Data
@NoArgsConstructor
public class AccountEntity {
    @ColumnInfo(name = "name")
    public String accountName;
    @ColumnInfo(name = "money", defaultValue = "0")
    public float money;
    @ColumnInfo(name = "creditlimit", defaultValue = "0")
    public float creditLimit;
    @ColumnInfo(name = "assets", defaultValue = "1")
    public boolean assets;
    @ColumnInfo(name = "type")
    public AccountType accountType;
    @ColumnInfo(name = "paymentdate", defaultValue = "10")
    public int paymentDate;
    @ColumnInfo(name = "repaymentdate", defaultValue = "20")
    public int repaymentDate;
    @ColumnInfo(name = "remark")
    public String remark;
    /**
     * 是否开启还款提醒
     */
    @ColumnInfo(name = "repaymentRemind", defaultValue = "0")
    public boolean repaymentRemind;
    /**
     * 还款提醒任务ID
     */
    @ColumnInfo(name = "repaymentRemindId")
    public String repaymentRemindId;
    @ColumnInfo(name = "del", defaultValue = "0")
    public boolean del;
    /**
     * An id of 0 on an unsaved instance tells Room to assign the next id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;

    /**
     * Whether the day of month lies from the statement day through the repayment day. A repayment
     * day before the statement day falls in the next month, so the window runs past the month end.
     */
    public boolean inRepaymentWindow(int day) {
        if (repaymentDate < paymentDate) {
            return day >= paymentDate || day <= repaymentDate;
        }
        return day >= paymentDate && day <= repaymentDate;
    }
}

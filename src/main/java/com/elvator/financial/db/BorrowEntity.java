/*
 * Room entity for one borrow or lend record. It holds the direction, the amount lent, the amount
 * still owed, an optional rate, and dates. It links to a target and an account by id, with -1
 * meaning no link, and BorrowInfo resolves those ids into rows. The close flag marks the whole
 * loan as settled, and the DAO's unclosed sums read money and repayment only where close is 0.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import java.util.Date;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.ToString;

/**
 * 借款条目.
 */
@Entity(tableName = "borrow")
@Data
@NoArgsConstructor
public class BorrowEntity {
    /**
     * 借款日期.
     */
    @ColumnInfo(name = "date")
    public Date date;
    /**
     * 是否是借入
     */
    @ColumnInfo(name = "in")
    @ToString.Include(name = "in")
    public boolean borrowedIn;
    /**
     * 借款关联的对象 id.
     */
    @ColumnInfo(name = "targetId", defaultValue = "-1")
    public int targetId = -1;
    /**
     * 借款关联的账户 id.
     */
    @ColumnInfo(name = "accountId", defaultValue = "-1")
    public int accountId = -1;
    /**
     * 借款金额.
     */
    @ColumnInfo(name = "money")
    public float money;
    /**
     * 待还款金额.
     */
    @ColumnInfo(name = "repayment", defaultValue = "money")
    public float repaymentMoney;
    /**
     * 备注.
     */
    @ColumnInfo(name = "remark")
    public String remark;
    /**
     * 是否已还款(整个借款)
     */
    @ColumnInfo(name = "close", defaultValue = "0")
    public boolean close;
    /**
     * 利率.
     */
    @ColumnInfo(name = "rate", defaultValue = "0")
    public float rate;
    /**
     * 最后还款日.
     */
    @ColumnInfo(name = "repaymentdate")
    public Date repaymentDate;
    /**
     * 结束日期.
     */
    @ColumnInfo(name = "closedate")
    public Date closeDate;
    /**
     * Left at 0 on a new object, so Room assigns a fresh id on insert.
     */
    @PrimaryKey(autoGenerate = true)
    public int id;
}

/*
 * Room row for one money movement: a positive money is revenue and a negative one expenditure,
 * which is how the DAO sums split them. The link fields default to -1. The refund and del flags
 * keep a row out of totals without removing it.
 */
package com.elvator.financial.db;

import androidx.room.ColumnInfo;
import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.elvator.financial.enums.StatementType;

import java.util.Date;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

@Entity(tableName = "RevenueExpenditure")
@Getter
@EqualsAndHashCode
@ToString
public class RevenueExpenditureEntity {
	@ColumnInfo(name = "date")
	public Date date = new Date();

	@ColumnInfo(name = "cateId", defaultValue = "-1")
	public int cateId = -1;

	/**
	 * A value of 0 or more marks a loan-linked row, which the list item refuses to edit.
	 */
	@ColumnInfo(name = "borrowId", defaultValue = "-1")
	public int borrowId = -1;

	@ColumnInfo(name = "type")
	public StatementType type;

	@ColumnInfo(name = "targetId", defaultValue = "-1")
	public int targetId = -1;

	@ColumnInfo(name = "accountId", defaultValue = "-1")
	public int accountId = -1;

	@ColumnInfo(name = "money")
	public float money;

	@ColumnInfo(name = "remark")
	public String remark;

	/**
	 * Refunded rows stay listed but are left out of every DAO sum.
	 */
	@ColumnInfo(name = "refund", defaultValue = "0")
	public boolean refund = false;

	/**
	 * Soft-delete flag, set by the DAO's mark methods.
	 */
	@ColumnInfo(name = "del", defaultValue = "0")
	public boolean del;

	@PrimaryKey(autoGenerate = true)
	public int id;
}

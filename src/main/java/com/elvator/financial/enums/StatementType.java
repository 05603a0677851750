/*
 * Kinds of account statement entries (income, expense, balance change, borrowing in or out and
 * appending to them, repayment, settlement), each with a display name.
 */
package com.elvator.financial.enums;

public enum StatementType {
	

	/**
	 * 普通收入
	 */
	GeneralRevenue("普通收入"),
	/**
	 * 普通支出
	 */
	GeneralExpenditure("普通支出"),
	
	BalanceUpdate("余额变更"),

	/**
	 * 账户借入
	 */
	BorrowIn("借入"),
	
	/**
	 * 追加账户借入
	 */
	AppendBorrowIn("追加借入"),

	/**
	 * 账户借出
	 */
	BorrowOut("借出"),
	
	/**
	 * 追加账户借出
	 */
	AppendBorrowOut("追加借出"),

	/**
	 * 账户还款	
	 */
	Repayment("还款"),

	/**
	 * 账户结算
	 */
	Settlement("结算");
	
	private final String name;
	
	StatementType(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
	
}

/*
 * Lists the account kinds, each with a display name; Debit and Credit also carry example
 * descriptions.
 */
package com.elvator.financial.enums;

public enum AccountType {

	Cash("现金"),
	
	Debit("储蓄类账户", "储蓄卡、借记卡、支付宝、微信等；"),

	Credit("信贷类账户", "银行信用卡、蚂蚁花呗、京东白条等；");
	
	private final String name;
	private String desc;

	public String getDesc() {
		return desc;
	}

	public String getName() {
		return name;
	}

	/**
	 * Cash uses this, leaving desc null.
	 */
	AccountType(String desc) {
		this.name = desc;
	}

	AccountType(String name, String desc) {
		this.name = name;
		this.desc = desc;
	}

}

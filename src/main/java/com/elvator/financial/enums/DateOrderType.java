/*
 * Two sort directions for dates, each with a display label.
 */
package com.elvator.financial.enums;

public enum DateOrderType {

	DESC("倒序"), ASC("顺序");

	private String desc;

	DateOrderType(String desc) {
		this.desc = desc;
	}

	public String getDesc() {
		return desc;
	}

}

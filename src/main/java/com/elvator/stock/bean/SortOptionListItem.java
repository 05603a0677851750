/*
 * One sort choice for a list: a title that is both the shown item and the speech text, the field
 * to order by, and a descending flag. The title is fixed at construction, while the field and
 * direction can be changed afterwards through the setters.
 */
package com.elvator.stock.bean;

import com.elvator.common.BaseItem2;

public class SortOptionListItem extends BaseItem2 {
	private String title;

	private String orderField;
	private boolean desc;

	public SortOptionListItem(String title, String orderField, boolean desc) {
		this.title = title;
		this.orderField = orderField;
		this.desc = desc;
	}
	@Override
	public String getItem() {
		return title;
	}

	public String getOrderField() {
		return orderField;
	}

	@Override
	protected String getSpeakString() {
		return title;
	}

	/**
	 * True means descending; setDesc can flip it in place without building a new option.
	 */
	public boolean isDesc() {
		return desc;
	}

	public void setDesc(boolean desc) {
		this.desc = desc;
	}

	public void setOrderField(String orderField) {
		this.orderField = orderField;
	}
}

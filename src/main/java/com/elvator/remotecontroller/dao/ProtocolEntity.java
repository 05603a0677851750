package com.elvator.remotecontroller.dao;

import com.elvator.common.BaseItem2;

/**
 * 共用同一空调码的型号 (getTypeCode.do)
 */
public class ProtocolEntity extends BaseItem2 {
	private String model;

	public String getModel() {
		return model;
	}

	public void setModel(String model) {
		this.model = model;
	}

	@Override
	protected String getItem() {
		return model;
	}
}

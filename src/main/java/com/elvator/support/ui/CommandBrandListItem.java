package com.elvator.support.ui;

public class CommandBrandListItem extends CommandListItem {
	public CommandBrandListItem(int cmdId, String itemName) {
		super(cmdId, itemName);
	}

	public CommandBrandListItem(int cmdId, String itemName, String itemDesc) {
		super(cmdId, itemName, itemDesc);
	}
}

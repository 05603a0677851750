package com.elvator.support.ui;

import com.elvator.common.CommandItem;

public class CommandListItem extends CommandItem {
	private final OnClickedEvent event;

	public interface OnClickedEvent {
		void onClicked(CommandListItem item);
	}

	public OnClickedEvent getEvent() {
		return event;
	}

	public CommandListItem(int cmdId, String itemName) {
		super(cmdId, itemName);
		event = null;
	}

	public CommandListItem(int cmdId, String itemName, String itemDesc) {
		super(cmdId, itemName, itemDesc);
		event = null;
	}

	/**
	 * The event takes the click; CommonListFragment.onCmdItemClicked is not called for this item.
	 */
	public CommandListItem(String itemName, OnClickedEvent event) {
		this(itemName, null, event);
	}

	public CommandListItem(String itemName, String itemDesc, OnClickedEvent event) {
		super(0, itemName, itemDesc);
		this.event = event;
	}
}

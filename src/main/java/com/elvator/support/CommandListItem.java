/*
 * A selectable command entry that adds optional help text and an optional click callback to
 * CommandItem. getSpeakString builds the spoken form, and CommonList.onItemClick runs the callback
 * instead of its default routing when one is set.
 */
package com.elvator.support;

import com.elvator.common.CommandItem;

public class CommandListItem  extends CommandItem{
	protected boolean english = true;
	protected boolean number = true;
	private final OnClickedEvent event;

	public interface OnClickedEvent{
		public void onClicked(CommandListItem eThis);
	}

	public  OnClickedEvent getEvent() {
		return event;
	}
	private final String helpString;
	@Override
	protected String getSpeakString() {
		String ret = getItem();
		StringBuilder sb = new StringBuilder();
		// The bracketed prefixes are added only when the matching flag is false, so the default
		// entry gets none. Both prefixes come before the item text.
		sb.append(number ? "":"[n1]");
		sb.append(english ? "":"[h1]");
		sb.append(ret);
		// A non-null description adds a comma even when it is empty.
		if (getDescription() != null) {
			sb.append(",").append(getDescription());
		}
		// Help is read out only while RCFusion.HELP_MODE is set and the help string is not empty
		// by RCFusion.isEmpty.
		if (RCFusion.HELP_MODE && !RCFusion.isEmpty(helpString)) {
			sb.append(",").append(helpString);
		}
		return sb.toString();
	}

	/**
	 * Leaves the event null, so clicks on this entry go to the list's onCmdItemClicked.
	 */
	public CommandListItem() {
		event = null;
		helpString = null;
	}

	public CommandListItem(int cmdId, String itemName,  String itemDesc, String help, OnClickedEvent event) {
		super(cmdId, itemName, itemDesc);
		this.event = event;
		helpString = help;
	}
	/**
	 * The shorter constructors fill missing description and help with "" and the event with null.
	 */
	public CommandListItem(int cmdId, String itemName, String help, OnClickedEvent event) {
		this(cmdId,itemName,"", help, event);
	}
	public CommandListItem(int cmdId, String itemName,  String itemDesc, String help) {
		this(cmdId, itemName, itemDesc, help, null);
	}

	public CommandListItem(int cmdId, String itemName,  String itemDesc) {
		this(cmdId, itemName, itemDesc, "", null);
	}

	public CommandListItem(int cmdId, String itemName) {
		this(cmdId, itemName, "", "", null);
	}

}

package com.elvator.common;

/**
 * CommandItem under the name the news channel list uses.
 */
public class CmdListItem extends CommandItem {
	public CmdListItem(int cmdStrId, String cmdStr) {
		super(cmdStrId, cmdStr);
	}
}

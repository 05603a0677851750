package com.elvator.notepad;

/**
 * 分组选择回调
 */
public interface ITagSelectHandler {
	void onSelect(String tag);
}

package com.elvator.common.view;

public class FileItem {
	/**
	 * A file list that takes long key presses from its list view.
	 */
	public interface GenericFileItem extends KeyDispatcher.KeyLongPressListener {
	}
}

package com.elvator.book;

/**
 * A row of table_bookmarks for the open book: its position is the byte offset it was set at.
 */
public class BookMark {
	private final int id;
	private final String name;
	private final String path;
	private final int position;
	private final String description;

	public BookMark(int id, String name, String path, int position, String description) {
		this.id = id;
		this.name = name;
		this.path = path;
		this.position = position;
		this.description = description;
	}

	public int getPosition() {
		return position;
	}
}

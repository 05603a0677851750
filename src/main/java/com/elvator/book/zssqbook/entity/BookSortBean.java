/*
 * A named list entry with a book count and a list of strings; the name is both the shown item text
 * and the spoken text.
 */
package com.elvator.book.zssqbook.entity;

import com.elvator.common.BaseItem2;

import java.util.List;

public class BookSortBean extends BaseItem2{
	private String name;
	private int bookCount;
	private List<String> mins;
	
	
	@Override
	protected String getItem() {
		return name;
	}
	
	@Override
	protected String getDescription() {
		// No description is given, so the entry shows only its name.
		return null;
	}
	
	public int getBookCount() {
		return bookCount;
	}
	@Override
	protected String getSpeakString() {
		return getItem();
	}
	public List<String> getMins() {
		return mins;
	}
	public String getName() {
		return name;
	}
	public void setBookCount(int bookCount) {
		this.bookCount = bookCount;
	}
	public void setMins(List<String> mins) {
		this.mins = mins;
	}
	public void setName(String name) {
		this.name = name;
	}

}

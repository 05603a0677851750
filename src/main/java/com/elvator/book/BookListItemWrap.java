/*
 * Describes one book entry as a list item with name, path, progress and current page. It can be
 * built directly or copied from a BookList.BookListItem. The display getters are excluded from
 * fastjson serialization, so only the data fields are written.
 */
package com.elvator.book;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.BaseItem2;

public class BookListItemWrap extends BaseItem2 {

	String bookName;
	/**
	 * -1 stands for a total that is not known. Neither constructor sets it, so it changes only
	 * through setCountTotalPage.
	 */
	int countTotalPage = -1;
	int currentPageNumber;
	String pathName;
	long progress;

	public BookListItemWrap() {
		
	}
	
	public String getBookName() {
		return bookName;
	}

	public int getCountTotalPage() {
		return countTotalPage;
	}

	public int getCurrentPageNumber() {
		return currentPageNumber;
	}

	@JSONField(serialize = false)
	@Override
	protected String getDescription() {
		return "";
	}

	@JSONField(serialize = false)
	@Override
	protected int getIconResourceId() {
		return R.drawable.icon_book;
	}

	@JSONField(serialize = false)
	@Override
	protected String getItem() {
		return bookName;
	}

	public String getPathName() {
		return pathName;
	}

	public long getProgress() {
		return progress;
	}

	@JSONField(serialize = false)
	@Override
	protected String getSpeakString() {
		// Drop the four-character file extension
		return bookName.substring(0, bookName.length() - 4);
	}

	public void setBookName(String bookName) {
		this.bookName = bookName;
	}

	public void setCountTotalPage(int countTotalPage) {
		this.countTotalPage = countTotalPage;
	}

	public void setCurrentPageNumber(int currentPageNumber) {
		this.currentPageNumber = currentPageNumber;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	public void setProgress(long progress) {
		this.progress = progress;
	}
	
	public BookListItemWrap(String bookName, String pathName, long progress, int currentPageNumber) {
		super();
		this.bookName = bookName;
		this.pathName = pathName;
		this.progress = progress;
		this.currentPageNumber = currentPageNumber;
	}

	/**
	 * countTotalPage is not copied from the source item and stays -1.
	 */
	public BookListItemWrap(BookList.BookListItem book) {
		bookName = book.bookName;
		pathName = book.pathName;
		progress = book.progress;
		currentPageNumber = book.currentPageNumber;
	}
}

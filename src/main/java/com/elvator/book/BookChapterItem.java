/*
 * A list entry for a chapter: it pairs the title with the character offset where the chapter
 * starts. BaseItem2 uses the trimmed title for both display and speech.
 */
package com.elvator.book;

import com.elvator.common.BaseItem2;

public class BookChapterItem extends BaseItem2 {
	private int id;
	private int startPos;
	private String title;

	public BookChapterItem() {
	}

	public BookChapterItem(int startPosition, String title) {
		this.startPos = startPosition;
		this.title = title;
	}

	public BookChapterItem(int id, int startPos, String title) {
		this.id = id;
		this.startPos = startPos;
		this.title = title;
	}

	@Override
	protected String getItem() {
		// Trimming keeps surrounding whitespace out of both display and speech. A null title
		// throws here.
		return title.trim();
	}

	@Override
	protected String getSpeakString() {
		return getItem();
	}

	public int getStartPos() {
		return startPos;
	}

	public String getTitle() {
		return title;
	}

	public void setId(int id) {
		this.id = id;
	}
}

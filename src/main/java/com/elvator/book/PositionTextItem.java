/*
 * An immutable list entry that pairs a text with its start offset; the text is shown and spoken
 * unchanged.
 */
package com.elvator.book;

import com.elvator.common.BaseItem2;

public class PositionTextItem extends BaseItem2 {
	private final int startPos;
	private final String text;

	public PositionTextItem(int startPosition, String text) {
		this.startPos = startPosition;
		this.text = text;
	}

	@Override
	protected String getItem() {
		return text;
	}

	@Override
	protected String getSpeakString() {
		return text;
	}

	public int getStartPos() {
		return startPos;
	}
}

/*
 * Holds a title and an integer position, and orders marks by position through compareTo; the title
 * also serves as the base class's item and spoken text. jsonFilter limits fastjson output to the
 * title and pos fields.
 */
package com.elvator.recorder.bean;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;

public class Mark extends BaseItem2 {
	private String title;

	private int pos;

	// Only title and pos are serialized to JSON
	public static PropertyFilter jsonFilter = new PropertyFilter() {

		@Override
		public boolean apply(Object object, String name, Object value) {
			if ("title".equals(name) || "pos".equals(name)) {
				return true;
			}
			return false;
		}

	};

	/**
	 * Ascending by pos: pos 3 against pos 7 gives -4, so the first mark sorts earlier.
	 */
	@Override
	public int compareTo(Object m) {
		if (m instanceof Mark) {
			return this.pos - ((Mark) m).pos;
		}
		// Anything that is not a Mark counts as equal.
		return 0;
	}

	public Mark() {
		super();
	}

	@Override
	protected String getItem() {
		return title;
	}

	public int getPos() {
		return pos;
	}

	@Override
	protected String getSpeakString() {
		return title;
	}

	public String getTitle() {
		return title;
	}

	public void setPos(int pos) {
		this.pos = pos;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public Mark(String title, int pos) {
		this.title = title;
		this.pos = pos;
	}
}

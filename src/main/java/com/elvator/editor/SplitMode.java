/*
 * Describes a named text split mode as a list item: its separator characters, an enabled flag and
 * a domain flag. PROPERTY_FILTER limits fastjson serialization to name, seperator and valid, so
 * domain is not written out. getReg turns the separators into a regex character class, and the
 * spoken and displayed strings report the enabled state.
 */
package com.elvator.editor;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;

import java.util.regex.Pattern;

public class SplitMode extends BaseItem2 {

	public static final PropertyFilter PROPERTY_FILTER = new PropertyFilter() {
		@Override
		public boolean apply(Object obj, String name, Object value) {
			return Pattern.matches("^(name|seperator|valid)$", name);
		}
	};
	private String name;
	/**
	 * New modes start enabled.
	 */
	private boolean valid = true;
	private String seperator;

	private boolean domain;

	public SplitMode() {

	}

	@Override
	protected String getDescription() {
		return (this.valid ? "已启用。" : "未启用。") + this.seperator;
	}

	@Override
	protected String getItem() {
		return this.name;
	}

	public String getName() {
		return this.name;
	}

	/**
	 * Requires a non-null seperator. A newline is always included, and backslash is escaped first
	 * so backslashes added for later characters are not escaped again; e.g. "。." becomes
	 * "[。\.\n]".
	 */
	public String getReg() {
		String temp;
		if (this.seperator.contains("\n")) {
			temp = this.seperator;
		} else {
			temp = this.seperator + "\n";
		}
		// Escape regex metacharacters so the separators can sit in a character class
		String[] items = { "\\", "$", "(", ")", "*", "+", "-", ".", "[", "]",
				"?", "^", "{", "}", "|" };
		for (String ch : items) {
			if (temp.contains(ch)) {
				temp = temp.replace(ch, "\\" + ch);
			}
		}
		return "[" + temp + "]";
	}

	public String getSeperator() {
		return this.seperator;
	}

	/**
	 * Each separator character is spoken through DeviceInfo2.getCharName rather than raw, after
	 * the name and status.
	 */
	@Override
	protected String getSpeakString() {
		StringBuilder sb = new StringBuilder();
		sb.append(this.name);
		sb.append(",");
		sb.append(this.valid ? "已启用" : "已停用");
		sb.append(",");
		for (int i = 0; i < this.seperator.length(); i++) {
			sb.append(DeviceInfo2.getCharName(this.seperator.charAt(i)));
		}
		return sb.toString();
	}

	public boolean isDomain() {
		return this.domain;
	}

	public boolean isValid() {
		return this.valid;
	}

	public void setDomain(boolean domain) {
		this.domain = domain;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSeperator(String seperator) {
		this.seperator = seperator;
	}

	public void setValid(boolean valid) {
		this.valid = valid;
	}

	public SplitMode(String name, String seperator, boolean domain) {
		this.name = name;
		this.seperator = seperator;
		this.domain = domain;
	}

}

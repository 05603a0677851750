/*
 * Represents one spoken list entry with a label, up to two descriptions and an attached object,
 * and builds the text read aloud from those fields when none was set. JSON output goes through one
 * shared filter that drops the names listed in fieldSet, so toJSONString and getPropertyFilter
 * give the same set of fields.
 */
package com.elvator.news.chanel;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;

import util.StringUtils2;

import java.util.ArrayList;
import java.util.List;

public class BeanListItem extends BaseItem2 {

	/**
	 * Property names kept out of JSON output; the filter scans this list linearly for every
	 * property it is asked about.
	 */
	private static List<String> fieldSet = new ArrayList<String>();
	static {
		fieldSet.add("commonIconId");
		fieldSet.add("multiSelected");
		fieldSet.add("transFormedCommonTitle");
		fieldSet.add("isDummy");
		fieldSet.add("itemId");
		fieldSet.add("commonTitle");
	    fieldSet.add("item");
		fieldSet.add("speakString");
		fieldSet.add("description");
	}

	/**
	 * Returns false, meaning drop the property, when its name matches an entry in fieldSet
	 * exactly, and true for any other name.
	 */
	protected static final PropertyFilter filter = new PropertyFilter() {
		@Override
		public boolean apply(Object target, String name, Object value) {
			for(String fName : fieldSet){
				if(fName.equals(name))
					return false;
			}
			return true;
		}
	};
	
	public static PropertyFilter getPropertyFilter() {
		return filter;
	}

	private String item;
	private String description;
	private String description2;
	private Object entity;
	private String speakString;
	private boolean isMultipleModed;
	
	public BeanListItem() {
	}

	// speakString is stored and spoken as given
	public BeanListItem(String item, String description, String description2, String speakString, Object entity) {
		this.item = item;
		this.description = description;
		this.description2 = description2;
		this.speakString = speakString;
		this.entity = entity;
	}

	public BeanListItem(String item, String description, String speakString, Object entity) {
		this.item = item;
		this.description = description;
		this.speakString = speakString;
		this.entity = entity;
	}

	public BeanListItem(String item, String description, Object entity) {
		this.item = item;
		this.description = description;
		this.entity = entity;
	}

	public BeanListItem(String item, Object entity) {
		this.item = item;
		this.entity = entity;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public String getDescription2() {
		return description2;
	}

	public Object getEntity() {
		return entity;
	}

	@Override
	public String getItem() {
		return item;
	}

	@Override
	public String getSpeakString() {
		// A non-empty speakString wins; otherwise the text is built below and stored back into
		// speakString, so later calls return that stored text even if item, description or
		// selection change.
		if (!StringUtils2.isEmpty(speakString))
			return speakString;
		// When item and description are both null nothing is built, and the stored value, which
		// may be null or empty, is returned.
		if (item != null || description != null) {
			StringBuilder sb = new StringBuilder();
			if (!StringUtils2.isEmpty(item))
				sb.append(item);
			// Example: item "A", description "B", no description2 and multiple mode off give
			// "A，B"; with an empty item the result starts with the full-width comma, as in "，B".
			if (!StringUtils2.isEmpty(description)) {
				sb.append("，");
				sb.append(description);
			}
			if(!StringUtils2.isEmpty(description2)) {
				sb.append(",");
				sb.append(description2);
			}
			// The selected or unselected status is appended only in multiple mode.
			if(isMultipleModed) {
				sb.append(",");
				sb.append(isMultiSelected() ? "已选中！" : "未选中！");
			}
			speakString = sb.toString();
		}
		return speakString;
	}

	public boolean isMultipleModed() {
		return isMultipleModed;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public void setDescription2(String description2) {
		this.description2 = description2;
	}

	public void setEntity(Object entity) {
		this.entity = entity;
	}

	public void setItem(String item) {
		this.item = item;
	}

	public void setMultipleModed(boolean isMultipleModed) {
		this.isMultipleModed = isMultipleModed;
	}

	public void setSpeakString(String speakString) {
		this.speakString = speakString;
	}

	public String toJSONString() {
		return JSON.toJSONString(this, filter);
	}
}

/*
 * Pairs a Keys value with an STFuntions value and an optional data string. It gives BaseItem2 its
 * label from the key and its description from the function applied to the data, and builds its
 * spoken text by joining the two with a comma.
 */
package com.elvator.shortcut.bean;

import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;

public class ShortcutItem extends BaseItem2 {
	/**
	 * Keeps only mKeys, fun and data, the property names fastjson derives from getmKeys, getFun
	 * and getData, so serializing with this filter drops any other property.
	 */
	public static PropertyFilter propertyFilter = new PropertyFilter() {
		 public boolean apply(Object object, String name, Object value) {
		  if(
				  "mKeys".equals(name)||
				  "fun".equals(name)||
				  "data".equals(name))
		  return true; else return false;
		}
	};

	private Keys keys;
	@Override
	protected String getItem() {
		return this.keys.getName();
	}

	private STFuntions function;
	@Override
	protected String getDescription() {
		// With no function the description is empty, so the spoken text becomes the key name
		// followed by a bare comma.
		if(null == function) return "";
		return this.function.getName(this.data);
	}
	
	@Override
	protected String getSpeakString() {
		return getItem() + "," + getDescription();
	}

	private String data;

	public ShortcutItem(Keys keys, STFuntions function) {
		this(keys, function, null);
	}

	public Keys getmKeys() {
		return keys;
	}

	public STFuntions getFun() {
		return function;
	}

	public String getData() {
		return data;
	}

	public void setData(String data) {
		this.data = data;
	}
	
	public ShortcutItem(Keys keys, STFuntions function, String data) {
		this.keys = keys;
		this.function = function;
		this.data = data;
	}

}

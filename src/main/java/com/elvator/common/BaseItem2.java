/*
 * Adapts an item to the list-item getters of CommonListItem through overridable hooks. Each public
 * getCommon* or getDfCommonSpeakString method delegates to a protected hook, and the hooks here
 * return null or the default icon id, so subclasses supply content by overriding only the hooks.
 * The @JSONField(serialize = false) marks keep these derived getters out of fastjson output.
 */
package com.elvator.common;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.alibaba.fastjson.annotation.JSONField;

public class BaseItem2 extends com.elvator.common.view.CommonListItem implements Comparable {
	public boolean isDummy = false;
	
	/**
	 * Defaults to false; subclasses such as CommandItem can set it from their constructors.
	 */
	protected boolean actionDirectly = false;

	@JSONField(serialize = false)
	@Override
	public Object getCommonDescription() {
		return getDescription();
	}

	@JSONField(serialize = false)
	protected String getDescription() {
		return null;
	}

	@JSONField(serialize = false)
	@Override
	public Object getCommonDescription2() {
		return getDescription2();
	}

	@JSONField(serialize = false)
	protected String getDescription2() {
		return null;
	}

	@JSONField(serialize = false)
	@Override
	public Drawable getCommonIcon(Context context) {
		return getIcon();
	}

	@JSONField(serialize = false)
	protected Drawable getIcon() {
		return null;
	}

	@JSONField(serialize = false)
	@Override
	public int getCommonIconId() {
		return getIconResourceId();
	}

	@JSONField(serialize = false)
	protected int getIconResourceId() {
		// Subclasses that do not override this show the shared default icon id.
		return com.elvator.common.view.CommonListItem.ICON_ID_DEFAULT;
	}

	@JSONField(serialize = false)
	@Override
	public Object getCommonTitle() {
		return getItem();
	}

	@JSONField(serialize = false)
	protected String getItem() {
		return null;
	}

	/**
	 * Hook behind getDfCommonSpeakString; the Context passed there is not forwarded.
	 */
	@JSONField(serialize = false)
	protected String getSpeakString() {
		return null;
		
	}

	@JSONField(serialize = false)
	@Override
	public String getDfCommonSpeakString(Context context) {
		return getSpeakString();
	}

	@JSONField(serialize = false)
	public String getDetailedIntro() {
		return null;
	}

	/**
	 * Every item compares equal to every other, so a stable sort such as Collections.sort keeps
	 * the list order.
	 */
	@Override
	public int compareTo(Object other) {
		return 0;
	}
}

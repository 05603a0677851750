/*
 * Holds the request details of a menu entry, such as flag, flag url, method type, source type and
 * level, for BaseItem2 display. The display text is the title when non-empty, otherwise subName,
 * and the spoken text is the same value. setTitle strips the marker 新版 from incoming titles before
 * storing them.
 */
package com.elvator.music.entity;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;

public class SubItem extends BaseItem2 {
	private String flag;
	private String flagUrl;
	// 唯一编号
	private int id;
	private int lv;
	// 方案类型
	private String methodType;
	private int resId;
	private String sourceType;
	private String subName;
	private String title;

	public String getFlag() {
		return flag;
	}

	public String getFlagUrl() {
		return flagUrl;
	}

	public int getId() {
		return id;
	}

	// falls back to subName when no title is set
	@Override
	protected String getItem() {
		if (!TextUtils.isEmpty(title)) {
			return title;
		}
		return subName;
	}

	public int getLv() {
		return lv;
	}

	public String getMethodType() {
		return methodType;
	}

	public int getResId() {
		return resId;
	}

	public String getSourceType() {
		return sourceType;
	}

	/**
	 * Delegates to getItem so speech and display share the same title-or-subName fallback.
	 */
	@Override
	protected String getSpeakString() {

		return getItem();
	}

	public String getSubName() {
		return subName;
	}

	public String getTitle() {
		return title;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}

	public void setFlagUrl(String flagUrl) {
		this.flagUrl = flagUrl;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLv(int lv) {
		this.lv = lv;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public void setResId(int resId) {
		this.resId = resId;
	}

	public void setSourceType(String sourceType) {
		this.sourceType = sourceType;
	}

	public void setSubName(String subName) {
		this.subName = subName;
	}

	public void setTitle(String title) {
		// Only non-empty titles are rewritten and every occurrence of 新版 is removed, e.g.
		// "新版Radio" becomes "Radio"; a title that was only that marker becomes empty, which makes
		// getItem fall back to subName.
		if (!TextUtils.isEmpty(title)) {
			title = title.replace("新版", "");
		}
		this.title = title;
	}
}

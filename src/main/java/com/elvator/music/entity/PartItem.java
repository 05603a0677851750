/*
 * Models one node in a nested menu: a title, a flag telling whether a deeper level exists, the
 * parent list id, the SubItem holding request details, and a list of child PartItems. compareTo
 * orders nodes so that those whose finalType is search come first. The title is used as both item
 * text and spoken text for BaseItem2.
 */
package com.elvator.music.entity;

import com.elvator.common.BaseItem2;

import java.util.ArrayList;
import java.util.List;

public class PartItem extends BaseItem2 {
	private String finalType;
	// 是否有下一层
	private boolean hasNext;
	// 唯一编号
	private int id;
	private String live91CategoryHtml;
	// 方案类型
	private String methodType;

	// 上级list的id
	private int preId;
	/**
	 * Starts at 1 rather than 0 until setPartSize changes it.
	 */
	private int partSize = 1;

	// 网络请求使用的地址等信息
	private SubItem subItem;
	private String title;
	/**
	 * Starts as an empty list, so getPartItemList returns null only if setPartItemList was given
	 * null.
	 */
	private List<PartItem> partItemList = new ArrayList<>();

	// items whose final type is "search" sort first
	@Override
	public int compareTo(Object o) {
		// Casts without a type check, so comparing against anything other than a PartItem throws
		// ClassCastException.
		PartItem item = (PartItem) o;
		int thisIsSearch = "search".equals(getFinalType()) ? 1 : 0;
		int otherIsSearch = "search".equals(item.getFinalType()) ? 1 : 0;
		// Each side maps to 1 for search or 0 otherwise; other minus this gives -1 when only this
		// is search, so it sorts first, 1 when only the other is, and 0 when both or neither are,
		// leaving their relative order to the sort used.
		return otherIsSearch - thisIsSearch;
	}

	public String getFinalType() {
		return finalType;
	}

	public int getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return title;
	}

	public String getLive91CategoryHtml() {
		return live91CategoryHtml;
	}

	public String getMethodType() {
		return methodType;
	}

	public List<PartItem> getPartItemList() {
		return partItemList;
	}

	public int getPartSize() {
		return partSize;
	}

	public int getPreId() {
		return preId;
	}

	/**
	 * Returns the title directly, the same value getItem gives.
	 */
	@Override
	protected String getSpeakString() {

		return title;
	}

	public SubItem getSubItem() {
		return subItem;
	}

	public String getTitle() {
		return title;
	}

	public boolean isHasNext() {
		return hasNext;
	}

	public void setFinalType(String finalType) {
		this.finalType = finalType;
	}

	public void setHasNext(boolean hasNext) {
		this.hasNext = hasNext;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLive91CategoryHtml(String live91CategoryHtml) {
		this.live91CategoryHtml = live91CategoryHtml;
	}

	public void setMethodType(String methodType) {
		this.methodType = methodType;
	}

	public void setPartItemList(List<PartItem> partItemList) {
		this.partItemList = partItemList;
	}

	public void setPartSize(int partSize) {
		this.partSize = partSize;
	}

	public void setPreId(int preId) {
		this.preId = preId;
	}

	public void setSubItem(SubItem subItem) {
		this.subItem = subItem;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

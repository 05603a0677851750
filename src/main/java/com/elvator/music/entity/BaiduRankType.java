/*
 * Describes one ranking list entry with a name, link address and tid, shown in lists through
 * BeanListItem. The name is both the list item text and the value pushed to the parent before the
 * spoken text is built.
 */
package com.elvator.music.entity;

import com.elvator.music.post.BeanListItem;

import java.util.Date;

public class BaiduRankType extends BeanListItem {

	private Date cdate;
	// 识别码
	private int id;
	// 名称
	private String name;
	// 是否成功
	private boolean success;
	private int tid;
	// 链接地址
	private String url;

	public BaiduRankType() {
	}

	public Date getCdate() {
		return cdate;
	}

	public int getId() {
		return id;
	}

	@Override
	public String getItem() {
		return name;
	}

	public String getName() {
		return name;
	}

	/**
	 * setItem(name) runs first so the parent's speak text uses the current name.
	 */
	@Override
	public String getSpeakString() {
		setItem(name);
		return super.getSpeakString();
	}

	public int getTid() {
		return tid;
	}

	public String getUrl() {
		return url;
	}

	public boolean isSuccess() {
		return success;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSuccess(boolean success) {
		this.success = success;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	/**
	 * Fills only name, url and tid; id, cdate and success keep their defaults of 0, null and
	 * false.
	 */
	public BaiduRankType(String name, String url, int tid) {
		this.name = name;
		this.url = url;
		this.tid = tid;
	}

}

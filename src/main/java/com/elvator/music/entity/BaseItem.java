/*
 * Holds a menu or media entry with a title, description and a list of LiveUrlData link records,
 * adapted to BaseItem2 through its item, description and speak hooks. The datas list is read by
 * position: the first entry supplies the download url and the second the lyrics url, and each
 * getter returns null when the list is absent or too short.
 */
package com.elvator.music.entity;

import com.elvator.book.entity.LiveUrlData;
import com.elvator.common.BaseItem2;

import java.util.List;

public class BaseItem extends BaseItem2 {

	private String desc;
	private String flag;
	private String id;
	private Integer layer;
	private String title;
	private String method;
	private String requestUrl;
	private List<LiveUrlData> datas;



	public List<LiveUrlData> getDatas() {
		return datas;
	}

	public String getDesc() {
		return desc;
	}

	@Override
	protected String getDescription() {
		return desc;
	}

	/**
	 * Returns null for a null or empty list instead of throwing, so callers must check the result
	 * before using it as a url.
	 */
	public String getDownloadUrl() {
		if(datas!=null && !datas.isEmpty()) {
			return datas.get(0).getUrl();
		}
		return null;
	}

	public String getFlag() {
		return flag;
	}


	public String getId() {
		return id;
	}

	@Override
	protected String getItem() {
		return title;
	}

	public Integer getLayer() {
		return layer;
	}

	// the second entry holds the lyrics url
	public String getLyc() {
		// The size check guards index 1; a list holding only the download entry yields null here.
		if(datas!=null && datas.size()>1) {
			return datas.get(1).getUrl();
		}
		return null;
	}

	public String getMethod() {
		return method;
	}

	public String getRequestUrl() {
		return requestUrl;
	}

	/**
	 * With no desc the title alone is spoken; otherwise e.g. title "News" and desc "Live" give
	 * "News,Live".
	 */
	@Override
	protected String getSpeakString() {
		if (desc == null) {
			return title;
		}
		return title + "," + desc;
	}

	public String getTitle() {
		return title;
	}

	public void setDatas(List<LiveUrlData> datas) {
		this.datas = datas;
	}

	public void setDesc(String desc) {
		this.desc = desc;
	}

	public void setFlag(String flag) {
		this.flag = flag;
	}


	public void setId(String id) {
		this.id = id;
	}

	public void setLayer(Integer layer) {
		this.layer = layer;
	}

	public void setMethod(String method) {
		this.method = method;
	}

	public void setRequestUrl(String requestUrl) {
		this.requestUrl = requestUrl;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}

/*
 * Describes one browsing category that pairs a top-level YcMainType with either a YcPartType or,
 * for playlist categories, a GdMainType and GdPartType, together with the page html to request and
 * the current page number. getDesTitle and getItem build display text from whichever of those
 * enums are set. getSpeakString pushes the item and an empty description into the parent before it
 * builds the spoken text.
 */
package com.elvator.music.entity;

import com.elvator.music.enumrate.GdMainType;
import com.elvator.music.enumrate.GdPartType;
import com.elvator.music.enumrate.YcMainType;
import com.elvator.music.enumrate.YcPartType;
import com.elvator.music.post.BeanListItem;

import java.util.Date;

public class MainTypes extends BeanListItem {

	/**
	 * 创建时间
	 */
	private Date cdate;

	/**
	 * 内部唯一id
	 */
	private int id;

	private Long count;
	/**
	 * 归哪一大类
	 */
	private YcMainType type;
	/**
	 * 某项分类
	 */
	private YcPartType p_type;

	/**
	 * 归哪一大类(歌单)
	 */
	private GdMainType gd_m_type;
	/**
	 * （歌单）类别
	 */
	private GdPartType gd_p_type;

	/**
	 * 请求的页面
	 */
	private String html;
	/***
	 * 是否包含VS的情况
	 */
	private boolean vs;

	/**
	 * 当前页
	 */
	private int page;

	public MainTypes() {
	}

	/**
	 * Both category constructors set vs to true; the no-arg constructor leaves it false.
	 */
	public MainTypes(YcMainType type, YcPartType p_type, String html) {
		this.type = type;
		this.p_type = p_type;
		this.html = html;
		vs = true;
	}

	public MainTypes(YcMainType type, GdMainType gd_m_type, GdPartType gd_p_type, String html) {
		this.type = type;
		this.gd_m_type = gd_m_type;
		this.gd_p_type = gd_p_type;
		this.html = html;
		vs = true;
	}

	public Date getCdate() {
		return cdate;
	}

	public Long getCount() {
		return count;
	}

	/**
	 * Picks the first combination present: a part type wins, then the pair of playlist types, else
	 * the main type alone; e.g. main and part descriptions "A" and "B" give "A-B". type is
	 * dereferenced on every branch, so it must be set.
	 */
	public String getDesTitle() {
		if (p_type != null) {
			return type.getDescription() + "-" + p_type.getDescription();
		} else if (gd_m_type != null && gd_p_type != null) {
			return type.getDescription() + "-" + gd_m_type.getDescription() + "-" + gd_p_type.getDescription();
		} else {
			return type.getDescription();
		}
	}

	/**
	 * Always empty; getSpeakString passes this empty string on to setDescription.
	 */
	@Override
	public String getDescription() {
		return "";
	}

	public GdMainType getGd_m_type() {
		return gd_m_type;
	}

	public GdPartType getGd_p_type() {
		return gd_p_type;
	}

	public String getHtml() {
		return html;
	}

	public int getId() {
		return id;
	}

	/**
	 * When type is gd the playlist part type names the item, falling back to 无标题 if unset; for any
	 * other type p_type is dereferenced, so it must be set.
	 */
	@Override
	public String getItem() {
		if (type == YcMainType.gd) {
			return gd_p_type == null ? "无标题" : gd_p_type.getDescription();
		} else {
			return p_type.getDescription();
		}
	}

	public YcPartType getP_type() {
		return p_type;
	}

	public int getPage() {
		return page;
	}

	/**
	 * setItem and setDescription run before super so the parent sees the values derived from the
	 * current enums.
	 */
	@Override
	public String getSpeakString() {
		setItem(getItem());
		setDescription(getDescription());
		return super.getSpeakString();
	}

	public YcMainType getType() {
		return type;
	}

	public boolean isVs() {
		return vs;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public void setCount(Long count) {
		this.count = count;
	}

	public void setGd_m_type(GdMainType gd_m_type) {
		this.gd_m_type = gd_m_type;
	}

	public void setGd_p_type(GdPartType gd_p_type) {
		this.gd_p_type = gd_p_type;
	}

	public void setHtml(String html) {
		this.html = html;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setP_type(YcPartType p_type) {
		this.p_type = p_type;
	}

	public void setPage(int page) {
		this.page = page;
	}

	public void setType(YcMainType type) {
		this.type = type;
	}

	public void setVs(boolean vs) {
		this.vs = vs;
	}
}

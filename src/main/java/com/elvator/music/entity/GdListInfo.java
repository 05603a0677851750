/*
 * Represents a playlist with its title, author, description, listen count and page address, linked
 * to the MainTypes category it belongs to. Before the parent builds the spoken text,
 * getSpeakString pushes in the name as item and a composed text of creator plus description, so
 * those two overrides decide what is said and shown.
 */
package com.elvator.music.entity;

import com.elvator.music.post.BeanListItem;

import java.util.Date;

public class GdListInfo extends BeanListItem {

	/**
	 * 歌单所在页面地址
	 */
	private String address;
	/**
	 * 作者
	 */
	private String author;
	private String pid;
	/**
	 * 创建日期
	 */
	private Date cdate;
	/**
	 * 歌单描述
	 */
	private String des;
	private int id;
	private String lcount;
	/**
	 * 歌单标题
	 */
	private String name;
	/**
	 * 类型
	 */
	private MainTypes type;

	public GdListInfo() {
	}

	/**
	 * Leaves id and cdate unset; lcount stays a string exactly as received.
	 */
	public GdListInfo(String pid, String name, String author, String des, String lcount, String address,
			MainTypes type) {
		this.pid = pid;
		this.name = name;
		this.author = author;
		this.des = des;
		this.lcount = lcount;
		this.address = address;
		this.type = type;
	}

	public String getAddress() {
		return address;
	}

	public String getAuthor() {
		return author;
	}

	public Date getCdate() {
		return cdate;
	}

	public String getDes() {
		return des;
	}

	/**
	 * Prefixes 创建者： to the author and swaps a null des for an empty string, e.g. author "x" with
	 * no des gives "创建者：x,"; a null author is still concatenated as the text null.
	 */
	@Override
	public String getDescription() {
		return "创建者：" + author + "," + (des == null ? "" : des);
	}

	public int getId() {
		return id;
	}

	@Override
	public String getItem() {
		return name;
	}

	public String getLcount() {
		return lcount;
	}

	public String getName() {
		return name;
	}

	public String getPid() {
		return pid;
	}

	/**
	 * Copies both overridden values into the parent's setters first, so super.getSpeakString works
	 * from the current name and author rather than values set earlier.
	 */
	@Override
	public String getSpeakString() {
		setItem(getItem());
		setDescription(getDescription());
		return super.getSpeakString();
	}

	public MainTypes getType() {
		return type;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setCdate(Date cdate) {
		this.cdate = cdate;
	}

	public void setDes(String des) {
		this.des = des;
	}

	public void setId(int id) {
		this.id = id;
	}

	public void setLcount(String lcount) {
		this.lcount = lcount;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPid(String pid) {
		this.pid = pid;
	}

	public void setType(MainTypes type) {
		this.type = type;
	}
}

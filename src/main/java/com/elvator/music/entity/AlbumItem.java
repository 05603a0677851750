/*
 * Holds one album's fields and exposes them to the BaseItem2 parent through overridden hooks: the
 * name serves as the item text, the publish value as the description, and the two joined with a
 * comma as the spoken text. Fields stay at zero or null until the full constructor or the setters
 * fill them.
 */
package com.elvator.music.entity;

import com.elvator.common.BaseItem2;

public class AlbumItem extends BaseItem2 {
	private long id = 0;
	private String name = null;
	private String artist = null;
	private String img = null;
	private String company = null;
	private String publish = null;
	/**
	 * Both counts stay 0 when the no-arg constructor is used and no setter runs.
	 */
	private int musiccnt = 0;
	private int listencnt = 0;

	public AlbumItem() {

	}

	public AlbumItem(long id, String name, String artist, String img, String company, String publish, int musiccnt,
			int listencnt) {
		this.id = id;
		this.name = name;
		this.artist = artist;
		this.img = img;
		this.company = company;
		this.publish = publish;
		this.musiccnt = musiccnt;
		this.listencnt = listencnt;
	}

	public String getArtist() {
		return artist;
	}

	public String getCompany() {
		return company;
	}

	/**
	 * The publish value doubles as the description, so setPublish also changes what this returns.
	 */
	@Override
	protected String getDescription() {
		return publish;
	}

	public long getId() {
		return id;
	}

	public String getImg() {
		return img;
	}

	@Override
	protected String getItem() {
		return name;
	}

	public int getListencnt() {
		return listencnt;
	}

	public int getMusiccnt() {
		return musiccnt;
	}

	public String getName() {
		return name;
	}

	public String getPublish() {
		return publish;
	}

	/**
	 * Concatenation turns a null field into the text null, e.g. name "Blue" with no publish gives
	 * "Blue,null".
	 */
	@Override
	protected String getSpeakString() {
		return name + "," + publish;
	}

	public void setArtist(String artist) {
		this.artist = artist;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public void setId(long id) {
		this.id = id;
	}

	public void setImg(String img) {
		this.img = img;
	}

	public void setListencnt(int listencnt) {
		this.listencnt = listencnt;
	}

	public void setMusiccnt(int musiccnt) {
		this.musiccnt = musiccnt;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPublish(String publish) {
		this.publish = publish;
	}
}

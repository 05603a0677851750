/*
 * Carries an artist record whose fields are all strings, including totals and several avatar
 * sizes, and plugs it into the BeanListItem list handling. The name is both the item text and the
 * value pushed into the parent through setItem right before the parent builds the spoken text. The
 * list icon comes from one fixed drawable resource.
 */
package com.elvator.music.entity;

import com.elvator.music.R;
import com.elvator.music.post.BeanListItem;

public class ArtistBean extends BeanListItem {
	/**
	 * Totals such as this are kept as strings, so callers must parse them before doing arithmetic.
	 */
	private String albums_total;
	private String area;
	private String artist_id;
	private String avatar_big;
	private String avatar_middle;
	private String avatar_mini;
	private String avatar_small;
	private String country;
	private String firstchar;
	private String gender;
	private String name;
	private String songs_total;
	private String ting_uid;

	public String getAlbums_total() {
		return albums_total;
	}

	public String getArea() {
		return area;
	}

	public String getArtist_id() {
		return artist_id;
	}

	public String getAvatar_big() {
		return avatar_big;
	}

	public String getAvatar_middle() {
		return avatar_middle;
	}

	public String getAvatar_mini() {
		return avatar_mini;
	}

	public String getAvatar_small() {
		return avatar_small;
	}

	public String getCountry() {
		return country;
	}

	public String getFirstchar() {
		return firstchar;
	}

	public String getGender() {
		return gender;
	}

	/**
	 * Every artist row gets the same drawable, whatever its fields hold.
	 */
	@Override
	protected int getIconResourceId() {
		return R.drawable.quickcontact_slider_presence_active;
	}

	@Override
	public String getItem() {
		return name;
	}

	public String getName() {
		return name;
	}

	public String getSongs_total() {
		return songs_total;
	}

	/**
	 * Hands the current name to the parent through setItem before delegating, so the text built by
	 * the parent's getSpeakString follows the latest setName rather than an earlier value.
	 */
	@Override
	public String getSpeakString() {
		setItem(name);
		return super.getSpeakString();
	}

	public String getTing_uid() {
		return ting_uid;
	}

	public void setAlbums_total(String albums_total) {
		this.albums_total = albums_total;
	}

	public void setArea(String area) {
		this.area = area;
	}

	public void setArtist_id(String artist_id) {
		this.artist_id = artist_id;
	}

	public void setAvatar_big(String avatar_big) {
		this.avatar_big = avatar_big;
	}

	public void setAvatar_middle(String avatar_middle) {
		this.avatar_middle = avatar_middle;
	}

	public void setAvatar_mini(String avatar_mini) {
		this.avatar_mini = avatar_mini;
	}

	public void setAvatar_small(String avatar_small) {
		this.avatar_small = avatar_small;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public void setFirstchar(String firstchar) {
		this.firstchar = firstchar;
	}

	public void setGender(String gender) {
		this.gender = gender;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSongs_total(String songs_total) {
		this.songs_total = songs_total;
	}

	public void setTing_uid(String ting_uid) {
		this.ting_uid = ting_uid;
	}
}

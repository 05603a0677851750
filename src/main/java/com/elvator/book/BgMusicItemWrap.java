/*
 * Describes one background-music entry as a list item. It carries the name, the file path and a
 * local flag, and can be built directly or copied from a BookList.BgMusicItem.
 */
package com.elvator.book;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.BaseItem2;

public class BgMusicItemWrap extends BaseItem2 {
	String BgMusicName;
	String pathName;
	boolean isLocal;

	public BgMusicItemWrap() {
		
	}

	public String getBgMusicName() {
		return BgMusicName;
	}

	/**
	 * The display getters are marked serialize=false so fastjson writes only the name, path and
	 * local flag.
	 */
	@JSONField(serialize = false)
	@Override
	protected String getDescription() {
		return "";
	}

	@JSONField(serialize = false)
	@Override
	protected int getIconResourceId() {
		return R.drawable.music_cover;
	}

	@JSONField(serialize = false)
	@Override
	protected String getItem() {
		return BgMusicName;
	}

	public String getPathName() {
		return pathName;
	}

	@JSONField(serialize = false)
	@Override
	protected String getSpeakString() {
		// Drop the four-character file extension
		return BgMusicName.substring(0, BgMusicName.length()-4);
	}

	public boolean isLocal() {
		return isLocal;
	}

	public void setBgMusicName(String bgMusicName) {
		BgMusicName = bgMusicName;
	}

	public void setLocal(boolean isLocal) {
		this.isLocal = isLocal;
	}

	public void setPathName(String pathName) {
		this.pathName = pathName;
	}

	/**
	 * Takes the name with its extension, because getSpeakString strips the last four characters
	 * for speech.
	 */
	public BgMusicItemWrap(String bgMusicName, String pathName, boolean isLocal) {
		BgMusicName = bgMusicName;
		this.pathName = pathName;
		this.isLocal = isLocal;
	}

	public BgMusicItemWrap(BookList.BgMusicItem bgm) {
		BgMusicName = bgm.BgMusicName;
		pathName = bgm.pathName;
		isLocal = bgm.isLocal;
	}
}

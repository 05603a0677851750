/*
 * Holds one local audio track as a list item: its id, display name, file path and artist. The item
 * supplies its own label, description, icon and spoken text, and it can be serialized.
 */
package com.elvator.music;

import com.alibaba.fastjson.annotation.JSONField;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.elvator.common.BaseItem2;

import java.io.File;
import java.io.Serializable;
import java.util.regex.Pattern;

public class LocalSongItem extends BaseItem2 implements Serializable{
	private static final long serialVersionUID = 1L;
	
	/**
	 * Serialization filter that keeps only properties named exactly id, displayName, data or
	 * actist. Pattern.matches must match the whole name, so each name has to equal one alternative
	 * in full.
	 */
	public static final PropertyFilter filter = new PropertyFilter() {

		public boolean apply(Object object, String name, Object value) {

			String patternString = "^id|displayName|data|actist$";
			return Pattern.matches(patternString, name);

		}

	};
	
	long id;
	String displayName;
	String data;
	String actist;

	public LocalSongItem() {
	}

	public boolean exists() {
		return new File(data).exists();
	}

	public String getActist() {
		return actist;
	}

	public String getData() {
		return data;
	}

	@Override
	@JSONField(serialize=false)
	protected String getDescription() {
		// Falls back to a fixed unknown-artist label when the artist is null or contains
		// "unknown".
		return actist != null && !actist.contains("unknown") ? actist : "歌手:未知";
	}

	public String getDisplayName() {
		return displayName;
	}

	@Override
	@JSONField(serialize=false)
	protected int getIconResourceId() {
		return R.drawable.ic_mp_song_playback;
	}

	@Override
	@JSONField(serialize=false)
	protected String getItem() {
		return displayName;
	}
	
	@Override
	@JSONField(serialize=false)
	protected String getSpeakString() {
		return getItem() + "," + getDescription();
	}

	public void setActist(String artist) {
		this.actist = artist;
	}

	public void setData(String data) {
		this.data = data;
	}

	public void setDisplayName(String name) {
		this.displayName = name;
	}

	public LocalSongItem(long id, String displayName, String data, String artist) {
		super();
		this.id = id;
		// Without a display name, the file name of the path is used, e.g. /music/a.mp3 gives
		// a.mp3.
		if (displayName == null) {
			File file = new File(data);
			displayName = file.getName();
		}
		this.displayName = displayName;
		this.data = data;
		this.actist = artist;
	}
}

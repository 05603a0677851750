/*
 * Holds one song result with its name, singer, download link, lyrics url, numeric ids and source
 * type, and feeds it to BeanListItem for list display and speech. The display overrides are marked
 * @JSONField(serialize = false) so fastjson leaves those derived values out of serialized output
 * while the plain getters are still written. getFileName turns the name and singer into a save
 * file name. finalParsedUrl is reached through two getter and setter pairs that share one field.
 */
package com.elvator.music.entity;

import android.text.TextUtils;

import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.music.R;
import com.elvator.music.enumrate.OLMusicType;
import com.elvator.music.post.BeanListItem;

public class SongItem extends BeanListItem {

	int tid;

	int mid;

	String id;
	
	String songName;
	String singer;
	
	String downloadLink;
	
	/**
	 * 歌词链接
	 */
	String lycUrl;

	long songId;

	OLMusicType type;

	String finalParsedUrl;

	Integer layer;

	public SongItem() {
	}

	public SongItem(String songName, String singer, String downloadLink) {
		this.songName = songName;
		this.singer = singer;
		this.downloadLink = downloadLink;
	}

	public SongItem(String songName, String singer, String downloadLink, long songId) {
		this.songName = songName;
		this.singer = singer;
		this.downloadLink = downloadLink;
		this.songId = songId;
	}

	/**
	 * Delegates to the four-argument constructor, then adds id and type; mid stays 0.
	 */
	public SongItem(String id, String songName, String singer, String downloadLink, long songId, OLMusicType type) {
		this(songName, singer, downloadLink, songId);
		this.id = id;
		this.type = type;
	}

	/**
	 * Same chain as above but records mid instead of type, which stays null.
	 */
	public SongItem(String id, String songName, String singer, String downloadLink, long songId, int mid) {
		this(songName, singer, downloadLink, songId);
		this.id = id;
		this.mid = mid;
	}

	@Override
	@JSONField(serialize = false)
	public String getDescription() {
		return singer;
	}

	public String getDownloadLink() {
		return downloadLink;
	}

	// builds "songName_singer.mp3" and strips characters not allowed in file names
	public String getFileName() {
		StringBuilder fileName = new StringBuilder();
		// Null or empty parts are skipped, so the underscore appears only when a singer exists;
		// with neither part the result is just ".mp3".
		if (!TextUtils.isEmpty(songName)) {
			fileName.append(songName);
		}
		if (!TextUtils.isEmpty(singer)) {
			fileName.append("_");
			fileName.append(singer);
		}
		fileName.append(".mp3");
		// Removes backslash, space, slash, colon, asterisk, question mark, double quote, angle
		// brackets and pipe; e.g. "A B/C" by "D" becomes "ABC_D.mp3", while underscores and dots
		// are kept.
		return fileName.toString().replaceAll("[\\\\ \\/:*?\"<>|]", "");
	}

	public String getFinalParsedUrl() {
		return finalParsedUrl;
	}

	/**
	 * Alias of getFinalParsedUrl; both read the same field, and both setters write it.
	 */
	public String getFinalUrl() {
		return finalParsedUrl;
	}

	@Override
	@JSONField(serialize = false)
	protected int getIconResourceId() {
		return R.drawable.ic_mp_song_playback;
	}

	public String getId() {
		return id;
	}

	@Override
	@JSONField(serialize = false)
	public String getItem() {
		return songName;
	}

	public Integer getLayer() {
		return layer;
	}

	public String getLycUrl() {
		return lycUrl;
	}

	public int getMid() {
		return mid;
	}

	public String getSinger() {
		return singer;
	}


	public long getSongId() {
		return songId;
	}

	public String getSongName() {
		return songName;
	}

	/**
	 * Pushes songName as item and singer as description before delegating, so the parent's text
	 * follows the latest setters.
	 */
	@Override
	@JSONField(serialize = false)
	public String getSpeakString() {
		setItem(songName);
		setDescription(singer);
		return super.getSpeakString();
	}


	public int getTid() {
		return tid;
	}

	public OLMusicType getType() {
		return type;
	}


	public void setDownloadLink(String downloadLink) {
		this.downloadLink = downloadLink;
	}


	public void setFinalParsedUrl(String finalParsedUrl) {
		this.finalParsedUrl = finalParsedUrl;
	}

	public void setFinalUrl(String finalParsedUrl) {
		this.finalParsedUrl = finalParsedUrl;
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setLayer(Integer layer) {
		this.layer = layer;
	}


	public void setLycUrl(String lycUrl) {
		this.lycUrl = lycUrl;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public void setSinger(String singer) {
		this.singer = singer;
	}

	public void setSongId(long songId) {
		this.songId = songId;
	}
	public void setSongName(String songName) {
		this.songName = songName;
	}

	public void setTid(int tid) {
		this.tid = tid;
	}

	public void setType(OLMusicType type) {
		this.type = type;
	}

	/**
	 * Lists only name, singer, links and songId; id, mid, tid, type and lycUrl are left out.
	 */
	@Override
	public String toString() {
		return "SongItem [songName=" + songName + ", singer=" + singer + ", downloadLink=" + downloadLink
				+ ", finalParsedUrl=" + finalParsedUrl + ", songId=" + songId + "]";
	}
}

/*
 * Wraps one playable item (local song, playlist entry, URI source, online song or BaseItem) behind
 * one interface. The constructor checks the item's runtime type once, records a sourceType code
 * and keeps a typed reference to the item. The getters then switch on that code to read the
 * matching item. Net items carry a url taken from the item and report their size from remoteSize,
 * while local ones report the length of the file field.
 */
package com.elvator.music;

import android.content.Context;
import android.text.TextUtils;

import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;

import java.io.File;
import java.util.regex.Pattern;

public class PlayableSource {
	/**
	 * Type codes returned by getType; sourceType stays 0 when the constructor gets an item of none
	 * of these types.
	 */
	public static final int LOCAL_SONG = 1;
	public static final int PLAYLIST = 3;
	public static final int ONLINE_SONG = 4;
	public static final int URI_SOURCE = 5;
	public static final int BASEITEM = 6;
	private Context context;
	private int sourceType = 0;
	private String url = null;
	private String path = null;
	private boolean online = false;
	private boolean finished = false;
	private boolean cached = false;
	private File file = null;
	private int remoteSize = 0; //在线文件时的大小
	private int position = 0; //保存了要保存的位置
	private LocalSongItem localItem = null;
	private PlaylistItem playlistItem = null;
	private SongItem songItem = null;
	private UriSource uriSource = null;
	private BaseItem baseItem = null;
	private long index;
	private boolean downloadable = false;
	private boolean paused = false;
	public boolean isPaused() {
		return paused;
	}

	/**
	 * The checks run in a fixed order and the first match returns, so an object that passes
	 * several instanceof tests takes the earliest type. A null or unmatched item leaves sourceType
	 * 0 and url null, and getName then returns an empty string.
	 */
	public PlayableSource(Context context, Object item) {
		this.context = context;
		if (item instanceof LocalSongItem) {
			this.sourceType = LOCAL_SONG;
			online = false;
			localItem = (LocalSongItem) item;
			// Local songs play from their data path, which getLocalPath returns; url stays null
			// for them.
			setPath(localItem.data);
			return;
		}

		if (item instanceof PlaylistItem) {
			this.sourceType = PLAYLIST;
			online = true;
			playlistItem = (PlaylistItem) item;
			url = playlistItem.getUrl();
			return;
		}

		if (item instanceof UriSource) {
			this.sourceType = URI_SOURCE;
			online = false;
			uriSource = (UriSource) item;
			// URI sources are neither online nor downloadable and keep no url; the URI itself
			// stays inside uriSource.
			return;
		}

		if (item instanceof SongItem) {
			this.sourceType = ONLINE_SONG;
			downloadable = true;
			songItem = (SongItem) item;
			online = true;
			url = songItem.getDownloadLink();
			return;
		}
		if (item instanceof BaseItem) {
			this.sourceType = BASEITEM;
			downloadable = true;
			baseItem = (BaseItem) item;
			online = true;
			url = baseItem.getDownloadUrl();
			return;
		}
	}

	public String getArtist() {
		String artist = null;
		// Only local songs supply an artist; every other type, and a local song with an empty
		// artist, gets the placeholder 未知 (unknown).
		if (sourceType == LOCAL_SONG) {
			artist = localItem.getActist();
		}
		return TextUtils.isEmpty(artist) ? "未知" : artist;
	}

	public BaseItem getBaseItem() {
		return baseItem;
	}

	/**
	 * Online items report remoteSize, and local ones report 0 while file is null, as
	 * getDownloadedSize does.
	 */
	public long getTotalSize() {
		if (online)
			return remoteSize;
		else
			return file == null ? 0 : file.length();
	}

	public String getLocalPath() {
		return path;
	}

	public LocalSongItem getLocalItem() {
		return localItem;
	}

	public String getName() {
		if (sourceType == LOCAL_SONG) {
			return localItem.getItem();
		} else if (sourceType == PLAYLIST) {
			return playlistItem.getTitle();
		} else if (sourceType == ONLINE_SONG) {
			// Online songs append the singer in parentheses, e.g. song "A" by singer "B" gives
			// "A(B)".
			return songItem.getSongName() + "(" + songItem.getSinger() + ")";
		} else if (sourceType == URI_SOURCE) {
			return uriSource.getName();
		} else if (sourceType == BASEITEM) {
			return baseItem.getTitle();
		}
		return "";
	}

	public SongItem getSongItem() {
		return songItem;
	}

	public int getType() {
		return sourceType;
	}

	public long getDownloadedSize() {
		// No file yet counts as nothing downloaded, so this returns 0 instead of reading a null
		// file.
		if (file == null)
			return 0;
		return file.length();
	}

	public String getUrl() {
		return url;
	}

	public boolean isDownloadFinished() {
		return finished;
	}

	public boolean isNetSong() {
		return online;
	}

	public boolean isDownloadable() {
		return downloadable;
	}

	/**
	 * A net item played straight from its url, with no cached copy.
	 */
	public boolean isSpecial() {
		return online && !cached;
	}

	/**
	 * Reads the same paused flag as isPaused.
	 */
	public boolean isWaitingForSpace() {
		return paused;
	}

	private static final Pattern FILENAME_PATTERN = Pattern
			.compile("attachment;\\s*filename\\s*=\\s*\"*([^\"]*)\"*");

	public void setPosition(int position) {
		this.position = position;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public void setIndex(long index) {
		this.index = index;
	}
}

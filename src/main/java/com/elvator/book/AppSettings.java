/*
 * Keeps app-wide settings in one private SharedPreferences store behind a single eagerly created
 * instance. init saves the Context, opens the store and passes the Context to LegadoBridge; the
 * typed getters and setters then read keys or commit them one at a time. Settings that hold a list
 * or an object are stored as JSON strings with fastjson and decoded on each read. init must run
 * before any other accessor, because context and preferences stay null until it does.
 */
package com.elvator.book;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

import com.alibaba.fastjson.JSON;
import com.evlelix.legado.booksource.LegadoBridge;

import java.util.List;

public class AppSettings {
	private Context context;
	private SharedPreferences preferences;
	/**
	 * The single shared instance, used by getInstance and by the static sound helper.
	 */
	private static final AppSettings instance = new AppSettings();

	public static AppSettings getInstance() {
		return instance;
	}

	/**
	 * Completion listener for the one-shot sound: it frees the native player once playback ends.
	 */
	private static void releasePlayer(MediaPlayer player) {
		try { player.release(); } catch(Exception ignored) {}
	}

	/**
	 * A new player is created from the stored context on each call, and the listener releases it.
	 * Any failure is swallowed so the caller is never interrupted, including a null player when
	 * create cannot load the resource.
	 */
	public static void playCompleteSound() {
		try {
			MediaPlayer player = MediaPlayer.create(instance.context, R.raw.downloadcomplete);
			player.setOnCompletionListener(AppSettings::releasePlayer);
			player.start();
		} catch(Exception ignored) {}
	}

	public void setBgMusicVolume(float floatValue) {
		// getBgMusicVolume reads this same "BgMusicVolum" key, so the two must stay in step.
		preferences.edit().putFloat("BgMusicVolum", floatValue).commit();
	}

	public void setLastSearchFolder(String e) {
		putString("BookLastSearchFolder", e);
	}

	public void setAutoSleepValue(int valueIndex) {
		putInt("BookReadAutoSleepValue", valueIndex);
	}

	public void setLastReadingPath(String currentPlayingFile) {
		putString("last_reading_path", currentPlayingFile);
	}

	public void setMusicFolder(String musicFolderpath) {
		preferences.edit().putString("MusicFolder", musicFolderpath).commit();
	}

	public int getBackgroundMode() {
		return getInt("backgroundmode", 0);
	}

	/**
	 * Returns null if parsing throws, so callers must be ready for null instead of an empty list.
	 */
	public List<BgMusicItemWrap> getBgMusicList() {
		String str = preferences.getString("BgMusicList", null);
		try {
			return JSON.parseArray(str, BgMusicItemWrap.class);
		} catch(Exception ignored) {}
		return null;
	}

	public BgMusicItemWrap getBgMusicPosition() {
		String str = preferences.getString("BgMusicPosition", null);
		try {
			return JSON.parseObject(str, BgMusicItemWrap.class);
		} catch(Exception ignored) {}
		return null;
	}

	public float getBgMusicVolume() {
		return preferences.getFloat("BgMusicVolum", 0.5f);
	}

	/**
	 * 获取书籍字体大小
	 * @return 字体大小
	 */
	public int getFontSize() {
		// Falls back to 24 when the key has never been written.
		return getInt("bookfontsize", 24);
	}

	public List<BookListItemWrap> getBookList() {
		String str = preferences.getString("BookList", null);
		try {
			return JSON.parseArray(str, BookListItemWrap.class);
		} catch(Exception ignored) {}
		return null;
	}

	/**
	 * 获取定时关闭索引
	 * @return 配置值
	 * 0:  无定时关闭
	 * 1:  5分钟
	 * 2:  10分
	 * 3:  15分
	 * 4:  20分
	 * 5:  30分
	 * 6:  45分
	 * 7:  60分
	 * 8:  90分
	 * 9: 120分
	 */
	public int getAutoSleepValue() {
		// 0 means no timer. AutoPauseManager maps the other indexes to minutes.
		return getInt("BookReadAutoSleepValue", 0);
	}

	public boolean getBoolean(String key, boolean defValue) {
		return preferences.getBoolean(key, defValue);
	}

	public Context getContext() {
		return context;
	}

	public int getInt(String key, int defValue) {
		return preferences.getInt(key, defValue);
	}

	public String getLastReadingPath() {
		return getString("last_reading_path", null);
	}

	public String getString(String key, String defValue) {
		return preferences.getString(key, defValue);
	}

	/**
	 * The store name is fixed, so every caller shares one preference file.
	 */
	public void init(Context context) {
		this.context = context;
		preferences = context.getSharedPreferences("com.elvator.book_preferences", Context.MODE_PRIVATE);
		LegadoBridge.installLegadoAppContext(context);
	}

	/**
	 * 是否自动阅读下一章
	 */
	public boolean isAutoReadNext() {
		return getBoolean("AutoReadNextValue", true);
	}

	public boolean isBookPlayBgMusic() {
		return getBoolean("BookPlayBGMusic", false);
	}

	/**
	 * 是否记忆上次阅读位置
	 * @return 是否记忆上次阅读位置
	 */
	public boolean isRememberLastReading() {
		return getBoolean("remember_last_reading", true);
	}

	/**
	 * commit writes synchronously and waits until the value is on disk before it returns.
	 */
	public void putBoolean(String key, boolean value) {
		SharedPreferences.Editor cfgEdit = preferences.edit();
		cfgEdit.putBoolean(key, value);
		cfgEdit.commit();
	}

	public void putInt(String key, int value) {
		SharedPreferences.Editor cfgEdit = preferences.edit();
		cfgEdit.putInt(key, value);
		cfgEdit.commit();
	}

	public void putString(String key, String value) {
		SharedPreferences.Editor cfgEdit = preferences.edit();
		cfgEdit.putString(key, value);
		cfgEdit.commit();
	}

	public void remove(String key) {
		preferences.edit().remove(key).commit();
	}

	public void setBgMusicList(List<BgMusicItemWrap> bgmMusicLists) {
		// getBgMusicList parses this JSON back into the same element type.
		preferences.edit().putString("BgMusicList", JSON.toJSONString(bgmMusicLists)).commit();
	}

	public void setBgMusicPosition(BgMusicItemWrap item) {
		preferences.edit().putString("BgMusicPosition", JSON.toJSONString(item)).commit();
	}
}

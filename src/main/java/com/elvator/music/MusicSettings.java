/*
 * Wraps the "pre_music" SharedPreferences in a process-wide singleton with typed getters and
 * setters for the player's settings. init must be called before any getter or setter, because it
 * stores the context and opens the preferences. It also runs LocalMusicRepository.scanStorageDirs.
 * Setters go through putInt, putString and putBoolean, which commit synchronously, and getters
 * supply a default when a key is absent.
 */
package com.elvator.music;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;

public class MusicSettings {
    /**
     * Created eagerly, so getInstance never returns null, but its fields stay null until init
     * runs.
     */
    private static final MusicSettings INSTANCE = new MusicSettings();

    private Context context;
    private SharedPreferences prefs;

    public static MusicSettings getInstance() {
        return INSTANCE;
    }

    /**
     * Any exception from release is ignored.
     */
    private static void releasePlayer(MediaPlayer player) {
        try {
            player.release();
        } catch (Exception unused) {
        }
    }

    /**
     * Uses the context saved by init, and releases the player once playback completes. If
     * MediaPlayer.create fails or returns null, the resulting exception is caught and no sound
     * plays.
     */
    public static void playDownloadCompleteSound() {
        try {
            MediaPlayer mediaPlayer = MediaPlayer.create(INSTANCE.context, R.raw.downloadcomplete);
            mediaPlayer.setOnCompletionListener((mp) -> releasePlayer(mp));
            mediaPlayer.start();
        } catch (Exception unused) {
        }
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, value);
        // commit blocks until the value is written, and its boolean result is ignored.
        editor.commit();
    }

    public void setAllSongFilter(int allSongFilter) {
        putInt("allsongfilter", allSongFilter);
    }

    public void setAllSongFilterBySize(int allSongFilterBySize) {
        putInt("allsongfilterbysize", allSongFilterBySize);
    }

    public void setAutoSleepIndex(int index) {
        putInt("Music_AutoSleep", index);
    }

    public void setLastPosition(int position) {
        putInt("LastPosition", position);
    }

    public void setLastSongPath(String path) {
        putString("LastSongPath", path);
    }

    public void setMusicVolume(int volume) {
        putInt("music_volume", volume);
    }

    public void setSongOrderByDisplayName(boolean byDisplayName) {
        putBoolean("song_orderby_display_name", byDisplayName);
    }

    public void setPlaylistId(String id) {
        putString("PlaylistID", id);
    }

    public void setPlaySpeed(int speed) {
        putInt("Music_PlaySpeed", speed);
    }

    public void setJumpInterval(int interval) {
        putInt("player_jump_interval", interval);
    }

    public void setSaveHistoryMode(int mode) {
        putInt("save_history_mode", mode);
    }

    public void setRingtoneId(int id) {
        putInt("tobe_ringtone_id", id);
    }

    public void setWifiSetting(boolean value) {
        putBoolean("wifiSetting", value);
    }

    public int getAllSongFilter() {
        // The default 1 adds no type filter in buildSizeFilter; only 2 limits results to .mp3
        // names.
        return getIntPref("allsongfilter", 1);
    }

    public int getAllSongFilterBySize() {
        // The default 1 means no size limit; values 2 to 4 select the size thresholds in
        // buildSizeFilter.
        return getIntPref("allsongfilterbysize", 1);
    }

    public int getAutoSleepIndex() {
        return getIntPref("Music_AutoSleep", 0);
    }

    public boolean getBooleanPref(String key, boolean defValue) {
        return prefs.getBoolean(key, defValue);
    }

    public Context getContext() {
        return context;
    }

    public int getIntPref(String key, int defValue) {
        return prefs.getInt(key, defValue);
    }

    public int getLastPosition() {
        return getIntPref("LastPosition", 0);
    }

    public String getLastSongPath() {
        return getStringPref("LastSongPath", null);
    }

    public int getMusicVolume() {
        return getIntPref("music_volume", 100);
    }

    public String getPlaylistId() {
        // Kept as a string; the default "-1" matches the all-songs value of
        // LocalMusicRepository.sourceId.
        return getStringPref("PlaylistID", "-1");
    }

    public int getPlaySpeed() {
        return getIntPref("Music_PlaySpeed", 0);
    }

    public int getJumpInterval() {
        return getIntPref("player_jump_interval", 15);
    }

    public int getSaveHistoryMode() {
        return getIntPref("save_history_mode", 0);
    }

    public String getStringPref(String key, String defValue) {
        return prefs.getString(key, defValue);
    }

    public int getRingtoneId() {
        return getIntPref("tobe_ringtone_id", -1);
    }

    /**
     * prefs stays null until this method finishes, so any getter or setter called earlier throws
     * NullPointerException.
     */
    public void init(Context context) {
        this.context = context;
        LocalMusicRepository.scanStorageDirs(context);
        prefs = context.getSharedPreferences("pre_music", Context.MODE_PRIVATE);
    }

    public boolean isSongOrderByDisplayName() {
        // The default true sorts lists by display name rather than by modification time.
        return getBooleanPref("song_orderby_display_name", true);
    }

    public boolean isReportSongNameOnSwitch() {
        return getBooleanPref("reportmusicnameinswicth", false);
    }

    public boolean isFeatureOpen() {
        return getBooleanPref("YYY_Open", false);
    }

    public boolean isVibrateOpen() {
        return getBooleanPref("YYYvibrate_Open", true);
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putBoolean(key, value);
        e.commit();
    }

    public void putInt(String key, int value) {
        SharedPreferences.Editor e = prefs.edit();
        e.putInt(key, value);
        e.commit();
    }
}

/*
 * Holds shared music session state in one lazily created instance. This covers the pending items
 * with their playlist id, position and names, the next-page loader, the current activity, and the
 * callbacks that link the player to the UI. The static serviceConnection stores the bound
 * SpeakService proxy in remoteService and passes it, or null after a disconnect, to
 * SpeechManager.initialize. restorePageState and savePageState keep the page type, play position
 * and playlist position in the "page_state_prefs" preferences.
 */
package com.elvator.music;

import android.content.ComponentName;
import android.content.Context;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.IBinder;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeechManager;
import com.elvator.music.dmlive.BaseItemPlaylist;
import com.elvator.music.qq.MainSongNextPageLoader;
import com.elvator.support.Log;

import ipc.callback.SpeakService;

import java.util.ArrayList;
import java.util.List;

/**
 * 音乐会话管理器。
 * 集中持有音乐播放列表、翻页、播放控制等共用数据。
 */
public class MusicSessionManager {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static MusicSessionManager instance;

    // ---- 播放列表 ----
    private BaseItemPlaylist playlist;
    /**
     * Stays -1 until setPendingItems or setPlaylistInfo supplies an id.
     */
    private long playlistId = -1;
    private int playlistPosition = 0;
    /**
     * The setters clear and refill this same list instead of replacing it, so any reference taken
     * from getPendingItems sees later contents.
     */
    private ArrayList<Object> pendingItems = new ArrayList<>();

    // ---- 翻页 ----
    private MainSongNextPageLoader nextPageLoader;

    // ---- 歌单信息 ----
    private String songListName;
    /**
     * Derived in setPlaylistInfo from the given name with path-unsafe characters removed.
     */
    private String sanitizedName;
    private String playlistPath;

    // ---- 回调 / 播放控制 ----
    private SessionListener sessionListener = null;
    /**
     * Null until the player registers itself, so callers must check it before use.
     */
    private PlayerControl playerControl = null;
    private PlaylistListener playlistListener = null;

    // ---- 当前播放状态 ----
    private boolean active = false;

    // ---- 远程服务绑定 ----
    public static SpeakService remoteService = null;

    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Turns the binder into the SpeakService proxy before SpeechManager is handed it.
            MusicSessionManager.remoteService = SpeakService.Stub.asInterface(service);
            SpeechManager.getInstance().initialize(
                    MusicSessionManager.remoteService,
                    DeviceInfo2.current,
                    MusicSessionManager.serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // SpeechManager is initialized again with null, so it stops using the dropped service.
            MusicSessionManager.remoteService = null;
            SpeechManager.getInstance().initialize(
                    MusicSessionManager.remoteService,
                    DeviceInfo2.current,
                    MusicSessionManager.serviceConnection);
        }
    };

    // ---- 当前 Activity 引用 ----
    private MusicSelectActivity activity = null;

    public static MusicSessionManager getInstance() {
        if (instance == null) {
            instance = new MusicSessionManager();
        }
        return instance;
    }

    // ==================== Getters ====================

    public BaseItemPlaylist getPlaylist() {
        return playlist;
    }

    public long getPlaylistId() {
        return playlistId;
    }

    public int getPlaylistPosition() {
        return playlistPosition;
    }

    public String getSanitizedName() {
        return sanitizedName;
    }

    public MainSongNextPageLoader getNextPageLoader() {
        return nextPageLoader;
    }

    public ArrayList<Object> getPendingItems() {
        // Returns the live list rather than a copy, so changes made by the caller affect the
        // session.
        return pendingItems;
    }

    public String getSongListName() {
        return songListName;
    }

    public PlayerControl getPlayerControl() {
        return playerControl;
    }

    public SessionListener getSessionListener() {
        return sessionListener;
    }

    public PlaylistListener getPlaylistListener() {
        return playlistListener;
    }

    public boolean isActive() {
        return active;
    }

    // ==================== Setters ====================

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setActivity(MusicSelectActivity activity) {
        this.activity = activity;
    }

    public void setPlaylist(BaseItemPlaylist playlist) {
        this.playlist = playlist;
    }

    public void setPlaylistPosition(int position) {
        this.playlistPosition = position;
    }

    public void setPlaylistPath(String path) {
        this.playlistPath = path;
    }

    /**
     * 设置下一页加载器
     */
    public void setNextPageLoader(MainSongNextPageLoader loader) {
        this.nextPageLoader = loader;
    }

    /**
     * 设置待处理项
     */
    public void setPendingItems(List<?> items, long playlistId) {
        // Leaves the position and names unchanged; setPlaylistInfo sets those as well.
        this.pendingItems.clear();
        this.pendingItems.addAll(items);
        this.playlistId = playlistId;
    }

    /**
     * 设置播放列表内容、ID、当前位置和名称
     */
    public void setPlaylistInfo(List<?> items, long playlistId, int position, String songListName, String sanitizedName) {
        pendingItems.clear();
        pendingItems.addAll(items);
        this.playlistId = playlistId;
        this.playlistPosition = position;
        this.songListName = songListName;
        // Removes backslash, space, slash, colon, asterisk, question mark, double quote, angle
        // brackets and the pipe character. For example, "My List: A/B?" becomes "MyListAB". A null
        // name stays null.
        this.sanitizedName = (sanitizedName == null) ? null : sanitizedName.replaceAll("[\\\\ \\/:*?\"<>|]", "");
    }

    public void setPlayerControl(PlayerControl control) {
        this.playerControl = control;
    }

    public void setSessionListener(SessionListener listener) {
        this.sessionListener = listener;
    }

    public void setPlaylistListener(PlaylistListener listener) {
        this.playlistListener = listener;
    }

    // ==================== 状态持久化 ====================

    /**
     * 读取页面状态（从 SharedPreferences 恢复）
     */
    public PageState restorePageState(Context context) {
        // Missing keys fall back to 0, 0, false and 0.
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("page_state_prefs", Context.MODE_PRIVATE);
        int pageType = prefs.getInt("current_page_type", 0);
        int lastPlayPosition = prefs.getInt("last_play_position", 0);
        // savePageState does not write this key, so it stays false unless another writer stores
        // it.
        boolean wasPlaying = prefs.getBoolean("is_currently_playing", false);
        int playlistPos = prefs.getInt("current_playlist_position", 0);
        return new PageState(pageType, lastPlayPosition, wasPlaying, playlistPos);
    }

    /**
     * 保存页面状态到 SharedPreferences
     */
    public void savePageState(Context context, int pageType, int lastPlayPosition) {
        Log.d("MusicSessionManager", "savePageState: " + pageType + ", " + lastPlayPosition);
        android.content.SharedPreferences prefs =
                context.getSharedPreferences("page_state_prefs", Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("current_page_type", pageType);
        editor.putInt("last_play_position", lastPlayPosition);
        // Saves the manager's current playlistPosition rather than a parameter, so
        // setPlaylistPosition has to be called first.
        editor.putInt("current_playlist_position", playlistPosition);
        // apply updates the in-memory preferences at once and writes to disk in the background.
        editor.apply();
    }

    // ==================== 内部数据类 ====================

    /**
     * 页面状态数据
     */
    public static class PageState {
        /**
         * An immutable snapshot that restorePageState builds from the saved preferences.
         */
        public final int pageType;
        public final int lastPlayPosition;
        public final boolean wasPlaying;
        public final int playlistPosition;

        public PageState(int pageType, int lastPlayPosition, boolean wasPlaying, int playlistPosition) {
            this.pageType = pageType;
            this.lastPlayPosition = lastPlayPosition;
            this.wasPlaying = wasPlaying;
            this.playlistPosition = playlistPosition;
        }

        @Override
        public String toString() {
            return "PageState{pageType=" + pageType
                    + ", lastPlayPosition=" + lastPlayPosition
                    + ", wasPlaying=" + wasPlaying
                    + ", playlistPosition=" + playlistPosition + "}";
        }
    }

    // ==================== 回调接口 ====================

    /** 播放器控制接口 */
    public interface PlayerControl {
        /**
         * Implemented by whatever owns the media player and registered with setPlayerControl.
         */
        void stop();
        boolean switchPlayerState();
        void seekTo(int msec);
        void replay();
        void reset();
        int volumeDown();
        int getCurrentPosition();
        int getDuration();
        int volumeUp();
        void restartAutoSleep();
        boolean isPlaying();
        PlayableSource getCurrentItem();
        void setVolume(int volume);
        boolean last();
        boolean next();
        boolean pause();
        boolean resume();
        void stopIfPlaylist(long id);
        void reloadPlaylist(long id);
    }

    /** Session 事件监听 */
    public interface SessionListener {
        /**
         * Lets the session report the current song's title, duration, position and playing state
         * to listeners.
         */
        void onSongPlay(String title, int duration, int position, boolean isPlaying);
        void onPlaybackStop();
    }

    /** 播放列表变更监听 */
    public interface PlaylistListener {
        void onPlaylistChanged();
    }
}

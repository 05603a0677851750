/*
 * Keeps play history fields as plain properties and builds its display text on demand. getItem
 * gives the name, the progress percent and the formatted total time; getDescription adds the
 * source, and getSpeakString joins the two. getName and getSource parse itemJson or albumJson
 * again on every call and choose the class to parse into by type.
 */
package com.elvator.music.bean;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.annotation.JSONField;
import com.elvator.common.BaseItem2;
import com.elvator.common.DeviceInfo2;
import com.elvator.music.LocalSongItem;
import com.elvator.music.dmlive.BaseItemPlaylist;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.qq.MainSongNextPageLoader;

import java.io.File;

/**
 * One play history entry. Its type codes match PlayableSource's: 1 local song, 4 online song, 6
 * BaseItem. itemJson holds the item and albumJson the list it came from. Getters marked serialize
 * = false are computed, so only the stored fields go into JSON.
 */
public class PlayHistoryItem extends BaseItem2 {

    private int id;
    private int type;
    private String itemJson;
    private String albumJson;
    private String key;
    private long time;
    private int duration;
    private int position;

    public String getAlbumJson() {
        return albumJson;
    }

    @Override
    @JSONField(serialize = false)
    protected String getDescription() {
        return "来源:"+getSource();
    }

    public int getDuration() {
        return duration;
    }

    public int getId() {
        return id;
    }

    @Override
    @JSONField(serialize = false)
    protected String getItem() {
        // The ratio is taken in float so integer division does not round it down to 0, then scaled
        // and truncated; position 30000 of duration 120000 gives 25. A duration of 0 yields NaN or
        // infinity, which the int cast turns into 0 or Integer.MAX_VALUE.
        int current = (int)(((float)position / duration) * 100);
        return getName()+", 已播放" + current + "%, 总时长"+ DeviceInfo2.formatDuration(duration);
    }

    public String getItemJson() {
        return itemJson;
    }

    public String getKey() {
        return key;
    }

    @JSONField(serialize = false)
    public String getName(){
        // Any type other than 1, 4 or 6 returns null, which shows as "null" once concatenated into
        // getItem.
        switch (type) {
            case 1: {
                LocalSongItem song = JSON.parseObject(itemJson, LocalSongItem.class);
                return song.getDisplayName();
            }
            case 4: {
                SongItem item = JSON.parseObject(itemJson, SongItem.class);
                return item.getSongName();
            }
            case 6: {
                BaseItem item = JSON.parseObject(itemJson, BaseItem.class);
                return item.getTitle();
            }
            default:
                break;
        }
        return null;
    }

    public int getPosition() {
        return position;
    }

    @JSONField(serialize = false)
    protected String getSource() {
        switch (type) {
            case 1: {
                LocalSongItem song = JSON.parseObject(itemJson, LocalSongItem.class);
                // Local entries show the name of the folder holding the file, e.g. data
                // /sdcard/Music/a.mp3 gives 本地-Music.
                return "本地-" + new File(song.getData()).getParentFile().getName();
            }
            case 4: {
                // Online songs read their list from albumJson, not itemJson, and show it as
                // website-album.
                MainSongNextPageLoader song = JSON.parseObject(albumJson, MainSongNextPageLoader.class);
                return song.getWebsite()+"-"+song.getAlbum();
            }
            case 6: {
                BaseItemPlaylist pl = JSON.parseObject(albumJson, BaseItemPlaylist.class);
                return pl.getWebsite()+"-"+pl.getAlbum();
            }
            default:
                break;
        }
        return null;
    }

    @Override
    @JSONField(serialize = false)
    protected String getSpeakString() {
        // Spoken text is the item line followed by the source line, separated by a comma.
        return getItem() + "," + getDescription();
    }

    public long getTime() {
        return time;
    }

    public int getType() {
        return type;
    }

    public void setAlbumJson(String albumJson) {
        this.albumJson = albumJson;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setItemJson(String itemJson) {
        this.itemJson = itemJson;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setPosition(int position) {
        this.position = position;
    }

    public void setTime(long time) {
        this.time = time;
    }

    public void setType(int type) {
        this.type = type;
    }
}

/*
 * Second step of restoring a type-4 history record, created by SongUrlTask once the song's link is
 * known. It receives the loader's current page, turns its entries into SongItems and finds the
 * restored song among them. It then hands the list to MusicSessionManager and starts playback or
 * the menu, according to the flags on SongUrlTask.
 */
package com.elvator.music;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.music.post.QueryResponseIAsyncPostTask;

import java.util.ArrayList;
import java.util.List;

class SongListTask extends QueryResponseIAsyncPostTask<BaseItem> {

    final SongUrlTask songUrlTask;

    SongListTask(SongUrlTask songUrlTask) {
        this.songUrlTask = songUrlTask;
    }

    /**
     * Empty or null input falls back to the resolved song alone at index 0. The list is registered
     * with -2L as the playlist id.
     */
    private void startPlayback(List<SongItem> songs, int positionNew) {
        if (com.elvator.support.Fusion.isEmpty(songs)) {
            songs = new ArrayList<>();
            songs.add(songUrlTask.song);
            positionNew = 0;
        }
        com.elvator.music.MusicSessionManager.getInstance().setPlaylistInfo(songs, -2L, positionNew, songUrlTask.loader.getWebsite(), songUrlTask.loader.getAlbum());
        com.elvator.music.MusicSessionManager.getInstance().setNextPageLoader(songUrlTask.loader);
        if (songUrlTask.play) {
            com.elvator.music.MusicPlayService.startFrom(songUrlTask.activity, positionNew, songUrlTask.historyItem.getPosition());
        } else {
            MusicPlayMenu.startWithHistory(songUrlTask.activity, positionNew, songUrlTask.historyItem);
        }
    }

    @Override
    public void onComplete() {
        List<BaseItem> items = response.getItems();
        if (com.elvator.support.Fusion.isEmpty(items)) {
            startPlayback(null, 0);
            return;
        }
        List<SongItem> songs = new ArrayList<>();
        int positionNew = -1;
        for (int i = 0; i < items.size(); ++i) {
            BaseItem item = items.get(i);
            // Entries with a layer above 1 are skipped, so positionNew counts only the kept songs.
            // For example, restoring C from [A (layer 2), B, C] gives songs [B, C] and positionNew
            // 1.
            if (item.getLayer() == null || item.getLayer() <= 1) {
                SongItem songItem = new SongItem(item.getId(), item.getTitle(), item.getDesc(), null, 0L, songUrlTask.loader.getType());
                songs.add(songItem);
                if (TextUtils.equals(item.getId(), songUrlTask.song.getId())) {
                    positionNew = songs.size() - 1;
                    // The matching entry receives the link that SongUrlTask resolved.
                    songItem.setDownloadLink(songUrlTask.song.getDownloadLink());
                }
            }
        }
        if (com.elvator.support.Fusion.isEmpty(songs)) {
            startPlayback(null, 0);
            return;
        }
        // If the song is not on the page, it is put first and playback starts there.
        if (positionNew == -1) {
            songs.add(0, songUrlTask.song);
            positionNew = 0;
        }
        startPlayback(songs, positionNew);
    }

    @Override
    public boolean onFail() {
            // A failed page load still plays the resolved song alone.
            startPlayback(null, 0);
        return true;
    }

    @Override
    public void onJsonParse(String json) {
        response = JSON.parseObject(json, new SongListTypeReference(this));
    }
}

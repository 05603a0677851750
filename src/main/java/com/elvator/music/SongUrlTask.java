/*
 * First step of restoring a type-4 history record: it asks for the song's play URL, stores it on
 * the song, and then has the loader fetch its current page through SongListTask. SongListTask
 * reads this task's fields to build the playlist. When no link is obtained, this task clears the
 * activity's isRecoverying flag so that a later restore is not blocked.
 */
package com.elvator.music;

import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.elvator.music.bean.PlayHistoryItem;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.qq.MainSongNextPageLoader;
import com.elvator.support.Log;

class  SongUrlTask extends DataResponseIAsyncPostTask<String> {

    final PlayHistoryActivity activity;
    final com.elvator.music.entity.SongItem song;
    final MainSongNextPageLoader loader;
    final boolean play;
    final PlayHistoryItem historyItem;

    SongUrlTask(PlayHistoryActivity activity, com.elvator.music.entity.SongItem song, MainSongNextPageLoader loader, boolean play, PlayHistoryItem historyItem) {
        this.activity = activity;
        this.song = song;
        this.loader = loader;
        this.play = play;
        this.historyItem = historyItem;
    }

    private void loadSongList() {
        loader.loadCurPage(activity, new SongListTask(this));
    }

    @Override
    public void onComplete() {
        String link = response.getObject();
        // No link means there is nothing to play, so a notice is spoken and isRecoverying is
        // released.
        if (com.elvator.support.Fusion.isEmpty(link)) {
            com.elvator.support.Fusion.syncForceTTS("没有获取到歌曲播放链接！");
            activity.isRecoverying = false;
            return;
        }
        Log.d("MusicDownloadUrl", "this rank url :" + link);
        song.setDownloadLink(link);
        loadSongList();
    }

    @Override
    public boolean onFail() {
        // A link already present in the saved song JSON lets the chain go on after a failed URL
        // query.
        if (!TextUtils.isEmpty(song.getDownloadLink())) {
            loadSongList();
            return true;
        }
        activity.isRecoverying = false;
        return super.onFail();
    }

    @Override
    public void onJsonParse(String json) {
        response = JSON.parseObject(json, new SongUrlTypeReference(this));
    }

}

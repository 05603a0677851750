/*
 * Shows the saved play history as a spoken list and restores the playback of a chosen record. A
 * click restores the record and starts MusicPlayService at the record's saved position. A right
 * fling restores the selected row and opens MusicPlayMenu instead. recoverPlayback picks a path by
 * the record's stored type: type 1 rebuilds the local song list from LocalMusicRepository, type 4
 * hands off to SongUrlTask and then SongListTask, and type 6 queries the source detail and then
 * its playlist page. The isRecoverying flag is shared with SongUrlTask; failure paths clear it,
 * and so does every onResume that doesn't finish the activity early.
 */
package com.elvator.music;

import android.os.Bundle;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.BaseItem2;
import com.elvator.music.bean.PlayHistoryItem;
import com.elvator.music.dmlive.BaseItemPlaylist;
import com.elvator.music.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.music.entity.SongItem;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.qq.MainSongNextPageLoader;
import com.elvator.support.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlayHistoryActivity extends MusicCommonListActivity {

    /**
     * Opened in onCreate and closed in onDestroy. It supplies the list rows and receives deletions
     * of records whose local file has gone.
     */
    private PlayHistoryDbHelper historyDb;
    /**
     * True until the first onResume, which skips the list refresh and only clears this flag.
     */
    private boolean firstCreate = true;

    /** 恢复进行中标记，置位时不再重复恢复播放 */
    boolean isRecoverying = false;

    /**
     * Returns the index in LocalMusicRepository.localSongs whose data path equals data, or -1 if
     * none matches. With insertIfNotFound and no match, the file is passed to scanFolder and a new
     * entry with id -1 is put at the head of the list, so 0 is returned.
     */
    private int findLastMusicPosition(String data, boolean insertIfNotFound) {
        // Reads the shared repository list directly, so the index is only meaningful against the
        // list as it was last loaded.
        List<LocalSongItem> allSongs = LocalMusicRepository.localSongs;
        int total = allSongs.size();
        Log.d("PlayHistory", "[lastMusicPosition] path=" + data + " allSongs.size=" + total + " add=" + insertIfNotFound);
        int found = -1;
        // Compares full paths; if a path appears twice, the first matching index wins.
        for (int i = 0; i < total; i++) {
            if (data.equals(allSongs.get(i).data)) {
                found = i;
                Log.d("PlayHistory", "[lastMusicPosition] found at index " + found);
                break;
            }
        }
        if (found == -1 && insertIfNotFound) {
            File file = new File(data);
            LocalMusicRepository.scanFolder(this, file);
            // The placeholder is built from the path alone with id -1. Inserting it at index 0
            // shifts every other song up by one, which is why 0 is returned.
            LocalSongItem si = new LocalSongItem(-1L, file.getName(), data, null);
            LocalMusicRepository.localSongs.add(0, si);
            found = 0;
            Log.d("PlayHistory", "[lastMusicPosition] added to index 0");
        }
        Log.d("PlayHistory", "[lastMusicPosition] returning " + found);
        return found;
    }

    private final MusicCommonListActivity.MusicCommonListFragment historyListener = new MusicCommonListActivity.MusicCommonListFragment(this) {
        // lastPosition and lastId remember the last restored row, so a repeat click on the same
        // row and record can reopen the player instead of restoring again.
        private int lastPosition = -1;
        private int lastId = -1;

        @Override
        public void fillListView(List<BaseItem2> items) {
            // Appends every stored record in the order that getAllRecords returns them.
            items.addAll(historyDb.getAllRecords());
            Log.d("PlayHistory", "[fillListView] loaded " + items.size() + " items");
        }

        @Override
        public void onDataItemClicked(BaseItem2 data) {
            int position = PlayHistoryActivity.this.mItemList.indexOf(data);
            String name = data instanceof PlayHistoryItem ? ((PlayHistoryItem) data).getName() : "";
            // Used only for the log line below; the decision itself relies on openPlayUiIfPlaying.
            boolean musicPlaying = (com.elvator.music.MusicSessionManager.getInstance().getPlayerControl() != null) && com.elvator.music.MusicSessionManager.getInstance().getPlayerControl().isPlaying();
            Log.d("PlayHistory", "[onDataItemClicked] item=" + name + " position=" + position + " lastPosition=" + lastPosition + " mItemList.size=" + PlayHistoryActivity.this.mItemList.size() + " musicPlaying=" + musicPlaying);
            // Same row and same record id as last time: if openPlayUiIfPlaying returns true, the
            // current session is shown. For example, clicking row 2 twice does not restart it from
            // the saved position.
            if (lastPosition == position && ((PlayHistoryItem) data).getId() == lastId) {
                if (PlayHistoryActivity.this.openPlayUiIfPlaying()) {
                    Log.d("PlayHistory", "[onDataItemClicked] skipped recovery (same position + music playing)");
                    lastPosition = position;
                    com.elvator.support.Fusion.syncTTS("[p500]");
                    return;
                }
            }
            PlayHistoryItem historyItem = (PlayHistoryItem) data;
            // A restore with play set to true never raises isRecoverying, so clicks don't block
            // each other; only an unfinished fling restore blocks them.
            recoverPlayback(historyItem, true);
            lastPosition = position;
            lastId = historyItem.getId();
            com.elvator.support.Fusion.syncTTS("[p500]");
        }
        @Override
        public String getPromptText() {
            return "播放历史界面";
        }

        // Acts only when the list starts with a history row. With no selected row (position -1),
        // or a selected row that isn't a history record, it speaks a prompt asking the user to
        // pick a record first.
        @Override
        public void onRightFling() {
            List<BaseItem2> itemList = mActivity.mItemList;
            BaseItem2 item = itemList.isEmpty() ? null : itemList.get(0);
            if (item instanceof PlayHistoryItem) {
                int position = mActivity.mListView.getSelectedPosition();
                if (position != -1) {
                    item = itemList.get(position);
                    if (item instanceof PlayHistoryItem) {
                        recoverPlayback((PlayHistoryItem) item, false);
                        return;
                    }
                }
                com.elvator.support.Fusion.syncTTS("请先选择一条播放历史，再右滑操作！");
            }
        }
    };

    /**
     * Restores the session saved in historyItem. The play argument decides between starting
     * MusicPlayService directly and opening MusicPlayMenu with the record.
     */
    private void recoverPlayback(final PlayHistoryItem historyItem, final boolean play) {
        Log.d("PlayHistory", "[recovery] enter play=" + play + " isRecoverying=" + isRecoverying);
        if (isRecoverying) {
            Log.d("PlayHistory", "[recovery] blocked by isRecoverying flag");
            return;
        }
        // Only the menu path raises the flag. It stays set until a failure branch, a deleted
        // record, an unhandled type or the next onResume clears it.
        if (!play) {
            isRecoverying = true;
            Log.d("PlayHistory", "[recovery] set isRecoverying=true (play=false)");
        }
        int type = historyItem.getType();
        String itemJson = historyItem.getItemJson();
        String albumJson = historyItem.getAlbumJson();
        // These names are used only for logging. Types 3 and 5 have names but no restore case, so
        // they reach default and only clear the flag.
        String typeNames = "UNKNOWN";
        switch (type) {
            case 1: typeNames = "LOCAL_SONG"; break;
            case 3: typeNames = "MARKET_SONG"; break;
            case 4: typeNames = "SONGITEM_SONG"; break;
            case 5: typeNames = "URI_SONG"; break;
            case 6: typeNames = "BASEITEM_SONG"; break;
        }
        Log.d("PlayHistory", "[recovery] type=" + typeNames + "(" + type + ") itemJson=" + itemJson + " albumJson=" + albumJson + " mItemList.size=" + (mItemList != null ? mItemList.size() : -1));
        switch (type) {
            case 1:
                final LocalSongItem localSongItem = JSON.parseObject(itemJson, LocalSongItem.class);
                Log.d("PlayHistory", "[recovery.LOCAL_SONG] parsed localSongItem, data=" + localSongItem.data);
                // A missing file removes the record from both the database and the on-screen list,
                // then refreshes, so the record is not offered again.
                if (!localSongItem.exists()) {
                    com.elvator.support.Fusion.syncForceTTS("文件不存在，已删除该条历史。");
                    Log.d("PlayHistory", "[recovery.LOCAL_SONG] file not exists, delete id=" + historyItem.getId());
                    historyDb.deleteRecord(historyItem.getId());
                    mItemList.remove(historyItem);
                    historyListener.refreshModel();
                    isRecoverying = false;
                    return;
                }
                Log.d("PlayHistory", "[recovery.LOCAL_SONG] albumJson=" + albumJson);
                int listId;
                // For local songs, albumJson holds the playlist id as text. Anything non-numeric,
                // including null, is treated as -1.
                try {
                    listId = Integer.valueOf(albumJson);
                } catch (NumberFormatException e) {
                    Log.d("PlayHistory", "[recovery.LOCAL_SONG] Integer.valueOf failed! albumJson=" + albumJson);
                    listId = -1;
                }
                String path = localSongItem.data;
                // Both -1 and -2 mean the whole library; any other id reloads just that playlist
                // into LocalMusicRepository.localSongs.
                if (listId == -1 || listId == -2) {
                    LocalMusicRepository.loadAllSongs(this);
                    Log.d("PlayHistory", "[recovery.LOCAL_SONG] getAllSongs done, allSongs.size=" + LocalMusicRepository.localSongs.size());
                } else {
                    LocalMusicRepository.loadPlaylistSongs(this, listId);
                    Log.d("PlayHistory", "[recovery.LOCAL_SONG] getSongsForPlaylist plid=" + listId + " done, allSongs.size=" + LocalMusicRepository.localSongs.size());
                }
                // The first lookup searches only the list just loaded. For example, a song removed
                // from playlist 7 is not found, so the fallback reloads the full library and
                // inserts the path at index 0 if it is still absent.
                int positionNew = findLastMusicPosition(path, false);
                Log.d("PlayHistory", "[recovery.LOCAL_SONG] first lastMusicPosition path=" + path + " result=" + positionNew);
                int positionToPlay;
                if (-1 != positionNew) {
                    positionToPlay = positionNew;
                    // The found path passes LocalMusicRepository.sourceId with the list, while the
                    // fallback passes -1L because the list is then the full library.
                    com.elvator.music.MusicSessionManager.getInstance().setPendingItems(LocalMusicRepository.localSongs, LocalMusicRepository.sourceId);
                    Log.d("PlayHistory", "[recovery.LOCAL_SONG] setPlayList with currentPlaylistID=" + LocalMusicRepository.sourceId);
                } else {
                    LocalMusicRepository.loadAllSongs(this);
                    positionToPlay = findLastMusicPosition(path, true);
                    com.elvator.music.MusicSessionManager.getInstance().setPendingItems(LocalMusicRepository.localSongs, -1L);
                    Log.d("PlayHistory", "[recovery.LOCAL_SONG] second lastMusicPosition path=" + path + " result=" + positionToPlay + " allSongs.size=" + LocalMusicRepository.localSongs.size());
                }
                // isRecoverying is not cleared on this path; onResume resets it when the activity
                // returns to the foreground.
                if (play) {
                    Log.d("PlayHistory", "[recovery.LOCAL_SONG] start MusicPlayService positionToPlay=" + positionToPlay);
                    com.elvator.music.MusicPlayService.startFrom(this, positionToPlay, historyItem.getPosition());
                } else {
                    MusicPlayMenu.startWithHistory(PlayHistoryActivity.this, positionToPlay, historyItem);
                }
                break;
            case 4:
                // itemJson holds the song and albumJson the page loader it came from. SongUrlTask
                // fetches the play URL, then has the loader fetch the song's page through
                // SongListTask.
                SongItem songItem = JSON.parseObject(itemJson, SongItem.class);
                MainSongNextPageLoader nextPageLoader = JSON.parseObject(albumJson, MainSongNextPageLoader.class);
                MusicApi.queryPlayUrl(this, songItem.getType(), songItem.getId(), null, new SongUrlTask(this, songItem, nextPageLoader, play, historyItem));
                break;
            case 6:
                // For type 6, the saved item and its playlist are rebuilt from JSON, and the
                // item's source detail is queried before the playlist page is fetched.
                final BaseItem item = JSON.parseObject(itemJson, BaseItem.class);
                final BaseItemPlaylist list = JSON.parseObject(albumJson, BaseItemPlaylist.class);
                MusicApi.querySourceDetailSilent(item, new QueryResponseIAsyncPostTask<LiveUrlData>() {

                    // Falls back to a one-item list at index 0 when no page items are available.
                    // It then registers the list with -2L as the playlist id, along with the
                    // playlist itself, before starting.
                    private void startPlayback(List<BaseItem> items, int positionNew) {
                        if (com.elvator.support.Fusion.isEmpty(items)) {
                            items= new ArrayList<>();
                            items.add(item);
                            positionNew = 0;
                        }
                        com.elvator.music.MusicSessionManager.getInstance().setPlaylistInfo(items, -2L, positionNew, list.getWebsite(), list.getAlbum());
                        com.elvator.music.MusicSessionManager.getInstance().setPlaylist(list);
                        if (play) {
                            com.elvator.music.MusicPlayService.startFrom(PlayHistoryActivity.this, positionNew, historyItem.getPosition());
                        } else {
                            MusicPlayMenu.startWithHistory(PlayHistoryActivity.this, positionNew, historyItem);
                        }
                    }

                    // Fetches the playlist's current page. A failure or an empty result still
                    // plays the saved item alone.
                    private void loadNextPage() {
                        list.loadCurPage(PlayHistoryActivity.this, new QueryResponseIAsyncPostTask<BaseItem>() {
                            @Override
                            public void onComplete() {
                                List<BaseItem> items = response.getItems();
                                if (com.elvator.support.Fusion.isEmpty(items)) {
                                    startPlayback(null, 0);
                                    return;
                                }
                                int positionNew = -1;
                                // Each page item takes the playlist's method. The item whose id
                                // matches the saved one receives the freshly resolved datas and
                                // sets positionNew. For example, with the saved item third on the
                                // page, positionNew is 2; if it is absent, it is inserted at index
                                // 0.
                                for (BaseItem pageItem: items) {
                                    pageItem.setMethod(list.getMethod());
                                    if (TextUtils.equals(pageItem.getId(), item.getId())) {
                                        positionNew = items.indexOf(pageItem);
                                        pageItem.setDatas(item.getDatas());
                                    }
                                }
                                if (positionNew == -1) {
                                    items.add(0, item);
                                    positionNew = 0;
                                }
                                startPlayback(items, positionNew);
                            }

                            @Override
                            public boolean onFail() {
                                startPlayback(null, 0);
                                return true;
                            }

                            @Override
                            public void onJsonParse(String json) {
                                response = JSON.parseObject(json, new TypeReference<QueryResponse<BaseItem>>() {});
                            }
                        });
                    }
                    @Override
                    public void onComplete() {
                        // The query's items become the item's datas before the download URL is
                        // checked.
                        item.setDatas(response.getItems());
                        // With a download URL, the playlist page is loaded next. Without one, the
                        // flag is cleared and a failure message is spoken.
                        if (!TextUtils.isEmpty(item.getDownloadUrl())) {
                            loadNextPage();
                        } else {
                            isRecoverying = false;
                            com.elvator.support.Fusion.syncForceTTS("获取歌曲播放链接失败！");
                        }
                    }

                    @Override
                    public boolean onFail() {
                        // A failed query still continues when the item already carries a download
                        // URL. Otherwise the flag is cleared and the default failure handling
                        // runs.
                        if (!TextUtils.isEmpty(item.getDownloadUrl())) {
                            loadNextPage();
                            return true;
                        }
                        isRecoverying = false;
                        return super.onFail();
                    }

                    @Override
                    public void onJsonParse(String json) {
                        // The anonymous TypeReference subclass keeps the generic type, so fastjson
                        // builds a QueryResponse<LiveUrlData>.
                        response = JSON.parseObject(json, new TypeReference<QueryResponse<LiveUrlData>>() {
                        });
                    }
                });
                break;
            default:
                // Unhandled types do nothing but release the flag.
                isRecoverying = false;
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // historyDb is created first so that it is ready when the listener's fillListView reads
        // from it.
        historyDb = new PlayHistoryDbHelper(this);
        Log.d("PlayHistory", "[onCreate] db created, isEmpty=" + historyDb.isEmpty());
        // With no records the list is never shown: the user hears a spoken notice and the activity
        // finishes.
        if (historyDb.isEmpty()) {
            com.elvator.support.Fusion.syncForceTTS("没有任何播放历史！");
            finish();
        } else {
            enter(historyListener);
            Log.d("PlayHistory", "[onCreate] enter fragment, mItemList.size=" + mItemList.size());
        }
    }

    @Override
    protected void onDestroy() {
        Log.d("PlayHistory", "[onDestroy] closing db");
        historyDb.close();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        Log.d("PlayHistory", "[onResume] isOnCreate=" + firstCreate + " isRecoverying=" + isRecoverying);
        // Later resumes check the database again, because a restore may have deleted records, for
        // example one whose local file was missing. An empty history finishes the activity;
        // otherwise the list is refreshed.
        if (!firstCreate) {
            if (historyDb.isEmpty()) {
                Log.d("PlayHistory", "[onResume] db empty, finishing");
                super.onResume();
                finish();
                return;
            }
            Log.d("PlayHistory", "[onResume] refreshing fragment");
            historyListener.refreshFragment();
        } else {
            firstCreate = false;
        }
        super.onResume();
        // Reset on each resume that reaches this line, which releases a restore that started
        // playback or opened MusicPlayMenu and left the flag set.
        isRecoverying = false;
        Log.d("PlayHistory", "[onResume] done, isRecoverying reset to false, mItemList.size=" + mItemList.size());
    }
}

/*
 * Runs as a foreground service that plays looping background music and answers intents that drive
 * reading. playOrPause lazily builds one MediaPlayer from the selection saved in AppSettings and
 * falls back to a bundled track; releasePlayer frees it. The service registers itself with
 * TtsManager on create and clears that on destroy. onStartCommand routes quick-start, search,
 * play-state and next-chapter actions to the current BookContentRead or to SearchBookTask, which
 * finds a book off the main thread and opens it when done.
 */
package com.elvator.book;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;
import android.text.TextUtils;

import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;

import com.alibaba.fastjson.JSON;
import com.elvator.book.interfaces.BookReader;
import com.elvator.book.interfaces.NetNovelRead;
import com.elvator.book.records.RecordProvider;
import com.elvator.common.CommonService;
import com.elvator.crawlerbook.NovelChapterReader;
import com.elvator.crawlerbook.bean.CrawlChapter;
import com.elvator.crawlerbook.bean.CrawlNovel;
import com.elvator.crawlerbook.strategys.DingdianxueStrategy;

import java.io.File;
import java.util.List;

@RequiresApi(api = Build.VERSION_CODES.O)
public class MusicPlayService extends CommonService {

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null means the service cannot be bound.
        return null;
    }

    /**
     * Single player shared by isPlaying, playOrPause and releasePlayer; null means none is built
     * yet or it was released.
     */
    private MediaPlayer player = null;

    public boolean isPlaying(){
        return (player != null && player.isPlaying());
    }

    /**
     * Builds the player on first use, then applies the saved volume and starts or pauses it.
     * Volume is reapplied on every call, so a changed setting takes effect at the next toggle.
     */
    public void playOrPause(boolean play){
        if(player == null){
            List<BgMusicItemWrap> bgMusicItemList = AppSettings.getInstance().getBgMusicList();
            BgMusicItemWrap bgMusicPosition = AppSettings.getInstance().getBgMusicPosition();
            if(bgMusicPosition!=null) {
                // For a non-local entry, pathName is a folder and BgMusicName a file inside it.
                File filePath = new File(bgMusicPosition.pathName + "/" + bgMusicPosition.BgMusicName);
                // A non-local file that no longer exists is removed from the saved list by
                // matching folder and name; only the first match goes.
                if (!bgMusicPosition.isLocal() && !filePath.exists()) {
                    for (int i = 0; i < bgMusicItemList.size(); i++) {
                        BgMusicItemWrap bgMusicItemWrap = bgMusicItemList.get(i);
                        if (bgMusicItemWrap.pathName.equals(bgMusicPosition.pathName) &&
                                bgMusicItemWrap.BgMusicName.equals(bgMusicPosition.BgMusicName)) {
                            bgMusicItemList.remove(i);
                            break;
                        }
                    }
                }
                // Local entries and missing files both take this branch; a missing file creates no
                // player here, so it falls through to the default.
                if (bgMusicPosition.isLocal() || !filePath.exists()) {
                    if (bgMusicPosition.isLocal()) {
                        try {
                            // Local entries keep a raw resource id as text in pathName; a
                            // non-numeric value throws and leaves player null.
                            player = MediaPlayer.create(this, Integer.valueOf(bgMusicPosition.pathName));
                        } catch (Throwable ex) {
                            ex.printStackTrace();
                        }
                    }

                    // When nothing could be created, the selection is rewritten to the bundled
                    // track and saved, so later calls start from it; a deleted downloaded file is
                    // thus pruned from the list and replaced by the default.
                    if(player == null){
                        bgMusicPosition.isLocal = true;
                        bgMusicPosition.pathName = String.valueOf(R.raw.bgmusic);
                        bgMusicPosition.BgMusicName = "默认背景音乐";
                        AppSettings.getInstance().setBgMusicPosition(bgMusicPosition);
                        player = MediaPlayer.create(this, R.raw.bgmusic);
                    }
                } else {
                    player = MediaPlayer.create(MusicPlayService.this, Uri.parse(bgMusicPosition.pathName + "/" + bgMusicPosition.BgMusicName));
                }

                // The list is saved even when unchanged, which keeps any removal made above.
                AppSettings.getInstance().setBgMusicList(bgMusicItemList);
            } else {
                player = MediaPlayer.create(this, R.raw.bgmusic);
            }
            // If creation still failed nothing plays and the call returns before looping or volume
            // are set; the next call tries again.
            if (player == null) {
                return;
            }
            player.setLooping(true);
        }

        float bgMusicVolume = AppSettings.getInstance().getBgMusicVolume();
        player.setVolume(bgMusicVolume, bgMusicVolume);

        if (play) {
            player.start();
        } else {
            // Only a playing player is paused; one that was never started is left alone.
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Clearing the field makes the next playOrPause build a new player from the current settings.
     */
    public void releasePlayer(){
        if(player!=null){
            player.release();
            player = null;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();

        //前台服务。
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id must match the one given to the notification builder below; low
            // importance keeps the notification silent.
            final String id = "music_play_service";
            NotificationChannel notificationChannel = new NotificationChannel(id, "背景音乐播放", NotificationManager.IMPORTANCE_LOW);
            NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            if (notificationManager != null) {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        // Notification id 1 is shown and the service is kept in the foreground for its lifetime.
        startForeground(1, new NotificationCompat.Builder(this, "music_play_service")
                .setSmallIcon(R.drawable.icon_book)
                .setContentTitle("背景音乐")
                .setContentText("正在播放背景音乐")
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .build());


        // onDestroy clears this registration before releasing the player.
        TtsManager.getInstance().setMusicPlayService(this);
    }

    @Override
    public void onDestroy() {
        TtsManager.getInstance().setMusicPlayService(null);
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The superclass flag is returned whether or not an intent arrived.
        int returnFlag = super.onStartCommand(intent, flags, startId);
        if (intent != null) {
            String action = intent.getAction();
            if ("com.elvator.book.quickstart".equals(action)) {
                // With no open book the book list opens, and NEW_TASK is needed to start an
                // activity from a service context; otherwise a click is forwarded to the open
                // book.
                BookContentRead contentRead = ReadingSession.getBookContent();
                if (contentRead == null) {
                    Intent bookList = new Intent(this, BookList.class);
                    bookList.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    startActivity(bookList);
                } else contentRead.handleClick();
            } else if ("com.elvator.dmvoice.searchbook".equals(action)) {
                String searchkey = intent.getStringExtra("searchkey");
                if (!TextUtils.isEmpty(searchkey)) {
                    // The search may query the content provider and a crawl strategy, so it runs
                    // off the main thread; empty keys are ignored.
                    new SearchBookTask().execute(searchkey);
                }
            } else if ("com.elvator.dmvoice.readstatus".equals(action)) {
                // This action and the next act only on an open book and are ignored otherwise.
                BookContentRead contentRead = ReadingSession.getBookContent();
                if (contentRead != null) {
                    contentRead.handleClick();
                }
            } else if ("com.elvator.dmvoice.readUporDown".equals(action)) {
                BookContentRead contentRead = ReadingSession.getBookContent();
                if (contentRead != null) {
                    contentRead.nextChapter();
                }
            }
            return returnFlag;
        }

        return returnFlag;
    }

    /**
     * Looks up a book for a search key in three stages: local book sets, saved online novels, then
     * the crawl strategy. onPostExecute opens the first hit on the main thread.
     */
    private final class SearchBookTask extends AsyncTask<String, Integer, BookReader> {

        @Override
        protected BookReader doInBackground(String... params) {
            BookReader bookReader = null;
            try {
                String searchKey = params[0];
                Cursor searchCursor = BookPreferences.searchBookSets(MusicPlayService.this, searchKey);
                try {
                if (searchCursor.getCount() > 0) {
                    while (searchCursor.moveToNext()) {
                        int secondFlag = searchCursor.getInt(searchCursor.getColumnIndex("readprocess"));
                        // The first row is kept unless a later row has reading progress, which
                        // replaces it and stops the scan; progress values 0, 0, 5 pick the third
                        // row, while 0, 0, 0 keep the first.
                        if (secondFlag > 0 || bookReader == null) {
                            int id = searchCursor.getInt(searchCursor.getColumnIndex("_id"));
                            int setid = searchCursor.getInt(searchCursor.getColumnIndex("setid"));
                            String bookname = searchCursor.getString(searchCursor.getColumnIndex("bookname"));
                            String bookpath = searchCursor.getString(searchCursor.getColumnIndex("bookpath"));
                            int textreadprocess = searchCursor.getInt(searchCursor.getColumnIndex("currentpagenumber"));
                            String encode = searchCursor.getString(searchCursor.getColumnIndex("encode"));
                            int textsize = searchCursor.getInt(searchCursor.getColumnIndex("textsize"));
                            bookReader = new BookInSelf(setid, id, bookname, bookpath, secondFlag, textreadprocess, encode, textsize);
                            if (secondFlag > 0) {
                                break;
                            }
                        }
                    }
                } else {
                    // With no local match the first cursor is closed and replaced by all saved
                    // books, whose columns 0, 1 and 2 hold id, JSON and class name; the finally
                    // block then closes this replacement.
                    searchCursor.close();
                    searchCursor = getContentResolver().query(RecordProvider.myBooksUri, null, null, null, null);
                    while (searchCursor.moveToNext()) {
                        int id = searchCursor.getInt(0);
                        String json = searchCursor.getString(1);
                        String classForName = searchCursor.getString(2);
                        Object bookObj = null;
                        try {
                            // The stored class name selects the type to deserialise into; an
                            // unknown class leaves bookObj null and the row is skipped.
                            bookObj = JSON.parseObject(json, Class.forName(classForName));
                        } catch (ClassNotFoundException e) {
                            e.printStackTrace();
                        }
                        if (bookObj instanceof NetNovelRead) {
                            NetNovelRead netNovelRead = (NetNovelRead) bookObj;
                            // The id comes from the row, not from the JSON, so it is set before
                            // use.
                            netNovelRead.setId(id);
                            // Matches on a substring of the book name and takes the first such
                            // novel.
                            if (netNovelRead.getBookName().contains(searchKey)){
                                bookReader = netNovelRead;
                                break;
                            }
                        }
                    }
                }
                } finally {
                    if (searchCursor != null) {
                        searchCursor.close();
                    }
                }

                if(bookReader != null) {
                    // The chapter list is refreshed on the background thread before the reader
                    // goes to onPostExecute.
                    if (bookReader instanceof NovelChapterReader) {
                        NovelChapterReader chapterReader = (NovelChapterReader) bookReader;
                        chapterReader.setCrawlChapters(chapterReader.syncChapters());
                    }
                    return bookReader;
                }

                // When no stored book matched, the strategy is given the search key and page 0 is
                // checked, and the first novel found is opened at chapter 0. An exception at any
                // stage is printed and yields null.
                DingdianxueStrategy dingdianxueStrategy = new DingdianxueStrategy();
                dingdianxueStrategy.setBaseUrl(searchKey);
                dingdianxueStrategy.checkPage(0);
                List<CrawlNovel> tempNovelList = dingdianxueStrategy.getNovelList();
                if(tempNovelList!=null && !tempNovelList.isEmpty()){
                    CrawlNovel crawlNovel = tempNovelList.get(0);
                    dingdianxueStrategy.checkNovel(crawlNovel);
                    List<CrawlChapter> crawlChapterList = dingdianxueStrategy.getChapterList();
                    return new NovelChapterReader(dingdianxueStrategy, crawlNovel, crawlChapterList, 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(BookReader bookReader) {
            if (bookReader == null) {
                return;
            }

            // Local books open by path with the record as callback; online novels continue from
            // their current chapter index.
            if (bookReader instanceof BookInSelf) {
                BookInSelf bean = (BookInSelf) bookReader;
                BookContentRead.openBookWithCallback(MusicPlayService.this, bean.bookpath, bean);
            } else if (bookReader instanceof NetNovelRead) {
                NetNovelRead v = (NetNovelRead) bookReader;
                v.next(MusicPlayService.this, v.getCurChapterIndex());

            }
        }
    }
}

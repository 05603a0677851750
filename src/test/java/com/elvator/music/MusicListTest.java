package com.elvator.music;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.RingtoneManager;
import android.media.session.MediaSession;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;

import com.elvator.book.downloads.DownloadService;
import com.elvator.common.BaseItem2;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Touch;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.music.baidu.BaiduMainActivity;
import com.elvator.music.dmlive.DMLiveMainActivity;
import com.elvator.music.downloadmanager.DownloadMainActivity;
import com.elvator.music.entity.SongItem;
import com.elvator.music.qq.MainAllSearchActivity;
import com.elvator.music.qq.QQMainActivity;
import com.elvator.music.syncv1.Syncv1Activity;
import com.elvator.music.yc.YcMainActivity;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.auth.NewDAuth;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import app.download.DownloadClient;
import standin.cloud.CloudServer;
import standin.cloud.DmAccountApp;
import standin.music.MusicServer;

/**
 * The music app as a user meets it from MusicList: the local library and its play screen, history,
 * playlists, the song menu, the online catalogue against the music API stand-in, media buttons,
 * settings, and the cloud backup behind its login. The songs are files in external storage that the
 * host's media player (Robolectric's) knows the length of.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = MusicListTest.Player.class)
public class MusicListTest {
    @Rule
    public TemporaryFolder store = new TemporaryFolder();

    /** The host's media player: Robolectric's, with the playback speed the device keeps. */
    @Implements(MediaPlayer.class)
    public static class Player extends ShadowMediaPlayer {
        private PlaybackParams params = new PlaybackParams();

        @Implementation
        protected PlaybackParams getPlaybackParams() {
            return params;
        }

        @Implementation
        protected void setPlaybackParams(PlaybackParams params) {
            this.params = params;
        }
    }

    private Application app;
    private MusicList activity;
    private ActivityController<MusicList> controller;
    private ServiceController<MusicPlayService> service;
    private File storage;
    private int delivered;
    private MusicServer server;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        SpeechStandIn.install();
        Robolectric.setupContentProvider(host.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        storage = Environment.getExternalStorageDirectory();
        // on the device the storage is mounted when the Application starts
        MusicSettings.getInstance().init(app);
    }

    private File song(String path, int millis) throws IOException {
        File file = new File(storage, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[64]);
        }
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(millis, 0));
        return file;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void start() {
        controller = Robolectric.buildActivity(MusicList.class).setup();
        activity = controller.get();
        idle();
    }

    private int indexOf(ListTouchFormActivity screen, String title) {
        List<BaseItem2> items = screen.mItemList;
        for (int i = 0; i < items.size(); i++) {
            Object t = items.get(i).getCommonTitle();
            if (t != null && t.toString().startsWith(title)) return i;
        }
        throw new AssertionError(title + " not in " + titles(screen));
    }

    private int indexOf(String title) {
        return indexOf(activity, title);
    }

    private static String titles(ListTouchFormActivity screen) {
        StringBuilder sb = new StringBuilder();
        for (BaseItem2 item : screen.mItemList) sb.append(item.getCommonTitle()).append('|');
        return sb.toString();
    }

    private String titles() {
        return titles(activity);
    }

    private void open(ListTouchFormActivity screen, String title) {
        int i = indexOf(screen, title);
        screen.mListView.performItemClick(null, i, i);
        idle();
        runServices();
    }

    private void open(String title) {
        open(activity, title);
    }

    /** Delivers the intents started for the play service to its one instance, as the system does. */
    private void runServices() {
        List<Intent> started = shadowOf(app).getAllStartedServices();
        for (; delivered < started.size(); delivered++) {
            Intent intent = started.get(delivered);
            if (intent.getComponent() == null || !MusicPlayService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) service = Robolectric.buildService(MusicPlayService.class, intent).create();
            service.withIntent(intent).startCommand(0, 1);
        }
        idle();
    }

    private static boolean spoke(String text) {
        for (String said : SpeechStandIn.spoken()) {
            if (said.contains(text)) return true;
        }
        return false;
    }

    private void key(android.app.Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        runServices();
    }

    private MusicSessionManager.PlayerControl player() {
        return MusicSessionManager.getInstance().getPlayerControl();
    }

    private String playing() {
        return player().getCurrentItem().getName();
    }

    /** Lets the given time of playback pass. */
    private void play(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        runServices();
    }

    /** A slow one-finger drag from y1 to y2, the finger moving every 50 ms. */
    private void drag(android.app.Activity screen, float y1, float y2) {
        long down = SystemClock.uptimeMillis();
        screen.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 200, y1, 0));
        for (int i = 1; i <= 20; i++) {
            play(50);
            screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 200, y1 + (y2 - y1) * i / 20, 0));
        }
        screen.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 200, y2, 0));
        play(500);
    }

    /** The screen the last step started, brought up as the system would. */
    @SuppressWarnings("unchecked")
    private <T extends android.app.Activity> T started(android.app.Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        T screen = Robolectric.buildActivity(type, intent).setup().get();
        idle();
        runServices();
        return screen;
    }

    @Test
    public void localSongsFoldersAndSearchPlayPauseAndSkip() throws Exception {
        song("Music/晚风.mp3", 60000);
        song("Music/春光.mp3", 60000);
        song("Download/夜曲.mp3", 60000);
        start();

        open("全部歌曲");
        assertEquals("夜曲.mp3|春光.mp3|晚风.mp3|", titles());
        assertTrue(spoke("全部歌曲界面，共3首歌曲"));
        open("春光.mp3");
        assertTrue(player().isPlaying());
        assertEquals("春光.mp3", playing());

        // the same song again: its play screen
        open("春光.mp3");
        MusicPlayUI screen = started(activity, MusicPlayUI.class);
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertFalse(player().isPlaying());
        assertTrue(spoke("暂停"));
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(player().isPlaying());
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("晚风.mp3", playing());
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        key(screen, KeyEvent.KEYCODE_DPAD_UP);
        assertEquals("夜曲.mp3", playing());
        screen.onBackPressed();
        idle();

        activity.onBackPressed();
        idle();
        open("歌曲文件夹");
        assertEquals("Download|Music|", titles());
        open("Music");
        assertEquals("春光.mp3|晚风.mp3|", titles());
        activity.onBackPressed();
        activity.onBackPressed();
        idle();

        open("搜索本地歌曲");
        input("晚");
        assertEquals("晚风.mp3|", titles());
        assertTrue(spoke("搜索结果界面，共1首歌曲"));
        activity.onBackPressed();
        idle();
        open("搜索本地歌曲");
        input("没有");
        assertTrue(spoke("没有找到相关歌曲"));
    }

    @Test
    public void aSongGoneFromTheCardIsPassedOverForTheOneAfterIt() throws Exception {
        song("Music/丁.mp3", 60000);
        File second = song("Music/丙.mp3", 60000);
        song("Music/乙.mp3", 60000);
        File last = song("Music/甲.mp3", 60000);
        start();
        open("全部歌曲");
        assertEquals("丁.mp3|丙.mp3|乙.mp3|甲.mp3|", titles());
        open("丁.mp3");
        open("丁.mp3");
        MusicPlayUI screen = started(activity, MusicPlayUI.class);

        // single-song repeat: next passes the missing song and stays on the one that took its place
        MusicSettings.getInstance().putInt("music_play_mode", 3);
        second.delete();
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("乙.mp3", playing());

        // list loop: the missing last song is passed over for the first
        MusicSettings.getInstance().putInt("music_play_mode", 1);
        last.delete();
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("丁.mp3", playing());
    }

    @Test
    public void playScreenSeeksSetsTheVolumeAndResumesWhereItPaused() throws Exception {
        song("Music/长歌.mp3", 200000);
        song("Music/短歌.mp3", 60000);
        start();
        open("全部歌曲");
        open("长歌.mp3");
        play(30000);
        open("长歌.mp3");
        MusicPlayUI screen = started(activity, MusicPlayUI.class);
        play(1000);

        // right: forward by a twentieth of the song
        int before = player().getCurrentPosition();
        key(screen, KeyEvent.KEYCODE_DPAD_RIGHT);
        play(500);
        assertTrue(player().getCurrentPosition() >= before + 10000);

        // dragging down lowers the music volume, dragging up raises it
        drag(screen, 200, 330);
        assertTrue(MusicSettings.getInstance().getMusicVolume() < 100);
        assertTrue(spoke("音乐音量设置为百分之" + MusicSettings.getInstance().getMusicVolume()));
        drag(screen, 330, 200);
        assertEquals(100, MusicSettings.getInstance().getMusicVolume());
        key(screen, KeyEvent.KEYCODE_5);
        assertTrue(spoke("音乐音量设置为百分之50"));

        // pausing keeps the place; the song starts there again, two seconds back
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        int paused = player().getCurrentPosition();
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertEquals("短歌.mp3", playing());
        screen.onBackPressed();
        activity.onBackPressed();
        idle();
        open("全部歌曲");
        open("长歌.mp3");
        assertEquals("长歌.mp3", playing());
        assertEquals(paused - 2000, player().getCurrentPosition(), 100);
    }

    @Test
    public void playHistoryPlaysASongOutsideTheLibraryAtItsPlace() throws Exception {
        song("Music/库中.mp3", 60000);
        // a recording kept in the app's own folder, which the media library does not index
        File outside = new File(app.getFilesDir(), "录音.mp3");
        new FileOutputStream(outside).close();
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(outside.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(60000, 0));
        start();

        Intent view = new Intent(app, MusicPlayUI.class).putExtra("MusicPathName", outside.getAbsolutePath());
        MusicPlayUI screen = Robolectric.buildActivity(MusicPlayUI.class, view).setup().get();
        runServices();
        play(20000);
        key(screen, KeyEvent.KEYCODE_DPAD_CENTER);
        screen.finish();
        open("全部歌曲");
        open("库中.mp3");
        play(3000);
        activity.onBackPressed();
        idle();

        open("播放历史");
        PlayHistoryActivity history = started(activity, PlayHistoryActivity.class);
        assertTrue(spoke("播放历史界面"));
        int row = -1;
        for (int i = 0; i < history.mItemList.size(); i++) {
            if (((com.elvator.music.bean.PlayHistoryItem) history.mItemList.get(i)).getName().equals("录音.mp3")) row = i;
        }
        history.getListView().performItemClick(null, row, row);
        idle();
        runServices();
        assertEquals("录音.mp3", playing());
        assertEquals(18000, player().getCurrentPosition(), 200);
    }

    @Test
    public void playlistsAreCreatedFilledPlayedThinnedAndDeleted() throws Exception {
        song("Music/一.mp3", 60000);
        song("Music/二.mp3", 60000);
        song("Music/三.mp3", 60000);
        start();
        open("播放列表");
        assertEquals("新建播放列表|", titles());

        open("新建播放列表");
        CreatePlaylist create = started(activity, CreatePlaylist.class);
        ((EditText) create.findViewById(R.id.et_playlistname)).setText("最爱");
        Touch.swipeRight(create);
        assertTrue(spoke("播放列表新建成功"));
        assertTrue(create.isFinishing());
        controller.pause().resume();
        assertEquals("新建播放列表|最爱|", titles());

        open("最爱");
        assertTrue(spoke("最爱播放列表操作界面"));
        open("添加歌曲");
        MusicSelectActivity select = started(activity, MusicSelectActivity.class);
        select.getListView().performItemClick(null, 1, 1);
        select.getListView().performItemClick(null, 3, 3);
        holdCentre(select);
        assertTrue(spoke("共添加[n2]2首歌曲") || spoke("共添加2首歌曲"));
        assertTrue(select.isFinishing());

        open("查看歌曲");
        assertEquals("一.mp3|二.mp3|", titles());
        activity.onBackPressed();
        idle();
        open("播放");
        assertEquals("一.mp3", playing());

        open("移除歌曲");
        select = started(activity, MusicSelectActivity.class);
        select.getListView().performItemClick(null, 1, 1);
        holdCentre(select);
        assertTrue(spoke("共删除[n2]1首歌曲") || spoke("共删除1首歌曲"));
        open("查看歌曲");
        assertEquals("一.mp3|", titles());
        activity.onBackPressed();
        idle();

        open("删除播放列表");
        confirm();
        assertTrue(spoke("删除成功"));
        assertEquals("新建播放列表|", titles());
        assertFalse(player().isPlaying());
    }

    /** Focuses the song, then the delete key, as for a right fling: its menu. */
    private MusicPlayMenu songMenu(String title) {
        activity.mListView.setSelectedPosition(indexOf(title));
        key(activity, KeyEvent.KEYCODE_DEL);
        return started(activity, MusicPlayMenu.class);
    }

    @Test
    public void songMenuSpeedPlayModeSleepTimerAndJumps() throws Exception {
        song("Music/慢板.mp3", 180000);
        song("Music/快板.mp3", 60000);
        start();
        open("全部歌曲");
        open("慢板.mp3");

        MusicPlayMenu menu = songMenu("慢板.mp3");
        assertTrue(spoke("歌曲操作界面"));
        open(menu, "倍速播放");
        open(menu, "快速1.0");
        assertTrue(spoke("设置成功"));
        assertEquals(2f, ((Player) Shadow.extract(playerOf(service.get()))).params.getSpeed(), 0.001);
        assertTrue(player().isPlaying());

        menu = songMenu("慢板.mp3");
        open(menu, "播放模式");
        open(menu, "单曲循环");
        play(180000);
        assertEquals("慢板.mp3", playing());

        menu = songMenu("慢板.mp3");
        open(menu, "时间跳转");
        input("0130");
        assertTrue(spoke("跳转成功"));
        assertEquals(90000, player().getCurrentPosition(), 200);
        menu = songMenu("慢板.mp3");
        open(menu, "位置跳转");
        open(menu, "2分零0秒");
        assertEquals(120000, player().getCurrentPosition(), 200);

        menu = songMenu("慢板.mp3");
        open(menu, "定时关闭");
        open(menu, "5分钟后关闭");
        assertTrue(spoke("定时关闭设置成功"));
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
        assertEquals(300000, alarm.triggerAtTime - System.currentTimeMillis(), 2000);
        alarm.operation.send();
        idle();
        assertFalse(player().isPlaying());
    }

    @Test
    public void songMenuPlaylistFolderRingtoneRepeatClipAndDelete() throws Exception {
        File tune = song("Music/小调.mp3", 60000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(tune.getAbsolutePath()),
                MediaFormat.createAudioFormat("audio/mpeg", 44100, 1), new byte[4096]);
        start();
        open("全部歌曲");
        open("小调.mp3");

        MusicPlayMenu menu = songMenu("小调.mp3");
        open(menu, "加入播放列表");
        open(menu, "新建");
        input("收藏");
        assertTrue(spoke("添加成功"));
        try (Cursor members = app.getContentResolver().query(MediaStore.Audio.Playlists.Members.getContentUri("external", 1),
                new String[]{"_data"}, null, null, null)) {
            assertTrue(members.moveToFirst());
            assertEquals(tune.getAbsolutePath(), members.getString(0));
        }

        open(menu, "打开所在文件夹");
        Intent folder = shadowOf(menu).getNextStartedActivity();
        assertEquals("com.elvator.filemanager.action.opendir", folder.getAction());
        assertEquals(tune.getAbsolutePath(), folder.getStringExtra("path"));

        open(menu, "设为铃声");
        assertTrue(spoke("设置成功"));
        assertEquals(Uri.fromFile(tune), RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));

        // AB repeat: two marks, then the stretch between them plays over and over
        menu = songMenu("小调.mp3");
        open(menu, "AB复读");
        open(menu, "手动复读");
        MusicPlayUI repeat = started(menu, MusicPlayUI.class);
        play(500);
        confirm();
        key(repeat, KeyEvent.KEYCODE_DPAD_CENTER);
        play(10000);
        key(repeat, KeyEvent.KEYCODE_DEL);
        assertTrue(spoke("已添加复读点"));
        play(10000);
        key(repeat, KeyEvent.KEYCODE_DEL);
        play(15000);
        assertTrue(player().getCurrentPosition() < 20000);
        repeat.finish();

        // clip: a start and an end mark, then the stretch is saved as a new file
        MusicPlayUI clip = saveClip(songMenu("小调.mp3"));
        File saved = new File(storage, "音乐修剪/片段.mp3");
        for (int i = 0; i < 200 && !spoke("文件已保存"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(saved.exists());
        clip.finish();

        menu = songMenu("小调.mp3");
        open(menu, "删除");
        confirm();
        assertTrue(spoke("删除成功"));
        assertFalse(tune.exists());
        assertFalse(player().isPlaying());
    }

    @Test
    public void anAacClipThatCannotBeWrittenIsToldAsFailed() throws Exception {
        File tune = song("Music/小曲.m4a", 60000);
        MediaFormat aac = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 1);
        aac.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, 4096);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(tune.getAbsolutePath()), aac, new byte[4096]);
        // a file where the clips' folder goes
        assertTrue(new File(storage, "音乐修剪").createNewFile());
        start();
        open("全部歌曲");
        open("小曲.m4a");
        MusicPlayUI clip = saveClip(songMenu("小曲.m4a"));
        for (int i = 0; i < 200 && !spoke("保存失败") && !spoke("文件已保存"); i++) {
            Thread.sleep(10);
            idle();
        }
        assertTrue(spoke("保存失败"));
        assertFalse(spoke("文件已保存"));
        clip.finish();
    }

    /** Clips the song from its menu: a start mark at 5 s, an end mark four steps on, saved as 片段. */
    private MusicPlayUI saveClip(MusicPlayMenu menu) {
        open(menu, "剪辑");
        MusicPlayUI clip = started(menu, MusicPlayUI.class);
        play(5000);
        key(clip, KeyEvent.KEYCODE_DPAD_CENTER);
        hold(clip, KeyEvent.KEYCODE_DPAD_CENTER);
        assertTrue(spoke("设为起始点"));
        for (int i = 0; i < 4; i++) key(clip, KeyEvent.KEYCODE_DPAD_RIGHT);
        hold(clip, KeyEvent.KEYCODE_DPAD_CENTER);
        CommonGestureListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list);
        list.performItemClick(null, 2, 2);
        idle();
        input("片段");
        return clip;
    }

    private void serve() throws IOException {
        server = new MusicServer(8080, new File("stubs/standin/music/music.json")).start();
        for (int i = 1; i <= 12; i++) {
            String url = "http://api.music.example:8080" + MusicServer.audioPath(String.format("m%02d", i));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(500, 0));
        }
    }

    /** Runs the main looper until the answer behind a step has come. */
    private void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
            runServices();
        }
        assertTrue(SpeechStandIn.spoken().toString(), done.getAsBoolean());
    }

    /** The process ends with each test: the service goes, and the singletons it filled with it. */
    @After
    public void tearDown() throws Exception {
        if (server != null) server.stop();
        if (service != null) service.destroy();
        for (Class<?> type : new Class<?>[]{MusicSessionManager.class, PositionStore.class}) {
            java.lang.reflect.Field instance = type.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        MusicPlayService.musicVolume = 100;
        NetMusicActivity.lastSelectedTitle = null;
    }

    @Test
    public void liveStationsPartsListsAndANetSongWithItsLinkAndLyrics() throws Exception {
        serve();
        start();
        open("网络曲库");
        assertEquals("网络音乐电台|QQ音乐|千千音乐|中国原创音乐基地|网易云音乐|全网搜索|", titles());
        open("网络音乐电台");
        NetMusicActivity stations = started(activity, NetMusicActivity.class);
        waitFor(() -> spoke("加载成功"));
        assertEquals("流行金曲|经典老歌|喜马拉雅|", titles(stations));

        open(stations, "经典老歌");
        DMLiveMainActivity parts = started(stations, DMLiveMainActivity.class);
        waitFor(() -> parts.mItemList.size() == 2);
        assertEquals("歌曲搜索|老歌精选|", titles(parts));
        open(parts, "老歌精选");
        waitFor(() -> parts.mItemList.size() == 6);
        assertEquals("月光小夜曲|春天的故事|海边的风|夜空中的星|青春纪念|加载更多|", titles(parts));
        open(parts, "加载更多");
        waitFor(() -> parts.mItemList.size() == 11);

        open(parts, "海边的风");
        waitFor(() -> player() != null && player().getCurrentItem() != null && player().isPlaying());
        assertEquals("海边的风", playing());

        parts.mListView.setSelectedPosition(indexOf(parts, "海边的风"));
        key(parts, KeyEvent.KEYCODE_DEL);
        MusicPlayMenu menu = started(parts, MusicPlayMenu.class);
        open(menu, "复制歌曲链接");
        ClipboardManager clipboard = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("http://api.music.example:8080/audio/m03.wav", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        open(menu, "分享歌曲链接");
        Intent share = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).endsWith("/audio/m03.wav"));
        open(menu, "查看歌词");
        Intent lyrics = shadowOf(menu).getNextStartedActivity();
        assertEquals("com.elvator.editor.ContentDetailEditor", lyrics.getComponent().getClassName());
        assertEquals("海边的风\n演唱：林一", lyrics.getStringExtra("ContentDetail"));

        // a station that has no parts says so, and asks no more
        Intent station = new Intent(app, DMLiveMainActivity.class).putExtra("station", "{\"id\":9,\"title\":\"空电台\"}");
        DMLiveMainActivity empty = Robolectric.buildActivity(DMLiveMainActivity.class, station).setup().get();
        waitFor(() -> spoke("没有相关内容"));
        assertEquals(0, empty.mItemList.size());
    }

    @Test
    public void chartsSearchesAndTheOriginalMusicPlaylists() throws Exception {
        serve();
        start();
        open("网络曲库");

        open("QQ音乐");
        QQMainActivity qq = started(activity, QQMainActivity.class);
        open(qq, "排行榜");
        waitFor(() -> qq.mItemList.size() == 3);
        open(qq, "新歌榜");
        waitFor(() -> qq.mItemList.size() == 6);
        String first = qq.mItemList.get(0).getCommonTitle().toString();
        open(qq, first);
        waitFor(() -> player() != null && player().getCurrentItem() != null && player().isPlaying());
        assertTrue(playing().startsWith(first + "("));
        // a song row of layer 1, as the search list and the song menu take it, plays as well
        ((SongItem) qq.mItemList.get(1)).setLayer(1);
        String second = qq.mItemList.get(1).getCommonTitle().toString();
        open(qq, second);
        waitFor(() -> playing().startsWith(second + "("));

        // the singer's other songs, from the song's menu
        qq.mListView.setSelectedPosition(0);
        key(qq, KeyEvent.KEYCODE_DEL);
        MusicPlayMenu menu = started(qq, MusicPlayMenu.class);
        open(menu, "查看歌手的全部歌曲");
        MainAllSearchActivity singer = started(menu, MainAllSearchActivity.class);
        String name = qq.mItemList.get(0).getCommonDescription().toString();
        waitFor(() -> singer.mItemList.size() == 3);
        for (BaseItem2 song : singer.mItemList) assertEquals(name, song.getCommonDescription());

        open("千千音乐");
        BaiduMainActivity baidu = started(activity, BaiduMainActivity.class);
        open(baidu, "歌曲搜索");
        input("月");
        waitFor(() -> baidu.mItemList.size() == 2);
        assertEquals("月光小夜曲|月亮河|", titles(baidu));

        open("中国原创音乐基地");
        YcMainActivity yc = started(activity, YcMainActivity.class);
        open(yc, "歌单");
        assertEquals("风格|情感|场景|语种|其他|", titles(yc));
        open(yc, "情感");
        open(yc, "治愈");
        waitFor(() -> yc.mItemList.size() == 3);
        assertEquals("歌单1|歌单2|歌单3|", titles(yc));
        open(yc, "歌单2");
        waitFor(() -> yc.mItemList.size() == 6);
        open(yc, "晨曦");
        waitFor(() -> playing().startsWith("晨曦"));

        open("全网搜索");
        MainAllSearchActivity all = started(activity, MainAllSearchActivity.class);
        open(all, "中国原创音乐基地");
        input("故");
        waitFor(() -> all.mItemList.size() == 2);
        assertEquals("春天的故事|故乡的云|", titles(all));
    }

    @Test
    public void aSongDownloadWaitingInTheListIsPausedResumedAndLands() throws Exception {
        serve();
        start();
        open("网络曲库");
        open("全网搜索");
        MainAllSearchActivity all = started(activity, MainAllSearchActivity.class);
        open(all, "中国原创音乐基地");
        input("故");
        waitFor(() -> all.mItemList.size() == 2);
        all.mListView.setSelectedPosition(0);
        key(all, KeyEvent.KEYCODE_DEL);
        open(started(all, MusicPlayMenu.class), "下载这首歌曲");
        waitFor(() -> spoke("歌曲已加入下载列表"));

        // the download service has not taken it yet: paused, it offers 继续下载
        activity.onBackPressed();
        open("下载管理");
        DownloadMainActivity downloads = started(activity, DownloadMainActivity.class);
        open(downloads, "正在下载任务");
        open(downloads, "春天的故事");
        open(downloads, "暂停下载");
        shadowOf(downloads).receiveResult(shadowOf(downloads).getNextStartedActivity(), android.app.Activity.RESULT_OK, null);
        idle();
        open(downloads, "春天的故事");
        open(downloads, "继续下载");
        Robolectric.buildService(DownloadService.class).create();
        waitFor(() -> titles(downloads).startsWith("已下载任务"));
        open(downloads, "已下载任务");
        assertTrue(titles(downloads).startsWith("春天的故事"));
        // a wave header and the tone after it
        assertTrue(new File(DownloadClient.getDownloadDir(app), "春天的故事_王二.wav").length() > 44);
    }

    @Test
    public void headsetButtonsAndTheRemoteKeyBroadcastDriveThePlayer() throws Exception {
        song("Music/甲.mp3", 60000);
        song("Music/乙.mp3", 60000);
        start();
        open("全部歌曲");
        open("甲.mp3");

        mediaButton(KeyEvent.KEYCODE_HEADSETHOOK);
        assertFalse(player().isPlaying());
        mediaButton(KeyEvent.KEYCODE_MEDIA_NEXT);
        assertEquals("乙.mp3", playing());

        app.sendBroadcast(new Intent("com.elvator.music.REMOTE_KEY").putExtra("CMD_PARMA", "CMD_PREV"));
        idle();
        assertEquals("甲.mp3", playing());
        app.sendBroadcast(new Intent("com.elvator.music.REMOTE_KEY").putExtra("CMD_PARMA", "CMD_PAUSE"));
        idle();
        assertFalse(player().isPlaying());
        app.sendBroadcast(new Intent("com.elvator.music.REMOTE_KEY").putExtra("CMD_PARMA", "CMD_PLAY_PAUSE"));
        idle();
        assertTrue(player().isPlaying());
    }

    @Test
    public void cloudBackupAndRestoreOfTheMusicDataBehindTheLogin() throws Exception {
        CloudServer cloud = new CloudServer(8080, new File("stubs/standin/cloud/users.json"), store.getRoot()).start();
        try {
            NewDAuth.getInstance().setAuthToken(null);
            song("Music/留声.mp3", 60000);
            start();
            open("全部歌曲");
            open("留声.mp3");
            play(3000);
            activity.onBackPressed();
            idle();
            open("音乐设置");
            open("摇一摇切歌");
            assertTrue(MusicSettings.getInstance().isFeatureOpen());
            activity.onBackPressed();
            idle();

            // no account signed in: the login refuses and no sync screen opens
            open("云同步");
            waitFor(() -> spoke("请先在星河App中登录星河账号"));
            assertEquals(null, shadowOf(activity).getNextStartedActivity());

            assertTrue(DmAccountApp.signIn(app, "13800000001", "123456"));
            open("云同步");
            waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
            Syncv1Activity sync = started(activity, Syncv1Activity.class);
            waitFor(() -> spoke("云端还没有备份"));
            open(sync, "立即备份");
            // on a mobile network the size is told first and the upload waits for a yes
            waitFor(() -> spoke("确定开始同步吗"));
            confirm();
            waitFor(() -> spoke("备份成功") && sync.mItemList.size() == 2);

            MusicSettings.getInstance().putBoolean("YYY_Open", false);
            new PlayHistoryDbHelper(app).clearAll();
            sync.mListView.performItemClick(null, 1, 1);
            waitFor(() -> spoke("恢复数据成功"));
            assertTrue(MusicSettings.getInstance().isFeatureOpen());
            assertFalse(new PlayHistoryDbHelper(app).isEmpty());
        } finally {
            cloud.stop();
        }
    }

    /** A headset button, handed by the system to the service's media session. */
    private void mediaButton(int keyCode) throws Exception {
        java.lang.reflect.Field field = MusicPlayService.class.getDeclaredField("mediaSession");
        field.setAccessible(true);
        MediaSession session = (MediaSession) field.get(service.get());
        java.lang.reflect.Method dispatch = MediaSession.class.getDeclaredMethod("dispatchMediaButton",
                MediaSessionManager.RemoteUserInfo.class, Intent.class);
        dispatch.setAccessible(true);
        dispatch.invoke(session, new MediaSessionManager.RemoteUserInfo("android", 1, 1000), new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode)));
        idle();
    }

    /** Holds the key past the long-press time. */
    private void hold(android.app.Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
        runServices();
    }

    private static MediaPlayer playerOf(MusicPlayService service) throws Exception {
        java.lang.reflect.Field field = app.media2.MusicMediaPlayer.class.getDeclaredField("mediaPlayer");
        field.setAccessible(true);
        java.lang.reflect.Field own = MusicPlayService.class.getDeclaredField("mediaPlayer");
        own.setAccessible(true);
        return (MediaPlayer) field.get(own.get(service));
    }

    /** Holds the centre key until the selection is taken, then lets it go. */
    private void holdCentre(android.app.Activity screen) {
        for (int repeat = 0; repeat < 10; repeat++) {
            screen.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER, repeat));
        }
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
        runServices();
    }

    /** The centre key on the confirmation dialog. */
    private void confirm() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
        runServices();
    }

    @Test
    public void settingsFilterTheLibraryAndTellTheSongOnSwitching() throws Exception {
        song("Music/一曲.mp3", 60000);
        song("Music/二曲.wav", 60000);
        start();
        open("音乐设置");
        open("歌曲过滤");
        open("格式过滤");
        open("只显示MP3");
        assertTrue(spoke("设置成功"));
        activity.onBackPressed();
        open("切歌时报歌名");
        assertTrue(spoke("切歌时报歌名开启"));
        open("定时关闭");
        open("10分钟后关闭");
        assertEquals("10分钟后关闭", activity.mItemList.get(indexOf("定时关闭")).getCommonDescription());
        activity.onBackPressed();
        idle();

        open("全部歌曲");
        assertEquals("一曲.mp3|", titles());
        activity.onBackPressed();
        open("搜索本地歌曲");
        input("曲");
        assertEquals("一曲.mp3|", titles());
        MusicSettings.getInstance().setAllSongFilter(1);
        activity.onBackPressed();
        open("全部歌曲");
        open("二曲.wav");
        open("二曲.wav");
        MusicPlayUI screen = started(activity, MusicPlayUI.class);
        key(screen, KeyEvent.KEYCODE_DPAD_DOWN);
        assertTrue(spoke("下一曲：一曲.mp3"));
    }

    /** Types into the input dialog and finishes it. */
    private void input(String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(com.elvator.support.R.id.name)).setText(text);
        dialog.findViewById(com.elvator.support.R.id.finish).performClick();
        idle();
        runServices();
    }
}

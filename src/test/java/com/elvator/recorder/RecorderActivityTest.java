package com.elvator.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Intent;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.net.Uri;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.elvator.common.BaseItem2;
import com.elvator.common.Config;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.Touch;
import com.elvator.phoneapp.SpeechStandIn;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import app.audio.RecordDbHelper;

/**
 * The recorder as a user meets it: recording, the recordings list and its menu, the settings.
 * The microphone is Robolectric's AudioRecord fed with a generated tone at real-time pace; the
 * platform's player and metadata are Robolectric's, told what the files hold by reading their MP3
 * frames; the extractor is the host's stand-in (host.MediaExtractorStandIn), which reads the frames.
 */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = RecorderActivityTest.ShadowSpeedPlayer.class)
public class RecorderActivityTest {
    /** The platform player keeps the playback speed it is given (Robolectric's has no PlaybackParams). */
    @Implements(MediaPlayer.class)
    public static class ShadowSpeedPlayer extends ShadowMediaPlayer {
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

    private RecorderActivity activity;
    private final List<ServiceController<?>> services = new ArrayList<>();
    private int deliveredStarts;
    private File folder;
    private static final Map<DataSource, ShadowMediaPlayer.MediaInfo> media = new HashMap<>();
    /** Samples of tone the microphone gives before it falls silent. */
    private volatile long toneSamples = Long.MAX_VALUE;

    /** Milliseconds of sound the microphone has given, and the frames behind them. */
    private volatile long heardMillis;
    private long frames;

    /** The microphone (Robolectric asks for it at each read): a 440 Hz tone, silent after toneSamples, at a real one's pace. */
    private ShadowAudioRecord.AudioRecordSource microphone(AudioRecord record) {
        final int channels = record.getChannelCount();
        final int rate = record.getSampleRate();
        return new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 2 * channels <= size; frames++) {
                    short v = frames < toneSamples ? (short) (8000 * Math.sin(2 * Math.PI * 440 * frames / rate)) : 0;
                    for (int c = 0; c < channels; c++, i += 2) {
                        data[offset + i] = (byte) v;
                        data[offset + i + 1] = (byte) (v >> 8);
                    }
                }
                sleep(size * 1000L / (rate * 2 * channels));
                heardMillis += size * 1000L / (rate * 2 * channels);
                return size;
            }
        };
    }

    @Before
    public void setUp() {
        SpeechStandIn.install();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE);
        folder = new File(Environment.getExternalStorageDirectory(), "青禾录音");
        folder.mkdirs();
        ShadowStatFs.registerStats(folder, 100000, 100000, 100000);
        ShadowAudioRecord.setSourceProvider(this::microphone);
        media.clear();
        ShadowMediaPlayer.setMediaInfoProvider(source -> media.getOrDefault(source, new ShadowMediaPlayer.MediaInfo(300, 0)));
        deliveredStarts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices().size();
        activity = Robolectric.buildActivity(RecorderActivity.class).setup().get();
        idle();
    }

    @After
    public void tearDown() {
        for (ServiceController<?> service : services) {
            service.destroy();
        }
        ShadowAudioRecord.clearSource();
        ShadowMediaCodec.clearCodecs();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Lets real time pass for the recording threads while the main looper keeps its clock. */
    static void waitFor(long millis) {
        for (long t = 0; t < millis; t += 50) {
            sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(BooleanSupplier done) {
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            waitFor(50);
        }
        assertTrue(done.getAsBoolean());
    }

    static boolean spoke(String text) {
        for (String s : SpeechStandIn.spoken()) {
            if (s.contains(text)) return true;
        }
        return false;
    }

    private static int indexOf(ListTouchFormActivity screen, String title) {
        List<BaseItem2> items = screen.mItemList;
        for (int i = 0; i < items.size(); i++) {
            Object t = items.get(i).getCommonTitle();
            if (t != null && t.toString().startsWith(title)) return i;
        }
        throw new AssertionError(title + " not in the list");
    }

    /** A double tap on the list item. */
    private static void open(ListTouchFormActivity screen, String title) {
        int i = indexOf(screen, title);
        screen.mListView.performItemClick(null, i, i);
        idle();
    }

    private void open(String title) {
        open(activity, title);
    }

    private String description(String title) {
        return String.valueOf(activity.mItemList.get(indexOf(activity, title)).getCommonDescription());
    }

    /** Taps on the screen, count times in quick succession. */
    private static void tap(Activity screen, int count) {
        long t = SystemClock.uptimeMillis();
        for (int i = 0; i < count; i++) {
            long down = t + i * 120;
            send(screen, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0));
            send(screen, MotionEvent.obtain(down, down + 40, MotionEvent.ACTION_UP, 150, 200, 0));
        }
        waitFor(600);
    }

    private static void send(Activity screen, MotionEvent event) {
        screen.dispatchTouchEvent(event);
        event.recycle();
    }

    /** Brings up the recorder's services the app started (Robolectric only records the starts). */
    private void deliverServiceStarts() {
        List<Intent> starts = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        for (; deliveredStarts < starts.size(); deliveredStarts++) {
            Intent intent = starts.get(deliveredStarts);
            String name = intent.getComponent() == null ? "" : intent.getComponent().getClassName();
            Class<? extends Service> type = name.equals(RecordService.class.getName()) ? RecordService.class
                    : name.equals(MusicPlayService.class.getName()) ? MusicPlayService.class : null;
            if (type == null) continue;
            Service running = running(type);
            if (running == null) {
                services.add(Robolectric.buildService(type, intent).create().startCommand(0, deliveredStarts));
            } else {
                running.onStartCommand(intent, 0, deliveredStarts);
            }
        }
        idle();
    }

    private Service running(Class<? extends Service> type) {
        for (ServiceController<?> controller : services) {
            if (type.isInstance(controller.get())) return controller.get();
        }
        return null;
    }

    /** The confirmation the screen asked for (a DialogActivity), answered with OK. */
    private static void confirm(Activity screen) {
        Intent dialog = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("com.elvator.common.DialogActivity", dialog.getComponent().getClassName());
        shadowOf(screen).receiveResult(dialog, Activity.RESULT_OK, null);
        idle();
    }

    private RecordWindows openRecordWindow(String item) {
        open("启动录音");
        open(item);
        RecordWindows window = Robolectric.buildActivity(RecordWindows.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        deliverServiceStarts();
        return window;
    }

    private static int scans() {
        int n = 0;
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices()) {
            if (intent.hasExtra("path") && intent.getComponent().getClassName().equals(MediaFileScanner.class.getName())) n++;
        }
        return n;
    }

    /** The one recording in the folder, once the encoder has finished it (the media scan is asked for then). */
    private File savedRecording(int scansBefore) {
        waitUntil(() -> scans() > scansBefore);
        File[] files = folder.listFiles();
        assertEquals(1, files.length);
        return files[0];
    }

    /** What the platform's media framework tells of the file: its duration and sample rate. */
    private static void describe(File file, long millis, int rate) throws IOException {
        String path = file.getAbsolutePath();
        MediaFormat format = MediaFormat.createAudioFormat(path.endsWith("m4a") ? MediaFormat.MIMETYPE_AUDIO_AAC : MediaFormat.MIMETYPE_AUDIO_MPEG, rate, 2);
        format.setLong(MediaFormat.KEY_DURATION, millis * 1000);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(path), format, Files.readAllBytes(file.toPath()));
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_DURATION, String.valueOf(millis));
        media.put(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo((int) millis, 0));
    }

    /** Records a take of about the given length from the main list, and hands back the saved file. */
    private File recordTake(long millis) {
        RecordWindows window = openRecordWindow("开始录音");
        tap(window, 1);
        waitFor(millis);
        Touch.swipeRight(window);
        int before = scans();
        confirm(window);
        return savedRecording(before);
    }

    /**
     * Milliseconds of audio in an MP3 file, counted from its frame headers (a frame counts when the
     * next one follows it, as decoders resync); -1 if it holds no MP3 frame.
     */
    static long mp3Duration(File file) throws IOException {
        byte[] b = Files.readAllBytes(file.toPath());
        long millis = 0;
        boolean any = false;
        for (int pos = 0; pos + 4 <= b.length; ) {
            int[] frame = mp3Frame(b, pos);
            if (frame != null && (pos + frame[0] + 4 > b.length || mp3Frame(b, pos + frame[0]) != null)) {
                millis += frame[1] * 1000000L / frame[2];
                pos += frame[0];
                any = true;
            } else {
                pos++;
            }
        }
        return any ? millis / 1000 : -1;
    }

    /** Length in bytes, samples and sample rate of the MP3 frame whose header is at pos, or null. */
    private static int[] mp3Frame(byte[] b, int pos) {
        if (pos + 4 > b.length) return null;
        int h = ((b[pos] & 0xff) << 24) | ((b[pos + 1] & 0xff) << 16) | ((b[pos + 2] & 0xff) << 8) | (b[pos + 3] & 0xff);
        int version = (h >> 19) & 3, layer = (h >> 17) & 3, br = (h >> 12) & 15, sr = (h >> 10) & 3;
        if ((h >>> 21) != 0x7ff || layer != 1 || version == 1 || br == 0 || br == 15 || sr == 3) return null;
        boolean mpeg1 = version == 3;
        int[] kbps = mpeg1 ? new int[]{0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320}
                : new int[]{0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};
        int rate = new int[]{44100, 48000, 32000}[sr] / (mpeg1 ? 1 : version == 2 ? 2 : 4);
        return new int[]{(mpeg1 ? 144 : 72) * kbps[br] * 1000 / rate + ((h >> 9) & 1), mpeg1 ? 1152 : 576, rate};
    }

    @Test
    public void recordsPausesResumesMarksAndSaves() throws Exception {
        assertTrue(spoke("录音机主界面"));
        RecordWindows window = openRecordWindow("开始录音");
        assertTrue(spoke("录音界面点击屏幕开始录音"));

        tap(window, 1);
        RecordService service = RecordService.getInstance();
        assertTrue(spoke("开始录音"));
        assertEquals(1, service.getState());
        waitFor(1500);
        tap(window, 2);
        deliverServiceStarts();
        tap(window, 1);
        assertEquals(2, service.getState());
        assertTrue(spoke("暂停录音"));
        waitFor(2000);
        tap(window, 1);
        assertTrue(spoke("继续录音"));
        assertEquals(1, service.getState());
        waitFor(1000);
        int elapsed = service.getElapsedMillis();
        assertTrue(elapsed >= 1000 && elapsed <= 3000);

        Touch.swipeRight(window);
        confirm(window);
        assertEquals(0, service.getState());
        assertTrue(window.isFinishing());
        waitUntil(() -> spoke("结束录音"));
        File file = savedRecording(0);
        long duration = mp3Duration(file);
        assertTrue(duration > 1000 && duration <= heardMillis);
        RecordDbHelper db = new RecordDbHelper(activity, file);
        assertEquals(1, db.getMarkCount());
        int mark = db.getMarks().get(0).getPos();
        assertTrue(mark > 0 && mark < duration);
        db.close();
    }

    @Test
    public void unmuteRecordingLeavesOutTheSilence() throws Exception {
        toneSamples = 44100;
        RecordWindows window = openRecordWindow("免静音录音");
        tap(window, 1);
        waitFor(3000);
        Touch.swipeRight(window);
        confirm(window);
        File file = savedRecording(0);
        long duration = mp3Duration(file);
        assertTrue(heardMillis >= 3000);
        // the whole second of tone, its end included: 44100 samples behind the codec's delay of 576 + 529
        assertTrue(duration >= (44100 + 1105) * 1000 / 44100 && duration <= 1600);
    }

    @Test
    public void cancelDropsTheTake() {
        RecordWindows window = openRecordWindow("开始录音");
        tap(window, 1);
        waitFor(1500);
        Touch.stroke(window, 150, 80, 155, 320, 120);
        confirm(window);
        assertTrue(spoke("取消录音"));
        assertEquals(0, RecordService.getInstance().getState());
        assertEquals(0, RecordService.getInstance().getElapsedMillis());
        waitFor(1000);
        assertEquals(0, folder.listFiles().length);
    }

    @Test
    public void quickRecordingStartsAndStopsByIntentAction() throws Exception {
        Intent quick = new Intent("com.elvator.action.quick_recording");
        services.add(Robolectric.buildService(RecordService.class, quick).create().startCommand(0, 1));
        Intent launch = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        LaunchHelper helper = Robolectric.buildActivity(LaunchHelper.class, launch).setup().get();
        RecordWindows window = Robolectric.buildActivity(RecordWindows.class, shadowOf(helper).getNextStartedActivity()).setup().get();
        deliverServiceStarts();
        waitFor(1500);
        assertEquals(1, RecordService.getInstance().getState());
        waitFor(1000);

        RecordService.getInstance().onStartCommand(quick, 0, 2);
        assertEquals(0, RecordService.getInstance().getState());
        assertTrue(window.isFinishing());
        assertTrue(mp3Duration(savedRecording(0)) > 500);
    }

    @Test
    public void continueRecordingAppendsToTheFileAndShiftsItsMarks() throws Exception {
        File file = recordTake(1000);
        long first = mp3Duration(file);
        describe(file, first, 44100);
        open("查看录音");
        open(file.getName());
        open("继续录音");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("ContinueR", intent.getType());
        RecordWindows window = Robolectric.buildActivity(RecordWindows.class, intent).setup().get();
        deliverServiceStarts();
        assertEquals((int) first, RecordService.getInstance().getElapsedMillis());
        tap(window, 1);
        waitFor(1000);
        tap(window, 2);
        deliverServiceStarts();
        waitFor(500);
        Touch.swipeRight(window);
        int before = scans();
        confirm(window);

        assertEquals(file, savedRecording(before));
        long both = mp3Duration(file);
        assertTrue(both > first + 500);
        RecordDbHelper db = new RecordDbHelper(activity, file);
        int mark = db.getMarks().get(0).getPos();
        db.close();
        assertTrue(mark > first && mark < both);
    }

    @Test
    public void continueRecordingAFileWithoutADurationStartsFromZero() throws Exception {
        File file = recordTake(1000);
        open("查看录音");
        open(file.getName());
        open("继续录音");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("ContinueR", intent.getType());
        assertEquals(0, intent.getLongExtra("RecordTime", -1));
    }

    /** A recording made earlier: the tone encoded by the recorder's own MP3 encoder. */
    private File recordingOf(String name, int millis) throws IOException {
        short[] pcm = new short[44100 * millis / 1000];
        for (int i = 0; i < pcm.length; i++) {
            pcm[i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100.0));
        }
        byte[] mp3 = new byte[pcm.length * 2 + 7200];
        MP3Recorder.init(44100, 1, 44100, 128, 5);
        int length = MP3Recorder.encode(pcm, pcm, pcm.length, mp3);
        MP3Recorder.close();
        File file = new File(folder, name);
        Files.write(file.toPath(), java.util.Arrays.copyOf(mp3, length));
        describe(file, mp3Duration(file), 44100);
        return file;
    }

    private static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    /** Types into the input dialog and finishes it. */
    private static void input(String text) {
        ((EditText) dialog().findViewById(com.elvator.support.R.id.name)).setText(text);
        dialog().findViewById(com.elvator.support.R.id.finish).performClick();
        idle();
    }

    /** The centre key on the confirmation dialog. */
    private static void confirmDialog() {
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_CENTER));
        idle();
    }

    private MusicPlayUI openPlayer(Activity from) {
        MusicPlayUI player = Robolectric.buildActivity(MusicPlayUI.class, shadowOf(from).getNextStartedActivity()).setup().get();
        deliverServiceStarts();
        return player;
    }

    @Test
    public void playsAtTheLastPositionAndKeepsWhereItStopped() throws Exception {
        File file = recordingOf("会议.mp3", 4000);
        RecordDbHelper db = new RecordDbHelper(activity, file);
        db.setLastPos(1200);
        db.close();
        open("查看录音");
        open("会议.mp3");
        open("播放录音");
        MusicPlayUI player = openPlayer(activity);
        assertTrue(spoke("录音播放界面"));
        assertTrue(MusicPlayService.player.isPlaying());
        assertEquals(1200, MusicPlayService.player.getCurrentPosition());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        tap(player, 1);
        assertFalse(MusicPlayService.player.isPlaying());
        assertTrue(spoke("暂停"));
        player.onBackPressed();
        db = new RecordDbHelper(activity, file);
        assertTrue(db.getLastPos() >= 2200);
        db.close();
    }

    @Test
    public void playsAtAChosenSpeed() throws Exception {
        recordingOf("讲座.mp3", 2000);
        open("查看录音");
        open("讲座.mp3");
        open("变速播放");
        open("快速0.5");
        openPlayer(activity);
        assertTrue(MusicPlayService.player.isPlaying());
        assertEquals(1.5f, MusicPlayService.player.getPlaybackParams().getSpeed(), 0.001f);
    }

    @Test
    public void renamesAndDeletesRecordings() throws Exception {
        File first = recordingOf("甲.mp3", 1000);
        File second = recordingOf("乙.mp3", 1000);
        RecordDbHelper db = new RecordDbHelper(activity, first);
        db.setLastPos(500);
        db.close();
        open("查看录音");
        open("甲.mp3");
        open("重命名");
        input("丙");
        assertTrue(spoke("重命名成功"));
        File renamed = new File(folder, "丙.mp3");
        assertTrue(renamed.isFile() && !first.exists());
        db = new RecordDbHelper(activity, renamed);
        assertEquals(500, db.getLastPos());
        db.close();

        open("乙.mp3");
        open("删除录音");
        confirmDialog();
        assertTrue(spoke("删除成功"));
        assertFalse(second.exists());
    }

    @Test
    public void sharesThroughTheFileProvider() throws Exception {
        recordingOf("分享.mp3", 1000);
        open("查看录音");
        open("分享.mp3");
        open("分享");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elvator.toolbox.fileprovider", uri.getAuthority());
        assertTrue(uri.getPath().endsWith("/青禾录音/分享.mp3"));
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void sendsToSpeechToTextOnlyBetweenTenSecondsAndFiveHours() throws Exception {
        recordingOf("短.mp3", 2000);
        File longer = recordingOf("长.mp3", 11000);
        open("查看录音");
        open("短.mp3");
        open("音频转文字");
        assertTrue(spoke("不小于10秒"));
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
        activity.onBackPressed();
        idle();
        open("长.mp3");
        open("音频转文字");
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.elvator.audiototext.AudioToTextActivity", intent.getComponent().getClassName());
        assertEquals(longer.getAbsolutePath(), intent.getStringArrayExtra("paths")[0]);
    }

    @Test
    public void marksListJumpsToAMark() throws Exception {
        File file = recordingOf("课.mp3", 3000);
        RecordDbHelper db = new RecordDbHelper(activity, file);
        db.addMarks(800, 2000);
        db.close();
        open("查看录音");
        open("课.mp3");
        open("标记列表");
        MarksActivity marks = Robolectric.buildActivity(MarksActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        idle();
        assertTrue(spoke("标记列表界面"));
        open(marks, "标记 2");
        open(marks, "跳转");
        Intent play = shadowOf(marks).getNextStartedActivity();
        assertEquals(MusicPlayUI.class.getName(), play.getComponent().getClassName());
        assertEquals(2000, play.getIntExtra("music_start_pos", 0));
    }

    @Test
    public void settingsChangeQualityFormatChannelsSilenceLevelAndPrompts() {
        open("录音设置");
        assertEquals("高品质44KHz", description("录音音质"));
        open("录音音质");
        open("低品质16KHz");
        assertTrue(spoke("设置成功"));
        assertEquals(16000, app.audio.RecordConfig.getSampleRate());

        open("默认格式");
        open("AMR");
        assertEquals("amr", Config.getInstance().GString("defaultform", "mp3"));
        assertTrue(app.audio.RecordConfig.getDefaultFilePath(activity).endsWith(".amr"));

        assertEquals("开启", description("立体声录音"));
        open("立体声录音");
        assertEquals("关闭", description("立体声录音"));
        assertFalse(app.audio.RecordConfig.isStereo());

        open("免静音分贝值");
        input("10");
        assertTrue(dialog().isShowing());
        input("60");
        assertEquals(60, (int) Config.getInstance().GInt("decibellevel", 40));
        assertEquals("低于60分贝的声音将不会被录入。", description("免静音分贝值"));

        open("从上次位置播放");
        assertFalse(Config.getInstance().GBool("use_last_pos", true));
        open("开始结束语音提示");
        assertEquals("关闭", description("开始结束语音提示"));
        assertFalse(Config.getInstance().GBool("start_stop_with_prompt", true));
    }

    @Test
    public void recordingFolderIsChosenInTheFolderPicker() {
        File root = Environment.getExternalStorageDirectory();
        File chosen = new File(root, "会议录音");
        chosen.mkdirs();
        ShadowStatFs.registerStats(root, 100000, 100000, 100000);
        ShadowStatFs.registerStats(chosen, 100000, 100000, 100000);
        open("录音设置");
        open("录音路径");
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        FileExplorer explorer = Robolectric.buildActivity(FileExplorer.class, pick).setup().get();
        open(explorer, "存储卡1");
        open(explorer, "打开");
        open(explorer, "会议录音");
        open(explorer, "设为");
        assertTrue(explorer.isFinishing());
        shadowOf(activity).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        idle();
        assertEquals(chosen.getAbsolutePath(), description("录音路径"));
        assertEquals(chosen.getAbsolutePath(), new File(app.audio.RecordConfig.getDefaultFilePath(activity)).getParent());
    }

    private static void longPress(Activity screen) {
        long down = SystemClock.uptimeMillis();
        send(screen, MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 150, 200, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        send(screen, MotionEvent.obtain(down, down + 1000, MotionEvent.ACTION_UP, 150, 200, 0));
        idle();
    }

    private static void key(Activity screen, int keyCode) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** The item of the selection's operation menu, tapped. */
    private static void choose(String title) {
        ListView menu = dialog().findViewById(com.elvator.recorder.R.id.list);
        for (int i = 0; i < menu.getCount(); i++) {
            if (title.equals(String.valueOf(((BaseItem2) menu.getItemAtPosition(i)).getCommonTitle()))) {
                menu.performItemClick(null, i, i);
            }
        }
        idle();
    }

    @Test
    public void editSavesOrDeletesASelection() throws Exception {
        File file = recordingOf("访谈.mp3", 12000);
        long total = mp3Duration(file);
        open("查看录音");
        open("访谈.mp3");
        open("编辑录音");
        MusicPlayUI player = openPlayer(activity);
        tap(player, 1);
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        longPress(player); // at 5 s
        assertTrue(spoke("设为起始点"));
        for (int repeat = 0; repeat < 3; repeat++) { // held: 5 s on, then a twentieth of the length a step, to about 11.2 s
            player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
        }
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        longPress(player);
        assertTrue(spoke("操作菜单"));
        choose("保存选区");
        input("片段");
        waitUntil(() -> spoke("保存成功"));
        // from the frame at 5 s; the second the cutter runs on past the end point stops at the end of the file
        assertEquals(total - 5000, mp3Duration(new File(folder, "片段.mp3")), 60);

        longPress(player); // the same end point again
        choose("删除选区");
        Touch.swipeRight(player);
        input("其余");
        waitUntil(player::isFinishing);
        long rest = mp3Duration(new File(folder, "其余.mp3"));
        assertTrue(rest > 5000 && rest < 6000); // the first 5 s and the part after the end point
    }

    @Test
    public void deletingAnEarlierSpanAfterALaterOneSavesOnlyWhatIsLeft() throws Exception {
        File file = recordingOf("讲话.mp3", 12000);
        long total = mp3Duration(file);
        open("查看录音");
        open("讲话.mp3");
        open("编辑录音");
        MusicPlayUI player = openPlayer(activity);
        tap(player, 1);
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        longPress(player); // 5 s
        key(player, KeyEvent.KEYCODE_DPAD_RIGHT);
        longPress(player); // 10 s
        choose("删除选区");
        key(player, KeyEvent.KEYCODE_DPAD_LEFT);
        longPress(player); // the start
        for (int repeat = 0; repeat < 2; repeat++) { // held: 5 s on, then a twentieth of the length
            player.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
        }
        player.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        longPress(player); // 5.6 s now, 10.6 s of the recording
        choose("删除选区");
        Touch.swipeRight(player);
        input("余下");
        waitUntil(player::isFinishing);
        assertEquals(total - 10600, mp3Duration(new File(folder, "余下.mp3")), 100);
    }

    @Test
    public void recordsTheCallAsAmrWhileInACallUntilItEnds() throws Exception {
        RecordWindows window = openRecordWindow("开始录音");
        RecordService service = RecordService.getInstance();
        shadowOf(service.getSystemService(TelecomManager.class)).setIsInCall(true);
        tap(window, 1);
        waitFor(1000);
        Field field = RecordService.class.getDeclaredField("mRecorder");
        field.setAccessible(true);
        ShadowMediaRecorder recorder = shadowOf((MediaRecorder) field.get(service));
        assertEquals(MediaRecorder.AudioSource.VOICE_CALL, recorder.getAudioSource());
        assertEquals(MediaRecorder.AudioEncoder.AMR_NB, recorder.getAudioEncoder());
        assertTrue(recorder.getOutputPath().endsWith(".amr"));
        assertEquals(1, service.getState());

        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        idle();
        assertEquals(0, service.getState());
        assertTrue(spoke("结束录音"));
        assertTrue(window.isFinishing());
    }

    @Test
    public void continueRecordingAppendsAacFramesToAnM4aRecording() throws Exception {
        // the platform's AAC encoder: Robolectric's codec, giving frames of at most 400 bytes
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, new ShadowMediaCodec.CodecConfig(65536, 65536,
                (in, out) -> {
                    byte[] frame = new byte[Math.min(400, in.remaining())];
                    in.get(frame);
                    in.position(in.limit());
                    out.put(frame);
                }));
        byte[] earlier = new byte[1000];
        java.util.Arrays.fill(earlier, (byte) 7);
        File file = new File(folder, "旧.m4a");
        Files.write(file.toPath(), earlier);
        describe(file, 2000, 44100);
        open("查看录音");
        open("旧.m4a");
        open("继续录音");
        RecordWindows window = Robolectric.buildActivity(RecordWindows.class, shadowOf(activity).getNextStartedActivity()).setup().get();
        deliverServiceStarts();
        tap(window, 1);
        waitFor(1500);
        Touch.swipeRight(window);
        int before = scans();
        confirm(window);
        savedRecording(before);

        byte[] all = Files.readAllBytes(file.toPath());
        assertTrue(java.util.Arrays.equals(earlier, java.util.Arrays.copyOf(all, 1000)));
        int frames = 0;
        for (int pos = 1000; pos < all.length; frames++) {
            assertEquals((byte) 0xFF, all[pos]);
            assertEquals((byte) 0xF9, all[pos + 1]);
            assertEquals(4, (all[pos + 2] >> 2) & 15);
            int length = ((all[pos + 3] & 3) << 11) | ((all[pos + 4] & 0xff) << 3) | ((all[pos + 5] & 0xff) >> 5);
            assertEquals(407, length);
            pos += length;
        }
        assertTrue(frames >= 3);
    }
}

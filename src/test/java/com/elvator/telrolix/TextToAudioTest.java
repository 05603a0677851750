package com.elvator.telrolix;

import static com.elvator.telrolix.AudioUser.confirm;
import static com.elvator.telrolix.AudioUser.description;
import static com.elvator.telrolix.AudioUser.next;
import static com.elvator.telrolix.AudioUser.row;
import static com.elvator.telrolix.AudioUser.spoke;
import static com.elvator.telrolix.AudioUser.swipeRightOn;
import static com.elvator.telrolix.AudioUser.tap;
import static com.elvator.telrolix.AudioUser.type;
import static com.elvator.telrolix.AudioUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.elvator.common.Touch;
import com.elvator.support.ui.CommonListActivity;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import app.telrolix.data.TelroLixEntity;
import app.telrolix.data.TelroLixManager;
import data.TaskItem;

/**
 * Text to audio: the commercial gate at the start; behind it, typed text and chosen documents become
 * audio files in the chosen format and voice (progress, cancel, reconversion, deletion), and the
 * audio list plays, shows, renames, shares and deletes them.
 */
@RunWith(RobolectricTestRunner.class)
public class TextToAudioTest {

    @Before
    public void setUp() {
        AudioUser.setUp();
    }

    @Test
    public void theEvaluationEditionHearsTheCommercialNotice() {
        MainActivity main = AudioUser.start(MainActivity.class, null);
        assertTrue(spoke("文本转音频功能需商业版星河软件支持"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void typedTextBecomesAnMp3InTheVivoVoiceThenAnM4aOnReconversion() throws Exception {
        MainActivity main = AudioUser.startBehindGate(MainActivity.class, null);
        assertTrue(spoke("文本转音频主界面"));
        tap(main, "输入文本转换");
        type("春眠不觉晓，处处闻啼鸟。夜来风雨声，花落知多少。");

        TelroLixActivity convert = next(main, TelroLixActivity.class);
        AudioUser.idle(200);
        assertEquals("春眠不觉晓，处处闻啼鸟。", description(convert, "文件名"));
        tap(convert, "开始转换");
        assertTrue(spoke("转换格式不能为空，请选择转换格式"));
        tap(convert, "转换格式");
        tap(convert, "mp3");
        tap(convert, "选择语音");
        tap(convert, "vivo在线语音");
        assertTrue(spoke("已选择vivo在线语音"));
        Touch.swipeRight(convert);
        assertEquals("vivo在线语音", description(convert, "选择语音"));
        tap(convert, "开始转换");

        waitFor(() -> status(convert, 0).startsWith("完成转换"));
        File mp3 = new File(entity(convert, 0).audioPath);
        assertTrue(mp3.getPath().endsWith(".mp3"));
        byte[] bytes = Files.readAllBytes(mp3.toPath());
        // MPEG audio frames, from 24 samples of tone a character
        assertEquals(0xFF, bytes[0] & 0xFF);
        assertEquals(0xE0, bytes[1] & 0xE0);
        assertTrue(bytes.length > 2000);
        waitFor(() -> finished().size() == 1);

        swipeRightOn(convert, "春眠不觉晓");
        tap(convert, "重新转换");
        tap(convert, "转换格式");
        tap(convert, "m4a");
        tap(convert, "开始转换");
        assertTrue(spoke("正在重新转换"));
        waitFor(() -> status(convert, 0).startsWith("完成转换"));
        File m4a = new File(entity(convert, 0).audioPath);
        assertFalse(mp3.exists());
        bytes = Files.readAllBytes(m4a.toPath());
        // AAC frames, each behind an ADTS header (MPEG-4, LC, 24 kHz, mono) giving its length
        assertTrue(m4a.getPath().endsWith(".m4a") && bytes.length > 2000);
        for (int at = 0; at < bytes.length; at += ((bytes[at + 3] & 3) << 11) | ((bytes[at + 4] & 0xFF) << 3) | ((bytes[at + 5] & 0xFF) >> 5)) {
            assertEquals(0xFFF1, ((bytes[at] & 0xFF) << 8) | (bytes[at + 1] & 0xFF));
            assertEquals(0x58, bytes[at + 2] & 0xFF);
        }

        swipeRightOn(convert, "春眠不觉晓");
        tap(convert, "删除当前任务和文件");
        confirm();
        assertTrue(spoke("删除成功"));
        assertTrue(convert.isFinishing());
        waitFor(() -> !m4a.exists());
        assertTrue(finished().isEmpty());
    }

    @Test
    public void chosenDocumentsBecomeWavFilesWithProgressAndTheUnfinishedOneIsCancelled() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "文档");
        dir.mkdirs();
        XWPFDocument doc = new XWPFDocument();
        doc.createParagraph().createRun().setText("第一章。山中的早晨。");
        try (FileOutputStream out = new FileOutputStream(new File(dir, "春.docx"))) {
            doc.write(out);
        }
        StringBuilder longText = new StringBuilder();
        for (int i = 1; i <= 500; i++) longText.append("第").append(i).append("句话。\n");
        Files.write(new File(dir, "夏.txt").toPath(), longText.toString().getBytes("GBK"));

        MainActivity main = AudioUser.startBehindGate(MainActivity.class, null);
        tap(main, "选择文件转换");
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        TelroLixFileExplorer explorer = Robolectric.buildActivity(TelroLixFileExplorer.class, pick).setup().get();
        tap(explorer, "存储卡1");
        tap(explorer, "文档");
        AudioUser.hold(explorer);
        tap(explorer, "春.docx");
        tap(explorer, "夏.txt");
        Touch.swipeRight(explorer);
        assertTrue(explorer.isFinishing());
        shadowOf(main).receiveResult(pick, shadowOf(explorer).getResultCode(), shadowOf(explorer).getResultIntent());
        AudioUser.idle(200);

        TelroLixActivity convert = next(main, TelroLixActivity.class);
        AudioUser.idle(200);
        assertEquals(-1, row(convert, "文件名"));
        tap(convert, "转换格式");
        tap(convert, "wav");
        tap(convert, "开始转换");
        waitFor(() -> status(convert, 0).startsWith("完成转换") && status(convert, 1).matches("正在转换[1-9]\\d?%"));
        // the stand-in's voice: 0.2 s of 16 kHz audio a character, for the ten characters of the document
        assertWav(new File(entity(convert, 0).audioPath), 16000, 64000, 64000);
        assertFalse("the text taken from the document is removed", new File(dir, "春.txt").exists());

        swipeRightOn(convert, "夏");
        tap(convert, "放弃全部未完成任务");
        confirm();
        assertTrue(spoke("放弃成功"));
        // the running task is dropped by the converting thread once it sees the cancel
        waitFor(() -> convert.getListItems().size() == 1);
        File outputDir = new File(entity(convert, 0).audioPath).getParentFile();
        waitFor(() -> outputDir.list().length == 1);
        waitFor(() -> finished().size() == 1);
    }

    @Test
    public void theAudioListPlaysRenamesSharesAndDeletes() throws Exception {
        MainActivity main = AudioUser.startBehindGate(MainActivity.class, null);
        for (String text : new String[] { "第一段录音稿", "第二段录音稿" }) {
            tap(main, "输入文本转换");
            type(text);
            TelroLixActivity convert = next(main, TelroLixActivity.class);
            AudioUser.idle(200);
            tap(convert, "转换格式");
            tap(convert, "wav");
            tap(convert, "开始转换");
            waitFor(() -> status(convert, 0).startsWith("完成转换"));
            convert.finish();
        }

        tap(main, "音频列表");
        waitFor(() -> row(main, "第一段录音稿") == 1);
        File first = new File(((TaskItem) main.getListItems().get(1)).entity.audioPath);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(first.getAbsolutePath()), new ShadowMediaPlayer.MediaInfo(1200, 0));
        tap(main, "第一段录音稿");
        swipeRightOn(main, "第一段录音稿");
        assertTrue(row(main, "暂停") == 0);
        tap(main, "暂停");
        assertTrue(row(main, "播放") == 0);

        tap(main, "打开文件位置");
        Intent open = shadowOf(main).getNextStartedActivity();
        assertEquals("com.elvator.filemanager.action.opendir", open.getAction());
        assertEquals(first.getAbsolutePath(), open.getStringExtra("path"));

        tap(main, "分享");
        Intent share = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        Uri stream = share.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elvator.toolbox.fileprovider", stream.getAuthority());

        tap(main, "重命名");
        type("早读");
        assertTrue(spoke("重命名成功"));
        File renamed = new File(first.getParentFile(), "早读.wav");
        assertTrue(renamed.exists() && !first.exists());
        assertEquals(0, row(main, "第二段录音稿"));
        assertEquals(1, row(main, "早读"));

        swipeRightOn(main, "早读");
        tap(main, "删除");
        confirm();
        assertTrue(spoke("删除成功"));
        assertFalse(renamed.exists());
        assertEquals(-1, row(main, "早读"));

        swipeRightOn(main, "第二段录音稿");
        tap(main, "清空");
        confirm();
        waitFor(() -> spoke("清空成功"));
        assertTrue(spoke("文本转音频主界面") && row(main, "音频列表") >= 0);
        assertTrue(finished().isEmpty());
        assertEquals(0, first.getParentFile().list().length);
    }

    private static TelroLixEntity entity(CommonListActivity activity, int index) {
        return ((TaskItem) activity.getListItems().get(index)).entity;
    }

    private static String status(CommonListActivity activity, int index) {
        List<?> items = activity.getListItems();
        return items.size() <= index ? "" : String.valueOf(activity.getListItems().get(index).getCommonDescription());
    }

    /** The finished tasks stored in the database. */
    private static List<TelroLixEntity> finished() {
        List<TelroLixEntity> result = new ArrayList<>();
        boolean[] done = new boolean[1];
        TelroLixManager.getInstance().queryTasks(tasks -> {
            result.addAll(tasks);
            done[0] = true;
        });
        waitFor(() -> done[0]);
        return result;
    }

    /** A 16-bit mono PCM WAV at the rate, its data size within the bounds. */
    private static void assertWav(File file, int rate, int minData, int maxData) throws Exception {
        ByteBuffer b = ByteBuffer.wrap(Files.readAllBytes(file.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", new String(b.array(), 0, 4, StandardCharsets.US_ASCII));
        assertEquals(b.capacity() - 8, b.getInt(4));
        assertEquals("WAVEfmt ", new String(b.array(), 8, 8, StandardCharsets.US_ASCII));
        assertEquals(1, b.getShort(22));
        assertEquals(rate, b.getInt(24));
        assertEquals(16, b.getShort(34));
        assertEquals("data", new String(b.array(), 36, 4, StandardCharsets.US_ASCII));
        int data = b.getInt(40);
        assertEquals(b.capacity() - 44, data);
        assertTrue(file + " holds " + data + " bytes", data >= minData && data <= maxData);
    }
}

package com.elvator.audiototext;

import static com.elvator.telrolix.AudioUser.confirm;
import static com.elvator.telrolix.AudioUser.row;
import static com.elvator.telrolix.AudioUser.spoke;
import static com.elvator.telrolix.AudioUser.tap;
import static com.elvator.telrolix.AudioUser.titles;
import static com.elvator.telrolix.AudioUser.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaFormat;
import android.os.Environment;
import android.provider.MediaStore;

import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.telrolix.AudioUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ipc.callback.SpeakService;

/**
 * Speech to text: the commercial gate at the start; behind it, audio found among all audio files
 * (10 s to 5 h) is converted to 16 kHz mono WAV by ffmpeg, recognised by the engine, written to
 * 音频转文本/NAME.txt and opened in the editor.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioToTextTest {

    @Before
    public void setUp() {
        AudioUser.setUp();
        Robolectric.setupContentProvider(host.MediaStoreStandIn.class, MediaStore.AUTHORITY);
    }

    @Test
    public void theEvaluationEditionHearsTheCommercialNotice() {
        MainActivity main = AudioUser.start(MainActivity.class, null);
        assertTrue(spoke("音频转文本功能需商业版示例软件支持"));
        assertTrue(main.isFinishing());
    }

    @Test
    public void aMeetingRecordingBecomesTextOpenedInTheEditor() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "录音");
        dir.mkdirs();
        // 44.1 kHz stereo: voice from 1 s to 4 s and from 7 s to 12 s, 13 s in all
        File meeting = stereoWav(new File(dir, "会议.wav"), 13, new double[][] { { 1, 4 }, { 7, 12 } });
        File shortOne = stereoWav(new File(dir, "短.wav"), 5, new double[][] { { 1, 2 } });

        MainActivity main = AudioUser.startBehindGate(MainActivity.class, null);
        assertTrue(spoke("音频选择界面"));
        tap(main, "所有音频");
        waitFor(() -> row(main, "会议.wav") >= 0 && row(main, "短.wav") >= 0);
        tap(main, "短.wav");
        assertTrue(spoke("请选择时长不大于5小时，不小于10秒的音频文件"));
        tap(main, "会议.wav");
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);

        Intent launch = shadowOf(main).getNextStartedActivity();
        assertEquals(13000, launch.getLongArrayExtra("durations")[0]);
        AudioToTextActivity convert = AudioUser.startBehindGate(AudioToTextActivity.class, launch);
        assertTrue(titles(convert), row(convert, "会议.wav") == 0 && row(convert, "开始转换") == 1);
        tap(convert, "开始转换");
        waitFor(() -> spoke("会议.wav,转换成功"));
        waitFor(() -> spoke("共转换1个文件，耗时"));

        File text = new File(Environment.getExternalStorageDirectory(), "音频转文本/会议.txt");
        assertEquals("1.0秒至4.0秒有语音。7.0秒至12.0秒有语音。", new String(Files.readAllBytes(text.toPath()), StandardCharsets.UTF_8));
        confirm();
        Intent folder = shadowOf(convert).getNextStartedActivity();
        assertEquals("com.elvator.filemanager.action.opendir", folder.getAction());

        tap(convert, "1.0秒至4.0秒有语音");
        Intent editor = shadowOf(convert).getNextStartedActivityForResult().intent;
        assertEquals(ContentDetailEditor.class.getName(), editor.getComponent().getClassName());
        assertEquals(text.getAbsolutePath(), editor.getStringExtra("ContentFile"));
    }

    @Test
    public void aFileThatCannotBeConvertedEndsTheRunAsFailed() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "录音");
        dir.mkdirs();
        File damaged = new File(dir, "损坏.mp3");
        Files.write(damaged.toPath(), "no audio here".getBytes(StandardCharsets.US_ASCII));
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), AudioToTextActivity.class)
                .putExtra("paths", new String[] { damaged.getAbsolutePath() })
                .putExtra("durations", new long[] { 60000 });
        SpeakService speech = CommonListActivity.mService;
        AudioToTextActivity convert = AudioUser.startBehindGate(AudioToTextActivity.class, launch);
        try {
            tap(convert, "开始转换");
            waitFor(() -> spoke("共转换1个文件，共1个文件转换失败"));
        } finally {
            // the next test meets the evaluation edition, with no conversion screen to resume
            convert.finish();
            CommonListActivity.mService = speech;
        }
    }

    /**
     * A 16-bit stereo WAV at 44.1 kHz with a 440 Hz tone in the given spans, known to the media
     * framework with its duration.
     */
    private static File stereoWav(File file, int seconds, double[][] voice) throws Exception {
        int rate = 44100;
        ByteBuffer b = ByteBuffer.allocate(44 + seconds * rate * 4).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(b.capacity() - 8).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 2).putInt(rate).putInt(rate * 4).putShort((short) 4).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(seconds * rate * 4);
        for (int i = 0; i < seconds * rate; i++) {
            short v = 0;
            for (double[] span : voice) {
                if (i >= span[0] * rate && i < span[1] * rate) v = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / rate));
            }
            b.putShort(v).putShort(v);
        }
        Files.write(file.toPath(), b.array());
        MediaFormat format = MediaFormat.createAudioFormat("audio/raw", rate, 2);
        format.setLong(MediaFormat.KEY_DURATION, seconds * 1000000L);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getAbsolutePath()), format, new byte[0]);
        return file;
    }
}

package app.autoplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.media.AudioFormat;

import com.elvator.news.NewsServiceHelper;
import com.elvator.phoneapp.SpeechStandIn;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.telrolix.AudioUser;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The reading that news and books share: text read on in segments through the vivo voice, its
 * audio sped up by the chosen speed before it reaches the speaker.
 */
@RunWith(RobolectricTestRunner.class)
public class SharedReadingTest {
    private final List<Integer> rates = new ArrayList<>();
    private int bytes;
    private final ShadowAudioTrack.OnAudioDataWrittenListener speaker = (track, data, format) -> {
        synchronized (this) {
            rates.add(format.getSampleRate());
            bytes += data.length;
        }
    };

    private synchronized int written() {
        return bytes;
    }

    private void startSpeechService() {
        SpeechStandIn.install();
        NewsServiceHelper.getInstance().remoteService = null;
        NewsServiceHelper.getInstance().init(RuntimeEnvironment.getApplication());
        AudioUser.idle(100);
    }

    /** Reads the segments on to the last, an empty one; the returned slot holds the segment reached. */
    private int[] read(List<String> segments, Runnable beforeNext) {
        ShadowAudioTrack.addAudioDataListener(speaker);
        int last = segments.size() - 1;
        int[] at = { 0 };
        SpeechManager.getInstance().startReading(RuntimeEnvironment.getApplication(), new SpeechManager.TextSource() {
            public String getText() {
                return segments.get(Math.min(at[0] + 1, last));
            }

            public String getNextText() {
                if (beforeNext != null) {
                    beforeNext.run();
                }
                return segments.get(at[0] = Math.min(at[0] + 1, last));
            }

            public String getCurrentText() {
                return segments.get(at[0]);
            }

            public Runnable getCompletion() {
                return null;
            }
        });
        return at;
    }

    @After
    public void tearDown() {
        SpeechManager.getInstance().stopAll();
        ShadowAudioTrack.removeAudioDataListener(speaker);
        // the settings live on in this class loader: back to the first reading voice
        TtsSettings.preferences.setInVoiceEngine(InVoiceEngine.SingleVoice);
        TtsSettings.preferences.putInt("vv_engine_speed", 5);
        TtsSettings.reloadPreferences();
    }

    @Test
    public void segmentsAreReadOnInTheVivoVoiceAtTheChosenSpeed() {
        startSpeechService();
        TtsSettings.preferences.setInVoiceEngine(InVoiceEngine.VivoVoice);
        TtsSettings.preferences.putInt("vv_engine_speed", 6);
        TtsSettings.reloadPreferences();
        int[] at = read(Arrays.asList("春眠不觉晓。", "处处闻啼鸟。", ""), null);
        AudioUser.waitFor(() -> at[0] == 2 && written() > 16500);
        AudioUser.idle(500);
        synchronized (this) {
            // 12 characters of 50 ms tone at 24 kHz are 28800 bytes; at speed 1.6 about 18000
            assertTrue("written " + bytes, bytes > 16500 && bytes < 19000);
            assertEquals(24000, (int) rates.get(0));
        }
    }

    @Test
    public void aSpeedChosenWhileReadingReachesTheNextSegment() {
        startSpeechService();
        TtsSettings.preferences.setInVoiceEngine(InVoiceEngine.VivoVoice);
        TtsSettings.preferences.putInt("vv_engine_speed", 4);
        TtsSettings.reloadPreferences();
        // the speed is turned up once the first segment is read
        int[] at = read(Arrays.asList("春眠不觉晓。", "处处闻啼鸟。", ""),
                () -> TtsSettings.preferences.putInt("vv_engine_speed", 6));
        AudioUser.waitFor(() -> at[0] == 2 && written() > 21000);
        AudioUser.idle(500);
        synchronized (this) {
            // 6 characters at speed 1 are 14400 bytes, the next 6 at speed 1.6 about 9000
            assertTrue("written " + bytes, bytes > 21000 && bytes < 26000);
        }
        SpeechManager.releaseAudioTrack();
    }

    @Test
    public void eachChunkFromTheSpeechServiceIsPlayedOnce() {
        startSpeechService();
        int[] at = read(Arrays.asList("春眠不觉晓。", ""), null);
        AudioUser.waitFor(() -> at[0] == 1);
        AudioUser.idle(500);
        synchronized (this) {
            // 6 characters of the stand-in's silence, 0.2 s each at 16 kHz, sent in 4096-byte chunks: 38400 bytes
            assertEquals(38400, bytes);
            assertEquals(16000, (int) rates.get(0));
        }
    }
}

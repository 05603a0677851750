package com.huawei.rasr;

import static org.junit.Assert.assertEquals;

import com.elvator.telrolix.AudioUser;
import com.huawei.rasr.bean.RasrResponse;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;

import java.util.ArrayList;
import java.util.List;

import standin.rasr.SisServer;

/**
 * Cloud speech recognition: the microphone's PCM streams over a WebSocket to the recognition
 * service (a stand-in on its own loopback address, signed in through its token service); the result, the end of
 * speech and the end of the session reach the listener as the voice input screen uses them.
 */
@RunWith(RobolectricTestRunner.class)
public class HWRasrTest {
    // One server for the class: TokenService caches its token across tests, and a restarted stand-in would refuse it.
    private static SisServer server;

    @BeforeClass
    public static void setUp() throws Exception {
        System.setProperty("huawei.cloud.plain", "true");
        server = new SisServer(80).start();
    }

    @AfterClass
    public static void stopServer() throws Exception {
        server.stop();
    }

    @After
    public void tearDown() throws Exception {
        ShadowAudioRecord.clearSource();
    }

    @Test
    public void aSpokenPhraseComesBackAsTheResultThenEndOfSpeechThenDone() {
        // the microphone: 0.5 s quiet, 1.5 s of voice, then quiet, at ten times real time
        long[] position = { 0 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                for (int i = 0; i + 1 < size; i += 2, position[0]++) {
                    boolean voice = position[0] >= 8000 && position[0] < 32000;
                    short v = voice ? (short) (6000 * Math.sin(2 * Math.PI * 300 * position[0] / 16000.0)) : 0;
                    data[offset + i] = (byte) v;
                    data[offset + i + 1] = (byte) (v >> 8);
                }
                try {
                    Thread.sleep(size / 320);
                } catch (InterruptedException e) {
                    return 0;
                }
                return size;
            }
        });
        List<String> heard = new ArrayList<>();
        HWRasr rasr = new HWRasr(RuntimeEnvironment.getApplication());
        rasr.start(new RasrListener() {
            @Override
            public void onResult(RasrResponse response) {
                heard.add("result:" + response.getContent());
            }

            @Override
            public void onError(RasrResponse response) {
                heard.add("error:" + response.getError_code() + " " + response.getErrorMsg());
            }

            @Override
            public void onSpeechEnd() {
                heard.add("end of speech");
                rasr.endSpeech();
            }

            @Override
            public void onComplete() {
                heard.add("done");
            }
        });
        AudioUser.waitFor(() -> heard.contains("done") || heard.toString().contains("error"));
        assertEquals("[result:0.5秒至2.0秒有语音, end of speech, done]", heard.toString());
        rasr.release();
    }

    @Test
    public void cancellingBeforeTheConnectionOpensLeavesTheMicrophoneOff() throws Exception {
        int[] reads = { 0 };
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                reads[0]++;
                return 0;
            }
        });
        HWRasr rasr = new HWRasr(RuntimeEnvironment.getApplication());
        rasr.start(new RasrListener() {
            @Override
            public void onResult(RasrResponse response) {
            }

            @Override
            public void onError(RasrResponse response) {
            }

            @Override
            public void onSpeechEnd() {
            }

            @Override
            public void onComplete() {
            }
        });
        rasr.cancel();
        Thread.sleep(2000);
        assertEquals(0, reads[0]);
        rasr.release();
    }
}

/* Stand-in for the vivo speech SDK (not served by any registry) and its cloud recogniser: a local engine that
 * reads the 16 kHz 16-bit mono WAV named by key_audio_source, finds the stretches of voice in it by their loudness
 * (20 ms frames, a pause of key_vad_end_time ends one) and, on its own thread, reports each as a result
 * {"data":{"onebest","bg","ed"}} whose text names the stretch's time span, then onEnd. It understands no words. */
package com.vivo.speechsdk.asr.api;

import android.os.Bundle;

import com.alibaba.fastjson.JSONObject;
import com.vivo.speechsdk.api.InitListener;
import com.vivo.speechsdk.api.SpeechError;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Locale;

public class ASREngine {
    private static final int RATE = 16000;
    private static final int FRAME = RATE / 50;
    private volatile boolean init;
    private volatile Thread worker;
    private int requestId;

    public static ASREngine createEngine() {
        return new ASREngine();
    }

    public void init(Bundle params, InitListener listener) {
        init = true;
        listener.onSuccess();
    }

    public boolean isInit() {
        return init;
    }

    /** 0 when recognition has started, else an error code. */
    public int start(Bundle params, final IRecognizerListener listener) {
        if (!init) {
            return 20001;
        }
        final File source = new File(params.getString("key_audio_source", ""));
        if (!source.isFile()) {
            return 20002;
        }
        final int pause = params.getInt("key_vad_end_time", 1000);
        final int id = ++requestId;
        stop();
        worker = new Thread(() -> recognize(source, pause, id, listener));
        worker.start();
        return 0;
    }

    private void recognize(File source, int pause, int id, IRecognizerListener listener) {
        listener.onRecordStart();
        short[] pcm;
        try {
            pcm = readWav(Files.readAllBytes(source.toPath()));
        } catch (IOException e) {
            pcm = null;
        }
        if (pcm == null) {
            listener.onError(new SpeechError(20003, "音频格式不支持"));
        } else {
            int start = -1;
            int silent = 0;
            int frames = pcm.length / FRAME;
            for (int f = 0; f <= frames && worker == Thread.currentThread(); f++) {
                boolean voice = f < frames && loud(pcm, f * FRAME);
                if (voice) {
                    if (start < 0) {
                        start = f;
                        listener.onSpeechStart();
                    }
                    silent = 0;
                } else if (start >= 0 && (++silent * 20 >= pause || f == frames)) {
                    int end = f - silent + 1;
                    JSONObject data = new JSONObject();
                    data.put("bg", start * 20);
                    data.put("ed", end * 20);
                    data.put("onebest", String.format(Locale.ROOT, "%.1f秒至%.1f秒有语音。", start * 0.02, end * 0.02));
                    JSONObject result = new JSONObject();
                    result.put("data", data);
                    listener.onSpeechEnd();
                    listener.onResult(id, result.toJSONString());
                    start = -1;
                }
            }
        }
        listener.onRecordEnd();
        if (worker == Thread.currentThread()) {
            listener.onEnd();
        }
    }

    private static boolean loud(short[] pcm, int from) {
        long sum = 0;
        for (int i = from; i < from + FRAME; i++) {
            sum += (long) pcm[i] * pcm[i];
        }
        return Math.sqrt(sum / (double) FRAME) > 500;
    }

    /** The samples of a 16 kHz 16-bit mono PCM WAV, or null for anything else. */
    private static short[] readWav(byte[] b) {
        if (b.length < 44 || !new String(b, 0, 4).equals("RIFF") || !new String(b, 8, 4).equals("WAVE")) {
            return null;
        }
        int pos = 12;
        int channels = 0, rate = 0, bits = 0;
        while (pos + 8 <= b.length) {
            String chunk = new String(b, pos, 4);
            int size = le(b, pos + 4, 4);
            if (chunk.equals("fmt ")) {
                channels = le(b, pos + 10, 2);
                rate = le(b, pos + 12, 4);
                bits = le(b, pos + 22, 2);
            } else if (chunk.equals("data")) {
                if (channels != 1 || rate != RATE || bits != 16) {
                    return null;
                }
                int n = (Math.min(b.length, pos + 8 + (size < 0 ? b.length : size)) - pos - 8) / 2;
                short[] pcm = new short[n];
                for (int i = 0; i < n; i++) {
                    pcm[i] = (short) le(b, pos + 8 + 2 * i, 2);
                }
                return pcm;
            }
            pos += 8 + size + (size & 1);
        }
        return null;
    }

    private static int le(byte[] b, int at, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) {
            v = v << 8 | (b[at + i] & 0xff);
        }
        return v;
    }

    public void stop() {
        worker = null;
    }

    public void destroy() {
        stop();
        init = false;
    }
}

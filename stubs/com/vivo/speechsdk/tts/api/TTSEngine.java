/* Stand-in for the vivo speech SDK (not served by any registry): a local engine that, for each text, delivers
 * generated 16-bit mono PCM (a short tone per character, at key_sample_rate) in numbered chunks on its own thread,
 * then onEnd. */
package com.vivo.speechsdk.tts.api;

import android.os.Bundle;

import com.vivo.speechsdk.api.InitListener;

public class TTSEngine {
    private volatile boolean init;
    private volatile Thread worker;

    public static TTSEngine createEngine() {
        return new TTSEngine();
    }

    public void init(Bundle params, InitListener listener) {
        init = true;
        listener.onSuccess();
    }

    public boolean isInit() {
        return init;
    }

    public void speak(Bundle params, final ISynthesizeListener listener) {
        final String text = params.getString("key_text", "");
        final int rate = params.getInt("key_sample_rate", 24000);
        stop();
        worker = new Thread(() -> {
            listener.onSpeakBegin();
            int perChar = rate / 20;
            for (int c = 0; c < text.length() && worker == Thread.currentThread(); c++) {
                byte[] chunk = new byte[perChar * 2];
                double freq = 200 + (text.charAt(c) % 200);
                for (int i = 0; i < perChar; i++) {
                    short v = (short) (4000 * Math.sin(2 * Math.PI * freq * i / rate));
                    chunk[2 * i] = (byte) v;
                    chunk[2 * i + 1] = (byte) (v >> 8);
                }
                listener.onBufferProgress((c + 1) * 100 / text.length(), c, c + 1, chunk);
            }
            if (worker == Thread.currentThread()) {
                listener.onEnd();
            }
        });
        worker.start();
    }

    public void stop() {
        worker = null;
    }

    public void destroy() {
        stop();
        init = false;
    }
}

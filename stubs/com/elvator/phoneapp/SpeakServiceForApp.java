/* Stand-in for the speak service of the companion app com.elvator.phoneapp (action com.elvator.phoneapp.SpeakServiceForApp):
 * speaks through android TextToSpeech and remembers what it said, keeps the remote settings in a map, streams PCM for the
 * reading engines, and answers every licence and evaluation question with "evaluation" (refuse). */
package com.elvator.phoneapp;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import ipc.callback.ActionFinishedCallback;
import ipc.callback.SpeakCallback;
import ipc.callback.SpeakItemDataCallback;
import ipc.callback.SpeakService;
import ipc.callback.SpeakServiceCallback;

public class SpeakServiceForApp extends Service {
    public static final String ACTION = "com.elvator.phoneapp.SpeakServiceForApp";
    // package tag [dmN] and the markup [n0] [p500] [v5] [s5] [h0] [rX] ...
    private static final Pattern TAGS = Pattern.compile("\\[(dm-?\\d+|[nvshmtfe]\\d+|p\\d+|r[^\\]]*)\\]");
    private static final int PCM_RATE = 16000;

    private final List<String> spoken = Collections.synchronizedList(new ArrayList<String>());
    private final List<Intent> commands = Collections.synchronizedList(new ArrayList<Intent>());
    private final Map<String, Object> settings = Collections.synchronizedMap(new HashMap<String, Object>());
    private final List<SpeakServiceCallback> listeners = new ArrayList<SpeakServiceCallback>();
    private final Map<String, SpeakCallback> pendingCallbacks = new HashMap<String, SpeakCallback>();
    private final Map<String, Object[]> pendingSynthesis = new HashMap<String, Object[]>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private TextToSpeech tts;
    private int nextId = 1;

    private final SpeakService.Stub binder = new SpeakService.Stub() {
        public int speakQueuedAt(int priority, String text, int format, SpeakCallback callback) {
            return speak(text, format, callback);
        }

        // The extended calls answer 0, so the app falls back to speakQueuedAt.
        public int speakWithCallbackAt(int scene, String text, int format, SpeakCallback callback) {
            return 0;
        }

        public int speakWithBytedance(String prefix, String text, int priority, SpeakCallback callback) {
            return 0;
        }

        public int speakWithPrefixes(String cnPrefix, String enPrefix, String text, int priority, SpeakCallback callback) {
            return 0;
        }

        public int playWithCallback(String tag, String text, int format, SpeakCallback callback) {
            return 0;
        }

        public int speakWithThirdTts(String ttsName, String text, int priority, SpeakCallback callback) {
            return 0;
        }

        public int startTask(String text, int priority, SpeakCallback callback) {
            return 0;
        }

        public void stopSpeaking(int priority, String text) {
            stopSpeech();
        }

        public void stopSpeaking() {
            stopSpeech();
        }

        public void resumeSpeaking() {
        }

        public void cancelAll() {
            stopSpeech();
        }

        public void setVolumeLevel(int streamType, int volume) {
            settings.put("volume_" + streamType, volume);
        }

        public boolean isEnabledFor(String key, boolean defaultValue) {
            // 试用版：评估标志总是为真
            if ("PhoneAppIsEvaluation".equals(key)) {
                return true;
            }
            Object value = settings.get(key);
            return value instanceof Boolean ? (Boolean) value : defaultValue;
        }

        public boolean getBooleanRemote(String key, boolean defaultValue) {
            return isEnabledFor(key, defaultValue);
        }

        public void setFlagFor(String key, boolean value) {
            putSetting(key, value);
        }

        public void setEnabled(String key, boolean value) {
            putSetting(key, value);
        }

        public int getIntSetting(String key, int defaultValue) {
            Object value = settings.get(key);
            return value instanceof Integer ? (Integer) value : defaultValue;
        }

        public void setIntSetting(String key, int value) {
            putSetting(key, value);
        }

        public void setIntOption(String key, int value) {
            putSetting(key, value);
        }

        public String getOption(String key, String defaultValue) {
            Object value = settings.get(key);
            return value instanceof String ? (String) value : defaultValue;
        }

        public String getStringRemote(String key, String defaultValue) {
            return getOption(key, defaultValue);
        }

        public void setStringRemote(String key, String value) {
            putSetting(key, value);
        }

        public void registerListener(SpeakServiceCallback callback) {
            synchronized (listeners) {
                if (callback != null && !listeners.contains(callback)) {
                    listeners.add(callback);
                }
            }
        }

        public void playEffect(int effect, float fade, float shake, boolean isAutoRead) {
        }

        public void setMute(int effect, boolean isAutoRead) {
        }

        public void playVibrate(int vibrate, boolean isAutoRead) {
        }

        // Gestures are left to the app.
        public boolean isAvailableAt(int gesture) {
            return false;
        }

        public String getNameAt(int index) {
            return "";
        }

        // The version answers: always the evaluation version.
        public boolean isSpeaking() {
            return true;
        }

        public boolean isReady() {
            return true;
        }

        public boolean isEvaluationVersion() {
            return true;
        }

        // Only the single-voice engine is offered.
        public boolean speakWithListener(String cnPrefix, String enPrefix, String text, SpeakItemDataCallback callback) {
            return false;
        }

        public boolean speakBytedanceWithListener(String prefix, String text, SpeakItemDataCallback callback) {
            return false;
        }

        public void speakNowWithCallback(String text, SpeakItemDataCallback callback) {
            synthesize(text, callback);
        }

        public int registerTextCallback(int key, ActionFinishedCallback callback) {
            return -1;
        }

        public int runTask(String taskJson, ActionFinishedCallback callback) {
            return -1;
        }

        public String requestText(String text, ActionFinishedCallback callback) {
            return null;
        }

        public int runFunction(String function, String text, ActionFinishedCallback callback) {
            return -1;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        settings.put("MAIN_TTS_ENGINE", 0);
        tts = new TextToSpeech(this, new TextToSpeech.OnInitListener() {
            @Override
            public void onInit(int status) {
                if (status == TextToSpeech.SUCCESS) {
                    tts.setLanguage(Locale.CHINA);
                }
            }
        });
        tts.setOnUtteranceProgressListener(new UtteranceProgressListener() {
            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onDone(String utteranceId) {
                finished(utteranceId, 0);
            }

            @Override
            public void onError(String utteranceId) {
                finished(utteranceId, 1);
            }
        });
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    /**
     * The fire-and-forget commands: speakNow, speakNowToEnd, speakNowWithExplanation, ExtraCommand.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        handleCommand(intent);
        return START_NOT_STICKY;
    }

    public void handleCommand(Intent intent) {
        if (intent == null) {
            return;
        }
        commands.add(intent);
        for (String extra : new String[] { "speakNow", "speakNowToEnd", "speakNowWithExplanation" }) {
            String text = intent.getStringExtra(extra);
            if (text != null) {
                speak(text, "speakNowToEnd".equals(extra) ? 3 : 0, null);
            }
        }
    }

    @Override
    public void onDestroy() {
        tts.shutdown();
        super.onDestroy();
    }

    public List<String> getSpoken() {
        synchronized (spoken) {
            return new ArrayList<String>(spoken);
        }
    }

    public void clearSpoken() {
        spoken.clear();
    }

    public List<Intent> getCommands() {
        synchronized (commands) {
            return new ArrayList<Intent>(commands);
        }
    }

    public Map<String, Object> getSettings() {
        return settings;
    }

    static String stripTags(String text) {
        return text == null ? "" : TAGS.matcher(text).replaceAll("").trim();
    }

    /**
     * Format 3 queues after what is being said; 0 to 2 interrupt it. Returns the request id.
     */
    private int speak(String text, int format, SpeakCallback callback) {
        String clean = stripTags(text);
        String utteranceId;
        synchronized (pendingCallbacks) {
            utteranceId = String.valueOf(nextId++);
            if (callback != null) {
                pendingCallbacks.put(utteranceId, callback);
            }
        }
        if (clean.length() == 0) {
            if (format != 3) {
                tts.stop();
            }
            finished(utteranceId, 0);
        } else {
            spoken.add(clean);
            tts.speak(clean, format == 3 ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH, null, utteranceId);
        }
        return Integer.parseInt(utteranceId);
    }

    private void stopSpeech() {
        tts.stop();
    }

    private void finished(final String utteranceId, final int result) {
        final SpeakCallback callback;
        synchronized (pendingCallbacks) {
            callback = pendingCallbacks.remove(utteranceId);
        }
        final Object[] synthesis;
        synchronized (pendingSynthesis) {
            synthesis = pendingSynthesis.remove(utteranceId);
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (callback != null) {
                        callback.onFinished(Integer.parseInt(utteranceId), result);
                    }
                    if (synthesis != null) {
                        streamPcm((String) synthesis[0], (File) synthesis[1], (SpeakItemDataCallback) synthesis[2]);
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private void putSetting(String key, Object value) {
        settings.put(key, value);
        List<SpeakServiceCallback> copy;
        synchronized (listeners) {
            copy = new ArrayList<SpeakServiceCallback>(listeners);
        }
        for (SpeakServiceCallback listener : copy) {
            try {
                listener.onServiceEvent();
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The text as 16 kHz 16-bit mono PCM: synthesized to a WAV file, then converted and sent in
     * chunks, then onSpeakEnd.
     */
    private void synthesize(String text, SpeakItemDataCallback callback) {
        String clean = stripTags(text);
        String utteranceId;
        synchronized (pendingCallbacks) {
            utteranceId = "pcm" + nextId++;
        }
        File file = new File(getCacheDir(), utteranceId + ".wav");
        synchronized (pendingSynthesis) {
            pendingSynthesis.put(utteranceId, new Object[] { clean, file, callback });
        }
        spoken.add(clean);
        if (tts.synthesizeToFile(clean, new Bundle(), file, utteranceId) != TextToSpeech.SUCCESS) {
            finished(utteranceId, 1);
        }
    }

    private void streamPcm(String text, File wav, SpeakItemDataCallback callback) throws RemoteException {
        byte[] pcm = readWavAs16kMono(wav);
        wav.delete();
        if (pcm == null) {
            // no audio from the engine: silence as long as the text would take (about 0.2 s a character)
            pcm = new byte[Math.max(1, text.length()) * PCM_RATE / 5 * 2];
        }
        for (int offset = 0; offset < pcm.length; offset += 4096) {
            callback.onSpeakData(pcm, offset, Math.min(4096, pcm.length - offset));
        }
        callback.onSpeakEnd();
    }

    /**
     * A 16-bit PCM WAV file resampled to 16 kHz mono, or null when the file holds none.
     */
    private static byte[] readWavAs16kMono(File wav) {
        if (wav == null || wav.length() <= 44) {
            return null;
        }
        try (RandomAccessFile in = new RandomAccessFile(wav, "r")) {
            byte[] data = new byte[(int) in.length()];
            in.readFully(data);
            if (!new String(data, 0, 4, "US-ASCII").equals("RIFF") || !new String(data, 8, 4, "US-ASCII").equals("WAVE")) {
                return null;
            }
            int channels = le16(data, 22);
            int rate = le32(data, 24);
            int bits = le16(data, 34);
            int pos = 12;
            while (pos + 8 <= data.length) {
                int size = le32(data, pos + 4);
                if (size < 0 || (data[pos] == 'd' && data[pos + 1] == 'a' && data[pos + 2] == 't' && data[pos + 3] == 'a')) {
                    break;
                }
                pos += 8 + size;
            }
            if (bits != 16 || channels < 1 || rate <= 0 || pos + 8 > data.length || le32(data, pos + 4) < 0) {
                return null;
            }
            int start = pos + 8;
            int frames = (Math.min(data.length, start + le32(data, pos + 4)) - start) / (2 * channels);
            int outFrames = (int) ((long) frames * PCM_RATE / rate);
            byte[] out = new byte[outFrames * 2];
            for (int i = 0; i < outFrames; i++) {
                int src = start + (int) ((long) i * rate / PCM_RATE) * 2 * channels;
                out[2 * i] = data[src];
                out[2 * i + 1] = data[src + 1];
            }
            return out.length > 0 ? out : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static int le16(byte[] b, int i) {
        return (b[i] & 0xff) | (b[i + 1] & 0xff) << 8;
    }

    private static int le32(byte[] b, int i) {
        return le16(b, i) | le16(b, i + 2) << 16;
    }
}

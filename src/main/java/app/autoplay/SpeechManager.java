/*
 * Reads a TextSource aloud one segment at a time. speakSource takes the current or next text,
 * starts a fresh AudioPlayer thread and passes the text to speak, which picks an engine from
 * TtsSettings and sends the text to the remote SpeakService, a local TextToSpeech, or a speaker
 * object. Synthesized PCM comes back through SynthCallback or the utterance listener, is queued in
 * the player, and is written to one static AudioTrack that is rebuilt whenever an engine needs
 * another format. When a player drains its queue without being cancelled and the manager is still
 * active, it asks for the next segment. Reading therefore goes on until the source returns empty
 * text, or until stop, stopAll or destroy clears active. startReading must run first, because it
 * sets the context and currentSource that the other paths read.
 */
package app.autoplay;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.RemoteException;
import android.speech.tts.TextToSpeech;
import android.speech.tts.UtteranceProgressListener;

import ipc.callback.SpeakItemDataCallback;
import ipc.callback.SpeakService;

import app.tts.VivoTtsSpeaker;

import com.elvator.book.PcmBuffer;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.news.NewsService;
import com.elvator.news.NewsServiceHelper;
import com.elvator.support.Fusion;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoicePreference;

import util.StringUtils2;

import java.io.File;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 文本连续朗读和停顿管理类
 */
public class SpeechManager {

    /**
     * Created lazily by getInstance; the player threads also lock on this object.
     */
    private static SpeechManager instance;
    /**
     * Static so the static AudioPlayer can read it; startReading sets it, and it supplies the
     * texts and the completion hook.
     */
    static TextSource currentSource;
    /**
     * The engine chosen by the latest speak call; the player reads it to decide on a pause after
     * playback.
     */
    private static InVoiceEngine currentEngine;

    // AudioTrack 相关（单例/全局共享）
    private static AudioTrack audioTrack;
    /**
     * Time-stretches third-party engine output before it reaches the player.
     */
    private static PcmBuffer audioBuffer;
    /**
     * One specific device model plays through the system stream; every other device uses the music
     * stream.
     */
    private static int streamType = "Xiaomi_Redmi 3S_land".equals(DeviceInfo2.getDeviceModel()) ? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_MUSIC;
    /**
     * The current track format; the defaults are 16 kHz mono 16-bit, which most speak paths
     * request, and bufferSize is the AudioTrack buffer in bytes.
     */
    private static int sampleRate = 16000, channelCount = 1, encoding = AudioFormat.ENCODING_PCM_16BIT, bufferSize = 8000;

    private static final HashMap<String, String> params = new HashMap<>();
    /**
     * utteranceId names the cache wav file and stays between 0 and 9; wordsCount keeps the
     * previous text's character count and feeds the next id.
     */
    private static int utteranceId = 0, wordsCount = 0;

    /**
     * The init listener speaks only while this is true, and a finished player moves to the next
     * segment only while it is true.
     */
    public boolean active = false;
    boolean hasStarted = false;
    private AudioPlayer player = null;
    /**
     * Replaced by a new instance on every startPlayback.
     */
    private SynthCallback callback = null;        // 接收远程服务合成的音频数据
    private VivoTtsSpeaker vivoTts = null;
    private TextToSpeech ttsEngine = null;
    /**
     * The engine rate in hundredths, derived from the preference in initThirdTts; 100 is normal
     * speed.
     */
    private int speechRate;                    // 当前语速
    /**
     * speedFactor is extra speed-up applied by audioBuffer; pitch is in hundredths, like
     * speechRate.
     */
    private float speedFactor = 1.0f, volume = 1.0f, pitch = 100;
    /**
     * Runs once the engine built in initThirdTts has bound; for that engine, speaking starts here
     * instead of in startReading or restart.
     */
    private TextToSpeech.OnInitListener initListener = new TextToSpeech.OnInitListener() {
        @Override
        public void onInit(int status) {
            // The engine can finish binding after stop; it is then shut down instead of speaking.
            if (!active) {
                stopTts();
                return;
            }
            if (status == TextToSpeech.SUCCESS) {
                // Rate and pitch are applied only when a Chinese locale is available; otherwise
                // the engine keeps its own defaults.
                if (isChineseAvailable(ttsEngine)) {
                    ttsEngine.setSpeechRate(speechRate / 100f);
                    ttsEngine.setPitch(pitch / 100f);
                }
            }
            // Reached whatever the init status, so a failed init still goes on to speakNext.
            speakNext();
        }
    };
    private Context context = null;

    /**
     * 初始化 AudioTrack（仅在需要时重建）
     */
    private static void initAudioTrack(int sample, int encode, int channel, float volume) {
        // Any format change releases the track, leaving audioTrack null so the block below builds
        // a new one; a matching format reuses the track and only updates volume. Example: a 24 kHz
        // request after a 16 kHz track rebuilds it at 24 kHz.
        if (sample != sampleRate || encoding != encode || channel != channelCount) {
            releaseAudioTrack();
        }
        if (null == audioTrack) {
            sampleRate = sample;
            encoding = encode;
            channelCount = channel;
            // Only a count of one selects mono; every other count selects stereo.
            int config = channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO;
            audioTrack = new AudioTrack(streamType, sampleRate,
                    config, encoding, bufferSize, AudioTrack.MODE_STREAM);
            // The PCM buffer is rebuilt only together with the track, so both share the same rate
            // and channel count.
            audioBuffer = new PcmBuffer(sample, channel);
        }
        // Volume is set on every call, including when the existing track is reused.
        audioTrack.setStereoVolume(volume, volume);
    }

    public static void releaseAudioTrack() {
        // Clearing the field makes the next initAudioTrack rebuild the track, and makes a starting
        // player wait.
        if (audioTrack != null) {
            audioTrack.release();
            audioTrack = null;
        }
    }

    private static boolean isChineseAvailable(TextToSpeech tts) {
        // Tries Locale.CHINA first, then the broader Locale.CHINESE; any of the three available
        // codes passes, and every other result falls through to false.
        int supported = tts.isLanguageAvailable(Locale.CHINA);
        if (supported != TextToSpeech.LANG_AVAILABLE && supported != TextToSpeech.LANG_COUNTRY_AVAILABLE
                && supported != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
            supported = tts.isLanguageAvailable(Locale.CHINESE);
            if (supported != TextToSpeech.LANG_AVAILABLE && supported != TextToSpeech.LANG_COUNTRY_AVAILABLE
                    && supported != TextToSpeech.LANG_COUNTRY_VAR_AVAILABLE) {
                return false;
            }
        }
        return true;
    }

    /**
     * Acts only for the engine spoken through the speaker object: it speaks the source's whole
     * text with a null callback, unlike speak. For every other engine it does nothing.
     */
    private void speakCurrent() {
        if (currentSource == null) {
            return;
        }
        String text = currentSource.getText();
        if (StringUtils2.isEmpty(text)) {
            return;
        }
        text = text.replace("|", " ");
        // The remote service must be bound for anything to be spoken here, even on this path.
        SpeakService service = NewsServiceHelper.getInstance().remoteService;
        if (text.length() > 0 && service != null) {
            if (TtsSettings.engine == InVoiceEngine.VivoVoice) {
                if (vivoTts == null) {
                    vivoTts = new VivoTtsSpeaker(NewsServiceHelper.getInstance().getContext(), TtsSettings.preferences);
                }
                vivoTts.speak(text, null);
            }
        }
    }

    /**
     * 朗读文本，其中以"|"分开各段
     *
     * @param text 要朗读的文本
     */
    @SuppressLint("NewApi")
    private void speak(String text) {
        // Segment separators become spaces, so "a|b" is sent as "a b".
        text = text.replace("|", " ");
        SpeakService service = NewsServiceHelper.getInstance().remoteService;
        if (text.length() > 0 && service != null) {
            try {
                InVoiceEngine engine = TtsSettings.engine;
                // remoteReady comes from the last checkEngineReady call; when it is false, the
                // engine that needs the remote service is replaced by the single voice.
                if (!remoteReady && engine == InVoiceEngine.ByteDanceVoice) {
                    engine = InVoiceEngine.SingleVoice;
                }
                // 远程服务正在朗读时改用单一语音
                if (engine == InVoiceEngine.ByteDanceVoice && service.isSpeaking()) {
                    engine = InVoiceEngine.SingleVoice;
                }
                // Every engine starts from a 16 kHz mono 16-bit track; the cases below rebuild it
                // at 24 kHz when needed, and return to 16 kHz before a fallback call.
                initAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                // The player reads this after playback to choose the post-segment pause.
                currentEngine = engine;

                switch(engine) {
                    case SingleVoice:
                        service.speakNowWithCallback(TtsSettings.prefix + text, callback);
                        break;
                    case DoubleVoice:
                        // On a false return, the text goes to speakNowWithCallback with only the
                        // Chinese prefix.
                        if (!service.speakWithListener(TtsSettings.cnPrefix, TtsSettings.enPrefix, text, callback)) {
                            service.speakNowWithCallback(TtsSettings.cnPrefix + text, callback);
                        }
                        break;
                    case FollowDMVoice:
                        // When the shared main-engine setting holds the remote-checked engine's
                        // ordinal, the audio is taken to be 24 kHz and the track is rebuilt first.
                        boolean largerSample = SpeakManager.getInstance().getIntSetting("MAIN_TTS_ENGINE", 0) == InVoiceEngine.ByteDanceVoice.ordinal();
                        if (largerSample) {
                            initAudioTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                        }
                        if (!service.speakWithListener(null, null, text, callback)) {
                            initAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                            service.speakNowWithCallback(TtsSettings.cnPrefix + text, callback);
                        }
                        break;
                    case ThirdVoice:
                        params.clear();
                        // The id comes from the previous text's count: if that text had 23 counted
                        // characters, (23 + 1) % 10 gives id 4. Ids therefore stay between 0 and
                        // 9, and the cache holds at most ten such wav files.
                        utteranceId = (wordsCount + 1) % 10;
                        // Counts only ASCII letters, digits and CJK ideographs from U+4E00 to
                        // U+9FA5; spaces and punctuation are removed first, so "ab, 中文" counts 4.
                        wordsCount = text.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "").length();
                        params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, String.valueOf(utteranceId));

                        // The listener's onAudioAvailable forwards the synthesized PCM to the
                        // player while this file is written, and onDone deletes the file.
                        File file = new File(context.getCacheDir(), utteranceId + ".wav");
                        ttsEngine.synthesizeToFile(text, null, file, String.valueOf(utteranceId));
                        break;
                    case ByteDanceVoice: {
                        // This engine's audio is 24 kHz; if the remote call returns false, the
                        // track goes back to 16 kHz and the single-voice call with the Chinese
                        // prefix is used.
                        initAudioTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                        boolean checked = service.speakBytedanceWithListener(TtsSettings.bytedancePrefix, text, callback);
                        if (!checked) {
                            initAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                            service.speakNowWithCallback(TtsSettings.cnPrefix + text, callback);
                        }
                    }
                    break;
                    case VivoVoice:
                        // The speaker object is created once; later calls only reapply the current
                        // preferences.
                        if (vivoTts == null) {
                            vivoTts = new VivoTtsSpeaker(NewsServiceHelper.getInstance().getContext(), TtsSettings.preferences);
                        } else {
                            vivoTts.applyPreference(TtsSettings.preferences);
                        }
                        initAudioTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                        vivoTts.speak(text, callback);
                        break;
                }
            } catch (RemoteException e) {
                // A remote failure is only printed, and this segment is not spoken.
                e.printStackTrace();
            }
        }
    }

    /**
     * The reference is kept after shutdown; initThirdTts replaces it with a new engine.
     */
    private void stopTts() {
        if (ttsEngine != null) {
            ttsEngine.stop();
            ttsEngine.shutdown();
        }
    }

    @SuppressLint("NewApi")
    private void initThirdTts(Context context) {

        // Cancels the previous player before the engine is replaced, and restarts the cache-file
        // id sequence at zero.
        if (player != null) {
            player.cancel();
        }
        wordsCount = utteranceId = 0;
        InVoicePreference preferences = TtsSettings.preferences;
        // Maps the speed preference in three bands. Below 4 gives 10 to 77 (r=2 gives 55). From 4
        // to 10 gives 100 to 600 (r=7 gives 350). Above 10 keeps 600 and adds 12 percent buffer
        // speed-up per step (r=13 gives 1.36).
        int r = preferences.getThirdTtsSpeed();
        speedFactor = 1.0f;
        if (r > 10) {
            speechRate = 600;
            speedFactor = 1.0f + ((r - 10) * 0.12f);
        } else if (r < 4) {
            speechRate = 10 + (int) (r * 90 / 4.0f);
        } else {
            speechRate = 100 + (int) ((r - 4) * 500 / 6.0f);
        }
        // A volume preference of 8 gives 0.8, which is applied to the track in onBeginSynthesis.
        volume = preferences.getThirdTtsVolume() / 10.0f;
        r = preferences.getThirdTtsPitch();
        // Below 5, pitch spans 25 to 85 (r=2 gives 55); from 5 it rises 60 per step, so 5 is the
        // normal 100 and 10 gives 400.
        if (r < 5) {
            pitch = 25 + r * 75 / 5.0f;
        } else {
            pitch = 100 + (r - 5) * 300 / 5.0f;
        }
        String thirdName = TtsSettings.thirdName;
        stopTts();
        try {
            // Tries a five-argument constructor by reflection, passing false as the last argument;
            // any exception, including a missing constructor, falls back to the public constructor
            // that takes the engine package name.
            Constructor<TextToSpeech> constructor = TextToSpeech.class.getDeclaredConstructor(
                    Context.class, TextToSpeech.OnInitListener.class, String.class, String.class, boolean.class);
            ttsEngine = constructor.newInstance(context, initListener, thirdName, null, false);
        } catch (Exception e) {
            e.printStackTrace();
            ttsEngine = new TextToSpeech(context, initListener, thirdName);
        }

        // Registered right after construction, before the init listener can start any synthesis.
        ttsEngine.setOnUtteranceProgressListener(new UtteranceProgressListener() {

            @Override
            public void onAudioAvailable(String utteranceId, byte[] audio) {
                super.onAudioAvailable(utteranceId, audio);

                // Raw engine bytes go into audioBuffer, and every processed sample available is
                // drained at once, at two bytes per sample per channel; 100 mono samples become a
                // 200-byte chunk for the player.
                audioBuffer.writeBytes(audio, audio.length);
                int len;
                while ((len = audioBuffer.availableSamples()) > 0) {
                    len = len * 2 * channelCount;
                    byte[] data = new byte[len];
                    audioBuffer.readBytes(data, len);
                    player.enqueue(data, 0, data.length);
                }
            }

            @Override
            public void onStart(String utteranceId) {
            }

            @Override
            public void onError(String utteranceId) {
                // Errors are announced aloud through the shared SpeakManager.
                SpeakManager.getInstance().speakPriorityDefault("第三方语音库出现异常");
            }

            @Override
            public void onBeginSynthesis(String utteranceId, int sampleRateInHz, int audioFormat,
                                         int channelCount) {
                super.onBeginSynthesis(utteranceId, sampleRateInHz, audioFormat, channelCount);
                // 朗读的中文是第三方提供，采样率不固定，故要使用回调获得。
                initAudioTrack(sampleRateInHz, audioFormat, channelCount, volume);
                // Set after initAudioTrack, because a format change replaces audioBuffer.
                audioBuffer.setSpeed(speedFactor);
            }

            @Override
            public void onDone(String utteranceId) {
                // Flushing releases samples the buffer still holds; they are queued before finish
                // lets the player end and move to the next segment, and this id's wav file is
                // deleted afterwards.
                audioBuffer.flush();
                int len;
                while ((len = audioBuffer.availableSamples()) > 0) {
                    len = len * 2 * channelCount;
                    byte[] data = new byte[len];
                    audioBuffer.readBytes(data, len);
                    player.enqueue(data, 0, data.length);
                }
                player.finish();

                File file = new File(NewsServiceHelper.getInstance().getContext().getCacheDir(), utteranceId + ".wav");
                file.delete();
            }
        });
    }

    /**
     * Starts a new player and speaks the source's current text.
     */
    private void speakNext() {
        speakSource(true, true);
    }

    /**
     * @param pendingStart 是否先启动新的播放线程
     * @param speakCurrent true 读当前文本，false 读下一段
     */
    private void speakSource(boolean pendingStart, boolean speakCurrent) {
        // Empty text, as judged by Fusion.isEmpty, ends reading: no player is started and nothing
        // is spoken, so the chain of segments stops here.
        if (currentSource == null) {
            return;
        }
        String text = speakCurrent ? currentSource.getCurrentText() : currentSource.getNextText();
        if (!Fusion.isEmpty(text)) {
            if (pendingStart) {
                // startPlayback also creates the callback that speak hands to the service, so it
                // must run first.
                startPlayback();
            }
            speak(text);
        }
    }

    /**
     * Creates the manager on first call without locking.
     */
    public static SpeechManager getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new SpeechManager();
        return instance;
    }

    /**
     * Keeps hasStarted and currentSource, so restart or resume continues from the source's current
     * text.
     */
    public void stop() {
        active = false;
        if (player != null) {
            player.cancel();
        }
        stopTts();
    }

    /**
     * Setting suspended makes startReading ignore calls until setSuspended(false); the news
     * service is also stopped.
     */
    public void destroy() {
        suspended = true;
        stopAll();
        if (context != null) {
            NewsService.stop(context);
        }
    }

    public void restart() {
        // Uses the context saved by startReading; unlike startReading, it ignores suspended and
        // keeps the existing source.
        if (!DeviceInfo2.isAppInstalled(context, "com.elvator.phoneapp")) {
            return;
        }
        active = true;
        // The third-party engine speaks from its init listener; the speaker-object engine is
        // released and then speaks; every other engine gets a 16 kHz track before speaking.
        if (TtsSettings.engine == InVoiceEngine.ThirdVoice) {
            initThirdTts(context);
        } else if (TtsSettings.engine == InVoiceEngine.VivoVoice) {
            if (vivoTts != null) {
                vivoTts.release();
            }
            speakNext();
        } else {
            initAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
            speakNext();
        }
    }

    /**
     * Resumes reading after stop(), as restart() does.
     */
    public void resume() {
        restart();
    }

    private boolean suspended = false;

    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * 开始连续朗读
     *
     * @param context 上下文
     * @param source  朗读的文本来源
     */
    public void startReading(Context context, TextSource source) {
        if (!DeviceInfo2.isAppInstalled(context, "com.elvator.phoneapp")) {
            return;
        }
        if (suspended) {
            return;
        }
        // Called to refresh remoteReady before speak chooses an engine; its return value is not
        // used here.
        checkEngineReady();
        this.context = context;
        NewsService.start(context);
        hasStarted = true;
        active = true;
        currentSource = source;
        // With the third-party engine, speaking starts only once its init listener runs.
        if (TtsSettings.engine == InVoiceEngine.ThirdVoice) {
            initThirdTts(context);
        } else if (TtsSettings.engine == InVoiceEngine.VivoVoice) {
            if (vivoTts != null) {
                vivoTts.release();
            }
            speakNext();
        } else {
            speakNext();
        }
    }

    /**
     * Like stop, but also clears hasStarted.
     */
    public void stopAll() {
        active = false;
        hasStarted = false;
        if (player != null) {
            player.cancel();
        }
        stopTts();
    }


    private boolean remoteReady;

    /**
     * Returns true only when the configured engine needs the remote service and that service is
     * not ready; a RemoteException leaves remoteReady at its previous value.
     */
    public boolean checkEngineReady() {
        SpeakService service = NewsServiceHelper.getInstance().remoteService;
        boolean requiresRemote = TtsSettings.engine == InVoiceEngine.ByteDanceVoice;
        try {
            remoteReady = (service != null) && service.isReady();
        } catch (RemoteException e) {
        }
        return requiresRemote && !remoteReady;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Each call makes a new player and callback; cancelling the old player also stops the track if
     * it is playing.
     */
    public void startPlayback() {
        if (player != null) {
            player.cancel();
        }
        player = new AudioPlayer();
        callback = new SynthCallback();
        new Thread(player).start();
    }

    /**
     * 接收远程服务合成的音频数据，合成结束时通知播放线程
     */
    class SynthCallback extends SpeakItemDataCallback.SpeakItemDataCallbackStub {
        /**
         * Finishing lets the player play its queued audio and then read the next segment; the
         * source's completion hook, when present, runs at every segment end.
         */
        @Override
        public void onSpeakEnd() throws RemoteException {
            if (player != null) {
                player.finish();
            }
            if (currentSource != null && currentSource.getCompletion() != null) {
                currentSource.getCompletion().run();
            }
        }

        @Override
        public void onSpeakData(byte[] data, int offset, int len) throws RemoteException {
            // Uses the manager's current player field, so data arriving after a newer
            // startPlayback goes to the newer player.
            if (player != null) {
                player.enqueue(data, offset, len);
            }
        }
    }

    /**
     * 按顺序将音频数据写入 AudioTrack 的播放线程
     */
    public static class AudioPlayer implements Runnable {
        /**
         * lock guards chunks and the flags; notEmpty wakes a waiting dequeue on new data, finish
         * or cancel.
         */
        private final Lock lock = new ReentrantLock();
        private final Condition notEmpty = lock.newCondition();

        private final LinkedList<AudioChunk> chunks = new LinkedList<AudioChunk>();

        /**
         * stopped drops further data and ends playback at once; finished ends it only after the
         * queued chunks have played.
         */
        private volatile boolean stopped, finished;

        AudioPlayer() {
            resetFinished();
        }

        static final class AudioChunk {
            final byte[] data;

            AudioChunk(byte[] data) {
                this.data = data;
            }
        }

        /**
         * A streaming write can accept fewer bytes than offered, so it loops until all bytes are
         * written; a zero or negative return stops early, and the shorter count is returned.
         */
        private int writeAll(AudioTrack track, byte[] data) {
            int writeLen = 0;
            while (writeLen < data.length) {
                int len = track.write(data, writeLen, data.length - writeLen);
                if (len <= 0) {
                    break;
                }
                writeLen += len;
            }
            return writeLen;
        }

        public void enqueue(byte[] data, int offset, int len) {
            try {
                lock.lock();
                if (stopped) {
                    return;
                }
                // Copies the slice, so the chunk no longer depends on the caller's array.
                AudioChunk chunk = new AudioChunk(Arrays.copyOfRange(data, offset, offset + len));
                chunks.add(chunk);
                notEmpty.signal();
            } finally {
                lock.unlock();
            }
        }

        public void finish() {
            // Before the queue is marked finished, speakCurrent runs on the manager; it acts only
            // for the speaker-object engine.
            SpeechManager.getInstance().speakCurrent();
            try {
                lock.lock();
                finished = true;
                notEmpty.signal();
            } finally {
                lock.unlock();
            }
        }

        void resetFinished() {
            this.finished = false;
        }

        /**
         * stopped is set under the lock and signalled so a waiting dequeue returns; the track is
         * stopped only if it is playing.
         */
        void cancel() {
            try {
                lock.lock();
                stopped = true;
                notEmpty.signal();
            } finally {
                lock.unlock();
            }
            if (audioTrack != null && audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                audioTrack.stop();
            }
        }

        byte[] dequeue() throws InterruptedException {
            try {
                lock.lock();
                // Waits while the queue is empty, unless stopped or finished. After a stop it
                // returns null even with chunks left; after finish it keeps returning chunks until
                // the queue is empty, then returns null.
                while (chunks.size() == 0 && !stopped && !finished) {
                    notEmpty.await();
                }
                if (stopped) {
                    return null;
                }
                AudioChunk chunk = chunks.poll();
                return chunk != null ? chunk.data : null;
            } finally {
                lock.unlock();
            }
        }

        @Override
        public void run() {
            try {
                // Locking the manager instance keeps one player thread writing at a time. The next
                // player started from inside this block waits here until this one exits, and so
                // until the speak() that rebuilds the track has returned.
                synchronized (SpeechManager.getInstance()) {
                    // Checks every 20 ms until some path has built a track.
                    while (audioTrack == null) {
                        Thread.sleep(20);
                    }
                    // A track that failed to initialize ends this player without reading the next
                    // segment.
                    if (audioTrack.getState() != AudioTrack.STATE_INITIALIZED) {
                        return;
                    }
                    data:
                    while (true) {
                        byte[] data = dequeue();
                        if (null == data) {
                            break data;
                        }
                        // Playback starts on the first chunk, or again after cancel stopped it; a
                        // failed play or write is ignored and the loop moves to the next chunk.
                        try {
                            if (audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                                audioTrack.play();
                            }
                            writeAll(audioTrack, data);
                        } catch (Exception e) {

                        }
                    }
                    // After a 24 kHz segment from the remote-checked engine, waits 300 ms before
                    // the next one.
                    if (currentEngine == InVoiceEngine.ByteDanceVoice && sampleRate == 24000) {
                        Thread.sleep(300);
                    }
                    // Only a player ended by finish, not by cancel, goes on to the next text.
                    if (!this.stopped) {
                        // 播放完毕后继续朗读下一段
                        if (SpeechManager.getInstance().isActive() && currentSource != null) {
                            SpeechManager.getInstance().speakSource(true, false);
                        }
                    }
                }
            } catch (InterruptedException e) {

            }

        }

    }

    /**
     * getCurrentText is read on start and restart, getNextText after each played segment, and
     * getText only by speakCurrent; an empty text ends reading, and getCompletion may return null.
     */
    public interface TextSource {
        String getText();

        String getNextText();

        String getCurrentText();

        Runnable getCompletion();
    }
}

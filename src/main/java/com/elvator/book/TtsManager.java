/*
 * Reads a book aloud: text segments come from a ContentGetInterface, each is sent to a speech
 * engine chosen from ReadingSession settings, and the returned PCM plays through one shared
 * AudioTrack. Most engines run in a separately bound SpeakService. Their audio chunks arrive on
 * SpeakItem callbacks and are queued, and a worker thread in SpeakItem.run writes them out, then
 * fetches and starts the next segment itself. With ThirdVoice as the main engine, the
 * ThirdPartyTtsListener's finished callback drives onSpeakFinished instead. State is shared
 * through statics (the singleton, the single SpeakItem, the selected audioTrack, readContinuously
 * and speakService), so connectSpeakService must have delivered a service before startReading can
 * speak.
 */
package com.elvator.book;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.Settings;
import android.text.TextUtils;

import app.tts.VivoTtsSpeaker;

import com.elvator.common.AppContextHolder;
import com.elvator.common.SpeechManager;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.Log;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoicePreference;

import ipc.callback.SpeakItemDataCallback;
import ipc.callback.SpeakService;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * TTS管理器
 */
public class TtsManager {

    /**
     * Set by startReading and read by speakNextContent, speakWithVivo and the worker in
     * SpeakItem.run. Neither stop nor pause clears it; only the next startReading replaces it.
     */
    static ContentGetInterface contentGetInterface;
    /**
     * Set by startReading and resumeCurrentReading, cleared by pauseCurrentReading and
     * stopCurrentReading. speakNextContent checks it after fetching a segment and the worker
     * checks it before fetching the next, so clearing it ends the read-ahead chain.
     */
    public static boolean readContinuously;
    /**
     * Only stopCurrentReading clears it, so it stays true across a pause.
     */
    boolean isReading = false;

    /**
     * One device model gets STREAM_SYSTEM; all others use STREAM_MUSIC.
     */
    private static int streamType = "Xiaomi_Redmi 3S_land".equals(AppContextHolder.getDeviceModel()) ? AudioManager.STREAM_SYSTEM : AudioManager.STREAM_MUSIC;

    /**
     * Passed to the AudioTrack constructor as its buffer size in bytes (8000), not as a rate; the
     * rate comes from each prepareAudioTrack call.
     */
    private static int sampleRate = 8000;

    /**
     * Holds one cached track per rate/channel/format key built in prepareAudioTrack, reused across
     * segments until releaseAudioResource releases them and drops them all.
     */
    private static final Map<String, AudioTrack> audioTracks = new HashMap<>();

    /**
     * This is the track the worker writes to. prepareAudioTrack repoints it before each segment,
     * and it is null after releaseAudioResource until the next prepare.
     */
    private static AudioTrack audioTrack;

    private static TtsManager instance;

    /**
     * A single SpeakItem is reused for every segment; startReadContent resets it instead of
     * replacing it, so engine callbacks for all segments land on the same queue.
     */
    private static SpeakItem speakItem = null;

    /**
     * Holds the file number, 0 to 9, for the next ThirdVoice synthesis, derived from textLength of
     * the previous segment.
     */
    private static int fileIndex = 0;

    /**
     * Counts letters, digits and CJK ideographs in the last ThirdVoice segment; reloadSubTts
     * resets this and fileIndex to 0.
     */
    private static int textLength = 0;

    /**
     * Created only while ReadingSession.engine is ThirdVoice; in that mode its finished callback
     * is what moves reading on.
     */
    private ThirdPartyTtsListener mainTts;

    // TTS顺序切换
    private ThirdPartyTtsListener subTts0, subTts1;
    /**
     * Created on first use by getVivoSpeaker; startReading and resumeCurrentReading release it.
     */
    private VivoTtsSpeaker vivoSpeaker;
    /**
     * -1 means no slot has been picked since reloadSubTts; otherwise 0 or 1 names the slot last
     * used when both sub slots are enabled.
     */
    private int subTtsIndex = -1;

    /**
     * Only isSpeakAvailable updates it, from speakService.isReady(); while it is false,
     * ByteDanceVoice is downgraded to SingleVoice in both speaking paths.
     */
    private boolean speakingOnService;

    /**
     * Stored by startReading and used for the cache directory, the trial check, rebinding, and the
     * remote playing flag in pause, resume and stop. It is null until startReading runs.
     */
    private Context context = null;

    public static boolean serviceBound = false;
    /**
     * Assigned only in the serviceConnection callbacks; startReadContent needs it for every
     * engine, and isEvaluationVersion asks it first.
     */
    public static SpeakService speakService = null;// 语音服务，用于进行语音合成
    public MusicPlayService musicPlayService = null;

    /**
     * Handed to synthesizeToFile for ThirdVoice segments, so setHandler must run before such a
     * segment.
     */
    private Handler handler;

    /**
     * 当前条目使用Vivo语音时，直接由Vivo语音朗读
     */
    private void speakWithVivo() {
        // Runs from SpeakItem.onSpeakEnd; a null item or an empty label means nothing extra is
        // spoken.
        NamedFlags content = contentGetInterface.getContentItem();
        if (content == null)
            return;

        String text = content.label;
        boolean enabledEngine = content.enabledFlag;
        boolean indirect = content.secondaryFlag;

        if (TextUtils.isEmpty(text))
            return;

        // '|' becomes a space, the same replacement startReadContent makes.
        text = text.replace("|", " ");

        if (text.length() > 0) {
            VivoTtsSpeaker tts = getVivoSpeaker();
            InVoiceEngine inVoiceEngine = ReadingSession.engine;
            InVoicePreference temPreference = ReadingSession.preference;

            // When the item's enabledFlag is set, the sub slots choose the preference: slot 1 off
            // picks slot 0, slot 0 off picks slot 1, and with both on the slot comes from
            // subTtsIndex.
            if (enabledEngine) {
                if (!ReadingSession.sub1Flag) {
                    temPreference = ReadingSession.sub0BookPref;
                } else if (!ReadingSession.sub0Flag) {
                    temPreference = ReadingSession.sub1BookPref;
                } else {
                    // This mirrors the choice made in startReadContent on a local copy, so
                    // subTtsIndex is not advanced here. secondaryFlag plays the role of keepIndex.
                    int index = subTtsIndex;

                    // For example, with subTtsIndex at 0 and secondaryFlag true, index becomes 1
                    // and sub1BookPref is used; with secondaryFlag false it stays 0 and
                    // sub0BookPref is used.
                    if (indirect || subTtsIndex == -1) {
                        index++;
                        index %= 2;
                    }

                    if (index == 0) {
                        temPreference = ReadingSession.sub0BookPref;
                    } else {
                        temPreference = ReadingSession.sub1BookPref;
                    }
                }

                // Otherwise the main session engine and preference stay in force.
                inVoiceEngine = temPreference.getInVoiceEngine();
            }

            if (!speakingOnService && (inVoiceEngine == InVoiceEngine.ByteDanceVoice)) {
                inVoiceEngine = InVoiceEngine.SingleVoice;
            }

            // Only VivoVoice speaks here, and with no SpeakItem as callback; any other engine
            // returns without output.
            if (inVoiceEngine == InVoiceEngine.VivoVoice) {
                tts.applyPreference(temPreference);
                tts.speak(text, null);
            }
        }
    }

    /**
     * Speaks one segment. It resets the shared SpeakItem, makes sure a worker thread exists, picks
     * the engine, prefixes and AudioTrack rate, then hands the text to that engine. content must
     * be non-null, which the callers check; useSubEngine and keepIndex receive isFinalSegment()
     * and isSentenceStart().
     */
    private void startReadContent(String content, boolean cancel, boolean useSubEngine,
            boolean keepIndex) {
        Log.i("BookSessionManager", "[DEBUG] startReadContent: content=" + (content != null ? content.substring(0, Math.min(30, content.length())) : "null") + " restart=" + cancel + " isRunning=" + SpeakItem.isRunning + " mIsReading=" + isReading + " readContinuously=" + readContinuously + " [AUTO_SLEEP_DIAG: 传入restart=" + cancel + ", 若restart=true则会重置mStopped=false覆盖暂停状态]");

        // resetState bumps the generation and clears done, so a done flag left by the previous
        // segment does not end this one early.
        if (speakItem == null) {
            speakItem = new SpeakItem();
        } else {
            speakItem.resetState();
        }

        // speakNextContent passes true, so a fresh start discards queued chunks and clears
        // stopped; the worker's own hand-off passes false and keeps both.
        if (cancel) {
            speakItem.clearQueue();
        }

        // isRunning is static and is cleared by stop() and near the end of run(). A thread started
        // while an old worker still runs blocks on the TtsManager monitor until that worker's
        // run() ends.
        if (!SpeakItem.isRunning) {
            Log.i("BookSessionManager", "startReadContent: 启动新SpeakItem线程");
            new Thread(speakItem).start();
        } else {
            Log.i("BookSessionManager", "startReadContent: SpeakItem.isRunning=true, 跳过启动线程");
        }

        // If the text is empty after this, or speakService is null, the worker was still started
        // but nothing feeds it; its takeAudio gives up after 2000 ms and run treats the segment as
        // finished.
        content = content.replace("|", " ");
        if (content.length() > 0 && speakService != null) {
            Log.i("BookSessionManager", "startReadContent: 准备调用语音服务, inVoiceEngine=" + ReadingSession.engine);
            ThirdPartyTtsListener tts = mainTts;
            VivoTtsSpeaker vivoTts = getVivoSpeaker();
            InVoiceEngine inVoiceEngine = ReadingSession.engine;

            InVoicePreference temPreference = ReadingSession.preference;
            String ttsPrefix = ReadingSession.prefix,
                    ttsCnPrefix = ReadingSession.cnPrefix,
                    ttsEnPrefix = ReadingSession.enPrefix,
                    bytedanceTtsPrefix = ReadingSession.bytedancePrefix;

            // The main listener and session prefixes are replaced by those of the chosen sub slot.
            if (useSubEngine) {
                if (!ReadingSession.sub1Flag) {
                    temPreference = ReadingSession.sub0BookPref;
                    tts = subTts0;
                } else if (!ReadingSession.sub0Flag) {
                    temPreference = ReadingSession.sub1BookPref;
                    tts = subTts1;
                } else {
                    // Trace: after reloadSubTts the index is -1, so the first call moves it to 0
                    // and uses sub0. Later calls stay on 0 while keepIndex is false; a call with
                    // keepIndex true moves it to 1, and the next such call moves it back to 0.
                    if (keepIndex || subTtsIndex == -1) {
                        subTtsIndex++;
                        subTtsIndex %= 2;
                    }

                    if (subTtsIndex == 0) {
                        temPreference = ReadingSession.sub0BookPref;
                        tts = subTts0;
                    } else {
                        temPreference = ReadingSession.sub1BookPref;
                        tts = subTts1;
                    }
                }

                inVoiceEngine = temPreference.getInVoiceEngine();
                ttsPrefix = temPreference.getPrefix();
                ttsCnPrefix = temPreference.getCNPrefix();
                ttsEnPrefix = temPreference.getENPrefix();
                bytedanceTtsPrefix = temPreference.getBytedanceTtsPrefix();
            }

            // ByteDanceVoice needs the service to have reported ready in isSpeakAvailable;
            // otherwise the plain SingleVoice path is used.
            if (!speakingOnService && (inVoiceEngine == InVoiceEngine.ByteDanceVoice)) {
                inVoiceEngine = InVoiceEngine.SingleVoice;
            }

            // 如果是试用版本，不能使用字节语音
            if ((inVoiceEngine == InVoiceEngine.ByteDanceVoice
                    || inVoiceEngine == InVoiceEngine.ByteDanceVoice)
                    && isEvaluationVersion(context)) {
                inVoiceEngine = InVoiceEngine.SingleVoice;
            }

            // Tracks are mono 16-bit: 24 kHz for ByteDanceVoice, 16 kHz for the other engines.
            // ThirdVoice writes a file, so the track selected earlier stays selected.
            if (inVoiceEngine != InVoiceEngine.ThirdVoice) {
                if (inVoiceEngine == InVoiceEngine.ByteDanceVoice) {// 合成语音为24k
                    prepareAudioTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                } else {
                    prepareAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                }
            }

            try {
                // Where a case switches to 24 kHz, its fallback to speakNowWithCallback switches
                // back to 16 kHz before speaking.
                switch (inVoiceEngine) {
                    case FollowDMVoice:
                        Log.i("BookSessionManager", "startReadContent: FollowDMVoice speakNowWithCallback");
                        // Uses the 24 kHz ByteDanceVoice rate when the shared MAIN_TTS_ENGINE
                        // setting holds that engine's ordinal.
                        if (SpeechManager.getInstance().getIntSetting("MAIN_TTS_ENGINE", 0) == InVoiceEngine.ByteDanceVoice
                                .ordinal()) {
                            prepareAudioTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                        }
                        // A false return means the listener path did not take the text; the
                        // segment is then spoken with ttsCnPrefix through speakNowWithCallback.
                        if (!speakService.speakWithListener(null, null, content, speakItem)) {
                            prepareAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                            speakService.speakNowWithCallback(ttsCnPrefix + content, speakItem);
                        }
                        break;
                    case DoubleVoice:
                        Log.i("BookSessionManager", "startReadContent: DoubleVoice speakNowWithCallback");
                        // Both prefixes go to the listener call, while the fallback prepends only
                        // ttsCnPrefix.
                        if (!speakService.speakWithListener(ttsCnPrefix, ttsEnPrefix, content,
                                speakItem)) {
                            speakService.speakNowWithCallback(ttsCnPrefix + content, speakItem);
                        }
                        break;
                    case SingleVoice:
                        Log.i("BookSessionManager", "startReadContent: 调用SpeakNowWithCallback, content=" + ttsPrefix + content.substring(0, Math.min(30, content.length())));
                        // SingleVoice sends ttsPrefix plus the text directly and has no fallback.
                        speakService.speakNowWithCallback(ttsPrefix + content, speakItem);
                        Log.i("BookSessionManager", "startReadContent: SpeakNowWithCallback 调用完成");
                        break;
                    case ByteDanceVoice:
                        prepareAudioTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                        // On a false return the text is spoken at 16 kHz through
                        // speakNowWithCallback instead.
                        if (!speakService.speakBytedanceWithListener(bytedanceTtsPrefix, content,
                                speakItem)) {
                            prepareAudioTrack(16000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                            speakService.speakNowWithCallback(ttsCnPrefix + content, speakItem);
                        }
                        break;
                    case VivoVoice:
                        // The preference is applied before each segment so the speaker follows the
                        // slot chosen above; its audio comes back to speakItem at 24 kHz.
                        vivoTts.applyPreference(temPreference);
                        prepareAudioTrack(24000, AudioFormat.ENCODING_PCM_16BIT, 1, 1.0f);
                        vivoTts.speak(content, speakItem);
                        break;
                    case ThirdVoice:
                        // 第三方语音合成到缓存目录下的wav文件
                        fileIndex = (textLength + 1) % 10;
                        // Only ASCII letters, digits and characters from U+4E00 to U+9FA5 are
                        // counted; the count picks the next file name.
                        textLength = content.replaceAll("(?i)[^a-zA-Z0-9\u4E00-\u9FA5]", "").length();

                        String fileName = fileIndex + ".wav";
                        File path = new File(context.getCacheDir(), fileName);
                        tts.synthesizeToFile(content, speakItem, path, fileIndex, handler);
                }
            } catch (RemoteException e) {
                e.printStackTrace();
                bindSpeakService(context, true);
            }
        }
    }

    /**
     * 停止当前的TTS 
     */
    private void shutdownTts() {
        // Releases each third-party listener that exists; the fields keep their references, and
        // the VivoTtsSpeaker and the worker are not touched.
        Log.i("BookSessionManager", "[DEBUG] ttsShutdown: mainTTS=" + mainTts + " sub0TTS=" + subTts0 + " sub1TTS=" + subTts1);
        if (mainTts != null) {
            mainTts.release();
        }

        if (subTts0 != null) {
            subTts0.release();
        }

        if (subTts1 != null) {
            subTts1.release();
        }
    }

    /**
     * 连接语音Service
     */
    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder bnd) {
            // asInterface wraps the binder in the AIDL proxy; SpeechManager then gets the same
            // service and connection.
            Log.i("BookSessionManager", "[DEBUG] onServiceConnected: 语音服务已连接, component=" + className);
            speakService = SpeakService.Stub.asInterface(bnd);

            SpeechManager.getInstance().initialize(speakService, AppContextHolder.appContext,
                    serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            Log.i("BookSessionManager", "[DEBUG] onServiceDisconnected: 语音服务断开连接! component=" + className);
            Log.i("BookSessionManager", "[DEBUG] onServiceDisconnected: readContinuously=" + readContinuously + " mIsReading=" + getInstance().isReading);

            // With speakService null, speakNextContent stops continuing and startReadContent
            // speaks nothing.
            speakService = null;
            SpeechManager.getInstance().initialize(speakService, AppContextHolder.appContext,
                    serviceConnection);
        }
    };

    /**
     * 连接语音服务
     */
    public static void connectSpeakService(Context context) {
        // Binds only when no service is held yet.
        bindSpeakService(context, false);
    }

    /**
     * reconnect forces a new bindService call even when a service is held. Binding needs both
     * signature checks to pass, and the result arrives later in serviceConnection, so speakService
     * is still null right after this returns.
     */
    public static void bindSpeakService(Context context, boolean reconnect) {
        if (speakService == null || reconnect) {
            if (AppContextHolder.checkSignature(context, context.getPackageName())) {
                if (AppContextHolder.checkSignature(context, "com.elvator.phoneapp")) {
                    // The action plus setPackage limits the bind to that one package;
                    // BIND_AUTO_CREATE starts the service if it is not running.
                    Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
                    intent.setPackage("com.elvator.phoneapp");
                    context.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
                }
            }
        }
    }

    /**
     * 初始化主TTS，朗读完成后回调onSpeakFinished
     */
    private void initMainTts(Context context) {
        // Stopping first makes a running worker exit at its next takeAudio. No segment is
        // requested here: in ThirdVoice mode reading advances only when the listener calls back.
        if (speakItem != null)
            speakItem.stop();

        TtsManager self = this;
        // Each finished report goes to onSpeakFinished, which either continues or shuts the
        // listeners down.
        mainTts = new ThirdPartyTtsListener(context, ReadingSession.preference, finished -> {
            self.onSpeakFinished(finished);
        });
    }

    /**
     * 调用getNextContent获取下一段内容并朗读
     */
    private void speakNextContent() {
        // Fetches the next segment and speaks it with cancel set; it needs speakService.
        // readContinuously is read only after the fetch, so a pause made during getNextContent
        // drops the fetched segment.
        Log.i("BookSessionManager", "[DEBUG] dmSpeakNextContent: 入口检查 mService=" + speakService + " mContentGetInterface=" + contentGetInterface + " readContinuously(before)=" + readContinuously + " mIsReading=" + isReading);
        if (speakService != null) {
            String content = contentGetInterface.getNextContent();
            Log.i("BookSessionManager", "[DEBUG] dmSpeakNextContent: getNextContent 返回 content=" + (content != null ? content.substring(0, Math.min(50, content.length())) : "null") + " readContinuously(after)=" + readContinuously + " [AUTO_SLEEP_DIAG: 若readContinuously由true变为false，说明定时关闭在getNextContent中触发]");
            // A null segment means the source has nothing more; reading stops without further
            // calls.
            if (content != null && readContinuously) {
                Log.i("BookSessionManager", "[DEBUG] dmSpeakNextContent: 正常路径，调用 startReadContent(content, true, ...)");
                startReadContent(content, true, contentGetInterface.isFinalSegment(),
                        contentGetInterface.isSentenceStart());
            } else if (content != null && !readContinuously) {
                Log.i("BookSessionManager", "[DEBUG] dmSpeakNextContent: getNextContent 后检测到已暂停 (定时关闭触发)，放弃本段朗读 — 修复生效");
            } else if (content == null) {
                Log.i("BookSessionManager", "[DEBUG] dmSpeakNextContent: content 为 null，无下一段可朗读");
            }
        } else {
            Log.i("BookSessionManager", "[DEBUG] dmSpeakNextContent: mService为null，无法继续朗读");
        }
    }

    public static TtsManager getInstance() {
        // Created lazily and never replaced; the worker also uses this instance as its monitor.
        if (instance == null) {
            instance = new TtsManager();
        }

        return instance;
    }

    /**
     * 获取VivoTTS对象
     */
    private VivoTtsSpeaker getVivoSpeaker() {
        // Built once with the session's main preference; each use applies the preference it needs
        // before speaking.
        if (vivoSpeaker == null) {
            vivoSpeaker = new VivoTtsSpeaker(AppSettings.getInstance().getContext(),
                    ReadingSession.preference);
        }

        return vivoSpeaker;
    }

    /**
     * 重置次TTS对象
     */
    private void reloadSubTts(Context context) {
        // Resets the ThirdVoice file rotation and the alternation, so the next alternating pick
        // starts at slot 0 and the next file is 1.wav.
        fileIndex = 0;
        textLength = 0;

        subTtsIndex = -1;

        // Each enabled slot reloads its prefixes, and a slot set to ThirdVoice gets a new listener
        // built from its preference.
        if (ReadingSession.sub0Flag) {
            BookInVoicePreference preference = ReadingSession.sub0BookPref;
            preference.reloadPrefix();

            if (preference.getInVoiceEngine() == InVoiceEngine.ThirdVoice) {
                subTts0 = new ThirdPartyTtsListener(context, preference);
            }
        }

        if (ReadingSession.sub1Flag) {
            BookInVoicePreference preference = ReadingSession.sub1BookPref;
            preference.reloadPrefix();

            if (preference.getInVoiceEngine() == InVoiceEngine.ThirdVoice) {
                subTts1 = new ThirdPartyTtsListener(context, preference);
            }
        }
    }

    /**
     * 判断是否为试用版
     */
    public static boolean isEvaluationVersion(Context context) {
        // Trial is assumed by default: the service answer defaults to true, and without a service
        // the system setting must equal 1. A missing setting keeps true.
        boolean isEvaluation = true;

        if (speakService != null) {
            try {
                isEvaluation = speakService.isEnabledFor("PhoneAppIsEvaluation", true);
            } catch (RemoteException e) {
                e.printStackTrace();
            }
        } else {
            try {
                isEvaluation = Settings.System.getInt(context.getContentResolver(),
                        "com.elvator.setting.EvaluationVersion") == 1;
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
            }
        }

        return isEvaluation;
    }

    private void onSpeakFinished(Object id) {
        // The id argument is not used. When continuous reading was turned off the listeners are
        // released; otherwise the next segment is spoken.
        if (!readContinuously) {
            shutdownTts();
        } else {
            speakNextContent();
        }
    }

    /**
     * 释放声音资源
     */
    public static void releaseAudioResource() {
        // Releases every cached track and drops the selection; the next prepareAudioTrack builds
        // fresh tracks.
        Log.i("BookSessionManager", "[DEBUG] releaseAudioResource: 释放AudioTrack资源, 数量=" + audioTracks.size());
        for (AudioTrack t : audioTracks.values())
            t.release();
        audioTracks.clear();
        audioTrack = null;
    }

    @SuppressLint("InvalidWakeLockTag")
    private void setWakeLockHeld(Context context, boolean held) {
        // Takes no wake lock itself; it only publishes the playing state as a remote boolean
        // setting, and context is not used.
        SpeechManager.getInstance().setBooleanRemote("DMToolboxBookPlaying", held);
    }

    /**
     * 调用getNextContent开始朗读内容
     * @param context
     *            上下文环境
     * @param _mContentGetInterface
     *            获取朗读内容的方法
     */
    public void startReading(Context context, ContentGetInterface _mContentGetInterface,
            long mLastPlayTime) {
        // Does nothing at all unless the phoneapp signature check passes.
        if (!AppContextHolder.checkSignature(context, "com.elvator.phoneapp"))
            return;

        setWakeLockHeld(context, true);

        this.context = context;

        isReading = true;
        // Both flags are set before the first segment is requested, since speakNextContent reads
        // readContinuously after its fetch.
        readContinuously = true;

        contentGetInterface = _mContentGetInterface;

        // A non-null source is positioned at mLastPlayTime before anything is fetched.
        if (_mContentGetInterface != null)
            _mContentGetInterface.seekTo(mLastPlayTime);

        if (vivoSpeaker != null) {
            vivoSpeaker.release();
        }

        reloadSubTts(context);
        // ThirdVoice reading begins from the main listener's callback; every other engine starts
        // at once through speakNextContent.
        if (ReadingSession.engine == InVoiceEngine.ThirdVoice) {
            initMainTts(context);
        } else {
            speakNextContent();
        }
    }

    /**
     * 停止当前阅读
     */
    public void stopCurrentReading() {
        Log.i("BookSessionManager", "[DEBUG] stopCurrentReading() 被调用, mIsReading=" + isReading + " readContinuously=" + readContinuously);
        {
            // Logs up to nine caller frames, skipping the first three, to show who stopped
            // reading.
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (int i = 3; i < Math.min(st.length, 12); i++) { sb.append(st[i].toString()).append(" <- "); }
            Log.i("BookSessionManager", "[DEBUG] stopCurrentReading() 调用栈: " + sb.toString());
        }
        if (context != null) {
            setWakeLockHeld(context, false);
        }

        if (contentGetInterface != null) {
            contentGetInterface.stop();
        }

        // Both flags drop before the worker is signalled, so the worker's exit check sees reading
        // stopped and fetches nothing more.
        readContinuously = false;
        isReading = false;

        if (speakItem != null) {
            speakItem.stop();
        }
        shutdownTts();
        Log.i("BookSessionManager", "[DEBUG] stopCurrentReading() 执行完毕");
    }

    /**
     * 是否使用字节语音但语音服务尚未就绪
     * @return true 使用字节语音且服务未就绪
     */
    public boolean isSpeakAvailable() {
        // Answers true when ByteDanceVoice is set for the main engine or an enabled sub slot while
        // the service is not ready. It also refreshes speakingOnService, which the speaking paths
        // use to downgrade ByteDanceVoice.
        boolean isByteDance = (ReadingSession.engine == InVoiceEngine.ByteDanceVoice)
                || (ReadingSession.sub0Flag && ReadingSession.sub0BookPref.getInVoiceEngine() == InVoiceEngine.ByteDanceVoice)
                || (ReadingSession.sub1Flag && ReadingSession.sub1BookPref.getInVoiceEngine() == InVoiceEngine.ByteDanceVoice);

        try {
            // A RemoteException leaves speakingOnService as it was.
            speakingOnService = speakService != null && speakService.isReady();
        } catch (RemoteException e) {

        }

        return isByteDance && !speakingOnService;
    }

    public MusicPlayService getMusicPlayService() {
        return musicPlayService;
    }

    /**
     * 是否对所有内容连续阅读
     * @return true 连续阅读
     */
    public boolean isReadContinuously() {
        return readContinuously;
    }

    /**
     * 准备AudioTrack
     * 
     * @param sampleRateInHz
     *            采样率
     * @param audioFormat
     *            音频格式
     * @param channelCount
     *            声道数
     * @param gain
     *            增益
     */
    public void prepareAudioTrack(int sampleRateInHz, int audioFormat, int channelCount,
            float gain) {
        // Worked key: 24000 Hz mono 16-bit gives "24000-1-2", since ENCODING_PCM_16BIT is 2. Each
        // key builds its track only once.
        String key = sampleRateInHz + "-" + channelCount + "-" + audioFormat;
        AudioTrack audio = audioTracks.get(key);
        // 创建一个流式的AudioTrack
        if (audio == null) {
            // Any channelCount other than 1 gives stereo; the buffer is sampleRate's 8000 bytes,
            // and the stream type is chosen per device model.
            audio = new AudioTrack(streamType, sampleRateInHz,
                    channelCount == 1 ? AudioFormat.CHANNEL_OUT_MONO
                            : AudioFormat.CHANNEL_OUT_STEREO,
                    audioFormat, sampleRate, AudioTrack.MODE_STREAM);

            // Gain is set only at creation, so a later call with the same key and another gain
            // keeps the first value.
            audio.setStereoVolume(gain, gain);

            audioTracks.put(key, audio);
        }

        // Repointing the shared field makes the worker write this segment's audio to a track of
        // the matching rate.
        audioTrack = audio;
    }

    /**
     * 判断音乐是否在播放
     */
    public boolean isMusicPlaying() {
        if (musicPlayService != null) {
            return musicPlayService.isPlaying();
        }
        return false;
    }

    /**
     * 判断是否正在朗读
     */
    public boolean isReading() {
        return isReading;
    }

    /**
     * 暂停当前阅读
     */
    public void pauseCurrentReading() {
        // Unlike stopCurrentReading, isReading stays true and the source is paused, not stopped,
        // so resumeCurrentReading can carry on from it.
        Log.i("BookSessionManager", "[DEBUG] pauseCurrentReading() 被调用, mIsReading=" + isReading + " readContinuously=" + readContinuously + " [AUTO_SLEEP_DIAG: 若来自 AutoPauseManager.check() 则说明定时关闭触发]");
        {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (int i = 3; i < Math.min(st.length, 12); i++) { sb.append(st[i].toString()).append(" <- "); }
            Log.i("BookSessionManager", "[DEBUG] pauseCurrentReading() 调用栈: " + sb.toString());
        }
        if (context != null) {
            setWakeLockHeld(context, false);
        }

        if (contentGetInterface != null) {
            contentGetInterface.pause();
        }

        final boolean wasReadingContinuously = readContinuously;
        // Cleared before the worker is stopped, so the worker does not fetch the next segment as
        // it exits.
        readContinuously = false;

        if (speakItem != null) {
            speakItem.stop();
        }
        shutdownTts();
        Log.i("BookSessionManager", "[DEBUG] pauseCurrentReading() 执行完毕 readContinuously: " + wasReadingContinuously + " → " + readContinuously);
    }

    /**
     * 设置音乐播放状态
     */
    public void setMusicPlayState(boolean play) {
        if (musicPlayService != null) {
            musicPlayService.playOrPause(play);
        }
    }

    /**
     * 设置音乐播放服务
     */
    public void setMusicPlayService(MusicPlayService mus) {
        this.musicPlayService = mus;
    }

    /**
     * 重新开始朗读
     */
    public void resumeCurrentReading() {
        Log.i("BookSessionManager", "[DEBUG] resumeCurrentReading: 开始恢复, context=" + context + " mIsReading=" + isReading + " readContinuously=" + readContinuously);
        {
            StackTraceElement[] st = Thread.currentThread().getStackTrace();
            StringBuilder sb = new StringBuilder();
            for (int i = 3; i < Math.min(st.length, 12); i++) { sb.append(st[i].toString()).append(" <- "); }
            Log.i("BookSessionManager", "[DEBUG] resumeCurrentReading() 调用栈: " + sb.toString());
        }
        // Checks with the context stored by startReading, then restarts much as startReading does,
        // but without calling seekTo.
        if (!AppContextHolder.checkSignature(context, "com.elvator.phoneapp")) {
            Log.i("BookSessionManager", "resumeCurrentReading: 签名验证失败，返回");
            return;
        }

        if (context != null) {
            setWakeLockHeld(context, true);
        }

        if (contentGetInterface != null) {
            contentGetInterface.resume();
        }

        readContinuously = true;

        if (vivoSpeaker != null) {
            vivoSpeaker.release();
        }

        reloadSubTts(context);

        if (ReadingSession.engine == InVoiceEngine.ThirdVoice) {
            Log.i("BookSessionManager", "resumeCurrentReading: 使用第三方语音库");
            initMainTts(context);
        } else {
            Log.i("BookSessionManager", "resumeCurrentReading: 使用Lumen语音库, mService=" + speakService);
            speakNextContent();
        }
    }

    /**
     * 设置Handler
     */
    public void setHandler(Handler handler) {
        // The handler is used only by ThirdVoice synthesis in startReadContent.
        Log.i("BookSessionManager", "[DEBUG] setHandler: handler=" + handler);
        this.handler = handler;
    }

    /**
     * 获取内容的接口方法
     *
     */
    public interface ContentGetInterface {
        /**
         * 获取下一段内容
         * @return 下一段内容
         */
        String getNextContent();

        /**
         * Called by startReading with the saved play time, before the first fetch.
         */
        void seekTo(long mLastPlayTime);

        /**
         * Called by resumeCurrentReading before reading restarts.
         */
        void resume();

        /**
         * Called by pauseCurrentReading.
         */
        void pause();

        /**
         * Called by stopCurrentReading.
         */
        void stop();

        /**
         * Read by speakWithVivo each time a synthesis ends; null skips the extra speech.
         */
        NamedFlags getContentItem();

        /**
         * Its value becomes useSubEngine in startReadContent.
         */
        boolean isFinalSegment();

        /**
         * Its value becomes keepIndex; true advances the alternation between the two sub slots.
         */
        boolean isSentenceStart();
    }

    /**
     * Receives a segment's audio from engine callbacks and plays it on its own thread. onSpeakData
     * queues chunks under the lock, takeAudio hands them to run, and onSpeakEnd or stop wake the
     * waiter so run can end the segment.
     */
    public static class SpeakItem extends SpeakItemDataCallback.Stub implements Runnable {
        /**
         * Set at the start of run and cleared at its end and by stop(); startReadContent reads it
         * to decide on a new thread.
         */
        private static boolean isRunning;
        /**
         * Set by stop() and cleared only by clearQueue; while set, incoming chunks are dropped and
         * takeAudio returns null.
         */
        private volatile boolean stopped;
        /**
         * Set by onSpeakEnd; takeAudio then returns null once the queue is empty.
         */
        private volatile boolean done;
        /**
         * Raised by resetState for each segment; taskId keeps the value for the current one.
         */
        private volatile long generation = 0;
        private long taskId = 0;

        /**
         * Guards the queue; its condition is signalled on new data, on the end of synthesis and on
         * stop.
         */
        private final Lock lock = new ReentrantLock();
        private final Condition condition = lock.newCondition();
        private final LinkedList<AudioChunk> queue = new LinkedList<>();

        static final class AudioChunk {
            final byte[] data;

            AudioChunk(byte[] d) {
                data = d;
            }
        }

        /**
         * resetState gives the first segment generation 1.
         */
        SpeakItem() {
            Log.i("BookSessionManager", "[DEBUG] 新SpeakItem创建");
            resetState();
        }

        /**
         * Writes until the whole buffer is done or write returns zero or a negative error code,
         * and returns the bytes written (0 for a null track). A 4096-byte chunk written as 2048
         * then 2048 gives 4096; if the second write fails, 2048.
         */
        private int writeToTrack(AudioTrack track, byte[] buffer) {
            if (track == null)
                return 0;

            int written = 0;
            while (written < buffer.length) {
                int result = track.write(buffer, written, buffer.length - written);
                if (result <= 0)
                    break;
                written += result;
            }

            return written;
        }

        /**
         * Lets a VivoVoice content item speak its label, then marks the segment done. Queued
         * chunks still play, because takeAudio returns null only once the queue is empty.
         */
        @Override
        public void onSpeakEnd() {
            Log.i("BookSessionManager", "SpeakItem.done: 语音合成完成");
            getInstance().speakWithVivo();
            try {
                lock.lock();
                done = true;
                condition.signal();
            } finally {
                lock.unlock();
            }
            try {
                lock.lock();
                // Leftover chunks are dropped only when taskId and generation differ.
                if (queue.size() > 0 && taskId != generation) {
                    Log.i("BookSessionManager", "[DEBUG] done: 检测到残留数据, 清除, size=" + queue.size());
                    queue.clear();
                }
            } finally {
                lock.unlock();
            }
        }

        /**
         * Leaves stopped and the queue alone; startReadContent clears those through clearQueue
         * when it cancels.
         */
        void resetState() {
            done = false;
            taskId = ++generation;
        }

        /**
         * Also re-arms the item after stop(), so new chunks are accepted again.
         */
        void clearQueue() {
            queue.clear();
            stopped = false;
        }

        /**
         * Blocks for the next chunk. With the queue empty on entry, the total wait is capped at
         * 2000 ms from t0: waking empty at 1500 ms leaves 500 ms more, then null. It also returns
         * null when stopped, even with chunks left, or when done with an empty queue.
         */
        byte[] takeAudio() throws InterruptedException {
            try {
                lock.lock();
                final long t0 = System.currentTimeMillis();
                boolean firstWait = (queue.size() == 0);
                while ((queue.size() == 0) && (!stopped) && (!done)) {
                    if (firstWait) {
                        long remaining = 2000 - (System.currentTimeMillis() - t0);
                        if (remaining <= 0) {
                            Log.i("BookSessionManager", "[DEBUG] take: 首次音频超时(2000ms), 退出等待");
                            return null;
                        }
                        condition.await(remaining, TimeUnit.MILLISECONDS);
                    } else {
                        condition.await();
                    }
                }
                if (stopped)
                    return null;
                final AudioChunk chunk = queue.poll();
                return chunk == null ? null : chunk.data;
            } finally {
                lock.unlock();
            }
        }

        /**
         * Holds the singleton's monitor for the whole segment, so one worker at a time writes to
         * audioTrack. It plays chunks until takeAudio returns null, then requests the next segment
         * or pads with silence.
         */
        @Override
        public void run() {
            try {
                synchronized (TtsManager.getInstance()) {
                    Log.i("BookSessionManager", "SpeakItem.run: 线程启动");
                    isRunning = true;
                    int count = 0;
                    byte[] data;
                    while ((data = takeAudio()) != null) {
                        try {
                            // play() is called whenever the track is not playing, so a track
                            // halted by stop() or newly selected starts again on the next chunk.
                            final int stateBefore = audioTrack.getPlayState();
                            if (stateBefore != AudioTrack.PLAYSTATE_PLAYING) {
                                Log.i("BookSessionManager", "[DEBUG] SpeakItem.run: mAudio.play(), 之前状态=" + stateBefore + " writeCount=" + count);
                                audioTrack.play();
                            }
                            // count totals the bytes written in this segment and decides the
                            // silence padding below.
                            count += writeToTrack(audioTrack, data);
                        } catch (Exception e) {
                            // A failed write is only logged, and the loop goes on to the next
                            // chunk.
                            Log.e("BookSessionManager", "[DEBUG] SpeakItem.run write异常: " + e.getMessage() + " writeCount=" + count);
                        }
                    }
                    final int stateAfter = audioTrack != null ? audioTrack.getPlayState() : -1;
                    Log.i("BookSessionManager", "[DEBUG] SpeakItem.run: while循环退出, writeCount=" + count + " mStopped=" + stopped + " mDone=" + done + " readContinuously=" + readContinuously + " mAudioState=" + stateAfter);
                    isRunning = false;
                    // Goes on only when not stopped, still continuous and a source is set; a
                    // takeAudio timeout counts as the end of the segment.
                    if (!stopped && readContinuously && contentGetInterface != null) {
                        Log.i("BookSessionManager", "[DEBUG] SpeakItem.run: 自动读取下一段内容");
                        final String nextContent = contentGetInterface.getNextContent();
                        if (nextContent != null) {
                            // isRunning was cleared above while the monitor is still held. The
                            // startReadContent call therefore starts a new thread for the next
                            // segment, and that thread waits here until this run() exits.
                            getInstance().startReadContent(nextContent, false,
                                    contentGetInterface.isFinalSegment(), contentGetInterface.isSentenceStart());
                        } else {
                            Log.i("BookSessionManager", "[DEBUG] SpeakItem.run: 无下一段内容, writeCount=" + count);
                            // Worked case: a segment that wrote 6000 bytes is followed by 8192
                            // zero bytes, more than the 8000-byte track buffer; a segment of 8192
                            // bytes or more gets no padding.
                            if (count < 8192) {
                                byte[] buf = new byte[8192];
                                Arrays.fill(buf, (byte) 0);
                                writeToTrack(audioTrack, buf);
                            }
                        }
                    } else {
                        Log.i("BookSessionManager", "[DEBUG] SpeakItem.run: 不继续读取, mStopped=" + stopped + " readContinuously=" + readContinuously + " mContentGetInterface=" + contentGetInterface);
                        // The same padding applies when reading does not continue.
                        if (count < 8192) {
                            byte[] buf = new byte[8192];
                            Arrays.fill(buf, (byte) 0);
                            writeToTrack(audioTrack, buf);
                        }
                    }
                }
            } catch (InterruptedException e) {
                Log.i("BookSessionManager", "[DEBUG] SpeakItem.run: InterruptedException");
            }
        }

        /**
         * Sets stopped under the lock and signals, so a waiting takeAudio returns null at once,
         * and stops the track if it is playing. Clearing isRunning lets the next startReadContent
         * start a new thread, which waits on the monitor until the old run() ends.
         */
        void stop() {
            Log.i("BookSessionManager", "[DEBUG] SpeakItem.stop() 被调用, isRunning=" + isRunning + " mStopped=" + stopped);
            {
                StackTraceElement[] st = Thread.currentThread().getStackTrace();
                StringBuilder sb = new StringBuilder();
                // Logs up to seven caller frames, skipping the first three.
                for (int i = 3; i < Math.min(st.length, 10); i++) { sb.append(st[i].toString()).append(" <- "); }
                Log.i("BookSessionManager", "[DEBUG] SpeakItem.stop() 调用栈: " + sb.toString());
            }
            try {
                lock.lock();
                stopped = true;
                condition.signal();
            } finally {
                lock.unlock();
            }
            final int audioStateBefore = audioTrack != null ? audioTrack.getPlayState() : -1;
            Log.i("BookSessionManager", "[DEBUG] SpeakItem.stop(): mAudio=" + audioTrack + " audioState=" + audioStateBefore);
            if (audioTrack != null) {
                if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                    audioTrack.stop();
                    Log.i("BookSessionManager", "[DEBUG] SpeakItem.stop(): mAudio.stop() 已调用");
                }
            }
            isRunning = false;
        }

        /**
         * Called by the engines with each synthesized block; the whole playAudio array is queued
         * as one chunk and the waiter is woken. After stop(), blocks are dropped until clearQueue
         * clears stopped.
         */
        @Override
        public void onSpeakData(byte[] playAudio, int offset, int length) {
            try {
                lock.lock();
                Log.i("BookSessionManager", "SpeakItem.audioAvailable: length=" + length + " mStopped=" + stopped);
                if (stopped) {
                    Log.i("BookSessionManager", "SpeakItem.audioAvailable: mStopped=true, 丢弃数据");
                    return;
                }
                queue.add(new AudioChunk(playAudio));
                condition.signal();
            } finally {
                lock.unlock();
            }
        }
    }
}

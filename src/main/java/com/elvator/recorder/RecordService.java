/*
 * Runs a voice recorder as a foreground service and drives it from intent actions: a quick action
 * toggles recording, a mark action tags the running file, and any other action only configures the
 * next session. During a phone call it records call audio with MediaRecorder into an AMR file.
 * Otherwise RecordHandler starts a capture thread that fills a shared byte-array queue, which an
 * encoder thread drains into the file. The record state (0 stopped, 1 recording, 2 paused) is
 * mirrored through SpeakManager, and a one-second handler tick advances elapsedMillis.
 * onStartCommand must create recordHandler before startRecording runs.
 */
package com.elvator.recorder;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Vibrator;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.content.ContextCompat;

import com.elvator.common.CommonService;
import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;

import app.audio.M4aEncodeThread;
import app.audio.Mp3EncodeThread;
import app.audio.RecordConfig;
import app.audio.RecordingThread;
import app.audio.SpeakServiceBinder;

import java.io.File;
import java.lang.reflect.Method;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class RecordService extends CommonService {
    /**
     * Recording time in milliseconds. Each RECORD_TIME tick adds 1000. A quick start resets it to
     * 0, and the "recordcount" extra can restore a previous count.
     */
    private int elapsedMillis = 0;
    private RecordHandler recordHandler;
    /**
     * Non-null only while a call is being recorded. Pause, stop and the phone-state receiver use
     * it to tell the call path from the handler path.
     */
    private MediaRecorder mRecorder;

    /**
     * Holds one of RecordEvent.RECORD_STOP (0), RECORD_START (1) or RECORD_PAUSE (2). Any non-zero
     * value makes the quick action stop instead of start.
     */
    private int state = 0;

    public int getState() {
        return state;
    }

    /**
     * Set in onCreate and cleared in onDestroy, so it is null whenever the service is not running.
     */
    private static RecordService instance;

    public static RecordService getInstance() {
        return instance;
    }

    @SuppressLint("NewApi")
    private boolean useWindowMode() {
        try {
            if (DeviceInfo2.isSupported()) {
                TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
                if (telecomManager.isInCall()) {
                    return false;
                }

                try {
                    Class<?> c = Class.forName("android.os.SystemProperties");
                    Method m = c.getMethod("get", String.class);
                    String swVerson = (String) (m.invoke(null, "ro.sys.swversion"));
                    Log.e("Util_", "=========swVerson:" + swVerson);
                    int version = Integer.valueOf(swVerson);
                    return version <= 8;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return restrictedDevice;
    }

    /**
     * Passes the file path to MediaFileScanner as the "path" extra. The RECORD_DONE handling calls
     * this with the finished file.
     */
    public static void scanMediaFile(Context context, String file) {
        Intent intent = new Intent(context, MediaFileScanner.class);
        intent.putExtra("path", file);
        context.startService(intent);
    }

    /**
     * Computed once in the static block at the end of the class.
     */
    static private boolean restrictedDevice;



    /**
     * Use this rather than assigning the field, so the value published under the remote key stays
     * equal to the local field.
     */
    private void setState(final int state) {
        this.state = state;
        SpeakManager.getInstance().setIntRemote("com.elvator.record.state", state);
    }

    @SuppressLint("NewApi")
    private void beginRecording() {
        // During a call, record the call audio directly with MediaRecorder
        if (DeviceInfo2.isSupported()) {
            TelecomManager telecomManager = (TelecomManager) this.getSystemService(Context.TELECOM_SERVICE);
            if (telecomManager.isInCall()) {
                mRecorder = new MediaRecorder();
                try {
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.VOICE_CALL);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    // The file gets an "amr" extension to match the AMR_NB output format set
                    // above.
                    String path = RecordConfig.getFilePath(RecordService.this, "amr");// mp3 Not support in MediaRecorder
                    mRecorder.setOutputFile(path);

                    mRecorder.prepare();
                    mRecorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    mRecorder.release();
                    mRecorder = null;
                    setState(RecordEvent.RECORD_STOP);
                    stopForeground(true);
                    SpeakManager.getInstance().speakPriorityDefault("通话录音失败");
                }
                return;
            }
        }

        // recordHandler must already have been created by onStartCommand.
        recordHandler.startWriting();
    }

    public void pauseRecording() {
        // A call recording cannot be paused, so the state stays unchanged in that case.
        if (mRecorder != null) {
            return;
        }

        setState(RecordEvent.RECORD_PAUSE);

        recordHandler.pauseWriting();
    }

    public void resumeRecording() {
        // The state changes at once, but with prompts enabled the capture resumes only after the
        // spoken prompt and then the prompt sound have finished.
        setState(RecordEvent.RECORD_START);
        if (Config.getInstance().GBool("start_stop_with_prompt", true)) {
            SpeakManager.getInstance().speakThenRun("继续录音", new Runnable() {
                @Override
                public void run() {
                    DeviceInfo2.keepAwake(RecordService.this);
                    // The player releases itself in its completion listener, after writing has
                    // resumed.
                    final MediaPlayer prompt = MediaPlayer.create(RecordService.this, R.raw.speak_prompt);
                    prompt.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            recordHandler.resumeWriting();
                            prompt.release();
                        }
                    });
                    prompt.start();
                }});
        } else {
            ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
            recordHandler.resumeWriting();
        }
    }

    /** A foreground notification needs a channel (Android 8 and later) and a small icon. */
    static Notification foregroundNotification(Context context) {
        Notification.Builder builder = new Notification.Builder(context);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager nm = (NotificationManager) context.getSystemService(NOTIFICATION_SERVICE);
            nm.createNotificationChannel(new NotificationChannel("recorder", "录音", NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(context, "recorder");
        }
        return builder.setSmallIcon(android.R.drawable.ic_btn_speak_now).build();
    }

    public void startRecording() {
        // The service enters the foreground before any prompt plays, so the recording process runs
        // as foreground from the start.
        startForeground(1, foregroundNotification(this));
        setState(RecordEvent.RECORD_START);
        // With "start_stop_with_prompt" on (the default), the order is spoken prompt, then prompt
        // sound, then beginRecording. With it off, a 250 ms vibration is followed by an immediate
        // start.
        if (Config.getInstance().GBool("start_stop_with_prompt", true)) {
            SpeakManager.getInstance().speakThenRun("开始录音", new Runnable() {
                @Override
                public void run() {
                    DeviceInfo2.keepAwake(RecordService.this);
                    final MediaPlayer prompt = MediaPlayer.create(RecordService.this, R.raw.speak_prompt);

                    prompt.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                        @Override
                        public void onCompletion(MediaPlayer mp) {
                            beginRecording();
                            prompt.release();
                        }
                    });
                    prompt.start();
                }});
        } else {
            ((Vibrator) this.getSystemService(Context.VIBRATOR_SERVICE)).vibrate(250);
            beginRecording();
        }
    }

    /**
     * Ends the encoders without changing state: an m4a writer is aborted and an mp3 writer is
     * asked to stop. Unlike stopRecording, it leaves RecordWindows open.
     */
    public void finishRecording() {
        recordHandler.finishWriting();
    }

    public void stopRecording(boolean beep) {
        // The state is set to stopped first, so the stopped value is published even if the release
        // below throws.
        setState(RecordEvent.RECORD_STOP);
        if (mRecorder != null) {
            try {
                // MediaRecorder.stop throws when no valid audio was captured, for example right
                // after start. The exception is swallowed so that reset and release still run.
                mRecorder.stop();
            } catch (Exception e) {
            }
            mRecorder.reset();
            mRecorder.release();
            mRecorder = null;

            if (Config.getInstance().GBool("start_stop_with_prompt", true)) {
                SpeakManager.getInstance().speakPriorityDefault("结束录音");
            } else {
                Vibrator vibrator = (Vibrator) this
                        .getSystemService(Context.VIBRATOR_SERVICE);
                // Waits 10 ms, vibrates 500 ms, pauses 200 ms, then vibrates 500 ms again. The -1
                // means the pattern plays once.
                long[] pattern = new long[]{10, 500, 200, 500};
                vibrator.vibrate(pattern, -1);
            }
        } else {
            // On the threaded path, the beep flag is passed on to the capture and encoder threads.
            recordHandler.stopWriting(beep);
        }
        Activity recordActivity = RecordWindows.getInstance();
        if (recordActivity != null) {
            recordActivity.finish();
        }
    }

    /**
     * When the phone returns to idle (the call has ended) and a call recording is active, the
     * recording is stopped with a beep.
     */
    private BroadcastReceiver phoneStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);

            Log.e("Util_", "[onCallStateChanged]------" + "state:" + state);
            if (TextUtils.equals(state, TelephonyManager.EXTRA_STATE_IDLE)) {
                if (mRecorder != null) {
                    RecordService.this.stopRecording(true);
                }
            }
        }
    };

    @SuppressLint("HandlerLeak")
    private class RecordHandler extends Handler {
        private BlockingQueue<byte[]> dataQueue;
        private RecordingThread audioSource;

        private M4aEncodeThread m4aWriter;
        /**
         * Holds an Mp3EncodeThread. It is non-null only for paths that do not end in "m4a", and
         * the mark action relies on this.
         */
        private Mp3EncodeThread wavWriter;

        private String filePath;
        private int sampleRate;
        private boolean unMuteRecord;
        private boolean appendRecord;

        /**
         * Only stores the settings; no thread starts until startWriting.
         */
        public RecordHandler(String filePath, int sampleRate, boolean startUnMuteRecord, boolean append) {
            this.dataQueue = new LinkedBlockingQueue<byte[]>();
            this.filePath = filePath;
            this.sampleRate = sampleRate;
            this.unMuteRecord = startUnMuteRecord;
            this.appendRecord = append;
        }

        public void pauseWriting() {
            // Removing the pending tick freezes elapsedMillis while paused.
            removeMessages(RecordEvent.RECORD_TIME);
            if (audioSource != null) {
                audioSource.pause();
            }
        }

        public void resumeWriting() {
            if (audioSource != null) {
                audioSource.resumeRecording();
                // The tick is re-armed only when a capture thread exists, so a resume before any
                // start does nothing.
                sendEmptyMessageDelayed(RecordEvent.RECORD_TIME, 1000L);
            }
        }

        public void startWriting() {
            // Clears buffers left from an earlier session so they are not encoded into the new
            // file.
            dataQueue.clear();

            PhoneStateReceiver.updateCallState(instance);

            // A path ending in "m4a" always captures in stereo. Any other path takes its channel
            // from RecordConfig, and the mp3 writer gets AMR_WB for stereo and AMR_NB otherwise; a
            // mono "x.mp3" therefore gets AMR_NB. In each branch the capture thread starts before
            // its encoder.
            if (filePath.endsWith("m4a")) {
                int channel = AudioFormat.CHANNEL_IN_STEREO;
                audioSource = new RecordingThread(instance, sampleRate, channel, this, dataQueue, unMuteRecord);
                audioSource.start();
                m4aWriter = new M4aEncodeThread(filePath, sampleRate, MediaRecorder.AudioEncoder.AMR_WB, this, dataQueue, appendRecord);
                m4aWriter.start();
            } else {
                int channel = RecordConfig.getChannel();

                audioSource = new RecordingThread(instance, sampleRate,
                        channel, this, dataQueue, unMuteRecord);
                audioSource.start();
                wavWriter = new Mp3EncodeThread(RecordService.this, filePath, sampleRate,
                        channel == AudioFormat.CHANNEL_IN_STEREO ? MediaRecorder.AudioEncoder.AMR_WB : MediaRecorder.AudioEncoder.AMR_NB,
                        this,
                        dataQueue, appendRecord);
                wavWriter.start();
            }
            sendEmptyMessageDelayed(RecordEvent.RECORD_TIME, 1000L);
        }

        public void stopWriting(boolean beep) {
            // Stopping the tick first keeps elapsedMillis from advancing while the threads wind
            // down. Only the threads that were created are told to stop.
            removeMessages(RecordEvent.RECORD_TIME);
            if (audioSource != null) {
                audioSource.requestStop(beep);
            }
            if (m4aWriter != null) {
                m4aWriter.requestStop(beep);
            }
            if (wavWriter != null) {
                wavWriter.finish(beep);
            }
        }

        public void finishWriting() {
            if (m4aWriter != null) {
                m4aWriter.abort();
            }
            if (wavWriter != null) {
                wavWriter.requestStop();
            }
        }

        @Override
        public void handleMessage(Message message) {
            switch (message.what) {
                case RecordEvent.RECORD_TIME:
                    // Removing before reposting keeps at most one tick pending, even when start
                    // and resume have each posted one.
                    removeMessages(RecordEvent.RECORD_TIME);

                    // Five ticks give 5000 ms, which RecordWindows reads through getElapsedMillis.
                    elapsedMillis += 1000;
                    RecordWindows recordActivity = RecordWindows.getInstance();
                    if (recordActivity != null) {
                        recordActivity.requestTimeUpdate();
                    }

                    sendEmptyMessageDelayed(RecordEvent.RECORD_TIME, 1000L);
                    break;
                case RecordEvent.RECORD_DONE:
                    // message.obj carries the finished file path. The file is scanned only while
                    // the service is alive, and the foreground notification is then dropped.
                    if (instance != null) {
                        scanMediaFile(RecordService.this, (String) message.obj);
                    }
                    RecordService.this.stopForeground(true);
                    break;
                case RecordEvent.RECORD_AUDIO_ERR:
                    // If permission is granted, the capture failure is reported as the microphone
                    // being busy in another app; otherwise the user is asked to grant the
                    // permission. The stop is then silent (beep false).
                    if (ContextCompat.checkSelfPermission(RecordService.this, Manifest.permission.RECORD_AUDIO)
                            == PackageManager.PERMISSION_GRANTED) {
                        SpeakManager.getInstance().speakPriorityDefault("其他应用正在录音请关闭后再试。");
                    } else {
                        SpeakManager.getInstance().speakPriorityDefault("请在原生应用管理,允许录音机录音权限后再试。");
                    }
                    RecordService.this.stopRecording(false);
                    if (RecordWindows.getInstance() != null) {
                        RecordWindows.getInstance().finish();
                    }
                    break;
                case RecordEvent.RECORD_ENCODE_ERR:
                    // Announces an encoding error, then stops with a beep and closes the recording
                    // window.
                    SpeakManager.getInstance().speakPriorityDefault("录音编码错误");
                    RecordService.this.stopRecording(true);
                    if (RecordWindows.getInstance() != null) {
                        RecordWindows.getInstance().finish();
                    }
                    break;
            }
        }
    }

    public int getElapsedMillis() {
        return this.elapsedMillis;
    }

    public void setElapsedMillis(int elapsedMillis) {
        this.elapsedMillis = elapsedMillis;
    }

    /**
     * Values 0–2 are record states; 1001–1003 and 2000 are handler message codes. The private ones
     * are still visible throughout RecordService because it is the enclosing class.
     */
    public class RecordEvent {
        public static final int RECORD_DONE = 1003;
        private static final int RECORD_PAUSE = 2;
        private static final int RECORD_TIME = 2000;
        private static final int RECORD_START = 1;
        private static final int RECORD_STOP = 0;
        public static final int RECORD_ENCODE_ERR = 1002;
        public static final int RECORD_AUDIO_ERR = 1001;

    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        // mkdir creates only the last folder, so the storage path returned by DeviceInfo2 must
        // already exist.
        String elvatorPath = DeviceInfo2.getStoragePath(this) + File.separator + "点明录音";
        File f = new File(elvatorPath);
        if (!f.exists()) {
            f.mkdir();
        }

        String action = intent.getAction();
        if ("com.elvator.action.quick_recording".equals(action)) {
            // While the speak service is still connecting, the same action is re-sent to this
            // service so it is handled on a later start command instead of now.
            if (SpeakServiceBinder.speakService == null && SpeakServiceBinder.connecting) {
                Intent recordIntent = new Intent("com.elvator.action.quick_recording");
                recordIntent.setClass(this, RecordService.class);
                startService(recordIntent);
            } else {
                // The quick action toggles: any non-zero state stops, and zero starts a new
                // session.
                if (getState() != 0) {
                    stopRecording(true);
                } else {
                    // A fresh file name is stored and saved before the default path and sample
                    // rate are read for the new handler.
                    Config.getInstance().PString("filename", RecordConfig.createFileName());
                    Config.getInstance().saveToFile();

                    String filePath = RecordConfig.getDefaultFilePath(this);
                    int sampleRate = RecordConfig.getSampleRate();

                    elapsedMillis = 0;
                    recordHandler = new RecordHandler(filePath, sampleRate, false, false);

                    // Window mode opens RecordWindows with the "startRecord" extra instead of
                    // calling startRecording here.
                    if (useWindowMode()) {
                        Intent recordActivity = new Intent(this, RecordWindows.class);
                        recordActivity.putExtra("startRecord", true);
                        recordActivity.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                        LaunchHelper.launch(this, recordActivity);
                    } else {
                        startRecording();
                    }
                }
            }
        } else if ("com.elvator.action.recording.mark".equals(action)) {
            // A mark is ignored when stopped. Only the mp3 writer accepts marks, and a 150 ms
            // vibration confirms each one.
            if (getState() == 0) {
                return Service.START_NOT_STICKY;
            }

            if (recordHandler.wavWriter != null) {
                recordHandler.wavWriter.addMark();
                ((Vibrator) this
                        .getSystemService(Context.VIBRATOR_SERVICE)).vibrate(150);
            }
        } else {
            // Any other action only prepares a handler from extras and starts nothing;
            // startRecording must follow. A null path falls back to the default path and a sample
            // rate of 0 falls back to the configured rate.
            String filePath = intent.getStringExtra("filepath");
            int sampleRate = intent.getIntExtra("samplerate", 0);
            elapsedMillis = intent.getIntExtra("recordcount", 0);
            boolean append = intent.getBooleanExtra("continue", false);
            RecordWindows recordActivity = RecordWindows.getInstance();
            if (recordActivity != null) {
                recordActivity.requestTimeUpdate();
            }
            boolean startUnMuteRecord = intent.getBooleanExtra("startUnMuteRecord", false);
            if (filePath == null) {
                filePath = RecordConfig.getDefaultFilePath(this);
            }
            if (sampleRate == 0) {
                sampleRate = RecordConfig.getSampleRate();
            }
            recordHandler = new RecordHandler(filePath, sampleRate, startUnMuteRecord, append);
        }

        // START_NOT_STICKY keeps the system from restarting the service after it is killed.
        return Service.START_NOT_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // instance must be set before the handler threads are built, because startWriting passes
        // it to RecordingThread.
        instance = this;
        Intent intent = new Intent(instance, MediaFileScanner.class);
        instance.startService(intent);

        // The service enters the foreground as soon as it is created, before any action is
        // handled.
        startForeground(1, foregroundNotification(this));

        // Registration depends on the same DeviceInfo2.isSupported check as unregistration in
        // onDestroy, so the two calls stay paired.
        if (DeviceInfo2.isSupported()) {
            IntentFilter phoneStateFilter = new IntentFilter(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
            registerReceiver(phoneStateReceiver, phoneStateFilter);
        }
    }

    @Override
    public void onDestroy() {
        // Cleared first, so getInstance returns null while teardown runs.
        instance = null;
        super.onDestroy();

        if (DeviceInfo2.isSupported()) {
            unregisterReceiver(phoneStateReceiver);
        }

    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is start-only; returning null means no client can bind to it.
        return null;
    }

    static {
        // Restricted means API 30 or later, or API 29 on one specific manufacturer. API 28 is
        // never restricted.
        int ver = Build.VERSION.SDK_INT;

        restrictedDevice = (ver >= 30 || (TextUtils.equals("Xiaomi", Build.MANUFACTURER) && ver > 28));
    }
}

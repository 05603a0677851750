package com.elvator.audiototext;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.alibaba.fastjson.JSON;
import com.arthenica.mobileffmpeg.FFmpeg;
import com.elvator.audiototext.bean.AsrData;
import com.elvator.audiototext.bean.AsrResult;
import com.elvator.audiototext.enums.AudioToTextStatus;
import app.media.MediaUtils;
import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.common.CursorMovementConfig;
import com.elvator.common.DeviceInfo2;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;
import com.vivo.speechsdk.api.InitListener;
import com.vivo.speechsdk.api.SpeechError;
import com.vivo.speechsdk.asr.api.ASREngine;
import com.vivo.speechsdk.asr.api.IRecognizerListener;
import com.vivo.tts.AesUtil;

import java.io.File;
import java.io.FileWriter;
import java.util.List;

import permission.PermissionRequest;
import permission.PermissionDenial;
import permission.PermissionCallback;

public class AudioToTextActivity extends CommonListActivity {

    public static AudioToTextActivity current;

    private File outputDir;
    private ASREngine asrEngine;
    private MediaPlayer mediaPlayer;
    private long startTime = -1L;
    private boolean allDone = false;
    private ConvertItem[] items;
    private boolean asrRunning;
    private ConvertItem playingItem;
    private boolean resumed = false;

    private boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    class ConvertItem extends BaseItem2 implements IRecognizerListener {

        public final File source;
        private final File textFile;
        private final String durationText;
        private final File wavFile;
        private final StringBuilder textBuffer = new StringBuilder();
        private String tempText;
        public String errorMessage;
        public AudioToTextStatus status;
        @SuppressWarnings("FieldCanBeLocal")
        private boolean retryFlag = true;
        private int index;

        ConvertItem(int index, String sourceFile) {
            this.index = index;
            source = new File(sourceFile);

            // The text file takes the source name with everything from the last dot removed, so
            // the name must contain a dot. For example, memo.amr gives memo.txt.
            durationText = readDurationText(sourceFile);
            String srcName = source.getName();
            textFile = new File(outputDir, srcName.substring(0, srcName.lastIndexOf(".")) + ".txt");
            wavFile = new File(getExternalFilesDir("AudioToText"),  index +".wav");
        }

        ConvertItem(int index, String sourceFile, long duration) {
            this.index = index;
            source = new File(sourceFile);

            durationText = MediaUtils.formatDurationMs(duration);
            String srcName = source.getName();
            textFile = new File(outputDir, srcName.substring(0, srcName.lastIndexOf(".")) + ".txt");
            wavFile = new File(getExternalFilesDir("AudioToText"),  index +".wav");
        }

        private String readDurationText(String path) {

            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            String hms = "";
            try {
                //根据文件路径获取一个媒体，要求是android本地文件路劲
                retriever.setDataSource(path);
                //获取媒体时长
                long duration = Long.parseLong(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
                retriever.release();
                // Example: 3725000 ms gives h=1, m=2, s=5, shown as "1小时2分5秒". Zero parts are
                // skipped, so a duration under one second yields an empty string.
                long h = duration / (1000 * 60 * 60);
                long m = (duration - h * 1000 * 60 * 60) / (1000 * 60);
                long s = (duration - h * 1000 * 60 * 60 - m * 1000 * 60) / 1000;

                StringBuilder sb = new StringBuilder();
                if (h > 0) {
                    sb.append(h);
                    sb.append("小时");
                }

                if (m > 0) {
                    sb.append(m);
                    sb.append("分");
                }

                if (s > 0) {
                    sb.append(s);
                    sb.append("秒");
                }
                hms = sb.toString();
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
                return "未知时长";
            }

            return hms;
        }

        @Override
        protected String getDescription() {
            StringBuilder sb = new StringBuilder();
            if (status == null) {
                sb.append(durationText);
            } else {
                sb.append(status.getName());
                if (!TextUtils.isEmpty(errorMessage)) {
                    sb.append(",");
                    sb.append(errorMessage);
                }
            }

            if (isPlaying() && playingItem == this) {
                sb.append(",");
                sb.append("点击停止");
            } else {
                sb.append(",");
                sb.append("点击播放");
            }

            return sb.toString();
        }

        @Override
        protected String getItem() {
            return source.getName();
        }

        @Override
        protected String getSpeakString() {
            return getItem() + "," + getDescription();
        }

        private void releasePlayer(MediaPlayer player) {
            try {
                player.release();
            } catch (Exception ignored) {

            }
        }

        /**
         * Speaks the result only while the activity is in the foreground. The ding player releases
         * itself when it completes. Message 1 lets the scheduler start the next item.
         */
        public void notifyDone() {
            if (resumed) {
                Fusion.syncForceTTS(source.getName() + "," + status.getName());
            }
            try {
                MediaPlayer mp = MediaPlayer.create(AudioToTextActivity.this, R.raw.ding);
                mp.setOnCompletionListener(this::releasePlayer);
                mp.start();
            } catch (Exception ignored) {

            }
            Message.obtain(messageHandler, 1, this).sendToTarget();
        }

        private void restartEngine() {
            initAsrEngine();
        }

        private void retryRecognize() {
            startRecognition();
        }

        @Override
        public void onEvent(int event, Bundle bundle) {

        }

        @Override
        public void onRecordStart() {

        }

        @Override
        public void onVolumeChanged(int volume, byte[] bytes) {

        }

        @Override
        public void onSpeechStart() {

        }

        @Override
        public void onSpeechEnd() {

        }

        /**
         * Only records the failure; onEnd keeps ARS_FAILED rather than overwriting it with
         * ARS_SUCCESS.
         */
        @Override
        public void onError(SpeechError speechError) {
            int errorCode = speechError.getCode();
            status = AudioToTextStatus.ARS_FAILED;
            errorMessage = "错误吗:" + speechError.getCode() + ", " + speechError.getDescription();
        }

        @Override
        public void onRecordEnd() {

        }

        /**
         * Only segments whose bg or ed is above zero are kept in order in textBuffer. Any other
         * segment overwrites tempText, so only the last one survives. Results with neither onebest
         * nor var are ignored.
         */
        @Override
        public void onResult(int requestId, String rec) {
            AsrResult result = JSON.parseObject(rec, AsrResult.class);

            AsrData data = result.getData();
            String text = data.getOnebest();
            if (TextUtils.isEmpty(text)) {
                text = data.getVar();
            }

            if (TextUtils.isEmpty(text)) {
                return;
            }
            if (data.getBg() > 0 || data.getEd() > 0) {
                textBuffer.append(text);
            } else {
                tempText = text;
            }
        }

        /**
         * Runs once per recognition pass and decides the item's final state. A CANCELED item only
         * drops its wav. Otherwise the partial tempText is used only when no final segment
         * arrived. An empty result is retried once. Any other result ends in a save or in
         * notifyDone.
         */
        @Override
        public void onEnd() {
            asrRunning = false;
            if (status == AudioToTextStatus.CANCELED) {
                wavFile.delete();
                return;
            }

            if (TextUtils.isEmpty(textBuffer)) {
                if (!TextUtils.isEmpty(tempText)) {
                    textBuffer.append(tempText);
                }
            }

            if (status != AudioToTextStatus.ARS_FAILED) {
                status = AudioToTextStatus.ARS_SUCCESS;
            }

            // The retry path returns before the wav is deleted, so retryRecognize can feed the
            // same file. The engine is rebuilt at 500 ms and recognition restarts at 2500 ms,
            // leaving about 2 s for the new engine to initialize.
            if (TextUtils.isEmpty(textBuffer)) {
                // 未识别出文本时，重建引擎后重试一次
                if (retryFlag) {
                    // Cleared before scheduling, so a second empty result falls through to
                    // ARS_FAILED instead of looping.
                    retryFlag = false;
                    asrRunning = true;
                    messageHandler.postDelayed(this::restartEngine, 500);
                    messageHandler.postDelayed(this::retryRecognize, 2500);
                    return;
                }
                status = AudioToTextStatus.ARS_FAILED;
            }

            if (status == AudioToTextStatus.ARS_SUCCESS) {
                new Thread(this::saveText).start();
            } else {
                notifyDone();
            }
            wavFile.delete();
        }

        /**
         * Runs on its own thread. A failed write deletes the partial file and marks SAVE_FAILED.
         * The text stays in textBuffer, so the list and editor can still show it.
         */
        private void saveText() {

            FileWriter fileWriter = null;
            try {
                fileWriter = new FileWriter(textFile);
                fileWriter.append(textBuffer);
                fileWriter.flush();
                status = AudioToTextStatus.SUCCESS;
            } catch (Exception e) {
                e.printStackTrace();
                textFile.delete();
                status = AudioToTextStatus.SAVE_FAILED;
            } finally {
                try {
                    if (fileWriter != null) {
                        fileWriter.close();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            notifyDone();
        }

        private void startRecognition() {
            status = AudioToTextStatus.ARS_RUNNING;
            // Kept false until start succeeds. On failure, message 1 finds the engine idle and
            // moves on to the next pending item.
            asrRunning = false;
            String path = wavFile.getAbsolutePath();
            Bundle bundle = new Bundle();
            bundle.putBoolean("key_inner_record", true);
            bundle.putInt("key_audio_source_type", 1);
            bundle.putString("key_audio_source", path);
            bundle.putInt("key_source_file_type", 1);
            /***
             * 设置识别模式
             */
            bundle.putInt("key_request_mode", 0);
            /***
             * 设置业务类型
             */
            bundle.putString("key_business_info", "vivo");

            /***
             * 设置VAD类型
             */
            bundle.putString("key_vad_mode", "normal");

            //静音截止尾点计数
            bundle.putInt("key_silence_count", 4);

            //标准VAD头点时间
            bundle.putInt("key_vad_front_time", 5000);

            //标准VAD尾点时间
            bundle.putInt("key_vad_end_time", 1000);

            //标点符号类型
            bundle.putInt("key_punctuation", 2);

            bundle.putBoolean("key_vad_enable", false);
            bundle.putInt("key_asr_time_out", 5000);

            bundle.putBoolean("key_encode_enable", true);
            bundle.putInt("key_record_interval", 10);
            int errCode = asrEngine.start(bundle, this);
            if (errCode != 0) {
                status = AudioToTextStatus.ARS_FAILED;
                errorMessage = "错误吗:" + errCode + ", 启动识别失败";
                Message.obtain(messageHandler, 1, this).sendToTarget();
                return;
            }
            asrRunning = true;
        }

        /**
         * Called by FFmpeg off the main thread, so the state change is handed to messageHandler. A
         * nonzero rc logs and, unless the item was canceled, marks it ARS_FAILED and sends message 1.
         */
        private void onConvertFinished(long executionId, int rc) {

            if (rc == 0) {
                status = AudioToTextStatus.ARS_PENDING;
                Message.obtain(messageHandler, 0, this).sendToTarget();
            } else {
                Log.e("Util_", String.format("Format Conversion failed with return code: %d", rc));
                if (status != AudioToTextStatus.CANCELED) {
                    status = AudioToTextStatus.ARS_FAILED;
                    Message.obtain(messageHandler, 1, this).sendToTarget();
                }
            }
        }

        private void convertToWav() {
            status = AudioToTextStatus.FC_RUNNING;
            String wavFilePath = wavFile.getAbsolutePath();
            String amrFilePath = source.getAbsolutePath();

            // 转为16kHz单声道PCM的wav文件供识别使用
            FFmpeg.executeAsync(
                    new String[]{
                            "-y",
                            "-i", amrFilePath,
                            "-acodec", "pcm_s16le",
                            "-ar", "16000",
                            "-ac", "1",
                            "-f", "wav",
                            wavFilePath
                    },
                    this::onConvertFinished
            );
        }
    }

    @SuppressLint("HandlerLeak")
    private final Handler messageHandler = new Handler() {
        // Serializes recognition: conversions run in parallel, but only one item is recognized at
        // a time. Message 0 (conversion done) and message 1 (item finished or failed to start)
        // both rescan for the next ARS_PENDING item. When none is pending or converting and the
        // engine is idle, the summary is shown.
        @Override
        public void handleMessage(@NonNull Message msg) {
            if (!asrRunning) {
                ConvertItem job = null;
                boolean converting = false;
                for (int i = 0; i < items.length; i++) {
                    ConvertItem item = items[i];
                    if (item.status == AudioToTextStatus.FC_RUNNING) {
                        converting = true;
                    }
                    if (item.status == AudioToTextStatus.ARS_PENDING) {
                        job = item;
                        break;
                    }
                }

                if (job != null) {
                    job.startRecognition();
                } else if (!converting) {
                    allDone = true;
                    int totalCount = items.length;
                    int successCount = 0;
                    for (int i = 0; i < items.length; i++) {
                        if (items[i].status == AudioToTextStatus.SUCCESS) {
                            successCount++;
                        }
                    }

                    int errCount = totalCount - successCount;
                    // Elapsed milliseconds are narrowed to int, which holds up to 2,147,483,647
                    // ms, about 24.8 days.
                    String cost = MediaUtils.formatDurationMs((int)(SystemClock.elapsedRealtime() - startTime));
                    if (successCount > 0) {
                        String summary = String.format("共转换%d个文件，%s耗时%s，文件存储于根目录/音频转文本目录下。现在要前往文件路径吗？",
                                totalCount, errCount > 0 ? String.format("共%d个文件转换失败", errCount) : "", cost);
                        ConfirmDialog.open(
                                AudioToTextActivity.this,
                                summary,
                                "前往",
                                this::openOutputDir
                                );
                    } else {
                        String summary = String.format("共转换%d个文件，%s耗时%s",
                                totalCount, errCount > 0 ? String.format("共%d个文件转换失败", errCount) : "", cost);
                        ConfirmDialog.open(AudioToTextActivity.this, summary, this::ignore);
                    }
                }
            }

            listFragment.refreshFragment();
        }

        private void ignore(boolean confirmed) {

        }

        private void openOutputDir(boolean confirmed) {
            if (confirmed) {
                try {
                    // The extra path is built from outputDir and a file name inside it. A missing
                    // target app is caught and ignored.
                    Intent intent = new Intent("com.elvator.filemanager.action.opendir");
                    intent.setPackage("com.elvator.toolbox");
                    intent.putExtra(
                            "path",
                            String.format("%s/%s",
                                    outputDir.getAbsolutePath(),
                                    "1.txt"));
                    startActivity(intent);
                } catch (Exception e) {

                }
            }

        }
    };

    private void cancelAndExit(boolean confirmed) {
        if (confirmed) {
            FFmpeg.cancel();
            // Marking items CANCELED makes any later onEnd discard results and delete the wav.
            for (int n = 0 ; n < items.length; ++n) {
                ConvertItem job = items[n];
                job.status = AudioToTextStatus.CANCELED;
            }
            finish();
        }
    }

    private void cancelAndLoad(Intent intent, boolean confirmed) {
        if (confirmed) {
            FFmpeg.cancel();
            for (int n = 0 ; n < items.length; ++n) {
                ConvertItem job = items[n];
                job.status = AudioToTextStatus.CANCELED;
            }
            loadTasks(intent);
        }
    }

    private void onPlaybackCompleted(MediaPlayer player) {
        listFragment.refreshFragment();
    }

    /**
     * Clearing playingItem makes the next togglePlay set up a new source instead of resuming.
     */
    private void stopPlayback() {
        playingItem = null;
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }
    /**
     * Returns true only when a live instance is showing its list. The started intent carries no
     * paths, so loadTasks leaves the running tasks alone.
     */
    public static boolean resumeIfRunning(Activity ctx) {
        if (current != null && current.listFragment != null && current.getCurrentFragment() == current.listFragment) {
            ctx.startActivity(new Intent(ctx, AudioToTextActivity.class));
            return true;
        } else {
            return false;
        }
    }

    /**
     * durations, when given, must be at least as long as files, because loadTasks indexes them in
     * parallel.
     */
    public static void launch(Activity ctx, String[] files, long[] durations) {
        Intent intent = new Intent(ctx, AudioToTextActivity.class);
        intent.putExtra("paths", files);
        intent.putExtra("durations", durations);
        ctx.startActivity(intent);
    }

    private CommonListFragment listFragment = new CommonListFragment(this) {

        @Override
        public void fillListView(List<BaseItem2> list) {
            if (items == null) {
                return;
            }


            // A text row follows each item that has recognized text. Its command id is the item's
            // index, and onCmdItemClicked uses that id to find the item.
            for (int i = 0; i < items.length; i++) {
                ConvertItem item = items[i];
                list.add(item);
                if (item.status == AudioToTextStatus.SAVE_FAILED || item.status == AudioToTextStatus.SUCCESS) {
                    list.add(new CommandItem(i, item.textBuffer.toString()));
                }
            }

            // The start command is offered only until a run begins; loadTasks resets startTime to
            // show it again.
            if (startTime == -1) {
                list.add(new CommandItem(-1, "开始转换"));
            }
        }

        @Override
        public String getPromptText() {
            return "文件转换界面";
        }

        @Override
        public void onCmdItemClicked(final CommandItem cmd) {
            if (cmd.cmdStrId == -1) {
                if (!DeviceInfo2.isNetworkAvailable(mActivity)) {
                    Fusion.syncTTS("目前没有可用的网络，请检查网络后再试");
                    return;
                }
                // All conversions start at once, and recognition is then queued through
                // messageHandler.
                startTime = SystemClock.elapsedRealtime();
                for (int i = 0; i < items.length; i++) {
                    ConvertItem item = items[i];
                    item.convertToWav();
                }
                refreshFragment();
            } else {
                ConvertItem item = items[cmd.cmdStrId];

                Intent intent = new Intent(mActivity, ContentDetailEditor.class);
                // A failed save has no file, so the editor gets the text itself instead of a path.
                if (item.status == AudioToTextStatus.SAVE_FAILED) {
                    intent.putExtra("ContentDetail", cmd.cmdStr);
                } else {
                    intent.putExtra("ContentFile", item.textFile.getAbsolutePath());
                }
                intent.putExtra("EnterString", "\n");
                AudioToTextActivity.this.startActivityForResult(intent, 0);
            }

        }

        @Override
        public void onDataItemClicked(BaseItem2 dataItem) {
            ConvertItem convertItem = (ConvertItem) dataItem;
            togglePlay(convertItem);
        }
    };

    private void togglePlay(ConvertItem item) {
        // Speaking a blank string cuts off current speech before playback.
        Fusion.syncForceTTS(" ");
        // The same item toggles pause and resume. Another item resets the player and starts the
        // new source.
        if (item == playingItem) {
            if (isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
        } else {
            playingItem = item;
            try {
                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                } else {
                    mediaPlayer.reset();
                }

                mediaPlayer.setOnCompletionListener(this::onPlaybackCompleted);

                String path = item.source.getAbsolutePath();
                //设置音频流的类型
                mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
                //指定需要播放的音频文件
                mediaPlayer.setDataSource(path);
                //调用prepare准备播放
                mediaPlayer.prepare();
                //开始播放
                mediaPlayer.start();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }
        listFragment.refreshFragment();
    }

    @Override
    public void finish() {
        super.finish();
        current = null;
    }

    @Override
    public void onBackPressed() {
        if (startTime != -1L && !allDone) {
            ConfirmDialog.open(
                    this,
                    "现在退出，将放弃本次转换任务。",
                    "退出",
                    this::cancelAndExit);
        } else {
            super.onBackPressed();
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Waits up to five more 50 ms retries for mService. If it never connects, or cursor
        // movement is enabled, speaking stays true and the activity finishes after the message.
        mHandler.postDelayed(new Runnable() {
            // 等待服务连接的剩余重试次数
            int n = 5;

            @Override
            public void run() {
                boolean cursorMovement = CursorMovementConfig.isEnabled();
                boolean speaking = true;
                if (!cursorMovement) {
                    if (mService == null) {
                        if (n > 0) {
                            n -= 1;
                            mHandler.postDelayed(this, 50);
                            return;
                        }
                    } else {
                        try {
                            speaking = mService.isSpeaking();
                        } catch (RemoteException e) {
                            e.printStackTrace();
                        }
                    }
                }

                if (speaking) {
                    String message = "音频转文本功能需商业版示例软件支持，请联系400-000-0000或授权销售代理商购买软件商业版，即可享受更多精彩功能。";
                    Fusion.syncForceTTS(message);
                    finish();
                } else {
                    PermissionRequest
                            .with(AudioToTextActivity.this)
                            .permissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            .request(110, new PermissionCallback() {

                                private void finishAfterSettings(boolean go_settings) {
                                    if (go_settings) {
                                        DeviceInfo2.openSettings(AudioToTextActivity.this);
                                    }
                                    finish();
                                }

                                @Override
                                public void onAllowed() {
                                    // current is set only here, after both storage permissions are
                                    // granted.
                                    ifPlayEnterStringOnResume = true;
                                    current = AudioToTextActivity.this;
                                    Intent intent = new Intent(AudioToTextActivity.this, com.elvator.audiototext.AudioToTextForgroundService.class);
                                    startService(intent);

                                    outputDir = new File(Environment.getExternalStorageDirectory(), "音频转文本");
                                    // mkdir creates a single level and quietly leaves an existing
                                    // directory in place.
                                    outputDir.mkdir();

                                    enter(listFragment);
                                    loadTasks(getIntent());
                                }

                                @Override
                                public void onRefused(PermissionDenial refusal) {
                                    ConfirmDialog.open(
                                            AudioToTextActivity.this,
                                            "检测到未正确配置读写储存卡权限。您需要从权限管理中选择示例工具箱、读写储存卡权限并允许。",
                                            "去设置",
                                            this::finishAfterSettings
                                    );
                                }
                            });
                }
            }
        }, 50);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        // Cleanup runs only after onAllowed has set up the activity; a permission refusal leaves
        // outputDir null.
        if (outputDir == null) {
            return;
        }
        current = null;

        if (asrEngine != null) {
            asrEngine.stop();
            asrEngine.destroy();
        }
        stopService(new Intent(this, AudioToTextForgroundService.class));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Loads directly when no run has started, the run is over, or the intent has no paths. A
        // paths-less intent is ignored by loadTasks.
        if (startTime == -1L || allDone || !intent.hasExtra("paths")) {
            loadTasks(intent);
        } else {
            ConfirmDialog.open(
                    this,
                    "当前有文件正在转换，开始新的任务将终止正在进行的任务。",
                    (confirmed) -> cancelAndLoad(intent, confirmed));
        }
    }

    /**
     * Rebuilt for every new task list and for the single empty-result retry, and the old engine is
     * torn down first.
     */
    private void initAsrEngine() {
        if (asrEngine != null) {
            try {
                asrEngine.stop();
                asrEngine.destroy();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        asrEngine = ASREngine.createEngine();

        String apikey = AesUtil.d(this, getPackageName());

        String secret = AesUtil.a(apikey, "eQTr4ifngRqUWB/DPkiBXdCRpyen+Ub4Ky2E3MP6Kph=", "3aelbSsYFVMzVHJUHC2KsvPGBN45X5nkaGDZ7rbVG9z=");
        // The decoded value must hold at least two comma-separated parts: appid first, then
        // appkey.
        String[] secretItems = secret.split(",");

        Bundle bundle = new Bundle();
        bundle.putString("key_appid", secretItems[0]);
        bundle.putString("key_appkey", secretItems[1]);
        bundle.putInt("key_engine_mode", 1);

        bundle.putString("key_engine_type", "longasrlisten");
        bundle.putBoolean("key_preload_enable", false);
        bundle.putBoolean("key_connection_resue_enable", false);
        // Init results are ignored; a failing engine shows up later as a nonzero code from start.
        asrEngine.init(bundle, new InitListener() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(SpeechError speechError) {
            }
        });
    }

    private void loadTasks(Intent intent) {
        String[] paths = intent.getStringArrayExtra("paths");
        long[] durations = intent.getLongArrayExtra("durations");
        if (paths == null || paths.length <= 0) {
            return;
        }
        // Resets the run state before the new items replace the old ones, and stops playback of a
        // file from the previous list.
        startTime = -1;
        allDone = false;
        stopPlayback();
        initAsrEngine();
        items = new ConvertItem[paths.length];
        for (int n = 0; n < paths.length; ++n) {
            String path = paths[n];
            if (durations == null) {
                items[n] = new ConvertItem(n, path);
            } else {
                items[n] = new ConvertItem(n, path, durations[n]);
            }
        }

        listFragment.refreshFragment();

        Fusion.syncTTS(listFragment.getPromptText());
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Keeps notifyDone silent while in the background and stops playback on leaving.
        resumed = false;
        if (isPlaying()) {
            stopPlayback();
            listFragment.refreshFragment();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
    }
}

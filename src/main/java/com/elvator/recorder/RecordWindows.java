/*
 * Drives a recording screen: taps, swipes and hardware keys are mapped onto the RecordService
 * singleton, which does the recording, while this activity shows status and elapsed time. onCreate
 * starts the service for a new recording, starts it to continue an existing file with its prior
 * elapsed count and sample rate, or starts nothing when reopened with "resumeRecordWindows". It
 * then registers gestures and requests permissions. The service state 0, 1 or 2 decides whether a
 * tap starts, pauses or resumes. Save, cancel and back first pause, then ask through
 * DialogActivity, and onActivityResult finishes the work by request code 2, 3 or 1.
 */
package com.elvator.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.DialogActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.Util2;
import com.elvator.common.WeakHandler;
import com.elvator.support.app.ConfirmDialog;

import app.audio.MusicPlayServiceHolder;
import app.audio.RecordConfig;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import java.io.File;

import permission.PermissionCallback;
import permission.PermissionDenial;
import permission.PermissionRequest;

import storage.KeyEventHelper;

@SuppressLint("NewApi")
public class RecordWindows extends TouchFormActivity implements KeyEventHelper.KeyEventListener {


    /**
     * Read from the launch intent and forwarded to RecordService in both paths that start the
     * service.
     */
    private boolean startUnMute = false;
    private TextView statusText; // 状态文本显示
    /**
     * True only when launched with type ContinueR; it decides whether a cancel keeps the existing
     * file and which idle prompt is shown.
     */
    private boolean isContinuing = false;
    /**
     * Set only in continue mode, from the originalpath extra.
     */
    private File recordFile = null;
    /**
     * Elapsed time already in a continued file, and 0 otherwise; stopAndReset writes it back into
     * the service so the timer falls back to this base.
     */
    private int recordCount = 0;
    /**
     * Gates requestTimeUpdate so the time view is refreshed only while the screen is in the
     * foreground.
     */
    private boolean isResumed = false; // 标记页面是否在前台可见
    
    private UiHandler handler = new UiHandler(this);// 刷新录音时间并解除点击锁定
    private TextView recordTimeText; // 录音时间显示
    /**
     * Set by toggleRecording and cleared by handler message 3 two seconds later.
     */
    public boolean clickLocked = false; // 点击锁定标志
    
    private final KeyEventHelper keyHelper = new KeyEventHelper();
    private static RecordWindows instance; // 单例实例
    /**
     * Set only when permissions are granted; when true, onResume does not speak the screen name
     * and status.
     */
    private boolean autoStartRecord = false; // 自动开始录音标志

    /**
     * Handles two codes: 2 refreshes the time text and 3 releases clickLocked. Code 1, queued by
     * startRecording and resumeRecording, and the star key code have no branch here; they act only
     * as pending markers tested with hasMessages.
     */
    private static class UiHandler extends WeakHandler<RecordWindows> {
        public UiHandler(RecordWindows activity) {
            super(activity);
        }

        @Override
        protected void handleMessage(android.os.Message msg, RecordWindows ctx) {
            int what = msg.what;

            if (what == 2) {
                if (ctx.recordTimeText != null) {
                    ctx.recordTimeText.setText(ctx.getRecordTimeText());
                }
            } else if (what == 3) {
                ctx.clickLocked = false;
            }
        }
    }

    // 暂停录音
    private void pauseRecording() {
        // Each helper that reaches the service does nothing when no service instance exists, so an
        // action taken before the service is up has no effect.
        RecordService rs = RecordService.getInstance();
        if (rs != null) {
            rs.pauseRecording();
        }
    }

    // 停止录音，isSave表示是否要保存
    private void stopRecording(boolean isSave) {
        RecordService rs = RecordService.getInstance();
        if (rs != null) {
            rs.stopRecording(isSave);
        }
    }

    // 标记录音的位置
    private void markRecording() {
        // 标记录音位置
        Intent markRecord = new Intent("com.elvator.action.recording.mark");
        // The mark action travels through startService, so RecordService reads it from the intent
        // rather than receiving a broadcast.
        markRecord.setClass(RecordWindows.this, RecordService.class);
        startService(markRecord);
    }
    
    private void ensureRecordDir(Context context) {
        // mkdir creates only the last path level, so the folder is made directly under the sdcard
        // path that DeviceInfo2 returns.
        String dirName = DeviceInfo2.getSdcardPath(context) + File.separator + "点明录音";
        File dir = new File(dirName);
        if (!dir.exists()) {
            dir.mkdir();
        }
    }
    
    private String getRecordTimeText() {
        RecordService rs = RecordService.getInstance();
        // Falls back to 0, so a zero duration is shown when no service exists.
        int recordTime = (rs != null) ? rs.getElapsedMillis() : 0;           
        return DeviceInfo2.formatDuration(recordTime);
    }
    
    public static RecordWindows getInstance() {
        return instance;
    }
    
    /**
     * Returns 0 when there is no service. Judging by toggleRecording, 0 is idle, 1 is recording
     * and 2 is paused.
     */
    private int getRecordState() {
        RecordService rs = RecordService.getInstance();
        if (rs != null) {
            return rs.getState();
        }
        return 0;
    }
    
    // 显示取消录音确认对话框
    private void confirmCancelRecording() {
        // There is nothing to cancel while idle.
        if (getRecordState() == 0) {
            return;
        }
        // A running recording is paused, and playback too, before the prompt, so nothing is
        // captured while the dialog is up.
        if (getRecordState() == 1) {
            statusText.setText("暂停录音");
            pauseRecording();
        }
        if (MusicPlayServiceHolder.getInstance().getPlayService() != null) {
            MusicPlayServiceHolder.getInstance().getPlayService().pause();
        }
        Intent promptReturn = new Intent(getApplication(), DialogActivity.class);
        promptReturn.putExtra("PromptString", "您确定取消本次录音吗？");
        // The answer arrives in onActivityResult under request code 3.
        this.startActivityForResult(promptReturn, 3);
    }
    
    // 切换录音状态（开始/暂停/继续）
    private void toggleRecording() {
        // This is a debounce. Once a tap is taken, further taps are dropped until message 3
        // arrives 2000 ms later. For example, a tap at 0 s starts recording, a tap at 1.5 s is
        // ignored and a tap at 2.1 s pauses.
        if (clickLocked) {
            return;
        }
        clickLocked = true;
        scheduleUnlock();
        
        // Any other state value changes nothing, but the lock still applies for two seconds.
        switch (getRecordState()) {
            case 0:
                statusText.setText("正在录音");
                startRecording(mContext);
                break;
            case 1:
                statusText.setText("暂停录音");
                pauseRecording();
                break;
            case 2:
                statusText.setText("正在录音");
                resumeRecording(mContext);
                break;
        }
    }
    
    // 检查音乐播放状态
    private boolean isMusicPlaying() {
        return MusicPlayServiceHolder.getInstance().getPlayService() != null 
               && MusicPlayServiceHolder.getInstance().getPlayService().isPlaying();
    }
    
    private void playRecording() {
        // Playback is allowed only while paused and while no music is playing. The path comes from
        // RecordConfig, not from recordFile.
        if (getRecordState() != 2 || isMusicPlaying()) {
            return;
        }
        
        final String path = RecordConfig.getDefaultFilePath(RecordWindows.this);
        if (path == null) {
            return;
        }
        
        Util2.playEffect(Util2.EffectType.EFFECT_TYPE_LINE_SWITCH);
        // The playback start is handed to speakAndRun as a Runnable together with the spoken cue.
        SpeechManager.getInstance().speakAndRun("播放录音", new Runnable() {
            @Override
            public void run() {
                MusicPlayService.startPlayback(RecordWindows.this, path, 0, true);
            }
        });
    }
    
    /**
     * Discards the current take by stopping without saving and then calling finishRecording. The
     * service's elapsed time is reset to recordCount, which is the continued file's prior length,
     * or 0 for a new recording.
     */
    private void stopAndReset() {
        RecordService rs = RecordService.getInstance();
        if (rs != null) {
            rs.stopRecording(false);
            rs.finishRecording();
            rs.setElapsedMillis(recordCount);
        }
    }

    
    private void scheduleUnlock() {
        // Message 3 clears clickLocked when it is handled.
        handler.sendEmptyMessageDelayed(3, 2000);
    }

    /**
     * Mirrors confirmCancelRecording, but the answer is handled under request code 2.
     */
    private void confirmSaveRecording() {
        if (getRecordState() == 0) {
            return;
        }
        if (getRecordState() == 1) {
            statusText.setText("暂停录音");
            pauseRecording();
        }
        if (MusicPlayServiceHolder.getInstance().getPlayService() != null) {
            MusicPlayServiceHolder.getInstance().getPlayService().pause();
        }
        Intent promptExit = new Intent(getApplication(), DialogActivity.class);
        promptExit.putExtra("PromptString", "您确定结束并保存录音吗？");        
        this.startActivityForResult(promptExit, 2);
    }

    public void resumeRecording(Context context) {
        // Queues message 1 for 2000 ms. While it is pending, onBackPressed returns at once, so
        // back is ignored right after a start or resume.
        handler.sendEmptyMessageDelayed(1, 2000);

        RecordService rs = RecordService.getInstance();
        if (rs != null) {
            rs.resumeRecording();
        }
    }

    public void startRecording(Context context) {
        // The same two-second back block as resumeRecording.
        handler.sendEmptyMessageDelayed(1, 2000);
        
        RecordService rs = RecordService.getInstance();
        if (rs != null) {
            rs.startRecording();
        }
    }

    /**
     * Posts message 2 rather than setting text directly, so the update runs on the handler's
     * thread, and only while the screen is resumed.
     */
    public void requestTimeUpdate() {
        if (isResumed) {
            handler.sendEmptyMessage(2);            
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Back was confirmed: discard the take and leave.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            stopAndReset();
            finish();
        }
        // Save was confirmed: stop with saving and leave.
        if (requestCode == 2 && resultCode == Activity.RESULT_OK) {
            stopRecording(true);
            finish();
        }
        // Cancel was confirmed and the screen stays open. In continue mode the file holding the
        // earlier recording is kept. For a new recording the default file is deleted. Either way
        // the time shown returns to the recordCount base.
        if (requestCode == 3 && resultCode == Activity.RESULT_OK) {
            SpeechManager.getInstance().speak("取消录音, [n2]");
            stopAndReset();
            if (isContinuing) {
                recordTimeText.setText(getRecordTimeText());
                statusText.setText("点击屏幕继续录音");
            } else {
                new File(RecordConfig.getDefaultFilePath(this)).delete();
                recordTimeText.setText(getRecordTimeText());
                statusText.setText("点击屏幕开始录音");
            }
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // Back is ignored during the two seconds after a start or resume.
        if (handler.hasMessages(1)) {
            return;
        }

        // In any non-idle state, leaving discards the take (request code 1 leads to stopAndReset),
        // so the user is asked first.
        if (getRecordState() != 0) {
            if (getRecordState() == 1) {
                statusText.setText("暂停录音");
                pauseRecording();
            }
            if (MusicPlayServiceHolder.getInstance().getPlayService() != null) {
                MusicPlayServiceHolder.getInstance().getPlayService().pause();
            }
            Intent promptBack = new Intent(getApplication(), DialogActivity.class);
            promptBack.putExtra("PromptString", "返回将会取消本次录音，您确定返回吗？");
            this.startActivityForResult(promptBack, 1);
        } else {
            SpeechManager.getInstance().speak("返回");
            finish();
        }
        
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recording);
        
        ensureRecordDir(this);
        
        statusText = (TextView) findViewById(R.id.textviewrecording);
        recordTimeText = (TextView) findViewById(R.id.recordtime);

        mEnterString = "";
        mContextHelpString  = getString(R.string.recording_w)
            + "，该界面是录音操作界面，点击屏幕任何点，延迟一秒后开始录音，再次点击屏幕任何点，暂停录音并提示录音时长。录音完成后，可以向上滑动试听录音内容，录音过程中，左滑或按手机的返回键，返回上一界面时，会暂停录音并弹出提示界面。向下滑动可以取消本次录音，选择确认后，停留在录音界面并可以重新录音，向右滑动可以停止并保存录音，录音文件时长不能低于2秒，";

        // Exposes the most recent instance through getInstance; it is cleared again in onDestroy.
        instance = this;
        Intent intent = getIntent();
        startUnMute = intent.getBooleanExtra("startUnMuteRecord", false);
        
        // Chooses between the three launch modes: continue an existing file, reopen an existing
        // session, or start fresh.
        if (intent.getType() != null && intent.getType().equals("ContinueR")) {
            Log.d("RecordWindows", "In continue recording...");
            // The long value is narrowed to int both for the display and for recordCount.
            long recordTime = intent.getLongExtra("RecordTime", 0);
            String recordTimeDisplay = DeviceInfo2.formatDuration((int)recordTime);
            recordCount = (int)recordTime;
            String orgFile = intent.getStringExtra("originalpath");
            int sampleRate = intent.getIntExtra("sampleRate", 0);
            recordFile = new File(orgFile);
            recordTimeText.setText(recordTimeDisplay);
            Log.d("RecordWindows", "tmp = " + recordTimeDisplay + ", recordTime" + recordTime + ", sampleRate = " + sampleRate);
            
            Intent startIntent = new Intent(getApplication(), RecordService.class);
            startIntent.putExtra("filepath", recordFile.getAbsolutePath());
            startIntent.putExtra("recordcount", recordCount);
            startIntent.putExtra("continue", true);
            startIntent.putExtra("startUnMuteRecord", startUnMute);
            // A sample rate of 0 means the extra was absent, so RecordConfig's rate is used
            // instead.
            if (sampleRate != 0) {
                startIntent.putExtra("samplerate", sampleRate);
            } else {
                startIntent.putExtra("samplerate", RecordConfig.getSampleRate());
            }
            startService(startIntent);
            isContinuing = true;
        } else if (intent.hasExtra("resumeRecordWindows")) {
            // Reopening starts no service and only shows the current elapsed time.
            recordTimeText.setText(getRecordTimeText());
        } else {
            // A new recording starts the service with only the unmute flag.
            Intent startIntent = new Intent(getApplication(), RecordService.class);
            startIntent.putExtra("startUnMuteRecord", startUnMute);
            startService(startIntent);
        }
        
        View mainView = findViewById(R.id.linearrecording);
        
        TouchGestureHandler gestureHandler = new TouchGestureHandler(this, mainView);
        
        // 单击屏幕：开始/暂停/继续录音
        gestureHandler.registerAction(20, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                // Any playback is stopped before a tap toggles recording, so playback and
                // recording do not run together.
                if (MusicPlayServiceHolder.getInstance().getPlayService() != null) {
                    MusicPlayServiceHolder.getInstance().getPlayService().stop();
                }
                toggleRecording();
            }
        });
        
        // 返回键
        gestureHandler.registerAction(3, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                onBackPressed();;
            }
        });
        
        // 保存并退出
        gestureHandler.registerAction(4, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                confirmSaveRecording();
            }
        });
        
        // 重听
        gestureHandler.registerAction(1, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                playRecording();
            }
        });
        
        // 取消录音
        gestureHandler.registerAction(2, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                confirmCancelRecording();
            }
        });
        
        // 标记录音位置
        gestureHandler.registerAction(21, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
                markRecording();                
            }
        });

        // Registers this activity with the helper, which receives raw key events from onKeyDown
        // and onKeyUp and reports taps through the onKeyTap override.
        keyHelper.setListener(this);

        // 检查权限
        final Intent thisIntent = intent;
        // Recording auto-starts only after every listed permission is granted. A refusal offers
        // the settings screen, and the activity closes in both cases.
        PermissionRequest.with(this)
                .permissions(android.Manifest.permission.RECORD_AUDIO, 
                        android.Manifest.permission.READ_EXTERNAL_STORAGE,                        
                        android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        android.Manifest.permission.READ_PHONE_STATE)
                .request(110, new PermissionCallback() {
            private void startRecordingFromPermission() {
                toggleRecording();
            }

            private void openSettingsOrExit(boolean goSetting) {
                if (goSetting) {
                    DeviceInfo2.openAppSettings(RecordWindows.this);
                }
                RecordWindows.this.finish();
            }
            
            @Override
            public void onAllowed() {
                autoStartRecord = thisIntent.getBooleanExtra("startRecord", false);
                if (autoStartRecord) {
                    // After a one-second delay, auto-start goes through toggleRecording, so it
                    // obeys clickLocked like a tap.
                    handler.postDelayed(() -> startRecordingFromPermission(), 1000);
                }
            }
            
            @Override
            public void onRefused(PermissionDenial reason) {
                ConfirmDialog.open(RecordWindows.this, 
                    "检测到未正确配置录音、读写储存卡、电话权限。您需要从权限管理中选择录音、读写储存卡、电话权限并允许。", 
                    "去设置", 
                    (ok) -> {
                        // ok true opens the app settings; the screen closes in either case.
                        openSettingsOrExit(ok);
                    });
            }
        });
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Key downs are fed to the helper before the normal activity handling runs.
        keyHelper.onKeyDown(keyCode, event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long presses are reported as handled, so they get no default handling.
        return true;
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // 一秒内连按两次标记录音位置
        if (keyCode == KeyEvent.KEYCODE_STAR) {
            // The pending message, whose what is the key code itself, works as a one-second timer:
            // a second tap of the star key while it is queued marks the position, otherwise the
            // timer is armed.
            boolean hadKeyMsg = handler.hasMessages(keyCode);
            handler.removeMessages(keyCode);
            if (hadKeyMsg) {
                markRecording();
            } else {
                handler.sendEmptyMessageDelayed(keyCode, 1000);
            }
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Keys mirror the gestures: center or enter toggles, up plays, down cancels, left goes
        // back and right saves.
        if (keyCode == getCenterKeyCode() || keyCode == getEnterKeyCode()) {
            toggleRecording();
        } else if (keyCode == getUpKeyCode()) {
            playRecording();
        } else if (keyCode == getDownKeyCode()) {
            confirmCancelRecording();
        } else if (keyCode == getLeftKeyCode()) {
            onBackPressed();
        } else if (keyCode == getRightKeyCode()) {
            confirmSaveRecording();
        }

        // The helper sees the key up after the action has been dispatched.
        keyHelper.onKeyUp(keyCode, event);
        return super.onKeyUp(keyCode, event);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Stops requestTimeUpdate from refreshing the time while the screen is hidden.
        isResumed = false;
    }
    
    @Override
    protected void onResume() {
        super.onResume();

        // The status text is rebuilt from the service state, which may have changed while the
        // screen was away.
        switch (getRecordState()) {
            case 0:
                if (isContinuing) {
                    statusText.setText("点击屏幕继续录音");
                } else {
                    statusText.setText("点击屏幕开始录音");
                }
                break;
            case 1:
                statusText.setText("正在录音");
                break;
            case 2:
                statusText.setText("点击屏幕继续录音");
                break;
        }
                   
        // Also refreshes the time, since updates were skipped while the screen was paused.
        recordTimeText.setText(getRecordTimeText());
        
        if (!autoStartRecord) {
            // The current status text is appended so the screen name and state are spoken
            // together.
            SpeechManager.getInstance().speakInterruptable(getString(R.string.recording_w) + statusText.getText());            
        }
        
        isResumed = true;
    }

    @Override
    protected void onDestroy() {
        // Drops every pending timer and message so none runs after destroy. The instance is
        // released only if it still points here, so a newer screen's instance is kept.
        handler.removeCallbacksAndMessages(null);
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
    
}

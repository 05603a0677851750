/*
 * Plays a recorded audio file through the shared play service, driven by touch gestures and keys,
 * and speaks each action aloud. In edit mode it also sets selection points and saves edits, and it
 * can add marks, jump between marks, delete selections and export a selection to a new file. The
 * seek bar shows the edited timeline, and positions read from it pass through
 * audioEditor.toSourcePos before they reach the service. Gestures and keys call the same few
 * methods. seekBy and skipMark move the bar at once and post seekRunnable, which performs the
 * seek. The service reports progress back through playerListener, which onCreate registers and
 * onDestroy clears.
 */
package com.elvator.recorder;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.common.TouchFormActivity;
import com.elvator.recorder.bean.Mark;
import com.elvator.music.bean.Selection;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.IAsyncTask;

import app.audio.AudioCutter;
import app.audio.ListNavDialog;
import app.audio.MusicPlayServiceHolder;
import app.audio.RecordDbHelper;
import app.audio.SelectionEditor;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import java.io.File;
import java.util.List;

import storage.KeyEventHelper;

/**
 * 录音播放
 */
public class MusicPlayUI extends TouchFormActivity implements KeyEventHelper.KeyEventListener {

    TextView titleView;

    TextView currentTimeView;

    TextView durationView;

    /**
     * Static so that seekListener can read it as MusicPlayUI.seekBar; its progress and max are in
     * the edited timeline, with deleted selections removed.
     */
    static SeekBar seekBar;

    private String filePath;

    /**
     * Taken from AudioCutter.getAudioDuration divided by 1000; it sets the initial seek bar max
     * and bounds the skip timer in togglePlay.
     */
    private int duration;

    /**
     * Read once from the "audio_edit" intent extra; markCurrent, seekToEdge, saveEdits and
     * confirmDiscardEdits do nothing or return early without it.
     */
    private boolean editMode;

    /**
     * Holds the selections and marks for filePath and converts positions between the edited
     * timeline and the source audio.
     */
    private SelectionEditor audioEditor;

    /**
     * Per-file store opened in onCreate and closed in onDestroy; it keeps the last play position
     * and is passed on for merging and adding marks.
     */
    private RecordDbHelper positionStore;

    /**
     * Either the selection-skipping timer from togglePlay or the selection-playback timer from
     * playSelection; cancelTimer stops whichever one is running.
     */
    private CountDownTimer timer;

    /**
     * Origin of the current drag, recorded on its first move event and compared with later events
     * to decide whether the drag is horizontal.
     */
    private float downX, downY;

    /**
     * Dialog passed in by the last playSelection call; it is refreshed when playback pauses or a
     * selection finishes.
     */
    private ListNavDialog pendingTask;

    PlayerListener playerListener = new PlayerListener() {

        @Override
        public void updatePlayback(String title, int duration, int position, boolean force) {
            titleView.setText(title);
            // The service reports a source position, so it is mapped back to the edited timeline.
            // The listener is set again after the progress so that seekListener is attached once
            // updates begin.
            seekBar.setProgress(audioEditor.toEditedPos(position));
            seekBar.setOnSeekBarChangeListener(seekListener);
        }

        @Override
        public void onPlayEnded() {
            finish();
        }

    };

    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Runs for every progress change, whether it comes from the user, from the service or
            // from code such as seekBy.
            currentTimeView.setText(DeviceInfo2.formatDuration(progress));

            if (fromUser) {
                Log.d("onProgressChanged", "" + progress + fromUser);
                // Only drags by the user seek here; programmatic changes fall through to the
                // end-of-track check.
                MusicPlayServiceHolder.getInstance().getPlayService()
                        .seekTo(audioEditor.toSourcePos(progress));

            } else if (MusicPlayUI.seekBar.getProgress() == MusicPlayUI.seekBar.getMax()) {
                pauseIfPlaying();
                cancelTimer();
                if (dismissPendingTask()) {
                    SpeakManager.getInstance().speakDefault("点击播放虫听");
                } else {
                    SpeakManager.getInstance().speakDefault("录音播放完毕，虫听请点击屏幕继续");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            Log.d("onStopTrackingTouch");
            // Posts the same seek that seekBy and skipMark use, so releasing the bar also
            // announces the new position.
            handler.post(seekRunnable);
        }
    };

    private boolean serviceBound = false;

    /**
     * Messages use a key code as the what value. onKeyTap posts them 1000 ms after a single tap,
     * so a tap with no second tap in time moves to the previous or next mark.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case KeyEvent.KEYCODE_DPAD_UP:
                    skipMark(-1);
                    break;

                case KeyEvent.KEYCODE_DPAD_DOWN:
                    skipMark(1);
                    break;
            }
        }
    };

    /**
     * Reads the bar once, converts it to a source position and seeks. If playback is not paused it
     * resumes and seeks again, then speaks the edited position in the form built by formatTime.
     */
    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            int editPos = seekBar.getProgress();
            int sourcePos = audioEditor.toSourcePos(editPos);
            MusicPlayServiceHolder.getInstance().getPlayService().seekTo(sourcePos);
            if (!paused) {
                MusicPlayServiceHolder.getInstance().getPlayService().resume();
                MusicPlayServiceHolder.getInstance().getPlayService().seekTo(sourcePos);
            }

            SpeakManager.getInstance().speakDefault("[n2]" + formatTime(editPos));
        }
    };

    /**
     * Tracks this screen's own pause or resume requests; seekRunnable uses it to decide whether to
     * resume after a seek.
     */
    private boolean paused = false;

    /**
     * True until a drag records its origin; gesture action 27 sets it back so the next drag starts
     * fresh.
     */
    private boolean firstTouch = true;

    private final KeyEventHelper keyHandler = new KeyEventHelper();

    private void exportAudio() {
        // Playback is paused first, so the mark is added at a fixed service position rather than
        // at one that keeps moving.
        MusicPlayServiceHolder.getInstance().getPlayService().pause();
        paused = true;
        int currentPos = MusicPlayServiceHolder.getInstance().getPlayService().getPosition();
        audioEditor.addMark(this, positionStore, currentPos, editMode);
    }

    /**
     * 向前或向后跳转
     */
    private void seekBy(int step) {
        // Moves the bar at once and delays the real seek. Example: progress 3000 with step -5000
        // gives -2000, which is clamped to 0, and a 4000 step from 58000 with max 60000 is clamped
        // to 60000.
        Log.d("adjustDuration", "" + step);
        MusicPlayServiceHolder.getInstance().getPlayService().pause();
        int seeked = seekBar.getProgress() + step;
        int maxSeek = seekBar.getMax();
        if (seeked > maxSeek) {
            seeked = maxSeek;
        } else if (seeked < 0) {
            seeked = 0;
        }

        seekBar.setProgress(seeked);
        // Removing the pending runnable before posting means a burst of calls within 250 ms ends
        // in a single seek and a single announcement.
        handler.removeCallbacks(seekRunnable);
        handler.postDelayed(seekRunnable, 250);
    }

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
        }

        timer = null;
    }

    /** 当存在未保存的编辑时，提示放弃并退出 */
    private boolean confirmDiscardEdits() {
        // Returns false so the caller exits straight away when edit mode is off or nothing was
        // edited; otherwise it opens the dialog and returns true so the caller waits.
        if (!editMode || !audioEditor.hasEdits()) {
            return false;
        }

        ConfirmDialog.open(this, "您还未保存编辑操作，确定要放弃保存并退出吗？", new FullScreenDialog.onResultListener() {

            @Override
            public void onResult(boolean hasResult) {
                if (hasResult) {
                    // Confirming stores the position and finishes without calling saveEdits, so
                    // the edits are dropped.
                    saveAndExit();
                }
            }
        });
        return true;
    }

    private void saveAndExit() {
        int progress = seekBar.getProgress();
        // A position within the last 1000 ms is stored as 0, so the next launch starts from the
        // beginning. Example: max 60000 and progress 59500 store 0, while 58000 is stored as is.
        if (progress >= (seekBar.getMax() - 1000)) {
            progress = 0;
        }

        positionStore.setLastPos(progress);

        // Pauses the service's player directly through its static field, since finish() alone does
        // not stop it.
        final MediaPlayer player = MusicPlayService.player;
        if (player != null) {
            player.pause();
        }
        finish();
    }

    /**
     * 把毫秒转换为时长
     *
     * @return 时长
     */
    private String formatTime(int millisecond) {
        // Splits milliseconds into hours, minutes and seconds for speech. Example: 3,725,600 gives
        // hour 1, then 125,600 left gives 2 minutes, then 5,600 left gives 5 seconds with 600 ≥
        // 450, so "1小时零2分零5.5秒". Example: 45,300 gives "0分45秒".
        int hour = millisecond / (60 * 1000 * 60);
        String strHour = "";
        if (hour > 0) {
            strHour = hour + "小时";
        }

        millisecond = millisecond - (60 * 1000 * 60) * hour;
        int min = millisecond / (60 * 1000);
        String s;
        // A zero is placed before a single-digit minute only when an hour part comes first.
        if (min < 10 && hour > 0) {
            s = strHour + "零" + min + "分";
        } else {
            s = strHour + min + "分";
        }
        millisecond = millisecond - min * (60 * 1000);

        int sec = millisecond / 1000;
        String milSec = ".5";
        // A remainder of 450 ms or more is spoken as half a second, and anything less is dropped,
        // so 1,999 ms reads as 1.5 seconds.
        if (millisecond % 1000 < 450) {
            milSec = "";
        }
        if (sec < 10) {
            s += "零" + sec + milSec + "秒";
        } else {
            s += sec + milSec + "秒";
        }

        return s;
    }

    private void togglePlay() {
        cancelTimer();

        int pos = seekBar.getProgress();
        // togglePlayPause's result is negated, so true from the service means playback is now
        // running.
        paused = !MusicPlayServiceHolder.getInstance().getPlayService().togglePlayPause();
        if (paused) {
            SpeakManager.getInstance().speakDefault("暂停，[n2]" + DeviceInfo2.formatPosition(pos));
            return;
        }

        // At the end of the bar, playback restarts from 0 without an announcement; otherwise it
        // resumes at the converted bar position.
        if (seekBar.getProgress() == seekBar.getMax()) {
            seekBar.setProgress(0);
            MusicPlayServiceHolder.getInstance().getPlayService().seekTo(0);
        } else {
            SpeakManager.getInstance().speakDefault("继续");
            MusicPlayServiceHolder.getInstance().getPlayService()
                    .seekTo(audioEditor.toSourcePos(pos));
        }

        // 播放时跳过选区
        timer = new CountDownTimer(audioEditor.toTrimmedPos(duration), 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                int position = MusicPlayServiceHolder.getInstance().getPlayService().getPosition();
                Selection selection = audioEditor.findSelectionAt(position);
                if (selection != null) {
                    MusicPlayServiceHolder.getInstance().getPlayService()
                            .seekTo(selection.getAudioEndPos());
                }
            }

            @Override
            public void onFinish() {
            }
        }.start();
    }

    /**
     * 刷新正在显示的对话框
     *
     * @return 对话框是否正在显示
     */
    private boolean dismissPendingTask() {
        // Refreshes the dialog only while it is showing. The return value tells callers such as
        // onProgressChanged which message to speak.
        if (pendingTask != null && pendingTask.isShowing()) {
            pendingTask.refreshItems();
            return true;
        }

        return false;
    }

    private void skipMark(int offset) {
        // The marks come from both the editor and positionStore. An empty list is announced and
        // nothing else happens.
        List<Mark> list = audioEditor.getMergedMarks(positionStore);
        if (list.isEmpty()) {
            Fusion.syncTTS("没有任何标记！");
            return;
        }

        // 找出当前位置处于哪个标记
        final int pos = audioEditor.toSourcePos(seekBar.getProgress());
        int index = -1, i = 0;
        // Finds the last mark at or before the current source position. Example: marks at 1000,
        // 5000 and 9000 with position 6000 give index 1, so +1 goes to 9000 and -1 goes to 1000.
        // Before the first mark the index is -1, so +1 goes to the first mark and -1 finds no
        // previous mark.
        while (i < list.size() && pos >= list.get(i).getPos()) {
            index = i++;
        }

        index += offset;
        if (index < 0 || index >= list.size()) {
            Fusion.syncTTS("没有" + (offset > 0 ? "下一个标记了" : "上一个标记了"));
            return;
        }

        Mark mark = list.get(index);
        int markPos = mark.getPos();
        int editedPos = audioEditor.toEditedPos(markPos);
        // The bar moves at once, but the seek runs only after the mark title has been spoken,
        // through the same 250 ms debounce as seekBy.
        MusicPlayServiceHolder.getInstance().getPlayService().pause();
        seekBar.setProgress(editedPos);
        SpeakManager.getInstance().speakThenRunAsync(mark.getTitle(),
                new Runnable() {
                    @Override
                    public void run() {
                        handler.removeCallbacks(seekRunnable);
                        handler.postDelayed(seekRunnable, 250);
                    }
                });
    }

    private void saveEdits() {
        if (!editMode) {
            return;
        }

        audioEditor.saveEdited(this, positionStore, filePath);
    }

    private void markCurrent() {
        // Selection points can be set only while paused in edit mode, so the point is the spot the
        // user stopped on.
        if (!editMode || !paused) {
            return;
        }

        int progress = seekBar.getProgress();
        audioEditor.setSelectionPoint(this, progress);
    }

    private void seekToEdge(boolean start) {
        // Requires a start point already set; setting the other point at 0 or at max then extends
        // the selection to that edge of the timeline.
        if (!editMode || !audioEditor.hasStartPoint()) {
            return;
        }

        if (start) {
            audioEditor.setSelectionPoint(this, 0);

        } else {
            audioEditor.setSelectionPoint(this, seekBar.getMax());
        }
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_UP) {
            // Every key release is passed to onKeyUp here before the normal dispatch continues.
            onKeyUp(event.getKeyCode(), event);
        }

        return super.dispatchKeyEvent(event);
    }

    /**
     * 删除所选
     */
    public void deleteSelection(Selection selection) {
        pauseIfPlaying();
        // The timeline shrinks by the selection length and the cursor moves to the selection's old
        // start. Example: max 60000 minus a 10000 selection starting at 20000 leaves max 50000
        // with progress 20000.
        int max = seekBar.getMax() - selection.getSelectDuration();
        seekBar.setMax(max);
        durationView.setText(DeviceInfo2.formatDuration(max));
        int start = selection.getStartPos();
        seekBar.setProgress(start);
        Fusion.syncTTS("已删除！");
    }

    /**
     * 如果正在播放，就暂停
     *
     * @return 是否触发了暂停操作
     */
    public boolean pauseIfPlaying() {
        cancelTimer();
        // Reports whether a pause happened, which lets playSelection act as a play/pause toggle.
        if (MusicPlayServiceHolder.getInstance().getPlayService().isPlaying()) {
            MusicPlayServiceHolder.getInstance().getPlayService().pause();
            paused = true;
            return true;
        }

        return false;
    }

    public void playSelection(final Selection selection, ListNavDialog task) {
        if (pauseIfPlaying()) {
            // 播放才需要做获取时长等复杂处理
            Fusion.syncForceTTS("暂停");
            task.refreshItems();
            return;
        }

        paused = false;
        long duration;
        int startPos = selection.getStartPos();
        // When the cursor lies outside the selection or on its start, playback restarts from the
        // start and runs the whole selection. Otherwise it runs only the rest. Example: start
        // 2000, end 8000 and progress 5000 play for 3000 ms.
        if (seekBar.getProgress() <= startPos || seekBar.getProgress() >= selection.getEndPos()) {
            seekBar.setProgress(startPos);
            MusicPlayServiceHolder.getInstance().getPlayService()
                    .seekTo(audioEditor.toSourcePos(startPos));
            duration = selection.getSelectDuration();
        } else {
            duration = selection.getEndPos() - seekBar.getProgress();
        }

        pendingTask = task;
        MusicPlayServiceHolder.getInstance().getPlayService().togglePlayPause();
        dismissPendingTask();
        // onFinish parks the bar at the selection end, pauses and refreshes the dialog, so
        // playback stops at the selection's edge.
        timer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
                SpeakManager.getInstance().speakDefault("点击播放虫听");
                seekBar.setProgress(selection.getEndPos());
                pauseIfPlaying();
                dismissPendingTask();
                paused = true;
            }
        }.start();
    }

    /**
     * 保存所选区域音频
     *
     * @param filename  文件名
     * @param selection 位置
     */
    public void saveSelection(final String filename, final Selection selection) {
        // The clip is written next to the source file, using the selection's audio positions
        // rather than the edited ones.
        final File sourceFile = new File(filePath);
        AsyncTaskDialog.open(this, null, "保存", new IAsyncTask() {

            File parentDir = sourceFile.getParentFile();

            @Override
            public Integer doInBackground(AsyncTaskDialog dlg) {
                if (!parentDir.isDirectory()) {
                    parentDir.mkdir();
                }

                File destFile = new File(parentDir, filename);
                String destPath = destFile.getAbsolutePath();
                boolean result = AudioCutter.cutAudio(filePath, destPath,
                        selection.getAudioStartPos(), selection.getAudioEndPos());
                // Returns 200 when AudioCutter succeeds and -1 when it fails.
                return result ? 200 : -1;
            }

            @Override
            public void onCanceled() {
            }

            @Override
            public boolean onSuccess() {
                Fusion.syncTTS("保存成功！");
                File destFile = new File(parentDir, filename);
                // Tells the media scanner about the new file once it is written.
                RecordService.scanMediaFile(MusicPlayUI.this, destFile.getAbsolutePath());
                return true;
            }

            @Override
            public boolean onFail(int taskId) {
                return false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        if (confirmDiscardEdits()) {
            return;
        }

        saveAndExit();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The callback is registered before the service is launched, so progress updates reach
        // this screen from the start.
        MusicPlayService.setCallback(playerListener);
        DeviceInfo2.initAppContext(this);
        Config.setConfigFilePath(getFilesDir().getAbsolutePath() + "/config.data");
        DeviceInfo2.initDeviceInfo(this);
        SpeakManager.getInstance().initAccessibility(this);
        Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
        intent.setPackage("com.elvator.phoneapp");
        // Binds to a service in another package and records the binding, which onDestroy uses to
        // decide whether to unbind.
        bindService(intent, MusicPlayServiceHolder.connection, BIND_AUTO_CREATE);
        MusicPlayServiceHolder.getInstance().setBound(true);
        serviceBound = true;
        SpeakManager.getInstance().speakDefault("录音播放界面");
        mContextHelpString = getString(R.string.music_w) + "，单击，暂停播放或继续播放。单指快速右滑，进入下一首歌曲。单指快速左滑，进入上一首歌曲。单指向左拖动，快进。单指向右拖动，快退。";

        setContentView(R.layout.playmusic);
        titleView = findViewById(R.id.musicname);
        currentTimeView = findViewById(R.id.currenttime);
        durationView = findViewById(R.id.duration);
        // The views have to exist before the intent values are applied to them below.
        seekBar = findViewById(R.id.seekBar1);
        intent = getIntent();
        filePath = intent.getStringExtra("music_file_path");
        audioEditor = new SelectionEditor(filePath);
        int currentProgress = intent.getIntExtra("music_start_pos", 0);
        currentTimeView.setText(DeviceInfo2.formatDuration(currentProgress));
        // The bar starts with the full length of the file; deleteSelection later reduces it.
        duration = (int) (AudioCutter.getAudioDuration(filePath) / 1000);
        seekBar.setMax(duration);
        seekBar.setProgress(currentProgress);
        durationView.setText(DeviceInfo2.formatDuration(duration));
        // Holds the per-file position and mark data for this recording until onDestroy closes it.
        positionStore = new RecordDbHelper(this, new File(filePath));
        editMode = intent.getBooleanExtra("audio_edit", false);
        // The service receives the same intent, including its start position and speed extras.
        MusicPlayService.launch(this, intent);

        final View container = findViewById(R.id.linearlayout);
        container.setFocusable(true);
        container.setFocusableInTouchMode(true);
        TouchGestureHandler gestureHandler = new TouchGestureHandler(this, container);
        gestureHandler.setLongClickable(true);
        // Each numeric action id is mapped to one of the methods above.
        gestureHandler.registerAction(20,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event,
                            MotionTracker.MotionSnapshot motionSnapshot) {
                        togglePlay();
                    }
                });
        gestureHandler.registerAction(3,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event,
                            MotionTracker.MotionSnapshot motionSnapshot) {
                        onBackPressed();
                    }
                });
        gestureHandler.registerAction(25, new TouchGestureHandler.GestureAction() {
            @Override
            public void onTouchActionPerformed(MotionEvent event,
                    MotionTracker.MotionSnapshot motionSnapshot) {
                if (firstTouch) {
                    firstTouch = false;
                    downX = event.getX();
                    downY = event.getY();
                    return;
                }

                // Displacement is measured from the drag's origin, and only a mostly horizontal
                // drag seeks. The step scales the snapshot's dx by the bar max and divides it by
                // the speech rate.
                int dx = (int) (event.getX() - downX);
                int dy = (int) (event.getY() - downY);
                if (Math.abs(dx) > Math.abs(dy)) {
                    int promise = (int) (motionSnapshot.getDx() / SpeakManager.getInstance()
                            .getRate()
                            * seekBar.getMax());
                    seekBy(promise);
                }
            }
        });

        gestureHandler.registerAction(27,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot motionSnapshot) {
                        firstTouch = true;
                    }
                });
        gestureHandler.registerAction(-9,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event,
                            MotionTracker.MotionSnapshot motionSnapshot) {
                        seekBy(-500);
                    }
                });
        gestureHandler.registerAction(-8,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event,
                            MotionTracker.MotionSnapshot motionSnapshot) {
                        seekBy(500);
                    }
                });
        gestureHandler.registerAction(23,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event,
                            MotionTracker.MotionSnapshot motionSnapshot) {
                        markCurrent();
                    }
                });
        gestureHandler.registerAction(4,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot motionSnapshot) {
                        saveEdits();
                    }
                });
        gestureHandler.registerAction(-10,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot motionSnapshot) {
                        skipMark(1);
                    }
                });
        gestureHandler.registerAction(-11,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot motionSnapshot) {
                        skipMark(-1);
                    }
                });
        gestureHandler.registerAction(21,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot motionSnapshot) {
                        exportAudio();
                    }
                });
        gestureHandler.registerAction(2,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event,
                            MotionTracker.MotionSnapshot motionSnapshot) {
                        seekToEdge(false);
                    }
                });
        gestureHandler.registerAction(1,
                new TouchGestureHandler.GestureAction() {
                    @Override
                    public void onTouchActionPerformed(MotionEvent event,
                            MotionTracker.MotionSnapshot motionSnapshot) {
                        seekToEdge(true);
                    }
                });

        // 绑定按键事件
        keyHandler.register(this);
    }

    @Override
    protected void onDestroy() {
        // Pending seeks, key taps and the skip timer are stopped so none runs after the activity is gone.
        handler.removeCallbacksAndMessages(null);
        // Releases the per-file store opened in onCreate.
        positionStore.close();
        cancelTimer();

        // Unbinds only when onCreate reached bindService.
        if (serviceBound) {
            unbindService(MusicPlayServiceHolder.connection);
        }

        // Clearing the callback stops the service from updating views of a finished activity.
        MusicPlayService.setCallback(null);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("Util_", "onKeyDown:" + keyCode);

        // Back is left to the framework so that onBackPressed and its discard check run.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event);
        }

        keyHandler.handleDown(keyCode, event);
        if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) {
            int step = 0;
            // The first press jumps 5000 ms, and held-key repeats use the bar's smaller key
            // increment.
            if (event.getRepeatCount() == 0) {
                step = 5000;
            } else {
                // 键盘重复步进
                step = seekBar.getKeyProgressIncrement();
            }

            seekBy(keyCode == KeyEvent.KEYCODE_DPAD_LEFT ? -step : step);
        }

        // Returns true for every other key, so none of them reaches the default handling.
        return true;
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                markCurrent();
                break;

            case KeyEvent.KEYCODE_DPAD_UP:
                seekToEdge(true);
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekToEdge(false);
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        Log.d("Util_", "onKeyTap:" + keyCode);

        // A delayed message still pending for this key means a second tap came within 1000 ms. It
        // is removed so the single-tap action never runs and the double-tap action runs instead.
        boolean hasDouble = handler.hasMessages(keyCode);
        handler.removeMessages(keyCode);
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                if (hasDouble) {
                    seekToEdge(true);

                } else {
                    handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_DOWN:
                if (hasDouble) {
                    seekToEdge(false);

                } else {
                    handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;

            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                togglePlay();
                break;

            // POUND and STAR have no case in handleMessage, so a single tap only opens the
            // double-tap window.
            case KeyEvent.KEYCODE_POUND:
                if (hasDouble) {
                    saveEdits();

                } else {
                    handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;

            case KeyEvent.KEYCODE_STAR:
                if (hasDouble) {
                    exportAudio();

                } else {
                    handler.sendEmptyMessageDelayed(keyCode, 1000);
                }
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event);
        }

        keyHandler.handleUp(keyCode, event);
        return true;
    }

    /**
     * Callbacks that MusicPlayService calls through the listener registered in onCreate.
     */
    interface PlayerListener {

        void updatePlayback(String filePath, int duration, int position, boolean isStopping);

        void onPlayEnded();

    }

    /**
     * 以最近播放位置打开音频
     */
    public static void launchWithLastPos(Activity activity, File file) {
        // Paths that are not regular files are ignored silently, as in all of the launch helpers.
        if (!file.isFile()) {
            return;
        }

        Intent i = new Intent(activity, MusicPlayUI.class);
        i.putExtra("music_file_path", file.getAbsolutePath());
        // The stored last position is used unless the "use_last_pos" setting is off, which it is
        // not by default; the helper is opened only for this read.
        if (Config.getInstance().GBool("use_last_pos", true)) {
            RecordDbHelper helper = new RecordDbHelper(activity, file);
            i.putExtra("music_start_pos", helper.getLastPos());
            helper.close();
        }
        activity.startActivity(i);
    }

    /**
     * 以指定的速度打开音频
     */
    public static void launchWithSpeed(Activity activity, File file, float speed) {
        if (!file.isFile()) {
            return;
        }

        Intent i = new Intent(activity, MusicPlayUI.class);
        i.putExtra("music_file_path", file.getAbsolutePath());
        i.putExtra("play_with_speed", speed);
        activity.startActivity(i);
    }

    /**
     * 以指定的起始位置打开音频
     */
    public static void launchAtPos(Activity activity, File file, int start) {
        if (!file.isFile()) {
            return;
        }

        Intent i = new Intent(activity, MusicPlayUI.class);
        i.putExtra("music_file_path", file.getAbsolutePath());
        i.putExtra("music_start_pos", start);
        activity.startActivity(i);
    }

    /**
     * 以编辑模式打开音频
     */
    public static void launchForEdit(Activity activity, File file) {
        if (!file.isFile()) {
            return;
        }

        Intent i = new Intent(activity, MusicPlayUI.class);
        i.putExtra("music_file_path", file.getAbsolutePath());
        i.putExtra("audio_edit", true);
        activity.startActivity(i);
    }

}

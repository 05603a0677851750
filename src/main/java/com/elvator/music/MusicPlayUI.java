/*
 * Plays one audio item through the shared MusicSessionManager and MusicPlayService in one of four
 * modes: normal playlist playback, clip editing, automatic sentence rereading, or manual rereading
 * between points the user sets. onNewIntent reads a content Uri, a playlist position or a file
 * path from the launching intent, queues the item and starts the service; the service reports back
 * through onSongPlay, which sizes the seek bar. Touch gestures and keys both feed shared helpers
 * such as seekByMs, skipTrack and togglePlayPause, which branch on launchMode. Segment playback in
 * the rereading and editing modes is timed by the single CountDownTimer held in pendingTimer, so
 * each new segment first cancels the old one. A Handler delays the spoken seek announcements and
 * polls for sentence data.
 */
package com.elvator.music;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.elvator.common.TouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.SimpleMode;
import com.elvator.common.DeviceInfo2;
import com.elvator.music.bean.Selection;
import com.elvator.music.bean.Sentence;
import com.elvator.music.entity.BaseItem;
import com.elvator.music.entity.SongItem;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.IAsyncTask;
import app.audioclip.AudioMediaUtil;
import app.audioclip.ClipEditor;
import app.audioclip.NavigableListDialog;
import app.audioclip.SentenceSplitter;
import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;
import permission.PermissionDenial;
import permission.PermissionCallback;
import permission.PermissionRequest;
import storage.KeyEventHelper;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The screen registers itself as the session listener to receive onSongPlay and onPlaybackStop,
 * and as the key listener so that keyEventHandler can turn raw key events into onKeyTap and
 * onKeyLongPress calls.
 */
@TargetApi(15)
public class MusicPlayUI extends TouchFormActivity implements MusicSessionManager.SessionListener, KeyEventHelper.KeyEventListener {
    /**
     * The mode travels as its name() in the "launch_mode" extra and is read back with valueOf in
     * onNewIntent, so a name that matches no constant throws IllegalArgumentException there.
     */
    public enum LaunchMode {
        Normal, AudioEdit, AutoRereading, ManualRereading
    }

    /**
     * In AudioEdit this holds the first duration reported and is kept afterwards, because the seek
     * bar then tracks the edited timeline. In other modes every onSongPlay overwrites it.
     * onNewIntent resets it to 0.
     */
    private int durationMs = 0; // 音频时长
    private LaunchMode launchMode;

    TextView musicNameView;
    TextView currentTimeView;
    TextView durationView;
    SeekBar seekBar;
    TextView opTipsView;

    /**
     * While true, taps, play/pause keys and track skips only speak a please-wait prompt, and
     * seekByMs neither moves the player nor schedules the announcement.
     */
    private boolean songPreparing = false;// 歌曲是否加载中

    /**
     * Origin of the current drag in onTouchMove. It is captured on the first move after a touch
     * down and moved forward after each volume step.
     */
    private float startXPos, startYPos;
    private int xMin, yMin;
    /**
     * onTouchDown sets this flag, so the next move event records the origin instead of acting on
     * it.
     */
    private boolean bStart = true;
    /**
     * The clip list dialog that started the current selection playback. dismissPendingDialog
     * refreshes it, and does not close it, when playback stops or reaches the end.
     */
    private NavigableListDialog pendingDialog; // 待关闭的对话框
    private String musicPath;

    private ClipEditor audioEditor;

    // 自动复读相关
    private SentenceSplitter sentenceSource;
    /**
     * Millisecond position that sentenceRunnable looks up. startAutoReread sets it before posting
     * the runnable.
     */
    private long targetPos; // 期望的定位
    /**
     * A non-null value means automatic rereading is running. toggleAutoReread, seekSentence and
     * togglePlayPause all test it for null to decide between starting and continuing.
     */
    private Sentence currentSentence; // 当前正在复读的句子
    /**
     * At most one timer is live at a time. Every method that starts a timer calls cancelTimer
     * first, so an old timer's onFinish cannot restart a segment that has been replaced.
     */
    private CountDownTimer pendingTimer; // 待回调的计时器

    /**
     * Receives raw key downs and ups from onKeyDown and onKeyUp and calls back onKeyTap or
     * onKeyLongPress on this activity.
     */
    private final KeyEventHelper keyEventHandler = new KeyEventHelper();

    /**
     * While the splitter is still working and has no sentence at targetPos, the runnable posts
     * itself again every 100 ms. It closes the screen only when splitting has finished and nothing
     * covers the position.
     */
    private final Runnable sentenceRunnable = new Runnable() {
        @Override
        public void run() {
            Sentence sentence = sentenceSource.findSentenceAt(targetPos);
            if (sentence != null) {
                playSentence(sentence);
            } else if (!sentenceSource.isFinished()) {
                // 数据获取中，100ms后再尝试获取一次
                handler.postDelayed(this, 100);
            } else {
                // 获取失败，直接退出
                Fusion.syncForceTTS("断句失败！");
                finish();
            }
        }
    };

    // 记录复读点
    private List<Integer> rereadPoints = new ArrayList<>();
    // 记下最后一个复读点的位置
    private int currentRereadPoint = -1;

    /**
     * The extras written here are read by onNewIntent. With no "positiontoplay" extra, the path
     * branch there plays the file as a one-item list.
     */
    public static void launch(Activity activity, LaunchMode launchMode, String path) {
        Intent intent = new Intent(activity, MusicPlayUI.class);
        intent.putExtra("MusicPathName", path);
        intent.putExtra("launch_mode", launchMode.name());
        activity.startActivity(intent);
    }

    /**
     * Tracks whether playback was last left paused by this screen. seekRunnable reads it in
     * AudioEdit to decide whether to resume after a seek, and in AutoRereading to decide whether a
     * seek restarts sentence playback.
     */
    private boolean isPaused = false; // 上次是否是暂停相关的状态

    /**
     * Messages use the key code as their what value. A KEYCODE_POUND message that stays queued for
     * its full delay acts as a plain 2-second forward seek, while onKeyTap removes it on a second
     * tap to detect a double press.
     */
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == KeyEvent.KEYCODE_POUND) {// 快进
                seekByMs(2000);
            }
        }
    };

    /**
     * 定位、复读、跳转到复读点、复读时的定位、编辑时定位都使用该processor，读出毫秒延时计算
     */
    private final Runnable seekRunnable = new Runnable() {
        @Override
        public void run() {
            // In AudioEdit the progress is a position on the edited timeline, so ClipEditor
            // converts it to a position in the original file before the player seeks.
            int progress = seekBar.getProgress();
            if (launchMode == LaunchMode.AudioEdit) {
                int playPos = audioEditor.toOriginalPosition(progress);
                MusicSessionManager.getInstance().getPlayerControl().seekTo(playPos);
                // When the user was not paused, the player is resumed and the same seek is issued
                // again after the resume.
                if (!isPaused) {
                    MusicSessionManager.getInstance().getPlayerControl().resume();
                    MusicSessionManager.getInstance().getPlayerControl().seekTo(playPos);
                }
                // Edit mode speaks the time with formatTime, which has half-second resolution; the
                // other modes use DeviceInfo2's speakable time.
                SpeakManager.getInstance().speakDefault("[n2]" + formatTime(progress));
            } else if (launchMode == LaunchMode.AutoRereading) {
                // During an active reread that is not paused, a seek re-runs the sentence lookup
                // at the new position, so rereading follows the user to another sentence.
                if (currentSentence != null && !isPaused) {
                    startAutoReread(progress);
                } else
                    SpeakManager.getInstance().speakDefault("[n2]" + DeviceInfo2.toSpeakableTime(progress));
            } else
                SpeakManager.getInstance().speakDefault("[n2]" + DeviceInfo2.toSpeakableTime(progress));
        }
    };

    /**
     * Attached only in onSongPlay, so progress changes made before the first song report produce
     * no seeks or end-of-clip handling.
     */
    private SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            currentTimeView.setText(DeviceInfo2.formatDuration(progress));
            // A user drag is passed straight to the player as an original-file position.
            // Programmatic changes from setProgress arrive with fromUser false and do not seek.
            if (fromUser) {
                MusicSessionManager.getInstance().getPlayerControl().seekTo(progress);
            } else if (launchMode == LaunchMode.AudioEdit && MusicPlayUI.this.seekBar.getProgress() == MusicPlayUI.this.seekBar.getMax()) { // 编辑模式快进到结尾了，语音提示音乐播点击继续
                pauseIfPlaying();
                cancelTimer();
                // With the clip dialog still showing, the dialog is refreshed and a shorter prompt
                // is spoken.
                if (dismissPendingDialog()) {
                    SpeakManager.getInstance().speakDefault("点击播放虫听");
                } else {
                    SpeakManager.getInstance().speakDefault("播放完毕，虫听请点击屏幕继续");
                }
            }
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            int progress = seekBar.getProgress();
            MusicSessionManager.getInstance().getPlayerControl().seekTo(progress);
        }
    };

    /**
     * Fixed 500 ms step forward; seekBackShort is the matching 500 ms step back.
     */
    private void seekForwardShort(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        int playPos = 500;
        seekByMs(playPos);
    }

    /**
     * The drag distance is divided by the rate, which onCreate sets from the screen width, to get
     * a fraction of the screen. That fraction is scaled by the duration, capped at 300000 ms.
     * Example: rate 1080 and dx -108 give -0.1; on a 10-minute track this seeks -30000 ms, and on
     * a 2-minute track -12000 ms. A zero dx or any dx above 20 returns without seeking.
     */
    private void seekByDragDistance(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        float fDx = snapshot.getDx();
        if (snapshot.getDx() > 20 || fDx == 0) {
            return;
        }
        float playPos = fDx / SpeakManager.getInstance().getRate();// 缩短进度条需要划的长度
        playPos *= durationMs > 300000 ? 300000 : durationMs;
        seekByMs((int) playPos);
    }

    /**
     * This and the next four methods adapt gesture callbacks to the shared key actions, so touch
     * and keys take the same paths.
     */
    private void goBack(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        onBackPressed();
    }

    private void showEditMenu(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        performEditAction();
    }

    private void skipBackward(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        skipTrack(false);
    }

    private void skipForward(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        skipTrack(true);
    }

    /**
     * In both rereading modes the player is paused and rewound to 0 first, so rereading starts
     * from the beginning. The instructions dialog then appears once per mode, with keyboard or
     * touch wording chosen by DeviceInfo2.hasKeyboard.
     */
    private void showFirstUseTip() {
        // 首次进入自动复读，或者手动复读时，显示手势、按键提醒
        if (launchMode == LaunchMode.AutoRereading || launchMode == LaunchMode.ManualRereading) {
            MusicSessionManager.PlayerControl playerControl = MusicSessionManager.getInstance().getPlayerControl();
            if (playerControl != null) {
                playerControl.pause();
                playerControl.seekTo(0);
                seekBar.setProgress(0);
            }
            String key = "fisttime_use_" + MusicPlayUI.this.launchMode.name();
            if (MusicSettings.getInstance().getBooleanPref(key, true)) {
                String alterTitle;
                if (DeviceInfo2.hasKeyboard()) {
                    if (launchMode == LaunchMode.AutoRereading) {
                        alterTitle = "确认键播放或暂停播放；删除键开始或暂停自动复读；上光标和下光标切换上一段和下一段。注：自动复读仅对存在明显段落的音频生效，如歌曲等无明显分段的音频可使用手动复读。";
                    } else {
                        alterTitle = "确认键播放或暂停播放；删除键添加复读点；上光标和下光标切换上一复读点和下一复读点；长按确认键清空所有复读点。";
                    }
                } else {
                    if (launchMode == LaunchMode.AutoRereading) {
                        alterTitle = "单指单击播放或暂停播放；单指双击开始或暂停自动复读；单指上滑或下滑切换上一段或下一段。注：自动复读仅对存在明显段落的音频生效，如歌曲等无明显分段的音频可使用手动复读。";
                    } else {
                        alterTitle = "单指单击播放或暂停播放；单指双击添加复读点；单指上滑或下滑切换上一复读点或下一复读点；单指长按清空所有复读点。";
                    }
                }
                // The flag is cleared before the dialog is shown, so the tip will not appear again
                // even if the dialog is dismissed without confirming.
                MusicSettings.getInstance().putBoolean(key, false);
                ConfirmDialog alterDialog = new ConfirmDialog(MusicPlayUI.this, alterTitle) {
                    @Override
                    protected String onOkText() {
                        return "确定";
                    }

                    @Override
                    public String optEnteringText() {
                        return optPromptText();
                    }

                    @Override
                    public String optOkText() {
                        // In SimpleMode the confirm label is a plain OK; otherwise it names the
                        // swipe that confirms.
                        return SimpleMode.isEnabled() ? "确定" : "右滑确定";
                    }

                    @Override
                    public String optPromptText() {
                        // Spoken prompt is the full instructions followed by the confirm label.
                        return alterTitle + optOkText();
                    }
                };
                // The dialog result needs no action, so the listener is an empty static method.
                alterDialog.setOnResultListener(MusicPlayUI::onConfirmResult);
                alterDialog.show();
            }
        }
    }

    private static void onConfirmResult(boolean isConfirm) {
    }

    /**
     * Handles the select or long-press action. ManualRereading clears all points, AutoRereading
     * ignores it, and every other mode opens the play menu unless a song is preparing; in
     * AudioEdit, openPlayMenu marks an edit point instead.
     */
    private void onSelectAction() {
        if (launchMode == LaunchMode.ManualRereading) {
            cancelTimer();
            rereadPoints.clear();
            // The list is empty right after clear(), so the track end is seeded again as the only
            // point.
            if (rereadPoints.isEmpty()) {
                int duration = MusicSessionManager.getInstance().getPlayerControl().getDuration();
                rereadPoints.add(duration); // 默认将终点加入复读点，这样默认情况下单击双击不跳转
            }
            Fusion.syncTTS("复读点已清空！");
        } else if (launchMode == LaunchMode.AutoRereading) {
            return;
        } else if (!songPreparing) {
            openPlayMenu();
        }
    }

    /**
     * Refreshes the dialog rather than closing it. Returns true only if a dialog was showing, so
     * callers can choose a shorter prompt.
     */
    private boolean dismissPendingDialog() {
        if (pendingDialog != null && pendingDialog.isShowing()) {
            pendingDialog.refresh();
            return true;
        }
        return false;
    }

    /**
     * 音频片段切换Activity时, 暂定暂停
     */
    private void pausePlayback() {
        if (launchMode != LaunchMode.Normal) { // 普通音频支持后台播放，正常音频无需暂停
            MusicSessionManager.PlayerControl playerControl = MusicSessionManager.getInstance().getPlayerControl();
            if (playerControl != null) {
                playerControl.pause();
            }
        }
    }

    // 复读模式的提示要晚于其它语音提示，所以需要稍等一下
    private void showTipLater() {
        // Posting on the handler lets other spoken prompts, such as the one from onResume, come
        // first.
        handler.postDelayed(this::showFirstUseTip, 250);
    }

    /**
     * Loops the segment that ends at posInRoot and starts at the previous point, or at 0 when
     * posInRoot is the first point or is absent from the list. Example: points [5000, 12000,
     * 30000] and posInRoot 12000 play 5000 to 12000 for 7000 ms. If progress is already at 8000,
     * the segment plays from 8000 for 4000 ms instead.
     */
    private void seekToRereadPoint(int posInRoot) {
        int index = rereadPoints.indexOf(posInRoot);
        int startPosInRoot;
        if (index > 0) {
            startPosInRoot = rereadPoints.get(index - 1);
        } else {
            startPosInRoot = 0;
        }

        // Equality happens only when posInRoot is 0, which has no segment before it.
        if (startPosInRoot == posInRoot) {
            Fusion.syncTTS("已是第一个复读点");
            return;
        }
        currentRereadPoint = posInRoot;

        cancelTimer();
        isPaused = false;
        // The player is paused first so that switchPlayerState below starts it again from the
        // chosen position.
        MusicSessionManager.getInstance().getPlayerControl().pause();

        // 持续时间：复读点位置 - 起始位置
        long duration = posInRoot - startPosInRoot;
        long startPos = seekBar.getProgress();
        // The current progress is kept only if it lies inside the segment and leaves more than
        // 2000 ms to play; otherwise playback restarts from the segment start.
        if (startPos > startPosInRoot && startPos < posInRoot && posInRoot - startPos > 2000) {
            // 用户手动修改了进度，从当前位置开始
            duration = posInRoot - startPos;
        } else {
            // 起始位置设置为复读起始点位置
            seekBar.setProgress(startPosInRoot);
            MusicSessionManager.getInstance().getPlayerControl().seekTo(startPosInRoot);
        }

        MusicSessionManager.getInstance().getPlayerControl().switchPlayerState();
        pendingTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                // onFinish replays the same segment as long as the point is still in the list, so
                // clearing the points in onSelectAction ends the loop.
                if (rereadPoints.contains(posInRoot)) {
                    seekToRereadPoint(posInRoot);
                }
            }
        }.start();
    }

    /**
     * Steps from currentRereadPoint to the neighbouring point in the sorted list. Index -1 means
     * no segment has been played since the points were last set or cleared.
     */
    private void moveRereadPoint(boolean toNext) {
        int index = rereadPoints.indexOf(currentRereadPoint);
        if (index == -1) {
            Fusion.syncTTS("您还未添加任何复读点");
            return;
        }

        if (toNext && index == rereadPoints.size() - 1) {
            Fusion.syncTTS("已是最后一个复读点");
            return;
        }

        if (!toNext && index == 0) {
            Fusion.syncTTS("已是第一个复读点");
            return;
        }

        int newPos = rereadPoints.get(index + (toNext ? 1 : -1));
        seekToRereadPoint(newPos);
    }

    /**
     * With no active sentence, this starts automatic rereading from the current progress;
     * otherwise it asks the splitter for the neighbouring sentence.
     */
    private void seekSentence(boolean next) {
        MusicSessionManager.getInstance().getPlayerControl().pause();
        if (currentSentence == null) {
            startAutoReread(seekBar.getProgress());
        } else {
            Sentence sentence = sentenceSource.getAdjacentSentence(currentSentence, next);
            if (sentence == null) {
                Fusion.syncTTS(next ? "已是最后一句了" : "已是第一句了");
            } else {
                // The sentence is logged as JSON at error level on the "Util_" tag.
                Log.e("Util_", "===========playNextSentence:" + JSON.toJSON(sentence));
                playSentence(sentence);
            }
        }
    }

    /**
     * Called from the clip dialog. If audio is playing, the call acts as a pause and refreshes the
     * dialog. Otherwise it plays the selection on the edited timeline for getSelectDuration
     * milliseconds, converting the start to an original-file position for the player.
     */
    public void playSelection(Selection selection, NavigableListDialog dialog) {
        if (pauseIfPlaying()) {
            Fusion.syncForceTTS("暂停");
            dialog.refresh();
            return;
        }

        isPaused = false;
        long duration = selection.getSelectDuration();
        int startPos = selection.getStartPos();
        // Progress already inside the selection resumes from there, and the run time shrinks to
        // what remains. Example: selection 10000 to 20000 with progress 14000 plays for 6000 ms.
        if (seekBar.getProgress() > startPos && seekBar.getProgress() < selection.getEndPos()) {
            // 持续时间：用户手动修改后，持续时间有所变更
            duration = selection.getEndPos() - seekBar.getProgress();
        } else {
            // 起始位置设置为选择的相应位置
            seekBar.setProgress(startPos);
            MusicSessionManager.getInstance().getPlayerControl().seekTo(audioEditor.toOriginalPosition(startPos));
        }

        // Kept so that the end of the timer, and the end-of-timeline check in seekListener, can
        // refresh the same dialog.
        pendingDialog = dialog;
        MusicSessionManager.getInstance().getPlayerControl().switchPlayerState();
        dismissPendingDialog();
        pendingTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                SpeakManager.getInstance().speakDefault("点击播放虫听");
                // At the end, the bar jumps to the selection end and isPaused is set, so the next
                // seek does not resume playback.
                seekBar.setProgress(selection.getEndPos());
                pauseIfPlaying();
                dismissPendingDialog();
                isPaused = true;
            }
        }.start();
    }

    /**
     * Loops one sentence until a different sentence is chosen or rereading is toggled off.
     */
    private void playSentence(Sentence sentence) {
        currentSentence = sentence;
        cancelTimer();
        isPaused = false;

        MusicSessionManager.getInstance().getPlayerControl().pause();

        // Sentence positions are divided by 1000 to give milliseconds, and the window is padded
        // 200 ms before (not below 0) and 400 ms after. Example: 3500000 to 6000000 becomes 3300
        // to 6400 ms, a 3100 ms run.
        long start = Math.max(0L, sentence.getStartPos() / 1000L - 200L), end = sentence.getEndPos() / 1000L + 400L;
        long duration = end - start;
        long startPos = seekBar.getProgress();
        if (startPos > start && startPos < end) {
            // 持续时间：用户手动修改后，持续时间有所变更
            duration = end - startPos;
            // Continuing from the user's position is skipped when 2000 ms or less would remain.
            // Example: progress 5000 in the 3300 to 6400 window leaves 1400 ms, so the whole
            // sentence restarts at 3300 for 3100 ms.
            if (duration <= 2000) {
                duration = end - start;
                seekBar.setProgress((int) start);
                MusicSessionManager.getInstance().getPlayerControl().seekTo((int) start);
            }
        } else {
            // 起始位置设置为断句起始点位置
            seekBar.setProgress((int) start);
            MusicSessionManager.getInstance().getPlayerControl().seekTo((int) start);
        }

        MusicSessionManager.getInstance().getPlayerControl().switchPlayerState();
        pendingTimer = new CountDownTimer(duration, 100) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                Log.e("Util_", "[onFinish]----------endPosMs:" + end + " , CurrentPosition:" + MusicSessionManager.getInstance().getPlayerControl().getCurrentPosition());
                // Replays the same sentence each time the timer ends.
                playSentence(sentence);
            }
        }.start();
    }

    /**
     * Opens the menu for the current playlist item with request code 1; onActivityResult closes
     * this screen if the menu reports a deletion. Only SongItem, BaseItem and LocalSongItem
     * entries open it.
     */
    private void openPlayMenu() {
        if (handleEditPlayback()) return;

        int position = MusicSessionManager.getInstance().getPlaylistPosition();
        ArrayList<Object> songlist = MusicSessionManager.getInstance().getPendingItems();
        Object item = songlist.get(position);
        if (item instanceof SongItem || item instanceof BaseItem || item instanceof LocalSongItem) {
            Intent intent = new Intent(MusicPlayUI.this, MusicPlayMenu.class);
            intent.putExtra("playUI_Enter", true);
            intent.putExtra("positiontoplay", position);
            startActivityForResult(intent, 1);
        }
    }

    private void showSongPreparing() {
        SpeakManager.getInstance().speakDefault("歌曲准备中，请稍候");
    }

    /**
     * Does nothing outside AutoRereading. The splitter is built lazily from musicPath on first
     * use, any queued lookup is dropped so only the newest position is searched, and the first
     * lookup runs after 100 ms.
     */
    private void startAutoReread(long startPos /** 当前播放到的位置 */) {
        if (launchMode == LaunchMode.AutoRereading) {
            if (sentenceSource == null) {
                sentenceSource = new SentenceSplitter(musicPath);
            }
            handler.removeCallbacks(sentenceRunnable);
            targetPos = startPos;
            handler.postDelayed(sentenceRunnable, 100);
        }
    }

    /**
     * Hands all current selections to ClipEditor for saving; the ClipEditor exists only in
     * AudioEdit.
     */
    private void performEditAction() {
        if (launchMode == LaunchMode.AudioEdit) {
            audioEditor.saveSelections(this, musicPath);
        }
    }

    // 数字键设置音乐音量
    private void setVolumePercent(int percent) {
        if (MusicSessionManager.getInstance().getPlayerControl() != null) {
            MusicSessionManager.getInstance().getPlayerControl().setVolume(percent);
            SpeakManager.getInstance().speakDefault("音乐音量设置为百分之" + percent);
        }
    }

    /**
     * The tip is set only when the session's playlist position indexes a real entry in the pending
     * items.
     */
    private void updateTipText() {
        int position = MusicSessionManager.getInstance().getPlaylistPosition();
        ArrayList<Object> pendingItems = MusicSessionManager.getInstance().getPendingItems();
        if (position >= 0 && pendingItems != null && position < pendingItems.size()) {
            String tip;
            switch (launchMode) {
                case AudioEdit:
                    tip = "长按设为起始点\n再次长按弹出操作菜单";
                    break;
                case AutoRereading:
                    tip = "上滑复读上一句，下滑复读下一句";
                    break;
                case ManualRereading:
                    tip = "单击暂停或继续\n双击添加复读点";
                    break;
                default:
                    tip = "单击暂停或继续\n上滑播放上一曲，下滑播放下一曲\n左滑快退，右滑快进\n长按进入操作界面";
                    break;
            }
            opTipsView.setText(tip);
        }
    }

    /**
     * In AudioEdit, a long press marks a point at the current edited position, but only while
     * paused. Returns true whenever the mode is AudioEdit, marked or not, so callers skip their
     * normal long-press handling.
     */
    private boolean handleEditPlayback() {
        if (launchMode == LaunchMode.AudioEdit) {
            if (isPaused) {
                int progress = seekBar.getProgress();
                audioEditor.markPoint(this, progress);
            } else {
                SpeakManager.getInstance().speakDefault("请先暂停再长按操作!");
            }
        }
        return launchMode == LaunchMode.AudioEdit;
    }

    /**
     * After a start point exists, up and down mark the edit start (0) or the end of the edited
     * timeline. Returns true for any AudioEdit call, so skipTrack never skips tracks in edit mode.
     */
    private boolean seekEditBoundary(boolean isStart) {
        if (launchMode == LaunchMode.AudioEdit && audioEditor.hasStartMarked()) {
            if (isStart) {
                audioEditor.markPoint(this, 0);
            } else {
                audioEditor.markPoint(this, seekBar.getMax());
            }
        }
        return launchMode == LaunchMode.AudioEdit;
    }

    /**
     * The null test on currentSentence is the on/off state. Turning rereading off cancels the loop
     * timer but leaves the player in its current state.
     */
    private void toggleAutoReread() {
        if (currentSentence == null) {
            startAutoReread(seekBar.getProgress());
            Fusion.syncTTS("开始复读");
        } else {
            cancelTimer();
            currentSentence = null;
            Fusion.syncTTS("暂停复读");
        }
    }

    /**
     * Dispatch order matters: edit mode marks boundaries, and skipping back (toNext false) marks
     * the start. AutoRereading moves by sentence, ManualRereading moves by reread point, and only
     * Normal changes track.
     */
    private void skipTrack(boolean toNext) {

        if (seekEditBoundary(!toNext)) return;
        if (launchMode == LaunchMode.AutoRereading) {
            seekSentence(toNext);
            return;
        }

        if (launchMode == LaunchMode.ManualRereading) {
            moveRereadPoint(toNext);
            return;
        }

        // 正常歌曲播放
        if (!songPreparing) {
            if (toNext) {
                playNext();
            } else {
                playLast();
            }
        } else {
            showSongPreparing();
        }
    }

    /**
     * Example on a 60000 ms track: the first add gives [10000, 60000] and only speaks. Adding
     * 25000 gives [10000, 25000, 60000] and loops 10000 to 25000. Adding 4000, now the lowest,
     * gives [4000, 10000, ...], and index 0 plays the segment ending at the next point, 4000 to
     * 10000. A position already in the list is not added twice.
     */
    private void addRereadPoint() {
        cancelTimer();
        if (rereadPoints.isEmpty()) {
            int duration = MusicSessionManager.getInstance().getPlayerControl().getDuration();
            rereadPoints.add(duration); // 默认将终点加入复读点，这样默认情况下单击双击不跳转
        }
        int currentPosition = MusicSessionManager.getInstance().getPlayerControl().getCurrentPosition();

        if (!rereadPoints.contains(currentPosition)) {
            rereadPoints.add(currentPosition);
        }
        // seekToRereadPoint and moveRereadPoint rely on the list staying in ascending order.
        Collections.sort(rereadPoints, MusicPlayUI::compareInts);
        if (rereadPoints.size() <= 2) {
            Fusion.syncTTS("已添加复读点");
        } else {
            int indexOfCurrentPoint = rereadPoints.indexOf(currentPosition);
            if (indexOfCurrentPoint == 0) {
                seekToRereadPoint(rereadPoints.get(1));
            } else {
                seekToRereadPoint(currentPosition);
            }
        }
    }

    private static int compareInts(Integer i1, Integer i2) {
        return i1 - i2;
    }

    private void onTouchSelect(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        onSelectAction();
    }

    /**
     * A drag that is mostly vertical changes volume by one step each time it has moved at least
     * yMin pixels, then resets the origin. Example: yMin 108 and dy 150 give one step down. A drag
     * that is mostly horizontal seeks by its fraction of the screen width times the seek bar
     * maximum; rate 1080, getDx 54 and a 200000 ms maximum give a 10000 ms seek.
     */
    private void onTouchMove(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        if (bStart) {
            bStart = false;
            startXPos = event.getX();
            startYPos = event.getY();
            return;
        }

        int dx = (int) (event.getX() - startXPos);
        int dy = (int) (event.getY() - startYPos);
        if (Math.abs(dx) < Math.abs(dy)) {
            int difference = (dy / yMin);
            if (difference != 0) {
                if (difference > 0) {
                    decreaseVolume();
                } else {
                    increaseVolume();
                }
                startXPos = event.getX();
                startYPos = event.getY();
            }
        } else {
            int posdiff = (int) (snapshot.getDx() / SpeakManager.getInstance().getRate() * seekBar.getMax());
            seekByMs(posdiff);
        }
    }

    private void onTouchTap(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        if (!songPreparing) {
            togglePlayPause();
        } else {
            showSongPreparing();
        }
    }

    /**
     * Adds a point in ManualRereading and starts or stops rereading in AutoRereading; in other
     * modes it has no effect.
     */
    private void onTouchRereadGesture(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        if (launchMode == LaunchMode.ManualRereading) {
            addRereadPoint();
        }
        if (launchMode == LaunchMode.AutoRereading) {
            toggleAutoReread();
        }
    }

    private void onTouchDown(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        bStart = true;
    }

    private void seekBackShort(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
        int playPos = -500;
        seekByMs(playPos);
    }

    /**
     * The clip is written to a folder under external storage, created with mkdir when missing. AAC
     * sources, identified by the MIME type "audio/mp4a-latm", are trimmed with trimAudioToFile and
     * other formats with extractAudioClip. Both use the selection's positions in the original
     * audio, and a media scan after success makes the file visible to other apps.
     */
    public void saveClip(String fileName, Selection selection) {
        AsyncTaskDialog.open(this, null, "保存", new IAsyncTask() {
            File dir = new File(Environment.getExternalStorageDirectory(), "音乐修剪");
            @Override
            public void onCanceled() {

            }

            @Override
            public Integer doInBackground(AsyncTaskDialog dialog) {
                if (!dir.isDirectory()) dir.mkdir();
                File destFile = new File(dir, fileName);
                boolean result;
                if (TextUtils.equals(AudioMediaUtil.getAudioMimeType(musicPath), "audio/mp4a-latm")) {
                    result = AudioMediaUtil.trimAudioToFile(musicPath, destFile.getAbsolutePath(),
                            selection.getAudioStartPos(), selection.getAudioEndPos());
                } else {
                    result = AudioMediaUtil.extractAudioClip(musicPath, destFile.getAbsolutePath(),
                            selection.getAudioStartPos(), selection.getAudioEndPos());
                }
                // The task reports 200 when the clip was written and -1 otherwise.
                return result ? 200 : -1;
            }

            @Override
            public boolean onSuccess() {
                Fusion.syncTTS("文件已保存至储存卡、音乐修剪目录");
                File destFile = new File(dir, fileName);
                AudioMediaUtil.scanMediaFile(MusicPlayUI.this, destFile.getAbsolutePath());
                return true;
            }

            @Override
            public boolean onFail(int tag) {
                return false;
            }
        });
    }

    /**
     * The service signals that playback has stopped, so the screen closes with RESULT_OK.
     */
    @Override
    public void onPlaybackStop() {
        setResult(RESULT_OK);
        finish();
    }

    /**
     * The seek bar maximum shrinks by the deleted length so it matches the edited timeline.
     * Example: a 180000 ms bar with a 30000 ms selection at 60000 becomes 150000 ms long, with
     * progress left at 60000.
     */
    public void deleteSelection(Selection selection) {
        pauseIfPlaying();
        int deleted = selection.getSelectDuration();
        int max = seekBar.getMax();
        max = max - deleted;
        seekBar.setMax(max);
        durationView.setText(DeviceInfo2.formatDuration(max));
        int startPos = selection.getStartPos();
        seekBar.setProgress(startPos);
        Fusion.syncTTS("已删除！");
    }

    /**
     * Always cancels any segment timer first, even when nothing is playing. Returns true only if
     * it actually paused, so playSelection can treat the call as a pause toggle.
     */
    public boolean pauseIfPlaying() {
        cancelTimer();
        if (MusicSessionManager.getInstance().getPlayerControl().isPlaying()) {
            MusicSessionManager.getInstance().getPlayerControl().pause();
            isPaused = true;
            return true;
        }
        return false;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1 is the play menu opened by openPlayMenu; a "deleted" flag in its result
        // means the current item is gone, so this screen closes too.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            if (data != null && data.getBooleanExtra("deleted", false)) {
                finish();
            }
        }
    }


    @Override
    public void onBackPressed() {

        MusicSessionManager.PlayerControl playerControl = MusicSessionManager.getInstance().getPlayerControl();
        // The spoken prompt is skipped while music plays.
        if (playerControl != null && !playerControl.isPlaying()) {
            SpeakManager.getInstance().speakPriorityDefault("返回");
        }

        setResult(RESULT_OK);

        super.onBackPressed();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The listener is set before the service starts, so the first onSongPlay reaches this
        // screen. The one-time process and speech setup runs only when the session is not yet
        // active.
        MusicSessionManager.getInstance().setSessionListener(this);
        if (!MusicSessionManager.getInstance().isActive()) {
            DeviceInfo2.initProcess(this);
            DeviceInfo2.initContext(this);
            SpeakManager.getInstance().initAccessibility(this);
            MusicSessionManager.getInstance().setActive(true);
        }
        SpeakManager.getInstance().bindSpeakService(this, MusicSessionManager.serviceConnection);
        mContextHelpString = getString(R.string.music_w) + "，单击，暂停播放或继续播放。单指快速下滑，播放下一曲。单指快速上滑，播放上一曲。单指左右右拖动，快速调节进度。双指左右右拖动，小幅度调节进度。单指上下拖动，调节音乐音量！";
        setContentView(R.layout.playmusic);

        musicNameView = (TextView) findViewById(R.id.musicname);

        currentTimeView = (TextView) findViewById(R.id.currenttime);
        currentTimeView.setText("00:00");

        durationView = (TextView) findViewById(R.id.duration);

        seekBar = (SeekBar) findViewById(R.id.seekBar1);
        seekBar.setProgress(0);
        opTipsView = (TextView) findViewById(R.id.op_tips);

        // 申请读写储存卡和读取电话状态权限
        String[] permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_PHONE_STATE};
        // Playback starts only from these callbacks, through onNewIntent(getIntent()). If storage
        // permission is refused, the user can go to settings or the screen closes; if only the
        // phone-state permission is refused, playback goes ahead.
        PermissionRequest.with(this)
                .permissions(permissions)
                .request(110, new PermissionCallback() {
                    @Override
                    public void onAllowed() {
                        Intent newIntent = getIntent();
                        onNewIntent(newIntent);
                    }

                    @Override
                    public void onRefused(PermissionDenial errorInfo) {
                        if (!PermissionRequest.isGranted(MusicPlayUI.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                            ConfirmDialog.open(MusicPlayUI.this, "检测到未正确配置读写储存卡权限。您需要从权限管理中选择读写储存卡权限并允许。", "去设置", this::onSettingsResult);
                        } else {
                            Intent newIntent = getIntent();
                            onNewIntent(newIntent);
                        }
                    }

                    private void onSettingsResult(boolean isConfirm) {
                        if (isConfirm) {
                            DeviceInfo2.openAppSettings(MusicPlayUI.this);
                        }
                        finish();
                    }
                });

        View linearDrops = findViewById(R.id.linearlayout);
        linearDrops.setFocusable(true);
        linearDrops.setFocusableInTouchMode(true);

        // The "rate" is the screen width, as the book reader sets it; one tenth of it, in pixels,
        // is the vertical step per volume change.
        DisplayMetrics dm = getResources().getDisplayMetrics();
        SpeakManager.getInstance().setRateAndPitch(dm.widthPixels, dm.heightPixels);
        // One tenth of the rate is the vertical drag step used by onTouchMove for each volume
        // change.
        yMin = xMin = SpeakManager.getInstance().getRate() / 10;

        // 注册各手势对应的处理
        TouchGestureHandler gestureHandler = new TouchGestureHandler(this, linearDrops);
        // Each action id is bound to one handler method; the ids belong to TouchGestureHandler's
        // own numbering.
        gestureHandler.setLongClickable(true);
        gestureHandler.registerAction(23, this::onTouchSelect);
        gestureHandler.registerAction(25, this::onTouchMove);
        gestureHandler.registerAction(27, this::onTouchDown);
        gestureHandler.registerAction(-9, this::seekBackShort);
        gestureHandler.registerAction(-8, this::seekForwardShort);
        gestureHandler.registerAction(26, this::seekByDragDistance);
        gestureHandler.registerAction(3, this::goBack);
        gestureHandler.registerAction(4, this::showEditMenu);
        gestureHandler.registerAction(1, this::skipBackward);
        gestureHandler.registerAction(2, this::skipForward);
        gestureHandler.registerAction(20, this::onTouchTap);
        gestureHandler.registerAction(21, this::onTouchRereadGesture);

        keyEventHandler.setListener(this);
    }


    @Override
    protected void onDestroy() {
        // The unbind is guarded because remoteService may be set even when this activity holds no
        // binding, and unbindService throws in that case.
        try {
            if (MusicSessionManager.remoteService != null) {
                unbindService(MusicSessionManager.serviceConnection);
            }
        } catch (Exception e) {
        }

        // Page state 0 here pairs with the 1 written in onResume.
        MusicSessionManager.getInstance().savePageState(this, 0, 0);
        cancelTimer();
        // Pending sentence lookups and the splitter are stopped so no runnable calls playSentence
        // or finish on a destroyed activity.
        handler.removeCallbacks(sentenceRunnable);
        if (sentenceSource != null) sentenceSource.stop();
        MusicSessionManager.getInstance().setSessionListener(null);
        pausePlayback();

        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key reaches the system; every other key is consumed.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyDown(keyCode, event); // 返回键交给系统处理
        }

        keyEventHandler.handleKeyDown(keyCode, event);

        if ((keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT)) {
            // A left or right key held for more than one second seeks one key increment on each
            // repeated down event, which gives a fast scan.
            if (event.getEventTime() - event.getDownTime() > 1000) {
                int inc = seekBar.getKeyProgressIncrement();
                if (keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
                    seekByMs(-inc);
                } else {
                    seekByMs(inc);
                }
            }
        }

        return true;
    }

    /**
     * Up and down mark edit boundaries only in AudioEdit and do nothing in other modes. Enter or
     * center marks an edit point in AudioEdit and otherwise runs the select action.
     */
    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        boolean onEdit;
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP:
                seekEditBoundary(true);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                seekEditBoundary(false);
                break;
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                onEdit = handleEditPlayback();
                if (!onEdit) {
                    onSelectAction();
                }
                break;

            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onKeyTap(int keyCode) {
        // A queued message with this key code means a first # tap is still waiting. It is removed
        // so it cannot fire as a forward seek.
        boolean hasMessage = handler.hasMessages(keyCode);
        handler.removeMessages(keyCode);

        switch (keyCode) {
            case KeyEvent.KEYCODE_STAR:// 向后定位2秒
                int playPos = -2000;
                seekByMs(playPos);
                break;
            case KeyEvent.KEYCODE_POUND:
                // In AudioEdit, a second # within 1000 ms saves the selections. A single # falls
                // through to the delayed handler message, which seeks forward 2 s.
                if (launchMode == LaunchMode.AudioEdit) {
                    if (hasMessage) {
                        performEditAction();
                    } else {
                        handler.sendEmptyMessageDelayed(keyCode, 1000);
                    }
                } else {
                    playPos = 2000;
                    seekByMs(playPos);
                }
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_DOWN:
                boolean toNext = keyCode == KeyEvent.KEYCODE_DPAD_DOWN; // 是否向后跳转
                skipTrack(toNext);
                break;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER:
                // 正常歌曲播放
                if (!songPreparing) {
                    togglePlayPause();
                } else {
                    showSongPreparing();
                }
                break;
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                int key;
                // Edit mode steps a fixed 500 ms; other modes use the seek bar's key increment.
                if (launchMode == LaunchMode.AudioEdit) {
                    key = 500;
                } else {
                    key = seekBar.getKeyProgressIncrement();
                }
                boolean shouldDec = keyCode == KeyEvent.KEYCODE_DPAD_LEFT;
                seekByMs(shouldDec ? -key : key);
                break;

            case KeyEvent.KEYCODE_DEL:// 删除复读点、自动复读
                if (launchMode == LaunchMode.AutoRereading) {
                    toggleAutoReread();
                }

                if (launchMode == LaunchMode.ManualRereading) {
                    addRereadPoint();
                }
                break;

            case KeyEvent.KEYCODE_0:
                setVolumePercent(100);
                break;
            case KeyEvent.KEYCODE_1:
            case KeyEvent.KEYCODE_2:
            case KeyEvent.KEYCODE_3:
            case KeyEvent.KEYCODE_4:
            case KeyEvent.KEYCODE_5:
            case KeyEvent.KEYCODE_6:
            case KeyEvent.KEYCODE_7:
            case KeyEvent.KEYCODE_8:
            case KeyEvent.KEYCODE_9:
                // Keys 1 to 9 map to 10 to 90 percent, and KEYCODE_0 maps to 100 in its own case.
                int targetPercent = (keyCode - KeyEvent.KEYCODE_0) * 10;
                setVolumePercent(targetPercent == 0 ? 100 : targetPercent);
                break;

            default:
                break;
        }

        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return super.onKeyUp(keyCode, event); // 返回键交给系统处理
        }
        // Key ups go to keyEventHandler, which uses them to tell taps from long presses.
        keyEventHandler.handleKeyUp(keyCode, event);
        return true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The source is chosen in this order: a content Uri when neither a position nor a path is
        // given, then a playlist position, then a file path. The path comes from "MusicPathName",
        // or, for local items, from "url" when that file exists.
        int positionToPlay = intent.getIntExtra("positiontoplay", -1);
        musicPath = intent.getStringExtra("MusicPathName");
        boolean music_from_market = intent.getBooleanExtra("music_from_market", false);
        if (musicPath == null && intent.getBooleanExtra("isLocal", false)) {
            String fileUri = intent.getStringExtra("url");
            if (!TextUtils.isEmpty(fileUri) && new File(fileUri).exists()) {
                musicPath = fileUri;
            }
        }

        // Reset so that onSongPlay takes the new item's duration in AudioEdit.
        durationMs = 0;

        String mode = intent.getStringExtra("launch_mode");
        launchMode = mode == null ? LaunchMode.Normal : LaunchMode.valueOf(mode);
        // The ClipEditor exists only in AudioEdit; code that uses audioEditor checks launchMode
        // first.
        audioEditor = launchMode == LaunchMode.AudioEdit ? new ClipEditor(musicPath) : null;
        if (positionToPlay == -1 && musicPath == null && intent.getData() != null) { // 通过Uri打开音乐
            try {
                Uri playUri = intent.getData();
                // The last path segment is the fallback name, replaced by the provider's
                // DISPLAY_NAME when the query returns a row. Any exception is only printed, and
                // nothing plays.
                String displayName = playUri.getLastPathSegment();

                Cursor cursor = getContentResolver().query(intent.getData(), new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        displayName = cursor.getString(0);
                    }
                    cursor.close();
                }

                Intent serviceIntent = new Intent();
                serviceIntent.setClass(this, MusicPlayService.class);
                ArrayList<Object> values = new ArrayList<>();
                values.add(new UriSource(playUri, displayName));
                // The Uri becomes a one-item list, so the service is told to play index 0.
                MusicSessionManager.getInstance().setPendingItems(values, -1L);
                serviceIntent.putExtra("positiontoplay", 0);// 告诉要播放的项
                startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (positionToPlay != -1) { // 重新指定列表中要播放的位置
            // Reuses the pending items already held by the session and passes on the saved
            // progress as "LastPosition", defaulting to 0.
            Intent serviceIntent = new Intent();
            serviceIntent.setClass(MusicPlayUI.this, MusicPlayService.class);
            serviceIntent.putExtra("positiontoplay", intent.getIntExtra("positiontoplay", 0));// 告诉要播放的项
            serviceIntent.putExtra("LastPosition", intent.getIntExtra("LastPosition", 0));// 上次的播放进度
            startService(serviceIntent);
        } else if (musicPath != null) {

            // This marker path only shows what is already playing; when nothing plays, it records
            // that no music is playing and closes.
            if ("cmd_music_view".equals(musicPath)) {
                if (MusicSessionManager.getInstance().getPlayerControl() == null
                        || !MusicSessionManager.getInstance().getPlayerControl().isPlaying()) {
                    LocalMusicRepository.setMusicPlaying(this, false);
                    finish();
                }
                return;
            }

            Intent serviceIntent = new Intent(this, MusicPlayService.class);
            if (!music_from_market) {
                ArrayList<Object> songlist = new ArrayList<>();
                File musicfile = new File(musicPath);
                // A missing local file closes the screen before anything is queued.
                if (!musicfile.exists()) {
                    finish();
                    return;
                }

                pausePlayback(); // 如果是路径，均为本地音乐文件，先暂停播放

                LocalSongItem item = new LocalSongItem(0L, musicfile.getName(), musicfile.getAbsolutePath(), null);
                songlist.add(item);
                MusicSessionManager.getInstance().setPendingItems(songlist, -1L);
            } else {
                ArrayList<Object> songlist = new ArrayList<>();
                String songName = intent.getStringExtra("songname_from_market");
                // Market items are queued by name and path without checking that the file exists.
                PlaylistItem item = new PlaylistItem(songName, musicPath);
                songlist.add(item);
                MusicSessionManager.getInstance().setPendingItems(songlist, -1L);
            }
            serviceIntent.putExtra("positiontoplay", 0);// 告诉要播放的项
            startService(serviceIntent);

            // Only the path branch schedules the first-use tip, and the tip itself appears only in
            // the rereading modes.
            showTipLater();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        SpeakManager.getInstance().speakDefault("音乐播放界面");
        // Page state 1 marks this screen as showing; onDestroy writes 0.
        MusicSessionManager.getInstance().savePageState(this, 1, 0);
    }

    @Override
    public void onSongPlay(String title, int duration, int position, boolean isPaused) {
        musicNameView.setText(title);
        seekBar.setOnSeekBarChangeListener(seekListener);
        // In AudioEdit the maximum is set once, from the first report, because deleteSelection
        // later shrinks it. The player position is converted to the edited timeline before it is
        // shown.
        if (launchMode == LaunchMode.AudioEdit) {
            if (durationMs == 0) {
                durationMs = duration;
                durationView.setText(DeviceInfo2.formatDuration(duration));
                seekBar.setMax(durationMs);
            }
            seekBar.setProgress(audioEditor.toEditedPosition(position));
        } else {
            durationMs = duration;
            durationView.setText(DeviceInfo2.formatDuration(duration));
            seekBar.setMax(durationMs);
            seekBar.setProgress(position);
        }

        updateTipText();
    }

    private void increaseVolume() {
        if (MusicSessionManager.getInstance().getPlayerControl() != null) {
            // volumeUp and volumeDown return the new volume percent, which is spoken.
            int nCur = MusicSessionManager.getInstance().getPlayerControl().volumeUp();
            SpeakManager.getInstance().speakDefault("音乐音量设置为百分之" + nCur);
        }

    }

    private void decreaseVolume() {
        if (MusicSessionManager.getInstance().getPlayerControl() != null) {
            int nCur = MusicSessionManager.getInstance().getPlayerControl().volumeDown();
            SpeakManager.getInstance().speakDefault("音乐音量设置为百分之" + nCur);
        }
    }

    private void playNext() {
        if (MusicSessionManager.getInstance().getPlayerControl() != null) {
            MusicSessionManager.getInstance().getPlayerControl().next();
        }
    }

    private void playLast() {
        if (MusicSessionManager.getInstance().getPlayerControl() != null) {
            MusicSessionManager.getInstance().getPlayerControl().last();
        }
    }

    /**
     * Setting the field to null after cancel lets later code tell that no segment is running.
     */
    private void cancelTimer() {
        if (pendingTimer != null) {
            pendingTimer.cancel();
        }
        pendingTimer = null;
    }

    /**
     * 单位为毫秒数
     *
     * @param millisecond 毫秒
     * @return 用于朗读的时长文本
     */
    private String formatTime(int millisecond) {
        String time;
        int hour = millisecond / (60 * 60 * 1000);
        time = hour > 0 ? hour + "小时" : "";
        millisecond = millisecond - (hour * 60 * 60 * 1000);
        int minute = millisecond / (60 * 1000);
        time = minute < 10 && hour > 0 ? time + "零" + minute + "分" : time + minute + "分";
        millisecond = millisecond - (minute * 60 * 1000);
        int second = millisecond / 1000;
        boolean fracSec = millisecond % 1000 >= 450;
        time = second < 10 ? time + "零" + second + (!fracSec ? "秒" : ".5秒") : time + second + (!fracSec ? "秒" : ".5秒");
        return time;
    }

    /**
     * In AudioEdit only the seek bar moves, clamped to 0 through the maximum, and the player
     * follows when seekRunnable converts the position 250 ms later. Other modes start from the
     * player's current position: a negative target becomes 0, and one past the end becomes
     * durationMs minus 2000. Example: at 179000 of 180000, +2000 lands at 178000.
     */
    private void seekByMs(int ms) {
        int posToSeek = 0;
        if (launchMode == LaunchMode.AudioEdit) {
            MusicSessionManager.getInstance().getPlayerControl().pause();
            int curPos = seekBar.getProgress();
            curPos += ms;
            int maxProgress = seekBar.getMax();
            if (curPos > maxProgress) {
                posToSeek = maxProgress;
            } else if (curPos >= 0) {
                posToSeek = curPos;
            }
            // This setProgress reports fromUser false, so reaching the maximum here runs the
            // end-of-clip handling in seekListener.
            seekBar.setProgress(posToSeek);
        } else {
            int curPos = MusicSessionManager.getInstance().getPlayerControl().getCurrentPosition();
            curPos += ms;
            if (curPos > durationMs) {
                posToSeek = durationMs - 2000;
            } else if (curPos >= 0) {
                posToSeek = curPos;
            }

            if (!songPreparing) {
                MusicSessionManager.getInstance().getPlayerControl().seekTo(posToSeek);
                seekBar.setProgress(posToSeek);
            }
        }
        if (!songPreparing) {
            handler.removeCallbacks(seekRunnable);
            handler.postDelayed(seekRunnable, 250);
        }
    }

    private void togglePlayPause() {
        cancelTimer();
        // Progress is captured before toggling, so the pause announcement speaks where playback
        // stopped.
        int progress = seekBar.getProgress();
        MusicSessionManager.PlayerControl playerControl = MusicSessionManager.getInstance().getPlayerControl();

        // In Normal mode, a tap at the very end with music_play_mode 4 calls replay instead of
        // toggling.
        if (launchMode == LaunchMode.Normal && playerControl.getCurrentPosition() == playerControl.getDuration() && MusicSettings.getInstance().getIntPref("music_play_mode", 1) == 4) {
            playerControl.replay();
            return;
        }

        // The new state comes from the return of switchPlayerState(); false is treated as paused.
        isPaused = !playerControl.switchPlayerState();
        if (isPaused) {
            SpeakManager.getInstance().speakDefault("暂停，[n2]" + DeviceInfo2.toSpeakableTime(progress));
        } else {
            // On resume in AudioEdit, playback restarts from 0 if the bar sits at the end;
            // otherwise it continues at the converted position. A timer covering the remaining
            // edited time checks every 100 ms and, when the position falls inside a selection,
            // jumps to that selection's audio end, so playback passes over the selected ranges.
            if (launchMode == LaunchMode.AudioEdit) {
                int start;
                if (seekBar.getProgress() == seekBar.getMax()) {
                    seekBar.setProgress(0);
                    start = 0;
                } else {
                    SpeakManager.getInstance().speakDefault("继续");
                    start = audioEditor.toOriginalPosition(progress);
                }
                playerControl.seekTo(start);
                final long duration = audioEditor.remainingTime(durationMs);
                pendingTimer = new CountDownTimer(duration, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        int pos = MusicSessionManager.getInstance().getPlayerControl().getCurrentPosition();
                        Selection selection = audioEditor.findSelectionAt(pos);
                        if (selection != null) {
                            MusicSessionManager.getInstance().getPlayerControl().seekTo(selection.getAudioEndPos());
                        }
                    }

                    @Override
                    public void onFinish() {

                    }
                }.start();


            } else if (launchMode == LaunchMode.AutoRereading) {
                // Resuming in the rereading modes restarts the current sentence or reread segment,
                // which also starts its loop timer again.
                if (currentSentence != null) {
                    playSentence(currentSentence);
                }
            } else if (launchMode == LaunchMode.ManualRereading && currentRereadPoint != -1) {
                seekToRereadPoint(currentRereadPoint);
            }
        }
    }
}

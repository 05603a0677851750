/*
 * Runs an Android foreground service that plays one audio file at a time through a single static
 * MediaPlayer. A start intent carries the path, start offset, no-UI flag and speed, which
 * onStartCommand stores in fields before play() loads and starts the file. With a UI attached, a
 * handler task reports progress to a static listener every second; in no-UI mode, completion is
 * announced by speech instead. A broadcast receiver pauses playback for phone calls, resumes it
 * when the line goes idle, and tells the listener when media is ejected.
 */
package com.elvator.recorder;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.os.BaseBundle;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;

import app.audio.MusicPlayServiceHolder;

import com.elvator.common.CommonService;
import com.elvator.common.Config;
import com.elvator.common.SpeechManager;

import java.io.IOException;

@TargetApi(15) public class MusicPlayService extends CommonService {

    /**
     * Returned by onBind so bound clients get a binder; it declares no members.
     */
    public class LocalBinder extends Binder {

    }

    /**
     * Static, so the listener is shared by every instance; progress ticks, completion and
     * media-eject events go to it.
     */
    public static void setCallback(MusicPlayUI.PlayerListener listener) {
        callback = listener;
    }

    public static void launch(Context ctx, Intent i) {
        i.setClass(ctx, MusicPlayService.class);
        ctx.startService(i);
    }

    /**
     * The extra keys must match the ones read in onStartCommand; speed is not set here, so it
     * stays at -1 (default speed).
     */
    public static void startPlayback(Context context, String path, int start, boolean noUi) {
        Intent intent = new Intent(context, MusicPlayService.class);
        intent.putExtra("music_file_path", path);
        intent.putExtra("music_start_pos", start);
        intent.putExtra("play_in_no_ui", noUi);
        context.startService(intent);
    }

    /**
     * Static and shared; null means no player exists yet, or it was released after an error or on
     * destroy.
     */
    static MediaPlayer player;

    public int getPosition() {
        if (player != null) {
            return player.getCurrentPosition();
        }

        return 0;
    }

    public boolean isPlaying() {
        if (player != null) {
            return player.isPlaying();
        } else {
            return false;
        }
    }

    public void pause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
            }
        }
    }

    public void stop() {
        if (player != null) {
            player.stop();
        }
    }

    /**
     * Pauses only in no-UI mode; with a UI attached, playback keeps running.
     */
    public void pauseIfBackground() {
        if (player != null) {
            if (noUi && player.isPlaying()) {
                player.pause();
            }
        }
    }

    /**
     * Goes through the overridden start(), so the progress ticks resume as well.
     */
    public void resume() {
        if (player != null) {
            player.start();
        }
    }

    @SuppressLint("NewApi")
    public void play(String path, int pos) {
        try {
            if (player == null) {
                // Overriding start() makes every start (play, resume, toggle) restart the
                // one-second progress chain; removeCallbacks first keeps two chains from running
                // at once.
                player = new MediaPlayer() {
                    @Override
                    public void start() throws IllegalStateException {
                        super.start();
                        if (!noUi) {
                            handler.removeCallbacks(progressTask);
                            handler.postDelayed(progressTask, 1000);
                        }
                    }
                };
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        if (noUi) {
                            SpeechManager.getInstance().speakDefault("播放完成");
                        } else {
                            if (callback != null) {
                                // Passes the duration as both length and position, with playing
                                // false, so the UI shows the track at its end.
                                callback.updatePlayback(info.getFileName(), player.getDuration(), player.getDuration(), false);
                            }
                        }
                    }
                });

                player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                    @Override
                    public boolean onError(MediaPlayer mp, int what, int extra) {
                        // After the media server dies, the player is released and nulled so the
                        // next play() builds a new one; returning true marks the error handled, so
                        // the completion listener is not called.
                        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED && player != null) {
                            player.reset();
                            player.release();
                            player = null;
                        }
                        return true;
                    }
                });
            } else {
                // Returns an existing player to the idle state, which setDataSource requires.
                player.reset();
            }
            // Reads the filePath field rather than the argument, so onStartCommand must set it
            // before play() runs.
            player.setDataSource(filePath);
            // Synchronous prepare; seekTo and start are legal only once it returns.
            player.prepare();
            player.seekTo(pos);
            // The value -1 means keep the default speed; PlaybackParams needs API 23, hence the
            // lint suppression.
            if (speed != -1.0f) {
                PlaybackParams params = player.getPlaybackParams();
                params.setSpeed(speed);
                player.setPlaybackParams(params);
            }
            player.start();
        } catch (IOException e) {
            // A failed load discards the player so the next call starts fresh; the other
            // exceptions leave it as it is.
            if (player != null) {
                player.reset();
                player.release();
                player = null;
            }
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    public void seekTo(int pos) {
        if (player != null)
            player.seekTo(pos);
    }

    private static MusicPlayUI.PlayerListener callback;
    private final IBinder binder = new LocalBinder();
    private String filePath;
    private String fileName;
    private int startPos;
    public FileInfoSource info = new FileInfoProvider();
    private boolean noUi = false;
    private float speed = -1;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onCreate() {
        // Publishes this instance so other code can reach it; onDestroy clears it again.
        MusicPlayServiceHolder.getInstance().setPlayService(this);
        IntentFilter filter = new IntentFilter();
        phoneReceiver = new CallReceiver();
        filter.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        filter.addAction(Intent.ACTION_NEW_OUTGOING_CALL);
        registerReceiver(phoneReceiver, filter);
        //in order to receive broadcasted intents we need to register our receiver
        filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        // Media broadcasts carry a file URI, so this filter needs the scheme to match; it is a
        // second filter on the same receiver.
        filter.addDataScheme("file");
        registerReceiver(phoneReceiver, filter);

        // Runs in the foreground with notification id 1, using the recorder's notification.
        startForeground(1, RecordService.foregroundNotification(this));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Releases the static player so it does not outlive the service.
        if (player != null) {
            player.release();
            player = null;
        }
        MusicPlayServiceHolder.getInstance().setPlayService(null);
        // One call removes both filters registered for this receiver.
        unregisterReceiver(phoneReceiver);
        super.onDestroy();
    }

    @Override
    public void onRebind(Intent intent) {
        super.onRebind(intent);
    }

    private CallReceiver phoneReceiver = null;

    private class CallReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Extras may be null; they are read only in the phone-state branch.
            BaseBundle bundle = intent.getExtras();
            String action = intent.getAction();
            if (action == null) {
                return;
            }
            if (action.equals(Intent.ACTION_NEW_OUTGOING_CALL)) {
                // Cleared first, so only a pause made here can trigger the later resume.
                resumeAfterCall = false;
                if (isPlaying()) {
                    pause();
                    resumeAfterCall = true;
                }
            } else if (action.equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
                String state = bundle.getString(TelephonyManager.EXTRA_STATE);
                if (state == null) {
                    return;
                }
                if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    resumeAfterCall = false;
                    if (isPlaying()) {
                        pause();
                        resumeAfterCall = true;
                    }
                } else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    // Example: playing, then RINGING pauses and sets the flag, then IDLE resumes
                    // and clears it. If the user had already paused, the flag is false and IDLE
                    // does nothing.
                    if (resumeAfterCall) {
                        resume();
                        resumeAfterCall = false;
                    }
                }
            } else if (action.equals(Intent.ACTION_MEDIA_EJECT)) {
                if (callback != null) {
                    callback.onPlayEnded();
                }
            }

        }
    }

    /**
     * 服务一开始时启动播放
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Reset on each start, so an intent without the extra means UI mode; a sticky restart
        // delivers a null intent and plays nothing.
        noUi = false;
        if (intent != null) {
            filePath = intent.getStringExtra("music_file_path");
            startPos = intent.getIntExtra("music_start_pos", 0);
            noUi = intent.getBooleanExtra("play_in_no_ui", false);
            speed = intent.getFloatExtra("play_with_speed", -1);
            if (filePath != null) {
                // Keeps the text after the last slash: "/sdcard/a/b.mp3" gives "b.mp3", and a path
                // with no slash gives -1 + 1 = 0, the whole string.
                int pos = filePath.lastIndexOf('/');
                fileName = filePath.substring(pos + 1);
            }
            // The field is public and could be replaced; playback starts only while it holds the
            // default provider.
            if (filePath != null && info instanceof FileInfoProvider) {
                play(filePath, startPos);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }

    /**
     * Returns the new playing state; returns false when no player exists.
     */
    public boolean togglePlayPause() {
        if (player != null) {
            if (player.isPlaying()) {
                player.pause();
                return false;
            } else {
                player.start();
                return true;
            }
        }
        return false;
    }

    interface FileInfoSource {
        String getFileName();
    }

    class FileInfoProvider implements FileInfoSource {

        /**
         * Stores the current path (not a position) under "LastPos" and writes the config to its
         * file.
         */
        public void saveLastPos() {
            Config.getInstance().PString("LastPos", filePath);
            Config.getInstance().saveToFile();
        }

        @Override
        public String getFileName() {
            // Saves on every call, so each progress tick writes the config once a second.
            saveLastPos();
            return fileName;
        }
    }

    //电话结束后是否恢复播放
    private boolean resumeAfterCall = false;

    /**
     * Bound to the looper of the thread that constructs the service, where the progress task runs.
     */
    private final Handler handler = new Handler();

    private final Runnable progressTask = new Runnable() {

        @Override
        public void run() {
            // Reschedules itself only while playing, so the chain stops on pause or completion
            // until the overridden start() posts it again.
            boolean playing = isPlaying();
            if (!noUi && callback != null && playing) {
                callback.updatePlayback(info.getFileName(), player.getDuration(), player.getCurrentPosition(), true);
            }
            if (playing) {
                handler.postDelayed(progressTask, 1000);
            }
        }

    };

}

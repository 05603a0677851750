/*
 * Plays the pending item list held by MusicSessionManager as a foreground Android service,
 * resolving each item to a local file, a URI or a network item whose play URL may first be fetched
 * by an asynchronous query. All playback goes through the `player` field, which points at
 * mediaPlayer or exoPlayer. Both engines report completion, errors and state changes back to this
 * class, and onError moves once to exoPlayer before dropping a failing item. Track changes run
 * through playNext, which takes the index from the play-mode setting; completions and errors reach
 * it by posting to playHandler. currentIndex, currentSong, retryingWithExo, the seek fields and
 * the static musicVolume are shared by all these paths, alongside audio-focus retries, call
 * handling, shake-to-skip and an auto-sleep alarm.
 */
package com.elvator.music;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.Vibrator;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;
import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeakManager;
import com.elvator.music.dmlive.BaseItemPlaylist;
import com.elvator.music.entity.BaseItem;
import com.elvator.book.entity.LiveUrlData;
import com.elvator.music.entity.SongItem;
import com.elvator.music.post.DataResponseIAsyncPostTask;
import com.elvator.music.post.QueryResponse;
import com.elvator.music.post.QueryResponseIAsyncPostTask;
import com.elvator.music.qq.MainSongNextPageLoader;
import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.ui.CommonListFragment;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;

import app.crash.AppInitializer;
import app.media2.AudioPlayer;
import app.media2.ExoPlayerAdapter;
import app.media2.MusicMediaPlayer;

/**
 * Registered with MusicSessionManager as its PlayerControl in onCreate, so other components drive
 * playback through the public overrides below, while the player listeners feed engine events back
 * in.
 */
@TargetApi(15)
public class MusicPlayService extends Service implements AudioManager.OnAudioFocusChangeListener,
		MusicSessionManager.PlayerControl, AudioPlayer.CompletionListener, AudioPlayer.ErrorListener,
		AudioPlayer.StateListener {
	/**
	 * Entry i of this array labels entry i of sleepMinutes; the stored auto-sleep index selects
	 * from both, and index 0 means no alarm is scheduled.
	 */
	public static final int[] sleepLabels = { R.string.no_auto_sleep, R.string.auto_sleep_5min, R.string.auto_sleep_10min, R.string.auto_sleep_15min, R.string.auto_sleep_20min, R.string.auto_sleep_30min, R.string.auto_sleep_45min, R.string.auto_sleep_60min, R.string.auto_sleep_90min, R.string.auto_sleep_120min };
	/**
	 * Minutes until the auto-sleep alarm for each index, e.g. index 4 schedules it 20 minutes
	 * after the last restart.
	 */
	private static final int[] sleepMinutes = { 0, 5, 10, 15, 20, 30, 45, 60, 90, 120 };
	private MusicMediaPlayer mediaPlayer;
	private ExoPlayerAdapter exoPlayer;
	/**
	 * The active engine, either mediaPlayer or exoPlayer once useMediaPlayer or useExoPlayer has
	 * run, and null before the first play; every control method acts on this reference only.
	 */
	private AudioPlayer player;
	/**
	 * Index of the playing entry in the pending list; it can be -1 briefly after onError or
	 * startPlayer removes entry 0, and the next forward step in list-loop mode then gives (-1 + 1)
	 * % size = 0.
	 */
	private int currentIndex;
	/**
	 * Wrapper for the item at currentIndex, rebuilt on every switch and set to null by stop().
	 */
	private PlayableSource currentSong;
	/**
	 * Holds resume positions keyed by local path: saved on pause by switchPlayerState, deleted on
	 * resume, and read then deleted by playerUseSelect.
	 */
	private PositionStore positionStore = null;
	private PlayHistoryDbHelper playLogger;
	private AudioManager audioManager = null;
	/**
	 * Last duration read for the playspeed command; it keeps its old value when player is null.
	 */
	private int duration;
	/**
	 * Set by the voice intents in onStartCommand and cleared by no method here; while true, each
	 * switch in playNext broadcasts the new song name and artist.
	 */
	private boolean searchMode = false;
	/**
	 * True while exoPlayer is retrying an item that failed on mediaPlayer; it makes a second error
	 * stop playback instead of retrying, and makes onCompleted ignore a late completion from
	 * mediaPlayer.
	 */
	private boolean retryingWithExo = false;

	// 传感器相关变量
	private SensorManager sensorManager;
	private Sensor accelerometer;
	/**
	 * Time of the previous accepted accelerometer sample, used as the divisor for the
	 * per-millisecond change in the shake detector.
	 */
	private long lastSensorTime;

	/**
	 * Start offset in milliseconds, taken from the LastPosition intent extra or from
	 * positionStore; network items start from it and the exoPlayer retry seeks to 2 s before it.
	 */
	private int lastPosition = 0;

	/**
	 * Used only by randomPlay; getNextIndex creates its own Random on each call.
	 */
	private final Random random = new Random();

	/**
	 * User volume on a 0–100 scale, changed in steps of 10 by volumeUp and volumeDown and loaded
	 * from settings in onCreate; setPlayerVolume divides it by 100.
	 */
	public static int musicVolume = 100;

	protected enum Step {
		BUFFERING, PLAYING, PAUSED, COMPLETE, ERROR, WAITING, STOP;
	}

	/**
	 * Requests music-stream focus and, when refused, reposts itself every 3 s until it is granted
	 * or removed; on a grant it restores the user volume, which also undoes any duck. Starting or
	 * resuming posts it 1 s later, and pause, switchPlayerState and onDestroy remove it.
	 */
	private Runnable audioFocusRetry = new Runnable() {

		@Override
		public void run() {
			int result = audioManager.requestAudioFocus(MusicPlayService.this, AudioManager.STREAM_MUSIC,
					AudioManager.AUDIOFOCUS_GAIN);
			Log.d("MusicPlay", "[MusicPlayService.requestAudioFocus] result=" + result + (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED ? " GRANTED" : " FAILED"));
			if (result != AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
				Log.d("MusicPlay", "[MusicPlayService.requestAudioFocus] retrying in 3s...");
				// This repeats with no limit; only removeCallbacks on playHandler or a grant ends
				// the loop.
				playHandler.postDelayed(this, 3000);
			} else {
				Log.d("MusicPlay", "[MusicPlayService.requestAudioFocus] granted, setting volume");
				setPlayerVolume();
			}
		}
	};

	/**
	 * On one device model returned by DeviceInfo2, focus changes are ignored entirely. Otherwise
	 * the first switch only builds a name for the log, and the second acts on it: transient losses
	 * lower the volume to 0.1 instead of pausing, a permanent loss only schedules a new focus
	 * request, and any gain restores the user volume.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		// 该机型上忽略音频焦点变化
		if ("Xiaomi_HM NOTE 1LTEW_dior".equals(DeviceInfo2.getDeviceModel())) {
			return;
		}
		String focusName;
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			focusName = "GAIN";
			break;
		case AudioManager.AUDIOFOCUS_LOSS:
			focusName = "LOSS";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			focusName = "LOSS_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			focusName = "LOSS_TRANSIENT_CAN_DUCK";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
			focusName = "GAIN_TRANSIENT";
			break;
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			focusName = "GAIN_TRANSIENT_MAY_DUCK";
			break;
		default:
			focusName = "UNKNOWN(" + focusChange + ")";
			break;
		}
		Log.d("MusicPlay", "[MusicPlayService.onAudioFocusChange] " + focusName + " musicVolume=" + musicVolume + " isPlaying=" + (player == null ? "null" : player.isPlaying()));
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			Log.d("MusicPlay", "[MusicPlayService.onAudioFocusChange] LOSS_TRANSIENT_CAN_DUCK -> volumeDuck");
			volumeDuck();
			// volumeDucked is cleared only by setPlayerVolume, so a second CAN_DUCK arriving
			// before any gain posts a focus request in 3 s; the first one only sets the flag.
			if (volumeDucked) {
				playHandler.postDelayed(audioFocusRetry, 3000);
			}
			volumeDucked = true;
			break;
		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			Log.d("MusicPlay", "[MusicPlayService.onAudioFocusChange] LOSS_TRANSIENT -> volumeDuck");
			volumeDuck();
			break;
		// Playback is not paused here and keeps its current volume; a new focus request is
		// scheduled in 10 s only if audio is still playing.
		case AudioManager.AUDIOFOCUS_LOSS:
			Log.d("MusicPlay", "[MusicPlayService.onAudioFocusChange] LOSS, will retry in 10s");
			if (isPlaying()) {
				playHandler.postDelayed(audioFocusRetry, 10000);
			}
			break;
		case AudioManager.AUDIOFOCUS_GAIN:
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT:
		case AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK:
			Log.d("MusicPlay", "[MusicPlayService.onAudioFocusChange] GAIN -> setPlayerVolume");
			setPlayerVolume();
			break;
		}
	}

	/**
	 * Set after a CAN_DUCK loss and cleared by setPlayerVolume; it lets onAudioFocusChange tell a
	 * repeated duck from the first one.
	 */
	private boolean volumeDucked = false;

	/**
	 * Lowers the volume only when musicVolume is above 10, because at 10 the user volume already
	 * maps to 0.1f. It does nothing when paused or when there is no player. Exceptions from
	 * setVolume are logged and dropped.
	 */
	private void volumeDuck() {
		Log.d("MusicPlay", "[MusicPlayService.volumeDuck] musicVolume=" + musicVolume + " player=" + (player == null ? "null" : player.getClass().getSimpleName()) + " isPlaying=" + (player == null ? "null" : String.valueOf(player.isPlaying())));
		if (musicVolume > 10 && player != null && player.isPlaying()) {
			try {
				player.setVolume(0.1f, 0.1f);
				Log.d("MusicPlay", "[MusicPlayService.volumeDuck] set volume to 0.1");
			} catch (Exception e) {
				Log.d("MusicPlay", "[MusicPlayService.volumeDuck] exception: " + e.getMessage());
			}
			return;
		}
		Log.d("MusicPlay", "[MusicPlayService.volumeDuck] skipped: musicVolume=" + musicVolume + " player=" + (player == null ? "null" : "ok") + " isPlaying=" + (player != null ? String.valueOf(player.isPlaying()) : "null"));
	}

	// 切换到 ExoPlayer 重试
	private void useExoPlayer() {
		// Sets the flag before switching engines, and stops the old engine only when it is a
		// different instance, so a repeated call leaves a running exoPlayer alone. Starting
		// playback is left to the caller.
		retryingWithExo = true;
		if (player != null) {
			if (player != exoPlayer) {
				player.stop();
				player = exoPlayer;
			}
		} else {
			player = exoPlayer;
		}
	}

	// 切换回默认播放器
	private void useMediaPlayer() {
		// Mirror of useExoPlayer that also clears the retry flag; each normal play path calls it
		// first, so retry state never carries over to the next item.
		retryingWithExo = false;
		if (player != null) {
			if (player != mediaPlayer) {
				player.stop();
				player = mediaPlayer;
			}
		} else {
			player = mediaPlayer;
		}
	}

	/**
	 * Pauses through switchPlayerState only when playing, so the resume position is saved. A
	 * paused player stays paused. Then the current item is dropped.
	 */
	@Override
	public void stop() {
		Log.d("MusicPlay", "[MusicPlayService.stopPlay]");
		if (isPlaying()) {
			switchPlayerState();
		}
		currentSong = null;
	}

	/**
	 * Toggles between playing and paused and returns the resulting isPlaying value. Every call
	 * first cancels a pending focus retry and restarts the auto-sleep timer, even when the player
	 * is null or idle and nothing else happens.
	 */
	@Override
	public boolean switchPlayerState() {
		Log.d("MusicPlay", "[MusicPlayService.switchPlayerState]");
		playHandler.removeCallbacks(audioFocusRetry);
		restartAutoSleep();
		if (player != null && player.isPlaying()) {
			abandonAudioFocus();
			player.pause();
			Log.d("MusicPlay", "[MusicPlayService.switchPlayerState] was playing -> paused, song=" + (currentSong != null ? currentSong.getName() : "null"));
			// 保存当前播放位置
			if (currentSong != null) {
				// Stores the position so that playerUseSelect can later reopen this file near
				// where it was paused.
				positionStore.savePosition(currentSong.getLocalPath(), getCurrentPosition());
			}
		} else if (player != null && player.isPaused()) {
			// The focus request runs 1 s after resume; the delete below drops the saved position
			// so a later fresh start of the file does not jump back to the old pause point.
			playHandler.postDelayed(audioFocusRetry, 1000);
			player.resume();
			Log.d("MusicPlay", "[MusicPlayService.switchPlayerState] was paused -> resumed, song=" + (currentSong != null ? currentSong.getName() : "null"));
			if (currentSong != null) {
				positionStore.deletePosition(currentSong.getLocalPath());
			}
		} else {
			Log.d("MusicPlay", "[MusicPlayService.switchPlayerState] player is null or not in play/pause state");
		}
		return isPlaying();
	}

	/**
	 * mediaPlayer seeks at once, while exoPlayer and special items go through the 150 ms debounce
	 * in setSeek. A network song refuses a forward seek that lands within 5 s of the estimated
	 * buffered point: with 60000 buffered and the position at 30000, a seek to 57000 leaves 3000
	 * and is refused with a spoken message, while 50000 leaves 10000 and is accepted.
	 */
	@Override
	public void seekTo(int msec) {
		restartAutoSleep();
		// 使用默认播放器时直接跳转
		if (player == mediaPlayer && mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
			return;
		}
		if (currentSong == null) {
			return;
		}
		if (currentSong.isSpecial() && mediaPlayer != null) {
			setSeek(msec);
			return;
		}
		// 网络歌曲向后跳转到未缓冲的位置时不允许跳转
		if (currentSong.isNetSong() && msec > getCurrentPosition()
				&& getBufferedPosition() - msec < 5000) {
			SpeakManager.getInstance().speak("歌曲缓冲中不能移动播放位置");
			return;
		}
		setSeek(msec);
	}

	/**
	 * Replays the current index by forcing it, so the play mode is bypassed; as a manual switch it
	 * also restarts the auto-sleep timer.
	 */
	@Override
	public void replay() {
		Log.d("MusicPlay", "[MusicPlayService.replay] currentSongIndex=" + currentIndex);
		playNext(true, false, currentIndex);
	}

	/**
	 * Handles an error in three stages. The first error for an item switches to exoPlayer and
	 * replays the same file or URL. An error during that retry stops everything without advancing.
	 * Any other error removes the item, unless it is special, and posts an auto advance.
	 */
	@Override
	public boolean onError(AudioPlayer player, int what, String description) {
		Log.d("MusicPlay", "[MusicPlayService.onError] what=" + what + " description=" + description + " song=" + (currentSong != null ? currentSong.getName() : "null") + " localPath=" + (currentSong != null ? currentSong.getLocalPath() : "null"));
		if (currentSong == null) {
			return false;
		}
		// 若MyMediaPlayer出错（不支持格式），先尝试用ExoPlayer重试
		if (!retryingWithExo && exoPlayer != null) {
			Log.d("MusicPlay", "[MusicPlayService.onError] unsupported format! retrying with ExoPlayer...");
			useExoPlayer();
			String localPath = currentSong.getLocalPath();
			// A readable local file is preferred over the URL for the retry; only when neither
			// exists does the code fall through to drop the item.
			if (!TextUtils.isEmpty(localPath) && new File(localPath).exists()) {
				Log.d("MusicPlay", "[MusicPlayService.onError] retry with ExoPlayer localPath=" + localPath);
				exoPlayer.playFile(localPath, "");
				// Resumes 2 s early when possible, e.g. lastPosition 65000 seeks to 63000, but
				// only if the duration read right after playFile already exceeds it.
				if (lastPosition > 2000 && exoPlayer.getDuration() > lastPosition) {
					exoPlayer.seekTo(lastPosition - 2000);
				}
				playHandler.postDelayed(audioFocusRetry, 1000);
				return true;
			}
			String uriStr = currentSong.getUrl();
			if (!TextUtils.isEmpty(uriStr)) {
				Log.d("MusicPlay", "[MusicPlayService.onError] retry with ExoPlayer uri=" + uriStr);
				exoPlayer.playUri(this, Uri.parse(uriStr));
				// The URL path starts the progress loop; the file path above does not post it
				// here.
				this.handler.post(progressTicker);
				playHandler.postDelayed(audioFocusRetry, 1000);
				return true;
			}
			// With nothing to retry, the engine goes back to mediaPlayer with the flag cleared, so
			// the check below is false and the item is removed as a normal failure.
			Log.d("MusicPlay", "[MusicPlayService.onError] no valid path or uri to retry");
			retryingWithExo = false;
			useMediaPlayer();
		}
		// ExoPlayer 也失败，或者正在用 ExoPlayer 重试时出错：强制停止播放，不再重试
		if (retryingWithExo) {
			// Returning before the advance means playback stays stopped on this item, so two
			// failing engines cannot cycle through the list.
			Log.d("MusicPlay", "[MusicPlayService.onError] ExoPlayer fallback also failed! stopping playback to avoid infinite loop");
			retryingWithExo = false;
			useMediaPlayer();
			playHandler.removeCallbacks(audioFocusRetry);
			abandonAudioFocus();
			return true; // 不再转下一首，避免无限循环
		}
		ArrayList<Object> list = MusicSessionManager.getInstance().getPendingItems();
		Log.d("MusicPlay", "[MusicPlayService.onError] listSize=" + (list == null ? 0 : list.size()) + " currentSongIndex=" + currentIndex + " isSpecial=" + currentSong.isSpecial());
		// Special items stay in the list. For others the failed entry is removed, so the list
		// shrinks by one and currentIndex steps back so the next advance lands on the entry that followed it.
		// Single-song repeat (mode 3) advances to the same index, so there it stays.
		if (!currentSong.isSpecial() && list != null && currentIndex >= 0 && list.size() > currentIndex) {
			Log.d("MusicPlay", "[MusicPlayService.onError] removing failed song from list at index=" + currentIndex);
			list.remove(currentIndex);
			if (MusicSettings.getInstance().getIntPref("music_play_mode", 1) != 3) {
				currentIndex--;
			}
		}
		if (!currentSong.isWaitingForSpace()) {
			Log.d("MusicPlay", "[MusicPlayService.onError] auto playing next");
			// The advance is queued on playHandler instead of being called inside the engine
			// callback, and any message there means an auto next.
			playHandler.sendEmptyMessage(0);
		} else {
			Log.d("MusicPlay", "[MusicPlayService.onError] waiting for available space");
		}
		return false;
	}

	/**
	 * Restarts the active engine's playback: exoPlayer is disposed, and in every other case,
	 * including a null player, mediaPlayer is re-prepared.
	 */
	@Override
	public void reset() {
		Log.d("MusicPlay", "[MusicPlayService.onPlaySpeedChanged]");
		if (player == exoPlayer && exoPlayer != null) {
			exoPlayer.onDispose();
		} else if (mediaPlayer != null) {
			mediaPlayer.reprepare();
		}
	}

	@Override
	public int volumeDown() {
		// Lowers musicVolume by 10 while it is above 10 and saves it; it returns the volume. From
		// 100, nine calls reach 10, which then stays.
		if (musicVolume > 10 && musicVolume <= 100) {
			musicVolume -= 10;
			MusicSettings.getInstance().setMusicVolume(musicVolume);
			setPlayerVolume();
		}
		return musicVolume;
	}

	/**
	 * While a debounced seek waits, this reports the target, so progress and relative seeks build
	 * on it: two +15 s commands within 150 ms from 30000 reach 60000 rather than 45000 twice.
	 */
	@Override
	public int getCurrentPosition() {
		if (seekPending) {
			return seekTarget;
		}
		return (player == null ? 0 : player.getPosition());
	}

	@Override
	public int getDuration() {
		return (player == null ? 0 : player.getDuration());
	}

	/**
	 * Raises the volume by 10 while it is below 100, saves it and applies it, e.g. 90 becomes 100,
	 * after which further calls leave it unchanged and only return it.
	 */
	@Override
	public int volumeUp() {
		if (musicVolume >= 0 && musicVolume < 100) {
			musicVolume += 10;
			MusicSettings.getInstance().setMusicVolume(musicVolume);
			setPlayerVolume();
		}
		return musicVolume;
	}

	/**
	 * Cancels any pending alarm, then schedules one for now plus the selected minutes, e.g. index
	 * 4 fires in 20 minutes. The stored index must lie within sleepMinutes. Track switches, seeks
	 * and play toggles call this, so the period counts from the last such action.
	 */
	@Override
	public void restartAutoSleep() {
		cancelAutoSleep();
		int sleepIndex = MusicSettings.getInstance().getAutoSleepIndex();
		if (sleepIndex != 0) {
			int minutes = sleepMinutes[sleepIndex];
			Intent intent = new Intent(this, OneShotAlarm.class);
			intent.setType("Music_AutoSleep");
			// Request code 0 and the fixed type make this PendingIntent match the one built in
			// cancelAutoSleep, which is what lets those cancel calls find the alarm.
			PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			alarmManager.cancel(pendingIntent);
			Calendar calendar = Calendar.getInstance();
			calendar.add(Calendar.MINUTE, minutes);
			// RTC: a wall-clock time that does not wake the device.
			alarmManager.set(AlarmManager.RTC, calendar.getTimeInMillis(), pendingIntent);
		}
	}

	@Override
	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	@Override
	public PlayableSource getCurrentItem() {
		return currentSong;
	}

	/**
	 * Stores the value without clamping and applies it at once, e.g. 50 becomes 0.5f on the active
	 * engine.
	 */
	@Override
	public void setVolume(int volume) {
		musicVolume = volume;
		MusicSettings.getInstance().setMusicVolume(musicVolume);
		setPlayerVolume();
	}

	/**
	 * Ignores a stale completion from mediaPlayer during an exoPlayer retry, then records history.
	 * Special and fully available items advance through playHandler. A network song whose download
	 * has not finished does not advance; its current position is stored on the item instead.
	 */
	@Override
	public void onCompleted(AudioPlayer player) {
		Log.d("MusicPlay", "[MusicPlayService.onCompletion] song=" + (currentSong != null ? currentSong.getName() : "null") + " isSpecial=" + (currentSong != null ? currentSong.isSpecial() : "null") + " isRetryingWithExo=" + retryingWithExo + " source=" + player.getClass().getSimpleName());
		// 如果正在用 ExoPlayer 重试，忽略旧 MyMediaPlayer 的 completion
		if (retryingWithExo && player == mediaPlayer) {
			Log.d("MusicPlay", "[MusicPlayService.onCompletion] ignoring late MyMediaPlayer completion during ExoPlayer retry");
			return;
		}
		saveHistory();
		if (currentSong.isSpecial()) {
			Log.d("MusicPlay", "[MusicPlayService.onCompletion] special song -> auto next");
			playHandler.sendEmptyMessage(0);
		} else if (currentSong.isNetSong() && !currentSong.isDownloadFinished()) {
			Log.d("MusicPlay", "[MusicPlayService.onCompletion] net song, not finished download, waiting");
			currentSong.setPosition(getCurrentPosition());
		} else {
			Log.d("MusicPlay", "[MusicPlayService.onCompletion] normal completion -> auto next");
			playHandler.sendEmptyMessage(0);
		}
	}

	/**
	 * Moves in the previous direction as a manual switch, so play mode 3 and 4 still step instead
	 * of repeating or stopping.
	 */
	@Override
	public boolean last() {
		return playNext(false, false);
	}

	@Override
	public boolean next() {
		return playNext(true, false);
	}

	/**
	 * Unlike switchPlayerState, this does not save a resume position or restart the auto-sleep
	 * timer. It always drops focus and cancels the retry, and returns true only if it actually
	 * paused.
	 */
	@Override
	public boolean pause() {
		Log.d("MusicPlay", "[MusicPlayService.pause] song=" + (currentSong != null ? currentSong.getName() : "null") + " musicVolume=" + musicVolume + " isRetryingWithExo=" + retryingWithExo);
		playHandler.removeCallbacks(audioFocusRetry);
		abandonAudioFocus();
		if (player != null && player.isPlaying()) {
			player.pause();
			Log.d("MusicPlay", "[MusicPlayService.pause] paused, player=" + player.getClass().getSimpleName());
			return true;
		}
		Log.d("MusicPlay", "[MusicPlayService.pause] player is null or not playing, player=" + (player != null ? player.getClass().getSimpleName() : "null"));
		return false;
	}

	/**
	 * Acts only from the paused state; it neither deletes the saved resume position nor restarts
	 * the auto-sleep timer.
	 */
	@Override
	public boolean resume() {
		Log.d("MusicPlay", "[MusicPlayService.resume] song=" + (currentSong != null ? currentSong.getName() : "null") + " musicVolume=" + musicVolume);
		if (player != null && player.isPaused()) {
			player.resume();
			playHandler.postDelayed(audioFocusRetry, 1000);
			Log.d("MusicPlay", "[MusicPlayService.resume] resumed, player=" + player.getClass().getSimpleName());
			return true;
		}
		Log.d("MusicPlay", "[MusicPlayService.resume] player is null or not paused, player=" + (player != null ? player.getClass().getSimpleName() : "null"));
		return false;
	}

	/**
	 * Stops playback only when the given id is the session's current playlist.
	 */
	@Override
	public void stopIfPlaylist(long id) {
		if (MusicSessionManager.getInstance().getPlaylistId() == id && player != null) {
			player.stop();
		}
	}

	/**
	 * Reloads the current playlist's songs from LocalMusicRepository and keeps the same song by
	 * matching local paths. If the song is gone, it advances from index 0 according to the play
	 * mode. An empty reload with an existing player stops playback instead.
	 */
	@Override
	public void reloadPlaylist(long id) {
		if (MusicSessionManager.getInstance().getPlaylistId() == id) {
			if (LocalMusicRepository.loadPlaylistSongs(this, id) == 0 && player != null) {
				player.stop();
				return;
			}
			// The repository's list becomes the pending list itself, so the index found below
			// refers to the new contents.
			MusicSessionManager.getInstance().setPendingItems(LocalMusicRepository.localSongs, id);
			boolean removed = true;
			for(int i=0; i<LocalMusicRepository.localSongs.size(); i++) {
				if(LocalMusicRepository.localSongs.get(i).data.equals(this.currentSong.getLocalPath())) {
					currentIndex = i;
					removed = false;
					break;
				}
			}
			if(removed) {
				currentIndex = 0;
				playNext(true, false);
			}
			return;
		}
	}

	/**
	 * Returning null means the service cannot be bound; it is driven only through startService
	 * intents such as those built by start and startFrom.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	// 列表快到末尾时加载下一页
	private void loadMoreIfNeeded() {
		// Starts a page load when fewer than five entries remain from the current one, e.g. size
		// 20 and index 16 leaves 4. The current item's type picks the pager, and the results are
		// appended to this same list when they arrive. The pending list must be non-null here.
		final ArrayList<Object> list = MusicSessionManager.getInstance().getPendingItems();
		if (list.size() - currentIndex < 5 && list.size() > currentIndex) {
			if (list.get(currentIndex) instanceof SongItem) {
				MainSongNextPageLoader loader = MusicSessionManager.getInstance().getNextPageLoader();
				if (loader != null && loader.hasMore()) {
					loader.setHandler(new CommonListFragment.RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object o) {
							// Appending to the captured list works only while it is still the
							// session's pending list; if that list has been replaced, the new page
							// lands in the old one.
							list.addAll((List<?>) o);
						}
					});
					loader.loadMore();
					return;
				}
			} else if (list.get(currentIndex) instanceof BaseItem) {
				BaseItemPlaylist playlist = MusicSessionManager.getInstance().getPlaylist();
				if (playlist != null && playlist.hasMore()) {
					playlist.setHandler(new CommonListFragment.RefreshRequestHandler() {
						@Override
						public void onRefreshRequest(Object o) {
							list.addAll((List<?>) o);
						}
					});
					playlist.loadMore();
				}
			}
		}
	}
	
	/**
	 * Set by setSeek and cleared when seekHandler applies the seek with a non-null player. While
	 * true, getCurrentPosition returns seekTarget and progressTicker sends no progress to the
	 * session listener.
	 */
	boolean seekPending = false;
	int seekTarget = 0;

	/**
	 * Debounces seeks: each call drops the queued message and restarts the 150 ms delay, so only
	 * the last target in a burst is applied. Calls at 0, 100 and 200 ms seek once, at about 350
	 * ms, to the third target.
	 */
	private void setSeek(final int msec) {
		if (seekHandler.hasMessages(1)) {
			seekHandler.removeMessages(1);
		}
		Message message = seekHandler.obtainMessage(1, msec, 0);
		seekHandler.sendMessageDelayed(message, 150);
		seekPending = true;
		seekTarget = msec;
	}

	// 根据已下载比例估算已缓冲到的播放位置
	private int getBufferedPosition() {
		// Estimates the buffered play position as duration times the downloaded fraction,
		// multiplying in long before the cast, e.g. 240000 ms with 3 of 6 MB downloaded gives
		// 120000. It returns 0 when the total size is not known.
		int total = player != null ? player.getDuration() : 0;
		long downloaded = currentSong.getDownloadedSize();
		long size = currentSong.getTotalSize();
		if (size > 0) {
			return (int) (total * downloaded / size);
		}
		return 0;
	}

	/**
	 * Picks the next index from the play-mode setting and returns -1 only for an automatic advance
	 * in mode 4. size must be above zero, which playNext checks first. An unknown mode gives 0.
	 */
	private int getNextIndex(int size, int index, boolean isNext, boolean isAuto) {
		int nextIndex = 0;
		int playbackMode = MusicSettings.getInstance().getIntPref("music_play_mode", 1);
		switch (playbackMode) {
			case 1:// 列表循环
				if (isNext) {// 按下一个方向走
					// Wraps around, e.g. with size 5 next from 4 gives 0 and previous from 0 gives
					// (0 + 5 - 1) % 5 = 4.
					nextIndex = (index + 1) % size;
				} else {
					nextIndex = (index + size - 1) % size;// 按上一个方向走
				}
				break;
			case 2:// 随机播放
				Random rand = new Random();
				// Any index can come up again, including the current one; with one entry the
				// result stays 0.
				if (size > 1) {
					nextIndex = rand.nextInt(size);
				}
				break;
			// Automatic advances repeat the same index, while manual switches move like list loop.
			case 3:// 单曲循环，手动切歌时仍按方向切换
				if (isAuto) {
					nextIndex = index;
				} else {
					if (isNext) {// 按下一个方向走
						nextIndex = (index + 1) % size;
					} else {
						nextIndex = (index + size - 1) % size;// 按上一个方向走
					}
				}
				break;
			case 4:// 播完即停，手动切歌时仍按方向切换
				if (isAuto) {
					// -1 tells playNext to stop after the current song ends.
					nextIndex = -1;
				} else {
					if (isNext) {// 按下一个方向走
						nextIndex = (index + 1) % size;
					} else {
						nextIndex = (index + size - 1) % size;// 按上一个方向走
					}
				}
				break;
		}
		return nextIndex;
	}

	/**
	 * Replaces the pending list with this one song under playlist id -1, announces it and plays it
	 * through musicPlay, which uses the stored resume position.
	 */
	private void playLocalSong(final LocalSongItem song) {
		ArrayList<Object> list = new ArrayList<>();
		list.add(song);
		sendMusicBroadcast(song.getDisplayName(), song.getActist());
		currentIndex = 0;
		MusicSessionManager.getInstance().setPendingItems(list, -1L);
		musicPlay();
	}

	/**
	 * Runs on the worker thread started by playSpecific and posts local playback to playHandler.
	 * With both name and artist given, only an exact match of both counts. Otherwise a name
	 * substring or an exact artist match is enough, and the first match wins. Without a local
	 * match it runs a silent network search.
	 */
	private void searchAndPlay(final String name, final String actist,
			List<LocalSongItem> localsongItemlist) {
		boolean needTitle = (!TextUtils.isEmpty(name)) && (!TextUtils.isEmpty(actist));
		// Builds the network query text: with both given, name "A" and artist "B" give "AB", and
		// with both null it is null.
		String source = name == null ? actist : (actist == null ? name : name + actist);
		LocalSongItem song = null;
		for (LocalSongItem item : localsongItemlist) {
			//如果需要歌曲名字和歌手名匹配，则走这个匹配分支
			if (needTitle) {
				if (name.equals(item.getDisplayName()) && actist.equals(item.getActist())) {
					song = item;
					break;
				}
			} else {
				//如果不需要歌曲名字和歌手名匹配，则只要歌曲名字或者歌手名其中之一包含，说明就是要搜索的歌曲
				if ((!TextUtils.isEmpty(name) && item.getDisplayName().contains(name))
						||
						(!TextUtils.isEmpty(actist) && actist.equals(item.getActist()))) {
					song = item;
					break;
				}
			}
		}
		// A final copy is needed because the anonymous Runnable below captures it.
		final LocalSongItem local = song;
		if (local != null) {
			playHandler.post(new Runnable() {
				public void run() {
					playLocalSong(local);
				}
			});
		} else { // 既然本地没有,那就进行网络搜索
			JSONObject obj = new JSONObject();
			obj.put("key", "keyword");
			obj.put("value", source);

			JSONArray searchArray = new JSONArray();
			searchArray.add(obj);

			MusicApi.querySourceListSilent(searchArray.toJSONString(), 1,
					1, "WangyiyunMusicSearchEnum", new QueryResponseIAsyncPostTask<BaseItem>() {
						@Override
						public void onComplete() {
							List<BaseItem> searchList = this.response.getItems();
							if (Fusion.isEmpty(searchList)) {
								return;
							}
							for (BaseItem baseItem : searchList) {
								baseItem.setMethod("WangyiyunMusicSearchEnum");
							}
							// Results become the session playlist under id -2, and playNext then
							// forces index 0 of that new list.
							MusicSessionManager.getInstance().setPlaylistInfo(
									searchList, -2L, 0, "网易云音乐", source);
							// The focus request is scheduled only if nothing is playing when the
							// results arrive, and only 10 s later.
							if (!isPlaying()) {
								playHandler.postDelayed(audioFocusRetry, 10000);
							}
							playNext(true, false, 0);
						}

						@Override
						public void onJsonParse(String json) {
							this.response = JSON.parseObject(json, new TypeReference<QueryResponse<BaseItem>>() {
									});
						}
					});

		}
	}

	/**
	 * Plays the entry at currentIndex as it is, with no play-mode step. It stops the old playback
	 * and restarts the auto-sleep timer. Then it dispatches on the item type, applies the volume
	 * and requests focus 1 s later. An index outside the list only logs.
	 */
	private void musicPlay() {
		ArrayList<Object> list = MusicSessionManager.getInstance().getPendingItems();
		Log.d("MusicPlay", "[MusicPlayService.musicPlay] currentSongIndex=" + currentIndex + " playListSize=" + list.size());
		if (currentIndex >= 0 && list.size() > currentIndex) {
			stopCurrentPlay();
			restartAutoSleep();
			Object item = list.get(currentIndex);
			Log.d("MusicPlay", "[MusicPlayService.musicPlay] itemType=" + item.getClass().getSimpleName());
			if (item instanceof LocalSongItem) {
				currentSong = new PlayableSource(this, (LocalSongItem) item);
				Log.d("MusicPlay", "[MusicPlayService.musicPlay] localSong path=" + currentSong.getLocalPath());
				// Local items go through playerUseSelect, so they resume near any stored position,
				// while network items below start at lastPosition.
				playerUseSelect();
			} else if (item instanceof UriSource) {
				UriSource songItem = (UriSource) item;
				currentSong = new PlayableSource(this, songItem);
				Log.d("MusicPlay", "[MusicPlayService.musicPlay] uriSong uri=" + songItem.getUri());
				useMediaPlayer();
				mediaPlayer.playUri(this, songItem.getUri());
				handler.post(progressTicker);
			} else if (item instanceof SongItem || item instanceof BaseItem 
					|| item instanceof PlaylistItem) {
				currentSong = new PlayableSource(this, item);
				Log.d("MusicPlay", "[MusicPlayService.musicPlay] netSong uri=" + currentSong.getUrl() + " lastPosition=" + lastPosition);
				useMediaPlayer();
				mediaPlayer.playItem(currentSong, lastPosition);
				handler.post(progressTicker);
				// Page loading is checked only for network items on this path.
				loadMoreIfNeeded();
			} else {
				Log.d("MusicPlay", "[MusicPlayService.musicPlay] unknown item type!");
			}
			setPlayerVolume();
			playHandler.postDelayed(audioFocusRetry, 1000);
		} else {
			Log.d("MusicPlay", "[MusicPlayService.musicPlay] invalid index! currentSongIndex=" + currentIndex + " playListSize=" + list.size());
		}
	}

	/**
	 * Vibrates with no initial delay for 50 ms, pauses 50 ms, then vibrates 60 ms; -1 means the
	 * pattern is not repeated.
	 */
	public void vibrate() {
		Vibrator vibrator = (Vibrator) this.getSystemService(Service.VIBRATOR_SERVICE);
		vibrator.vibrate(new long[]{0, 50, 50, 60},  -1); 
	}
	
	/**
	 * Loads the local library on the calling thread when it is empty, returns early if
	 * DeviceInfo2.canPlay refuses, then searches on a new thread. The list reference is read
	 * before the load.
	 */
	private void playSpecific(final String name, final String actist) {
		final List<LocalSongItem> localsongItemlist = LocalMusicRepository.localSongs;
		if (localsongItemlist.size() == 0) {
			LocalMusicRepository.loadAllSongs(this);
		}
		if (!DeviceInfo2.canPlay(this)) {
			return;
		}
		new Thread(new Runnable() {
			public void run() {
				searchAndPlay(name, actist, localsongItemlist);
			}
		}).start();
	}

	/**
	 * -1 means no forced index, so getNextIndex chooses the entry.
	 */
	private boolean playNext(boolean isNext, boolean autoPlay) {
		return playNext(isNext, autoPlay, -1);
	}

	// isAuto 为 true 表示自动连播，false 表示手动切歌
	private boolean playNext(boolean isNext, boolean isAuto, int forceSongIndex) {
		// Stops the old playback and, for manual switches only, restarts the auto-sleep timer. It
		// then fixes currentIndex and the session position before any URL lookup. It returns true
		// once an entry is chosen, even while its URL is still loading, and false for an empty
		// list or the end of play mode 4.
		stopCurrentPlay();
		if (!isAuto) {
			restartAutoSleep();
		}
		ArrayList<Object> list = MusicSessionManager.getInstance().getPendingItems();
		Log.d("MusicPlay", "[MusicPlayService.playNext] isNext=" + isNext + " auto=" + isAuto + " forceSongIndex=" + forceSongIndex + " listSize=" + (list == null ? 0 : list.size()));
		if (list == null || list.size() == 0) {
			return false;
		}
		int nextPosition = -1;
		// A forced index bypasses the play mode and is not range-checked, so it must lie within
		// the list.
		if (forceSongIndex != -1) {
			nextPosition = forceSongIndex;
		} else {
			nextPosition = getNextIndex(list.size(), currentIndex, isNext, isAuto);
			if (nextPosition == -1) {
				Log.d("MusicPlay", "[MusicPlayService.playNext] nextPosition=-1, returning false");
				return false;
			}
		}
		currentIndex = nextPosition;
		currentSong = new PlayableSource(this, list.get(currentIndex));
		Log.d("MusicPlay", "[MusicPlayService.playNext] currentSongIndex=" + currentIndex + " songName=" + (currentSong != null ? currentSong.getName() : "null") + " isNet=" + (currentSong != null ? currentSong.isNetSong() : "null"));
		MusicSessionManager.getInstance().setPlaylistPosition(currentIndex);
		Object item = list.get(currentIndex);
		// A SongItem without a download link needs its play URL fetched first; playback starts in
		// the callback.
		if (item instanceof SongItem && Fusion.isEmpty(((SongItem) item).getDownloadLink())) {
			SongItem songItem = (SongItem) item;
			MusicApi.queryPlayUrlSilent(songItem.getType(), songItem.getId(), null,
					new DataResponseIAsyncPostTask<String>() {
						@Override
						public void onComplete() {
							// If the user switched again while the query ran, the entry at
							// currentIndex is a different object and this response is discarded.
							if (!isCurrentItem(item)) {
								return;
							}
							// Success resets the failure counter that both URL queries share.
							loadFailCount = 0;
							String downloadUrl = this.response.getObject();
							Log.d("MusicPlay", "[MusicPlayService.playNextForPost-dl] downloadUrl=" + downloadUrl);
							SongItem songItem = (SongItem) item;
							songItem.setDownloadLink(downloadUrl);
							currentSong = new PlayableSource(MusicPlayService.this, songItem);
							if (MusicSettings.getInstance().isReportSongNameOnSwitch()) {
								SpeakManager.getInstance().speak((isNext ? "下一曲：" : "上一曲：") + currentSong.getName());
							}
							// An empty URL skips on in the same direction through a fresh
							// playNext.
							if (Fusion.isEmpty(downloadUrl)) {
								MusicPlayService.this.playNext(isNext, isAuto);
							} else {
								if (searchMode) {
									sendMusicBroadcast(currentSong.getName(), currentSong.getArtist());
								}
								startPlayer();
							}
						}

						@Override
						public boolean onFail() {
							if (!isCurrentItem(item)) {
								return true;
							}
							// Each of the first four consecutive failures skips on to the next
							// entry with a null link. The fifth resets the counter and returns
							// without skipping, leaving playback stopped: counts 1–4 skip and
							// count 5 stops.
							loadFailCount += 1;
							if (loadFailCount >= 5) {
								loadFailCount = 0;
								return true;
							}
							String downloadUrl = null;
							Log.d("MusicPlay", "[MusicPlayService.playNextForPost-dl] downloadUrl=" + downloadUrl);
							SongItem songItem = (SongItem) item;
							songItem.setDownloadLink(downloadUrl);
							currentSong = new PlayableSource(MusicPlayService.this, songItem);
							if (MusicSettings.getInstance().isReportSongNameOnSwitch()) {
								SpeakManager.getInstance().speak((isNext ? "下一曲：" : "上一曲：") + currentSong.getName());
							}
							if (Fusion.isEmpty(downloadUrl)) {
								MusicPlayService.this.playNext(isNext, isAuto);
							} else {
								if (searchMode) {
									sendMusicBroadcast(currentSong.getName(), currentSong.getArtist());
								}
								startPlayer();
							}
							return true;
						}

						@Override
						public void onJsonParse(String json) {
							this.response = JSON.parseObject(json, new TypeReference<DataResponse<String>>() {
							});
						}
					});
		} else if (item instanceof BaseItem && Fusion.isEmpty(((BaseItem) item).getDownloadUrl())) {
			// 没有下载地址时先获取播放地址
			BaseItem baseItem = (BaseItem) item;
			// Fetches the source detail for a BaseItem with no URL; applyDatas then derives the
			// URL from the returned data.
			MusicApi.querySourceDetailSilent(baseItem,
					new QueryResponseIAsyncPostTask<LiveUrlData>() {
						@Override
						public void onComplete() {
							loadFailCount = 0;
							List<LiveUrlData> datas = this.response.getItems();
							applyDatas(datas);
						}

						@Override
						public void onJsonParse(String json) {
							this.response = JSON.parseObject(json,
									new TypeReference<QueryResponse<LiveUrlData>>() {
									});
						}

						@Override
						public boolean onFail() {
							// Failures below five call applyDatas(null), which leaves the URL
							// empty and skips on; the fifth resets the counter and stops.
							loadFailCount += 1;
							if (loadFailCount < 5) {
								applyDatas(null);
							} else {
								loadFailCount = 0;
							}
							return true;
						}

						// Stores the fetched data on the item, derives its URL and rebuilds
						// currentSong. The spoken name is given only when the index was not
						// forced. An empty URL skips on in the same direction.
						private void applyDatas(List<LiveUrlData> datas) {
							Log.d("MusicPlay", "[MusicPlayService.playNextForPost-base] datas=" + (datas == null ? 0 : datas.size()) + " downloadUrl=" + (item == null ? "null" : ((BaseItem) item).getDownloadUrl()));
							((BaseItem) item).setDatas(datas);
							String downloadUrl = ((BaseItem) item).getDownloadUrl();
							currentSong = new PlayableSource(MusicPlayService.this, (BaseItem) item);
							if (MusicSettings.getInstance().isReportSongNameOnSwitch() && forceSongIndex == -1) {
								SpeakManager.getInstance().speak((isNext ? "下一曲：" : "上一曲：") + currentSong.getName());
							}
							if (TextUtils.isEmpty(downloadUrl)) {
								MusicPlayService.this.playNext(isNext, isAuto);
							} else {
								if (searchMode) {
									sendMusicBroadcast(currentSong.getName(), currentSong.getArtist());
								}
								startPlayer();
							}
						}

					});
		} else if (item instanceof UriSource) {
			// URI items play at once on mediaPlayer, with no spoken name or broadcast.
			UriSource songItem = (UriSource) item;
			Log.d("MusicPlay", "[MusicPlayService.playNext] UriSongItem uri=" + songItem.getUri());
			useMediaPlayer();
			mediaPlayer.playUri(this, songItem.getUri());
		} else {
			// Every other entry, including a SongItem or BaseItem that already has its URL, starts
			// at once through startPlayer.
			Log.d("MusicPlay", "[MusicPlayService.playNext] default type, localPath=" + currentSong.getLocalPath() + " isNet=" + currentSong.isNetSong());
			if (MusicSettings.getInstance().isReportSongNameOnSwitch()) {
				SpeakManager.getInstance().speak((isNext ? "下一曲：" : "上一曲：") + currentSong.getName());
			}
			if (searchMode) {
				sendMusicBroadcast(currentSong.getName(), currentSong.getArtist());
			}
			startPlayer();
		}
		// Runs after every switch, including those whose URL lookup is still pending.
		loadMoreIfNeeded();
		return true;
	}

	/**
	 * Counts consecutive URL lookup failures across both query kinds; it resets on success and
	 * when it reaches 5.
	 */
	private int loadFailCount = 0;

	/**
	 * Compares by identity, and returns false when the list is null or the index is out of range,
	 * e.g. after the list was replaced or shortened.
	 */
	private boolean isCurrentItem(Object item) {
		ArrayList<Object> list = MusicSessionManager.getInstance().getPendingItems();
		return list != null && currentIndex >= 0 && currentIndex < list.size() && list.get(currentIndex) == item;
	}

	/**
	 * audioManager is assigned near the end of onCreate, so this requires onCreate to have
	 * finished.
	 */
	private void abandonAudioFocus() {
		audioManager.abandonAudioFocus(MusicPlayService.this);
	}

	/**
	 * Plays a local file on mediaPlayer, starting 2 s before any stored resume position. The
	 * stored position is deleted once read, so it is used only once: 95000 seeks to 93000, 1500
	 * seeks to 0, and a value at or past the duration skips the seek. A missing file is only
	 * announced; nothing advances.
	 */
	private void playerUseSelect() {
		File file = new File(currentSong.getLocalPath());
		Log.d("MusicPlay", "[MusicPlayService.playerUseSelect] path=" + currentSong.getLocalPath() + " exists=" + file.exists());
		if (file.exists()) {
			useMediaPlayer();
			lastPosition = positionStore.getPosition(currentSong.getLocalPath());
			Log.d("MusicPlay", "[MusicPlayService.playerUseSelect] lastPosition=" + lastPosition);
			if (lastPosition > 0) {
				positionStore.deletePosition(currentSong.getLocalPath());
			}
			player.playFile(currentSong.getLocalPath(), "");
			if (player.getDuration() > lastPosition) {
				if (lastPosition > 2000) {
					player.seekTo(lastPosition - 2000);
				} else {
					player.seekTo(0);
				}
			}
			handler.post(progressTicker);
		} else {
			Log.d("MusicPlay", "[MusicPlayService.playerUseSelect] file not found!");
			SpeakManager.getInstance().speakNow("文件不存在");
		}
	}

	/**
	 * Reloads the library if it is empty and reads the static list again after the load. It then
	 * picks a random index, makes the whole library the pending list under id -1, announces the
	 * song and plays it through musicPlay.
	 */
	private void randomPlay() {
		List<LocalSongItem> localsongItemlist = LocalMusicRepository.localSongs;
		if (localsongItemlist.size() == 0) {
			LocalMusicRepository.loadAllSongs(this);
			localsongItemlist = LocalMusicRepository.localSongs;
		}
		if (!DeviceInfo2.canPlay(this)) {
			return;
		}
		if (localsongItemlist.size() > 0) {
			currentIndex = random.nextInt(localsongItemlist.size());
			MusicSessionManager.getInstance().setPendingItems(localsongItemlist, -1L);
			LocalSongItem song = localsongItemlist.get(currentIndex);
			String actist = song.getActist();
			// A null artist or one containing "unknown" is replaced by a fixed placeholder before
			// the broadcast.
			if (actist == null || actist.contains("unknown")) {
				actist = "未知";
			}
			sendMusicBroadcast(song.getDisplayName(), actist);
			musicPlay();
		}
	}

	/**
	 * Idempotent through remoteReceiverRegistered. It registers the broadcast receiver for remote
	 * key commands and opens an active MediaSession whose button events are handed to
	 * headSetHookReceiver before the default handling; unregisterRemoteControl undoes both.
	 */
	@SuppressLint("NewApi")
	private void registerRemoteControl() {
		if (remoteReceiverRegistered) {
			return;
		}
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.elvator.music.REMOTE_KEY");
		registerReceiver(remoteKeyReceiver, filter);
		mediaSession = new MediaSession(this, "MusicPlayService");
		mediaSession.setFlags(MediaSession.FLAG_HANDLES_MEDIA_BUTTONS | MediaSession.FLAG_HANDLES_TRANSPORT_CONTROLS);
		mediaSession.setActive(true);
		mediaSession.setCallback(new MediaSession.Callback() {
			@Override
			public boolean onMediaButtonEvent(Intent mediaButtonIntent) {
				headSetHookReceiver.onReceive(MusicPlayService.this, mediaButtonIntent);
				return super.onMediaButtonEvent(mediaButtonIntent);
			}
		});
		remoteReceiverRegistered = true;
	}

	/**
	 * Listens at SENSOR_DELAY_GAME rate; unregisterShakeListener undoes it, and the screen
	 * broadcasts toggle it on the device models matched in onCreate.
	 */
	public void registerShakeListener() {
		sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
	}

	/**
	 * Initialises the app, builds both engines with this class as their listener and registers as
	 * the session's PlayerControl. It then loads the volume, registers the receivers and goes
	 * foreground. Shake listening starts next, and audioManager is assigned last, before remote
	 * controls are registered.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		AppInitializer.init(this);
		positionStore = PositionStore.getInstance(this);
		playLogger = new PlayHistoryDbHelper(this);
		mediaPlayer = new MusicMediaPlayer();
		mediaPlayer.setCompletionListener(this);
		mediaPlayer.setErrorListener(this);
		mediaPlayer.setStateListener(this);
		exoPlayer = new ExoPlayerAdapter(this);
		exoPlayer.setCompletionListener(this);
		exoPlayer.setErrorListener(this);
		exoPlayer.setStateListener(this);
		MusicSessionManager.getInstance().setPlayerControl(this);
		musicVolume = MusicSettings.getInstance().getMusicVolume();
		IntentFilter callFilter = new IntentFilter();
		callFilter.addAction("android.intent.action.PHONE_STATE");
		callFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		callFilter.addAction("com.elvator.mmqq.callstatechanged");
		if ("HUAWEI_HUAWEI B199_B199".equals(DeviceInfo2.getDeviceModel()) || "Xiaomi_HM NOTE 1LTEW_dior".equals(DeviceInfo2.getDeviceModel())) {
			callFilter.addAction("android.intent.action.SCREEN_OFF");
			callFilter.addAction("android.intent.action.SCREEN_ON");
		}
		registerReceiver(callReceiver, callFilter);
		IntentFilter ejectFilter = new IntentFilter();
		ejectFilter.addAction("android.intent.action.MEDIA_EJECT");
		// A filter with a data scheme matches only intents that carry matching data, which
		// phone-state broadcasts do not, so the eject action needs its own filter.
		ejectFilter.addDataScheme("file");
		// The same receiver is registered with two filters; the single unregisterReceiver in
		// onDestroy removes both registrations.
		registerReceiver(callReceiver, ejectFilter);
		// 设置前台执行
		Notification.Builder builder;
		// From Android O a notification must name an existing channel, so a low-importance channel
		// is created before the builder.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
			nm.createNotificationChannel(new NotificationChannel("music_play", "音乐播放", NotificationManager.IMPORTANCE_LOW));
			builder = new Notification.Builder(this, "music_play");
		} else {
			builder = new Notification.Builder(this);
		}
		startForeground(1, builder.setSmallIcon(android.R.drawable.ic_media_play).build());
		SpeakManager.getInstance().bind(this, MusicSessionManager.serviceConnection);
		sensorManager = (SensorManager) this.getSystemService(SENSOR_SERVICE);
		accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
		PowerManager pm = (PowerManager) this.getSystemService(POWER_SERVICE);
		
		// 该机型仅在亮屏时注册传感器监听
		if("HUAWEI_HUAWEI B199_B199".equals(DeviceInfo2.getDeviceModel())) {
			// On one device model, listening starts only if the screen is on; that model's
			// SCREEN_ON and SCREEN_OFF broadcasts, added to callFilter above, then toggle it.
			if(pm.isScreenOn()) {
				registerShakeListener();
			}
		}
		else {
			registerShakeListener();
		}
		
		audioManager = (AudioManager) getSystemService(Service.AUDIO_SERVICE);
		registerRemoteControl();
	}

	/**
	 * Tears down in reverse. Listeners are cleared before stop and release, so teardown cannot
	 * call back into onCompleted, onError or onStateChanged. Pending runnables are removed, and
	 * unbinding the speech service ignores any failure.
	 */
	@Override
	public void onDestroy() {
		unregisterRemoteControl();
		abandonAudioFocus();
		LocalMusicRepository.setMusicPlaying(this, false);
		unregisterReceiver(callReceiver);
		unregisterShakeListener();
		if (mediaPlayer != null) {
			mediaPlayer.setCompletionListener(null);
			mediaPlayer.setErrorListener(null);
			mediaPlayer.setStateListener(null);
			mediaPlayer.stop();
			mediaPlayer.release();
		}
		if (exoPlayer != null) {
			exoPlayer.setCompletionListener(null);
			exoPlayer.setErrorListener(null);
			exoPlayer.setStateListener(null);
			exoPlayer.release();
		}
		playHandler.removeCallbacks(audioFocusRetry);
		handler.removeCallbacks(progressTicker);
		playLogger.close();
		stopForeground(true);
		try {
			if (MusicSessionManager.remoteService != null) {
				unbindService(MusicSessionManager.serviceConnection);
			}
		} catch (Exception e) {
			// 忽略解绑失败
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// START_STICKY lets the system restart the service with a null intent, which only keeps it
		// running.
		if (intent == null) {
			return Service.START_STICKY;
		}
		Log.d("MusicPlay", "[MusicPlayService.onStartCommand] action=" + intent.getAction());
		if ("com.elvator.dmvoice.searchmusic".equals(intent.getAction())) {
			int position = intent.getIntExtra("searchType", 0);
			searchMode = true;
			Log.d("MusicPlay", "[MusicPlayService.onStartCommand] searchmusic searchType=" + position);
			// searchType 0 searches for the given song and singer; any other value plays a random
			// local song.
			if (position == 0) {
				String singer = intent.getStringExtra("singer");
				String songName = intent.getStringExtra("songname");
				Log.d("MusicPlay", "[MusicPlayService.onStartCommand] playSpecific songname=" + songName + " singer=" + singer);
				playSpecific(songName, singer);
			} else {
				Log.d("MusicPlay", "[MusicPlayService.onStartCommand] randomPlay");
				randomPlay();
			}
		} else if ("com.elvator.music.switchplayerstate".equals(intent.getAction())) {
			Log.d("MusicPlay", "[MusicPlayService.onStartCommand] switchPlayerState");
			switchPlayerState();
		} else if ("com.elvator.music.quickstart".equals(intent.getAction())) {
			// Reads as player null or (not paused and not playing): an idle service opens the list
			// screen, otherwise playback is toggled.
			if (player == null || (!player.isPaused()) && (!player.isPlaying())) {
				Log.d("MusicPlay", "[MusicPlayService.onStartCommand] quickstart -> open MusicList");
				Intent listInt = new Intent(this, MusicList.class);
				listInt.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
				startActivity(listInt);
			} else {
				Log.d("MusicPlay", "[MusicPlayService.onStartCommand] quickstart -> switchPlayerState");
				switchPlayerState();
			}
		} else if ("com.elvator.dmvoice.playnext".equals(intent.getAction())) {
			searchMode = true;
			int isNext = intent.getIntExtra("isNext", 0);
			int listSize = MusicSessionManager.getInstance().getPendingItems().size();
			Log.d("MusicPlay", "[MusicPlayService.onStartCommand] playnext isNext=" + isNext + " listSize=" + listSize);
			// Needs at least two entries; isNext 0 means forward, so 0 gets the message that there
			// is no next song.
			if (listSize < 2) {
				if (isNext == 0) {
					SpeakManager.getInstance().speakNow("没有下一首了！");
				} else {
					SpeakManager.getInstance().speakNow("没有上一首了！");
				}
			} else {
				playNext(isNext == 0, false);
			}
		} else if ("com.elvator.dmvoice.playspeed".equals(intent.getAction())) {
			searchMode = true;
			int speedType = intent.getIntExtra("speedType", 0);
			// Moves the position by 15 s and clamps it to [0, duration - 2000]. Going back from
			// 10000 gives -5000, clamped to 0. Going forward from 230000 with a 240000 duration
			// gives 245000, clamped to 238000. A duration of 2000 or less skips the end clamp.
			int destPlaySpeed = MusicSessionManager.getInstance().getPlayerControl().getCurrentPosition();
			if (speedType == 1) {
				destPlaySpeed -= 15000; // 往回
				if (player != null) {
					duration = player.getDuration();
				}
				if (duration > 2000 && destPlaySpeed > duration) {
					destPlaySpeed = duration - 2000;//如果超出歌曲实际长度，则快进到最后两秒钟
				} else {
					if (destPlaySpeed < 0) {//如果后退到负数，则后退到0
						destPlaySpeed = 0;
					}
				}
			} else {
				destPlaySpeed += 15000; // 往后快进15秒
				if (player != null) {
					duration = player.getDuration();
				}
				if (duration > 2000 && destPlaySpeed > duration) {
					destPlaySpeed = duration - 2000;//如果超出歌曲实际长度，则快进到最后两秒钟
				} else {
					if (destPlaySpeed < 0) {//如果后退到负数，则后退到0
						destPlaySpeed = 0;
					}
				}
			}
			Log.d("MusicPlay", "[MusicPlayService.onStartCommand] playspeed speedType=" + speedType + " targetTime=" + destPlaySpeed + " duration=" + duration);
			MusicSessionManager.getInstance().getPlayerControl().seekTo(destPlaySpeed);
			// resume acts only when paused, so this seek also restarts a paused song.
			MusicSessionManager.getInstance().getPlayerControl().resume();
		} else {
			// The default path plays an entry of the list the caller already set in
			// MusicSessionManager; start and startFrom build these extras.
			currentIndex = intent.getIntExtra("positiontoplay", 0);
			lastPosition = intent.getIntExtra("LastPosition", 0);
			Log.d("MusicPlay", "[MusicPlayService.onStartCommand] playFromList currentSongIndex=" + currentIndex + " lastPosition=" + lastPosition);
			MusicSessionManager.getInstance().setPlaylistPosition(currentIndex);
			musicPlay();
		}
		return Service.START_STICKY;
	}

	/**
	 * Runs for every state change of either engine, publishing the playing flag and refreshing any
	 * playlist listener.
	 */
	@Override
	public void onStateChanged(AudioPlayer player) {
		Log.d("MusicPlay", "[MusicPlayService.onStateChanged] state=" + player.getState() + " isPlaying=" + player.isPlaying() + " song=" + (currentSong != null ? currentSong.getName() : "null"));
		LocalMusicRepository.setMusicPlaying(this, isPlaying());
		if (MusicSessionManager.getInstance().getPlaylistListener() != null) {
			MusicSessionManager.getInstance().getPlaylistListener().onPlaylistChanged();
		}
	}

	/**
	 * Writes a history record for the current item unless the save mode excludes it. Mode 3 saves
	 * nothing, 1 skips local songs and 2 skips network songs. Types 1, 4 and 6 are keyed by local
	 * path, SongItem id or BaseItem id, and any other type returns at the empty-key check. It runs
	 * on completion and every second from progressTicker.
	 */
	private void saveHistory() {
		if (currentSong == null) {
			return;
		}
		// 3：不保存；1：不保存本地歌曲；2：不保存网络歌曲
		int saveFlag = MusicSettings.getInstance().getSaveHistoryMode();
		if (saveFlag == 3) {
			return;
		}
		int playType = currentSong.getType();
		String playUuid = null;
		String itemBean = null;
		String extendData = null;
		if (playType == 1) {
			if (saveFlag == 1) {
				return;
			}
			LocalSongItem localMusic = currentSong.getLocalItem();
			playUuid = localMusic.getData();
			itemBean = JSON.toJSONString(localMusic, LocalSongItem.filter);
			extendData = String.valueOf(MusicSessionManager.getInstance().getPlaylistId());
		} else if (playType == 4) {
			if (saveFlag == 2) {
				return;
			}
			SongItem songItem = currentSong.getSongItem();
			playUuid = songItem.getId();
			itemBean = JSON.toJSONString(songItem);
			extendData = JSON.toJSONString(MusicSessionManager.getInstance().getNextPageLoader());
		} else if (playType == 6) {
			if (saveFlag == 2) {
				return;
			}
			BaseItem songItem = currentSong.getBaseItem();
			playUuid = songItem.getId();
			itemBean = JSON.toJSONString(songItem);
			extendData = JSON.toJSONString(MusicSessionManager.getInstance().getPlaylist());
		}
		if (TextUtils.isEmpty(playUuid)) {
			return;
		}
		long itemId = playLogger.saveRecord(-1, playUuid, itemBean, playType, player.getDuration(),
				player.getPosition(), extendData);
		// The id returned by saveRecord is kept on the current item.
		currentSong.setIndex(itemId);
	}

	private void sendMusicBroadcast(final String songName, final String artistName) {
		Intent intent = new Intent("com.elvator.dmvoice.musicMessage");
		// Sent only to the named package. The "musicName" extra carries the song name and the
		// "songName" extra carries the artist.
		intent.setPackage("com.elvator.phoneapp");
		intent.putExtra("musicName", songName);
		intent.putExtra("songName", artistName);
		sendBroadcast(intent);
		Log.d("MusicPlay", "[MusicPlayService.sendBroadtoDMVoice] name=" + songName + " artist=" + artistName);
	}

	/**
	 * Clears the duck flag and applies the user volume to the active engine only, mapping 0–100
	 * onto 0.0–1.0, e.g. 70 gives 0.7f. Exceptions from setVolume are logged and dropped.
	 */
	private void setPlayerVolume() {
		volumeDucked = false;
		String playerName = player == null ? "null" : player.getClass().getSimpleName();
		float vol = musicVolume / 100.f;
		Log.d("MusicPlay", "[MusicPlayService.setPlayerVolume] musicVolume=" + musicVolume + " volFloat=" + vol + " player=" + playerName);
		if (player != null) {
			try {
				player.setVolume(vol, vol);
				Log.d("MusicPlay", "[MusicPlayService.setPlayerVolume] set done");
			} catch (Exception e) {
				Log.d("MusicPlay", "[MusicPlayService.setPlayerVolume] exception: " + e.getMessage());
			}
		}
	}

	/**
	 * Maps the CMD_PARMA extra onto the same controls the UI uses; unknown commands are ignored.
	 */
	private BroadcastReceiver remoteKeyReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String cmd = intent.getStringExtra("CMD_PARMA");
			if ("CMD_PLAY_PAUSE".equals(cmd)) {
				switchPlayerState();
			} else if ("CMD_PREV".equals(cmd)) {
				last();
			} else if ("CMD_NEXT".equals(cmd)) {
				next();
			} else if ("CMD_PLAY".equals(cmd)) {
				resume();
			} else if ("CMD_PAUSE".equals(cmd)) {
				pause();
			}
		}
	};

	/**
	 * Tracks phone calls and the mmqq call broadcast separately, so playback resumes only when
	 * both are idle. It resumes only if this receiver paused it, so a song the user had paused
	 * stays paused after a call.
	 */
	private BroadcastReceiver callReceiver = new BroadcastReceiver() {
		// Set only when a call actually paused playing music, and cleared after the resume.
		private boolean hadPaused = false;
		private boolean mmqqInCall = false;
		private boolean phoneInCall = false;

		private void handleCallStarted() {
			Log.d("MusicPlay", "[MusicPlayService.inCall] song=" + (currentSong == null ? "null" : currentSong.getName()) + " hadPaused=" + hadPaused + " mmqqInCall=" + mmqqInCall + " phoneInCall=" + phoneInCall);
			if (player != null && player.isPlaying()) {
				hadPaused = true; // 暂停前记下状态
				pause();
				Log.d("MusicPlay", "[MusicPlayService.inCall] paused due to call");
			}
		}

		private void handleCallIdle() {
			Log.d("MusicPlay", "[MusicPlayService.inIdle] song=" + (currentSong == null ? "null" : currentSong.getName()) + " hadPaused=" + hadPaused + " mmqqInCall=" + mmqqInCall + " phoneInCall=" + phoneInCall);
			if (hadPaused && !mmqqInCall && !phoneInCall) {
				resume();
				hadPaused = false; // 恢复播放后重置状态
				Log.d("MusicPlay", "[MusicPlayService.inIdle] resumed after call");
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action == null) {
				return;
			}
			if (action.equals("android.intent.action.NEW_OUTGOING_CALL")) {
				phoneInCall = true;
				handleCallStarted();
			} else if (action.equals("android.intent.action.PHONE_STATE")) {
				String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
				if (state == null) {
					return;
				}
				// OFFHOOK is not handled, so ringing pauses and the later IDLE resumes; an
				// outgoing call pauses on NEW_OUTGOING_CALL and resumes on IDLE.
				if (state.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					phoneInCall = true;
					handleCallStarted();
				}
				else if (state.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					phoneInCall = false;
					handleCallIdle();
				}
			}
			else if (action.equals("com.elvator.mmqq.callstatechanged")) {
				mmqqInCall = intent.getBooleanExtra("incall", false);
				if (mmqqInCall) {
					handleCallStarted();
				} else {
					handleCallIdle();
				}
			}
			else if (action.equals("android.intent.action.MEDIA_EJECT")) {
				// Ejected storage is only reported to the session listener; playback is not
				// stopped here.
				if (MusicSessionManager.getInstance().getSessionListener() != null) {
					MusicSessionManager.getInstance().getSessionListener().onPlaybackStop();
				}
			}
			else if (action.equals("android.intent.action.SCREEN_OFF")) {
				unregisterShakeListener();
			}
			else if (action.equals("android.intent.action.SCREEN_ON")) {
				registerShakeListener();
			}
		}
	};

	/**
	 * Previous accelerometer reading, compared with each new accepted sample to get the change.
	 */
	private float lastAccelX = 0L;
	private float lastAccelY = 0L;
	private float lastAccelZ = 0L;
	private long lastShakeCheck = 0L;
	/**
	 * Number of consecutive strong samples; any weak sample resets it to 0.
	 */
	private int shakeCount = 0;
	/**
	 * Latch so that one continuous shake skips only once; a weak sample releases it.
	 */
	private boolean shakeTriggered = false;

	private SensorEventListener sensorListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			// The feature switch is read on every event, so turning it off takes effect at once
			// without unregistering.
			if (!MusicSettings.getInstance().isFeatureOpen())
				return;

			long currentTime = System.currentTimeMillis();
			long timeDifference = currentTime - lastShakeCheck;
			// Samples closer than 70 ms to the last accepted one are dropped, so at most about 14
			// per second are evaluated.
			if (timeDifference < 70) {
				return;
			}
			lastShakeCheck = currentTime;

			float x = event.values[SensorManager.DATA_X];
			float y = event.values[SensorManager.DATA_Y];
			float z = event.values[SensorManager.DATA_Z];

			// Change per millisecond since the previous accepted sample. On the first event
			// lastSensorTime is 0, so the divisor is the full epoch time and the result is close
			// to zero.
			float deltaX = (x - lastAccelX) / (System.currentTimeMillis() - lastSensorTime);
			float deltaY = (y - lastAccelY) / (System.currentTimeMillis() - lastSensorTime);
			float deltaZ = (z - lastAccelZ) / (System.currentTimeMillis() - lastSensorTime);
			lastAccelX = x;
			lastAccelY = y;
			lastAccelZ = z;
			lastSensorTime = System.currentTimeMillis();

			// Divides again by the gap and scales by 10000. A 10 m/s² change on one axis over 100
			// ms gives 10 / 100 = 0.1, then 0.1 / 100 × 10000 = 10, which just reaches the
			// threshold.
			double velocity = Math.sqrt(deltaX * deltaX + deltaY * deltaY + deltaZ * deltaZ) / timeDifference * 10000;

			if (velocity >= 10) {
				shakeCount++;

				// 连续摇动7次才算有效摇动
				if (shakeCount >= 7 && !shakeTriggered) {
					// Seven strong samples with at least 70 ms between them need about 420 ms of
					// shaking. The skip happens only while playing, as a manual next, after an
					// optional vibration.
					shakeTriggered = true;
					// 触发摇动事件
					if (player != null && player.isPlaying()) {
						if (MusicSettings.getInstance().isVibrateOpen()) {
							vibrate();
						}
						playNext(true, false);
					}
				}

			} else {
				shakeTriggered = false;
				shakeCount = 0;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	/**
	 * Plays the given index of the list already set in MusicSessionManager; startFrom also passes
	 * a start offset in milliseconds.
	 */
	public static void start(Context context, int positionToPlay) {
		Log.d("MusicPlay", "[MusicPlayService.start] position=" + positionToPlay);
		Intent musicPlay = new Intent(context, MusicPlayService.class);
		musicPlay.putExtra("positiontoplay", positionToPlay);
		context.startService(musicPlay);
	}

	public static void startFrom(Context context, int positionToPlay, int offset) {
		Log.d("MusicPlay", "[MusicPlayService.start] position=" + positionToPlay + " lastPosition=" + offset);
		Intent musicPlay = new Intent(context, MusicPlayService.class);
		musicPlay.putExtra("positiontoplay", positionToPlay);
		musicPlay.putExtra("LastPosition", offset);
		context.startService(musicPlay);
	}

	/**
	 * Starts the current item. Network songs start from 0 on mediaPlayer, and existing local files
	 * play from the start without a stored resume position. A missing local file is removed and
	 * the code auto-advances from the step-back index, so in mode 3 the same index now plays the
	 * entry that followed it, and in mode 4 playback stops.
	 */
	private void startPlayer() {
		Log.d("MusicPlay", "[MusicPlayService.startPlayer] isNetSong=" + currentSong.isNetSong() + " localPath=" + currentSong.getLocalPath() + " uri=" + currentSong.getUrl());
		if (currentSong.isNetSong()) {
			useMediaPlayer();
			mediaPlayer.playItem(currentSong, 0);
		} else {
			File file = new File(currentSong.getLocalPath());
			if (file.exists()) {
				useMediaPlayer();
				player.playFile(file.getAbsolutePath(), "");
			} else {
				Log.d("MusicPlay", "[MusicPlayService.startPlayer] local file not found, removing from list");
				ArrayList<Object> list = MusicSessionManager.getInstance().getPendingItems();
				if (list != null && currentIndex >= 0 && list.size() > currentIndex) {
					list.remove(currentIndex);
					if (MusicSettings.getInstance().getIntPref("music_play_mode", 1) != 3) {
						currentIndex--;
					}
				}
				// Repeated missing files keep being removed until one plays, the list is empty and
				// playNext returns false, or mode 4 stops.
				playNext(true, true);
			}
		}
	}

	// 停止当前正在播放的
	private void stopCurrentPlay() {
		// Stops and resets the active engine before each switch. Exceptions are logged and
		// dropped, so an engine in a bad state does not block the switch.
		Log.d("MusicPlay", "[MusicPlayService.stopCurrentPlay]");
		try {
			if (player != null) {
				player.stop();
				player.reset();
				Log.d("MusicPlay", "[MusicPlayService.stopCurrentPlay] stopped and reset");
			}
		} catch (Exception e) {
			Log.d("MusicPlay", "[MusicPlayService.stopCurrentPlay] exception: " + e.getMessage());
		}
	}

	/**
	 * Not registered as a receiver; the MediaSession callback calls its onReceive directly.
	 */
	private HeadSetHookReceiver headSetHookReceiver = new HeadSetHookReceiver();
	/**
	 * Created in registerRemoteControl and released in unregisterRemoteControl.
	 */
	private MediaSession mediaSession = null;
	private boolean remoteReceiverRegistered = false;

	/**
	 * Does nothing unless registerRemoteControl ran, so a second call is harmless.
	 */
	private void unregisterRemoteControl() {
		if (!remoteReceiverRegistered) {
			return;
		}
		unregisterReceiver(remoteKeyReceiver);
		if (mediaSession != null) {
			mediaSession.release();
			mediaSession = null;
		}
		remoteReceiverRegistered = false;
	}

	public void cancelAutoSleep() {
		Intent intent = new Intent(this, OneShotAlarm.class);
		intent.setType("Music_AutoSleep");
		// Must match the PendingIntent from restartAutoSleep in class, type and request code 0,
		// otherwise cancel would not find the alarm.
		PendingIntent pendingIntent = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
		AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
		alarmManager.cancel(pendingIntent);
	}

	public void unregisterShakeListener() {
		sensorManager.unregisterListener(sensorListener);
	}

	/**
	 * Applies the last debounced seek on the main thread and speaks the formatted target time.
	 * When the engine already sits at the target, both seek and speech are skipped. With a null
	 * player, seekPending stays true.
	 */
	private Handler seekHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				int msec = msg.arg1;
				if (player != null) {
					if (player.getPosition() != msec) {
						player.seekTo(msec);
						SpeakManager.getInstance().speak("[n2]" + DeviceInfo2.formatTime(msec));
					}
					seekPending = false;
				}
			}
		}
	};

	/**
	 * Any message means an automatic forward advance; audioFocusRetry is also posted on this
	 * handler, and removeCallbacks for it leaves queued messages untouched.
	 */
	private Handler playHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			playNext(true, true);
		}
	};
	
	private final Handler handler = new Handler();
	/**
	 * Runs once per second from the first post until onDestroy. Removing its own pending posts
	 * first means repeated handler.post calls from the play paths do not start parallel loops.
	 * While playing it sends progress, saves history and, for local songs, saves the playlist id,
	 * path and position every tick.
	 */
	private final Runnable progressTicker = new Runnable() {
		@Override
		public void run() {
			handler.removeCallbacks(progressTicker);
			if (player != null && player.isPlaying()) {
				// Progress is held back while a seek is pending, so the UI does not jump back to
				// the old position before the seek lands.
				if (MusicSessionManager.getInstance().getSessionListener() != null && !seekPending) {
					MusicSessionManager.getInstance().getSessionListener().onSongPlay(currentSong.getName(),
							player.getDuration(), player.getPosition(), player.isPlaying());
				}
				saveHistory();
				// 保存本地歌曲的播放进度
				if (currentSong != null && !currentSong.isNetSong()) {
					MusicSettings.getInstance().setPlaylistId(String.valueOf(MusicSessionManager.getInstance().getPlaylistId()));
					MusicSettings.getInstance().setLastSongPath(currentSong.getLocalPath());
					MusicSettings.getInstance().setLastPosition(getCurrentPosition());
					if (MusicSessionManager.getInstance().getPlaylistListener() != null) {
						MusicSessionManager.getInstance().getPlaylistListener().onPlaylistChanged();
					}
				}
			}
			// The loop reposts even while paused, so ticks resume as soon as playback does.
			handler.postDelayed(progressTicker, (long)1000);
		}
	};

}

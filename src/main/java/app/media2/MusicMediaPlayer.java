/*
 * Wraps one Android MediaPlayer to play music from a file path or a content URI, reporting state
 * and errors through setState and setError inherited from AudioPlayer. playFile, playUri and
 * reprepare each either reset the existing player or create one with this object as its prepared,
 * completion and error listener. They then apply the volume from MusicPlayService.musicVolume,
 * prepare synchronously and start. mediaPath holds the file being played; playUri, onCompletion
 * and onError clear it, which keeps reprepare from rebuilding playback. release frees the player
 * and nulls the field, so the next play call creates a fresh one.
 */
package app.media2;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;

import com.elvator.common.DeviceInfo2;
import com.elvator.music.MusicPlayService;
import com.elvator.music.MusicSettings;
import com.elvator.music.PlaySpeed;
import com.elvator.music.PlayableSource;

import java.io.File;

public class MusicMediaPlayer extends AudioPlayer implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	/**
	 * Set by playFile once prepare succeeds; it is null after playUri, completion or an error, and
	 * reprepare does nothing while it is null.
	 */
	private String mediaPath;
	/**
	 * Created lazily by the play methods and nulled by release or by a failed reset; the other
	 * methods check it for null before use.
	 */
	private MediaPlayer mediaPlayer = null;

	@Override
	public int getPosition() {
		int position = 0;
		if (mediaPlayer != null) {
			try {
				// Returns 0 when there is no player or when this call throws.
				position = mediaPlayer.getCurrentPosition();
				DeviceInfo2.log("DMRC", "this MyMediaPlayer getCurrentPosition is:" + position);
			} catch (Exception e) {
			}
		}
		return position;
	}

	@Override
	public int getDuration() {
		int duration = 0;
		if (mediaPlayer != null) {
			try {
				duration = mediaPlayer.getDuration();
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.getDuration] duration=" + duration + " absPath=" + mediaPath);
			} catch (Exception e) {
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.getDuration] exception: " + e.getMessage());
			}
		}
		return duration;
	}

	@Override
	public void pause() {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.pause] absPath=" + mediaPath);
		// The state is set before the check, so it changes even when nothing is playing and the
		// method returns early.
		setState(1);
		if (mediaPlayer == null || !mediaPlayer.isPlaying()) {
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.pause] mMediaPlayer is null or not playing");
			return;
		}
		mediaPlayer.pause();
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.pause] paused successfully");
	}

	@Override
	@SuppressLint("NewApi")
	public boolean playFile(String absPath, String ext) {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] absPath=" + absPath + " ext=" + ext);
		File file = new File(absPath);
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] fileExists=" + file.exists() + " fileSize=" + file.length());
		try {
			// A reused player goes back to idle through reset so a new data source can be set; a
			// new one gets this object for all three callbacks.
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] created new MediaPlayer");
			} else {
				mediaPlayer.reset();
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] reused MediaPlayer, reset");
			}
			try {
				// The volume percentage is scaled for MediaPlayer, e.g. 75 becomes 0.75 on both
				// channels; a failure here is swallowed so it never stops playback.
				float volume = MusicPlayService.musicVolume / 100.0f;
				setVolume(volume, volume);
			} catch (Exception e) {
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] setDataSource: " + absPath);
			mediaPlayer.setDataSource(absPath);
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] prepare start");
			// prepare blocks the calling thread until the source is ready, so playItem calls this
			// on its own thread.
			mediaPlayer.prepare();
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] prepare done, duration=" + mediaPlayer.getDuration());
			// The stored speed is applied only when absPath names an existing local file; for
			// other paths the player keeps its default speed, though mediaPath is set either way.
			if (new File(absPath).exists()) {
				mediaPath = absPath;
				int n = MusicSettings.getInstance().getPlaySpeed();
				// The setting is an index into PlaySpeed.values(); an index outside the enum
				// throws and ends in the catch below as a start error.
				PlaySpeed playSpeed = PlaySpeed.values()[n];
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] set playSpeed=" + playSpeed.getSpeed());
				PlaybackParams params = mediaPlayer.getPlaybackParams();
				params.setSpeed(playSpeed.getSpeed());
				mediaPlayer.setPlaybackParams(params);
			} else {
				mediaPath = absPath;
			}
			mediaPlayer.start();
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] started successfully");
			setState(2);
			return true;
		} catch (Exception e) {
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play] exception: " + e.getClass().getName() + " - " + e.getMessage());
			e.printStackTrace();
			String msg = e.getMessage();
			// A prepare failure on a file that exists gets its own message, separating unplayable
			// content from a missing file.
			if (msg != null && msg.contains("Prepare failed") && file.exists()) {
				setError("media can't start ... 80000000h");
				return false;
			}
			setError("media can't start ...");
			return false;
		}
	}

	@Override
	public void reset() {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.reset] absPath=" + mediaPath);
		setState(0);
		if (mediaPlayer != null) {
			// If reset throws, the player is released and dropped, so the next play call builds a
			// new one.
			try {
				mediaPlayer.reset();
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.reset] reset done");
			} catch (Exception e) {
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.reset] exception: " + e.getMessage() + ", will release and null");
				mediaPlayer.release();
				mediaPlayer = null;
			}
		}
	}

	@Override
	public void resume() {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.resume] absPath=" + mediaPath);
		if (mediaPlayer != null) {
			setState(2);
			mediaPlayer.start();
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.resume] started");
		} else {
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.resume] mMediaPlayer is null!");
		}
	}

	@Override
	public void seekTo(int msec) {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.seekTo] msec=" + msec + " absPath=" + mediaPath);
		if (mediaPlayer != null) {
			mediaPlayer.seekTo(msec);
			// MediaPlayer.seekTo returns before the seek finishes, so the logged position may
			// still be the old one.
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.seekTo] seek done, currentPos=" + getPosition());
		} else {
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.seekTo] mMediaPlayer is null!");
		}
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.onCompletion] absPath=" + mediaPath);
		// Clearing the path makes reprepare a no-op once the track has ended.
		mediaPath=null;
		setState(3);
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		// Codes are logged in decimal and hex, e.g. what=1 and extra=-5 give "what=1(1h)
		// extra=-5(fffffffbh)".
		String error = "MediaError what=" + what + "(" + Integer.toHexString(what) + "h) extra=" + extra + "(" + Integer.toHexString(extra) + "h)";
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.onError] " + error + " absPath=" + mediaPath);
		setError(error);
		mediaPath=null;
		setState(0);
		// Returning false tells MediaPlayer the error was not handled, so it then calls
		// onCompletion, which sets state 3.
		return false;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.onPrepared] absPath=" + mediaPath + " duration=" + getDuration());
		setState(2);
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume) {
		if (mediaPlayer != null) {
			mediaPlayer.setVolume(leftVolume, rightVolume);
		}
	}

	/**
	 * Rebuilds playback of the current file to apply the current speed setting. The position is
	 * read before reset because reset discards it. Seek and start come after prepare and the new
	 * params. Errors are reported through setError.
	 */
	@SuppressLint("NewApi")
	public void reprepare() {
		// Only file playback can be rebuilt: playUri clears mediaPath, and so do completion and
		// errors.
		if (mediaPlayer != null && mediaPath != null) {
			int n = MusicSettings.getInstance().getPlaySpeed();
			PlaySpeed playSpeed = PlaySpeed.values()[n];
			// E.g. at 30000 ms the player is reset, prepared with the new speed, then sought back
			// to 30000 before start.
			int currentPos = mediaPlayer.getCurrentPosition();
			mediaPlayer.reset();
			try {
				float volume = MusicPlayService.musicVolume / 100.0f;
				setVolume(volume, volume);
			} catch (Exception e) {
			}
			try {
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(mediaPath);
				mediaPlayer.prepare();
				PlaybackParams params = mediaPlayer.getPlaybackParams();
				params.setSpeed(playSpeed.getSpeed());
				mediaPlayer.setPlaybackParams(params);
				mediaPlayer.seekTo(currentPos);
				mediaPlayer.start();
			} catch (Exception e) {
				setError("media can't start ...");
			}
		}
	}

	public void playItem(final PlayableSource source, final int lastPosition) {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-item] uri=" + source.getUrl() + " lastPosition=" + lastPosition);
		// The caller returns at once; since playFile prepares synchronously, that work and any
		// failure happen on this thread, and failures surface only through setError.
		new Thread(new Runnable() {
			@Override
			public void run() {
				if (!playFile(source.getUrl(), "")) {
					return;
				}
				setState(2);
				if (lastPosition > 0) {
					DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-item] seekTo lastPosition=" + lastPosition);
					// The field is copied to a local so a concurrent release that nulls it can't
					// break the step between the check and the seek; an IllegalStateException from
					// the player is ignored.
					MediaPlayer player = mediaPlayer;
					if (player != null) {
						try {
							player.seekTo(lastPosition);
						} catch (IllegalStateException e) {
						}
					}
				}
			}
		}).start();
	}

	public boolean playUri(Context context, Uri uri) {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-uri] uri=" + uri.toString());
		// The path is cleared first so reprepare won't try to rebuild this URI playback, even if
		// setup then fails.
		mediaPath = null;
		try {
			if (mediaPlayer == null) {
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setOnErrorListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-uri] created new MediaPlayer");
			} else {
				mediaPlayer.reset();
			}
			try {
				float volume = MusicPlayService.musicVolume / 100.0f;
				setVolume(volume, volume);
			} catch (Exception e) {
			}
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(context, uri);
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-uri] prepare start");
			mediaPlayer.prepare();
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-uri] prepare done");
			mediaPlayer.start();
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-uri] started successfully");
			setState(2);
			return true;
		} catch (Exception e) {
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.play-uri] exception: " + e.getClass().getName() + " - " + e.getMessage());
			e.printStackTrace();
			setError("media can't start ...");
			return false;
		}
	}

	public void release() {
		DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.release] absPath=" + mediaPath);
		// Sets the same state as onCompletion before the player is freed.
		setState(3);
		if (mediaPlayer != null) {
			mediaPlayer.release();
			DeviceInfo2.log("MusicPlay", "[MyMediaPlayer.release] MediaPlayer released");
		}
		// Nulled so later calls see no player and the next play method creates a new one.
		mediaPlayer = null;
	}
}

/*
 * Plays audio through ExoPlayer under the AudioPlayer contract, doing every ExoPlayer call on the
 * main looper. playFile and playUri store a Uri and call playInternal. On the main thread it
 * builds and starts a fresh player directly; from another thread it requests a release and posts
 * the start. pause, resume, seekTo and setVolume post their player calls through the shared
 * main-thread handler, while pause and resume update the state at once. Player.Listener callbacks
 * then map ExoPlayer playback states and errors onto setState and setError.
 */
package app.media2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.elvator.music.MusicPlayService;
import com.elvator.support.Log;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.Util;

import java.io.File;

/**
 * ExoPlayer-based audio backend.
 */
public class ExoPlayerAdapter extends AudioPlayer implements Player.Listener
{
	private SimpleExoPlayer player = null;
	private Context context = null;

	/** Local file path (set by playFile, null when playing a Uri directly). */
	private String path = null;

	/** Direct Uri reference (supports content://, file://, and API-provided URIs). */
	private Uri uri = null;

	/** 是否已调用过 prepare()。 */
	private boolean prepared = false;

	/** 主线程 Handler，确保 ExoPlayer 操作在主线程执行。 */
	private final Handler handler = new Handler(Looper.getMainLooper());

	/** 是否有延迟 release 任务等待执行。 */
	private boolean releasePending = false;

	public ExoPlayerAdapter(Context context)
	{
		this.context = context.getApplicationContext();
	}

	private boolean playInternal()
	{
		// 所有 ExoPlayer API 必须在主线程调用；
		// 非主线程时切到主线程创建并启动播放器。
		if (Looper.myLooper() != Looper.getMainLooper())
		{
			Log.d("MusicPlay", "[ExoPlayer.playInternal] not on main thread, posting to main handler");
			// 先请求释放旧实例
			try { release(); } catch (Exception e) {
				Log.d("MusicPlay", "[ExoPlayer.playInternal] pre-release exception: " + e.getMessage());
			}

			// This start runs after the release posted just above, because both go through the
			// same handler in order. The method returns true before anything is built, so a
			// failure surfaces only later, through setError.
			handler.post(() -> startIfPrepared());
			// A later release must be queued after this start, so it is not merged with the one above.
			releasePending = false;
			return true;
		}

		return prepareAndPlay();
	}

	private void startIfPrepared()
	{
		// prepareAndPlay already sets STATE_PLAYING on success, so this call leaves the state
		// unchanged and the state listener is not notified again.
		if (prepareAndPlay())
			setState(STATE_PLAYING);
	}

	private boolean prepareAndPlay()
	{
		try
		{
			// 释放旧实例（如果存在）
			if (player != null)
			{
				player.removeListener(this);
				player.release();
				player = null;
			}

			// 允许使用扩展渲染器
			DefaultRenderersFactory renderersFactory = new DefaultRenderersFactory(context);
			renderersFactory.setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

			// 创建新的 ExoPlayer 实例
			player = new SimpleExoPlayer.Builder(context, renderersFactory).build();
			player.addListener(this);
			// The shared music volume is divided by 100, so 50 gives 0.5f; later setVolume calls
			// replace this starting level.
			float volume = MusicPlayService.musicVolume / 100.0f;
			player.setVolume(volume);

			DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(context, Util.getUserAgent(context, "DMToolBox-Music"));
			// uri must have been set by playFile or playUri first. Any exception while building or
			// preparing is caught below, reported through setError, and false is returned.
			ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory)
					.createMediaSource(MediaItem.fromUri(uri));

			Log.d("MusicPlay", "[ExoPlayer.playInternal] setMediaItem: " + uri.toString());

			player.setMediaSource(mediaSource);
			player.prepare();  // prepare() 是异步的，返回后状态可能为 IDLE；
			                   // 真正的 READY/BUFFERING 会在 onPlaybackStateChanged 回调中反馈。
			player.setPlayWhenReady(true);

			// The state becomes PLAYING before ExoPlayer reaches READY. onPlaybackStateChanged may
			// then move it to BUFFERING and back to PLAYING once loading finishes.
			prepared = true;
			// UI 状态提前切到 PLAYING
			setState(STATE_PLAYING);
			Log.d("MusicPlay", "[ExoPlayer.playInternal] started successfully");
			return true;
		}
		catch (Exception e)
		{
			Log.d("MusicPlay", "[ExoPlayer.playInternal] exception: " + e.getClass().getName() + " - " + e.getMessage());
			setError("ExoPlayer can't start: " + e.getMessage());
			return false;
		}
	}

	public void onDispose()
	{
	}

	/**
	 * 播放 Uri —— 直接的 Uri 播放路径。
	 */
	public boolean playUri(Context ctx, Uri u)
	{
		this.path = null;
		this.uri = u;
		this.context = ctx.getApplicationContext();

		Log.d("MusicPlay", "[ExoPlayer.play-uri] uri=" + u.toString());
		return playInternal();
	}

	public void release()
	{
		Log.d("MusicPlay", "[ExoPlayer.release] absPath=" + path);
		// On the main thread the player is released at once. From any other thread the release is
		// posted, and a request made while one is already queued is dropped.
		if (Looper.myLooper() == Looper.getMainLooper())
		{
			doRelease();
		}
		else
		{
			// 合并延迟释放：避免大量 release 在主线程队列中堆积
			if (releasePending)
			{
				Log.d("MusicPlay", "[ExoPlayer.release] already pending release, skipping");
				return;
			}
			releasePending = true;
			// 切到主线程释放
			handler.post(() ->
			{
				// The flag is cleared before releasing, so a release requested after this task
				// starts posts a new one.
				releasePending = false;
				doRelease();
			});
		}
	}

	private void doRelease()
	{
		Log.d("MusicPlay", "[ExoPlayer.doRelease] absPath=" + path);
		if (player != null)
		{
			player.removeListener(this);
			player.release();
			player = null;
			Log.d("MusicPlay", "[ExoPlayer.doRelease] released");
		}
		prepared = false;
	}

	@Override
	public int getPosition()
	{
		int msec = 0;
		if (player != null)
			msec = (int)player.getCurrentPosition();
		return msec;
	}

	@Override
	public int getDuration()
	{
		int msec = 0;
		if (player != null)
		{
			long duration = player.getDuration();
			// ExoPlayer reports a negative value while the duration is unknown, so 0 is returned
			// until the media length is known.
			if (duration > 0)
				msec = (int)duration;
		}
		return msec;
	}

	@Override
	public void pause()
	{
		Log.d("MusicPlay", "[ExoPlayer.pause] absPath=" + path);
		// ExoPlayer API 必须在主线程调用，音频线程通过 Handler 切回
		handler.post(() -> pauseInternal());
		// The state changes immediately while the pause itself runs later on the main thread, so
		// isPaused is true before playback has actually stopped.
		setState(STATE_PAUSED);
	}

	private void pauseInternal()
	{
		if (player != null)
		{
			player.setPlayWhenReady(false);
			Log.d("MusicPlay", "[ExoPlayer.pause] paused");
		}
	}

	@Override
	public boolean playFile(String absPath, String format)
	{
		this.path = absPath;
		this.uri = Uri.fromFile(new File(absPath));

		Log.d("MusicPlay", "[ExoPlayer.play] absPath=" + absPath + " ext=" + format);
		// 记录文件是否存在和大小
		File f = new File(absPath);
		Log.d("MusicPlay", "[ExoPlayer.play] fileExists=" + f.exists() + " fileSize=" + f.length());
		return playInternal();
	}

	@Override
	public void reset()
	{
		Log.d("MusicPlay", "[ExoPlayer.reset] absPath=" + path);
		release();
		// Off the main thread, release only posts the work, so the state reads IDLE before the
		// player is actually released.
		setState(STATE_IDLE);
	}

	@Override
	public void resume()
	{
		Log.d("MusicPlay", "[ExoPlayer.resume] absPath=" + path);
		// ExoPlayer API 必须在主线程调用，音频线程通过 Handler 切回
		handler.post(() -> resumeInternal());
		setState(STATE_PLAYING);
	}

	private void resumeInternal()
	{
		if (player != null)
		{
			player.setPlayWhenReady(true);
			Log.d("MusicPlay", "[ExoPlayer.resume] resumed");
		}
		else
		{
			Log.d("MusicPlay", "[ExoPlayer.resume] mExoPlayer is null!");
		}
	}

	@Override
	public void seekTo(int msec)
	{
		Log.d("MusicPlay", "[ExoPlayer.seekTo] msec=" + msec + " absPath=" + path);
		// ExoPlayer API 必须在主线程调用
		handler.post(() -> seekToInternal(msec));
	}

	private void seekToInternal(int msec)
	{
		if (player != null)
		{
			player.seekTo(msec);
			Log.d("MusicPlay", "[ExoPlayer.seekTo] seek done, currentPos=" + getPosition());
		}
		else
		{
			Log.d("MusicPlay", "[ExoPlayer.seekTo] mExoPlayer is null!");
		}
	}

	@Override
	public void setVolume(float leftVolume, float rightVolume)
	{
		// ExoPlayer API 必须在主线程调用
		handler.post(() -> setVolumeInternal(leftVolume, rightVolume));
	}

	private void setVolumeInternal(float leftVolume, float rightVolume)
	{
		if (player != null)
			player.setVolume((leftVolume + rightVolume) / 2f);
	}

	// ---- Player.Listener 回调，其余回调使用接口的默认实现

	@Override
	public void onPlaybackStateChanged(int playbackState)
	{
		switch (playbackState)
		{
		case Player.STATE_IDLE:
			Log.d("MusicPlay", "[ExoPlayer.onPlaybackStateChanged] IDLE");
			break;
		case Player.STATE_BUFFERING:
			Log.d("MusicPlay", "[ExoPlayer.onPlaybackStateChanged] BUFFERING");
			// BUFFERING is reported only while playback is wanted, so a paused player that
			// rebuffers after a seek stays PAUSED.
			if (player != null && player.getPlayWhenReady())
				setState(STATE_BUFFERING);
			break;
		case Player.STATE_READY:
			Log.d("MusicPlay", "[ExoPlayer.onPlaybackStateChanged] READY, duration=" + getDuration() + " absPath=" + path);
			// A paused player that becomes READY keeps PAUSED, because playWhenReady is false.
			if (!isPlaying() && player != null && player.getPlayWhenReady())
				setState(STATE_PLAYING);
			break;
		case Player.STATE_ENDED:
			Log.d("MusicPlay", "[ExoPlayer.onPlaybackStateChanged] ENDED");
			setState(STATE_PLAY_COMPLETE);
			break;
		}
	}

	@Override
	public void onPlayerError(PlaybackException error)
	{
		String what = "ExoPlayerError ( errorCode=" + error.errorCode
				+ " msg=" + error.getMessage();
		Log.d("MusicPlay", "[ExoPlayer.onPlayerError] " + what + " absPath=" + path);
		// The built message goes to the error listener, but the state is not changed here, so it
		// keeps whatever value it held when the error arrived.
		setError(what);
	}

	@Override
	public void onIsPlayingChanged(boolean isPlaying)
	{
		Log.d("MusicPlay", "[ExoPlayer.onIsPlayingChanged] isPlaying=" + isPlaying + " absPath=" + path);
	}

	@Override
	public void onPlayWhenReadyChanged(boolean playWhenReady, int reason)
	{
		Log.d("MusicPlay", "[ExoPlayer.onPlayWhenReadyChanged] playWhenReady=" + playWhenReady + " reason=" + reason);
	}
}

/*
 * Abstract audio player base that keeps the current playback state and three optional listeners,
 * leaving the playback operations themselves to subclasses. Subclasses report progress through
 * setState, which notifies the state listener only when the value changes and the completion
 * listener whenever STATE_PLAY_COMPLETE is set. They report failures through setError, which logs
 * the message and forwards it to the error listener.
 */
package app.media2;

import com.elvator.common.DeviceInfo2;

public abstract class AudioPlayer
{
	public interface CompletionListener
	{
		void onCompleted(AudioPlayer player);
	}
	
	public interface ErrorListener
	{
		boolean onError(AudioPlayer player, int what, String description);
	}
	
	private String lastError;
	
	public int getState()
	{
		return state;
	}
	
	public boolean isPaused()
	{
		return getState() == STATE_PAUSED;
	}

	public boolean isPlaying()
	{
		return getState() == STATE_PLAYING;
	}

	public abstract int getPosition();
	
	public abstract int getDuration();
	
	public abstract boolean playFile(String path, String ext);

	public abstract void pause();

	public abstract void resume();
	
	public abstract void reset();
	
	public abstract void seekTo(int msec);
	
	public abstract void setVolume(float leftVolume, float rightVolume);
	
	protected final void setError(String errInfo)
	{
		lastError = errInfo;
		DeviceInfo2.log("Util_", "lastError : " + lastError);
		// The listener's what argument receives the current state code, not an error code. A null
		// message is logged but not forwarded, and the listener's boolean result is ignored.
		if ((lastError != null) && (errorListener != null))
			errorListener.onError(this, state, lastError);
	}
	
	public void setCompletionListener(CompletionListener l)
	{
		completionListener = l;
	}
	
	public void setErrorListener(ErrorListener l)
	{
		errorListener = l;
	}
	
	public void setStateListener(StateListener l)
	{
		this.stateListener = l;
	}
	
	public void setState(int state)
	{
		int oldState = this.state;
		this.state = state;
		if (oldState != state)
		{
			if (stateListener != null)
			{
				stateListener.onStateChanged(this);
			}
		}
		
		// This check sits outside the change test, so setting PLAY_COMPLETE twice in a row fires
		// onCompleted twice.
		if (state == STATE_PLAY_COMPLETE && completionListener != null)
			completionListener.onCompleted(this);
	}
	
	public void stop()
	{
		reset();
	}

	public AudioPlayer()
	{
	}
	
	protected CompletionListener completionListener = null;
	protected ErrorListener errorListener = null;
	protected StateListener stateListener = null;
	
	public static final int STATE_IDLE = 0; // 空闲状态
	public static final int STATE_PAUSED = 1; // 暂停状态
	public static final int STATE_PLAYING  = 2; // 正在播放
	public static final int STATE_PLAY_COMPLETE = 3; // 播放完成
	public static final int STATE_BUFFERING = 4; // 缓冲中
	private volatile int state = STATE_IDLE;
	
	public interface StateListener
	{
		void onStateChanged(AudioPlayer player);
	}
}

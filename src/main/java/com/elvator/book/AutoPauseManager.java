/*
 * Runs a sleep timer for reading. beginAutoSleepCount turns the stored sleep index from
 * AppSettings into a duration and records the start time. checkAutoSleepTimer must be polled by
 * the caller and compares elapsed wall-clock time with that duration. When the time is up, it
 * disarms itself, pauses TtsManager if it is reading continuously, and stops background music if
 * that setting is on.
 */
package com.elvator.book;

import android.content.Context;

import com.elvator.support.Log;

public class AutoPauseManager {
	/**
	 * Start time of the running countdown in epoch milliseconds, or -1 when no countdown is armed.
	 */
	private long pauseTimeMillis = -1;
	private int durationTimeMillis = 0;

	private final Context context;

	public AutoPauseManager(Context context) {
		this.context = context;
	}

	/**
	 * 监听自动暂停定时器触发
	 */
	public void checkAutoSleepTimer() {
		// Nothing to check while the timer is disarmed.
		if (pauseTimeMillis == -1) return;

		long currTime = System.currentTimeMillis();
		long elapsed = currTime - pauseTimeMillis;
		long remaining = (long) durationTimeMillis - elapsed;
		// Example: with durationTimeMillis 600000 (index 2), the timer fires on the first poll at
		// least 10 minutes after the start.
		if (currTime - pauseTimeMillis >= durationTimeMillis) {
			Log.i("AutoPauseManager", "[DEBUG] check: 定时关闭到时! currentTimeMillis=" + currTime + " pauseTimeMillis=" + pauseTimeMillis + " elapsed=" + elapsed + "ms durationTimeMillis=" + durationTimeMillis + "ms");
			// Disarming before acting makes sure later polls fire only once.
			pauseTimeMillis = -1;
			boolean state = TtsManager.getInstance().isReadContinuously();
			Log.i("AutoPauseManager", "[DEBUG] check: inReadContinuouslyState=" + state + ", 是否触发 pauseCurrentReading=" + state);
			if (state) {
				TtsManager.getInstance().pauseCurrentReading();
				Log.i("AutoPauseManager", "[DEBUG] check: pauseCurrentReading 已调用 (定时关闭触发)");
			}
			// 定时关闭时，也停止背景音乐播放
			boolean isBgmusic = AppSettings.getInstance().isBookPlayBgMusic();
			Log.i("AutoPauseManager", "[DEBUG] check: isBookPlayBgmusic=" + isBgmusic + ", 是否停止背景音乐=" + isBgmusic);
			if (isBgmusic) {
				TtsManager.getInstance().setMusicPlayState(false);
				Log.i("AutoPauseManager", "[DEBUG] check: playBackgroundMusic(false) 已调用");
			}
		} else {
			// The remaining time is split into minutes and seconds, so 95000 ms logs as 1min 35s.
			Log.i("AutoPauseManager", "[DEBUG] check: 定时器未到时 remaining=" + remaining + "ms (" + (remaining / 60000) + "min " + ((remaining % 60000) / 1000) + "s) elapsed=" + elapsed + "ms");
		}
	}

	public void stopAutoSleepCount() {
		long oldTime = pauseTimeMillis;
		pauseTimeMillis = -1;
		if (oldTime != -1) {
			Log.i("AutoPauseManager", "[DEBUG] stopAutoSleepCount: 定时关闭被取消 oldPauseTimeMillis=" + oldTime);
		} else {
			Log.i("AutoPauseManager", "[DEBUG] stopAutoSleepCount: 定时关闭已处于取消状态 (pauseTimeMillis=-1)");
		}
	}

	public void beginAutoSleepCount() {
		// Restarts from zero, so calling begin again never extends an older countdown.
		stopAutoSleepCount(); // 重置计时
		int autoSleepValue = AppSettings.getInstance().getAutoSleepValue();
		Log.i("AutoPauseManager", "[DEBUG] beginAutoSleepCount: 定时关闭设置值 value=" + autoSleepValue + " (NO_SLEEP=0)");
		if (autoSleepValue != 0) {
			int minutes;
			switch (autoSleepValue) {
			case 2: minutes = 10; break;
			case 3: minutes = 15; break;
			case 4: minutes = 20; break;
			case 5: minutes = 30; break;
			case 6: minutes = 45; break;
			case 7: minutes = 60; break;
			case 8: minutes = 90; break;
			case 9: minutes = 120; break;
			// Index 1, and any value outside 2 to 9, falls back to 5 minutes.
			default: minutes = 5; break;
			}
			pauseTimeMillis = System.currentTimeMillis();
			// Example: 120 minutes gives 7,200,000 ms, well inside int range.
			durationTimeMillis = minutes * 60 * 1000;
			Log.i("AutoPauseManager", "[DEBUG] beginAutoSleepCount: 定时关闭已启动 minutes=" + minutes + " pauseTimeMillis=" + pauseTimeMillis + " durationTimeMillis=" + durationTimeMillis + " 到时时刻=" + (pauseTimeMillis + durationTimeMillis));
		} else {
			pauseTimeMillis = -1;
			Log.i("AutoPauseManager", "[DEBUG] beginAutoSleepCount: 用户未开启定时关闭 (NO_SLEEP), pauseTimeMillis=-1");
		}
	}

}

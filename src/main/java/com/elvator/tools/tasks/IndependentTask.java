package com.elvator.tools.tasks;

import com.elvator.common.SpeechManager;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * One step of an automation run. A step with a loop (download and install) waits in execute until
 * the application signals the loop complete: -1 done, 0 failed.
 */
public abstract class IndependentTask {
	private final int taskId;
	private final int prepareId;
	private final int loopId;
	private int checkState;
	private boolean ignoreCheckState;
	private final CountDownLatch loopDone = new CountDownLatch(1);
	private volatile int loopResult = 0;

	protected IndependentTask(int taskId, int prepareId, int loopId) {
		this.taskId = taskId;
		this.prepareId = prepareId;
		this.loopId = loopId;
	}

	public abstract boolean execute(SpeechManager speechManager);

	public int getTaskId() {
		return taskId;
	}

	public int getPrepareId() {
		return prepareId;
	}

	public int getLoopId() {
		return loopId;
	}

	public int getCheckState() {
		return checkState;
	}

	public void setCheckState(int checkState) {
		this.checkState = checkState;
	}

	public boolean isIgnoreCheckState() {
		return ignoreCheckState;
	}

	public void setIgnoreCheckState(boolean ignoreCheckState) {
		this.ignoreCheckState = ignoreCheckState;
	}

	public void signalLoopTaskComplete(int loopId, int result) {
		if (loopId == this.loopId) {
			loopResult = result;
			loopDone.countDown();
		}
	}

	/** Waits for the loop's end; true when it ended done (-1). */
	protected boolean awaitLoop(long timeoutMillis) {
		try {
			if (!loopDone.await(timeoutMillis, TimeUnit.MILLISECONDS)) {
				return false;
			}
		} catch (InterruptedException e) {
			return false;
		}
		return loopResult == -1;
	}
}

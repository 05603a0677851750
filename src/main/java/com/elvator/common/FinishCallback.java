package com.elvator.common;

/**
 * Called when a speech request ends: result 0 = spoken to the end, 10 = refused; id -1 = failed.
 */
public interface FinishCallback {
	void onFinished(int requestId, int result);
}

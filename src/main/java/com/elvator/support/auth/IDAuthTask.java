package com.elvator.support.auth;

import android.content.Context;

import com.elvator.support.app.AsyncTaskDialog;

/**
 * Work done after a cloud login. runAfter runs on the worker thread with the token and returns 200
 * or an error code; postTask runs on the UI thread with that code and, on failure, a text to speak.
 */
public interface IDAuthTask {
	int runAfter(Context context, AsyncTaskDialog dialog, String authToken);

	void postTask(Context context, int code, String msg);
}

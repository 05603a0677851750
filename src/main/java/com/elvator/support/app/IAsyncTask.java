package com.elvator.support.app;

/**
 * Work run by an AsyncTaskDialog. doInBackground runs on a worker thread and returns 200 for
 * success or an error code; the other calls run on the UI thread. onSuccess and onFail return true
 * when they have told the user themselves.
 */
public interface IAsyncTask {
	Integer doInBackground(AsyncTaskDialog dialog);

	boolean onSuccess();

	boolean onFail(int code);

	void onCanceled();
}

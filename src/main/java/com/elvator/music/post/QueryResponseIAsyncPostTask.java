/*
 * Base callback for an AsyncPostDialog request that yields a paged QueryResponse. The subclass's
 * onJsonParse fills the response field, and handleResponse returns its code. onFail speaks any
 * result text. onSuccess calls onComplete. Unlike the other task bases it logs nothing, and it
 * exposes activity to subclasses.
 */
package com.elvator.music.post;

import android.app.Activity;

import com.elvator.support.Fusion;
import com.elvator.support.app.AsyncPostDialog;

public abstract class QueryResponseIAsyncPostTask<T>
		implements AsyncPostDialog.IAsyncPostTask {
	protected Activity activity;
	public QueryResponse<T> response;
	
	public QueryResponseIAsyncPostTask() {
	}
	
	public QueryResponseIAsyncPostTask(Activity activity) {
		this.activity = activity;
	}
	
	public abstract void onComplete();
	
	/**
	 * Implementations parse the body into response. Leaving it null or throwing makes
	 * handleResponse return the fallback code.
	 */
	public abstract void onJsonParse(String responseString);

	@Override
	public int handleResponse(String responseString) throws Exception {
		try {
			onJsonParse(responseString);
			if (response != null) {
				return response.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This fallback code is returned when parsing throws or yields no response.
		return 1000;
	}

	@Override
	public boolean onFail() {
		if (response == null) {
			return false;	
		}
		if (response.getResult() != null && !response.getResult().isEmpty()) {
			Fusion.syncForceTTS(response.getResult());
			return true;
		} else {
			return false;
		}
	}

	@Override
	public boolean onSuccess() {
		onComplete();
		return true;
	}
}

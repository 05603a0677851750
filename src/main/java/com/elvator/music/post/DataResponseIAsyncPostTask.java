/*
 * Base callback for an AsyncPostDialog request that yields a typed DataResponse. The subclass's
 * onJsonParse must fill the response field, and handleResponse then returns that field's code.
 * onFail speaks any result text. onSuccess calls onComplete.
 */
package com.elvator.music.post;

import android.app.Activity;

import com.elvator.game.DTO.DataResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;

public abstract class DataResponseIAsyncPostTask<T>
		implements AsyncPostDialog.IAsyncPostTask {
	private Activity activity;
	/**
	 * This field must be assigned by onJsonParse. If it is not, handleResponse treats the reply as
	 * a parse failure.
	 */
	public DataResponse<T> response;
	
	public DataResponseIAsyncPostTask() {
	}
	
	public DataResponseIAsyncPostTask(Activity activity) {
		this.activity = activity;
	}
	
	public abstract void onComplete();
	
	/**
	 * Implementations parse the raw body and store it in response. Exceptions they throw are
	 * caught by handleResponse.
	 */
	public abstract void onJsonParse(String responseString);

	@Override
	public int handleResponse(String responseString) throws Exception {
		try {
			Log.d("-------update/create  response:"+ responseString);
			onJsonParse(responseString);
			if (response != null) {
				return response.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This fallback code is returned when onJsonParse throws or leaves response null.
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

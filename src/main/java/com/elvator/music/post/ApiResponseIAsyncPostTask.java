/*
 * Base callback for an AsyncPostDialog request whose body parses to an ApiResponse. handleResponse
 * parses the JSON into the public response field and returns its code. onFail and onSuccess read
 * that field afterwards. onFail speaks any non-empty result text through Fusion.syncForceTTS.
 * onSuccess hands control to the subclass's onComplete.
 */
package com.elvator.music.post;

import android.app.Activity;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.TypeReference;
import com.elvator.game.DTO.ApiResponse;
import com.elvator.support.Fusion;
import com.elvator.support.Log;
import com.elvator.support.app.AsyncPostDialog;

public abstract class ApiResponseIAsyncPostTask
		implements AsyncPostDialog.IAsyncPostTask {
	private Activity activity;
	/**
	 * This holds null until handleResponse parses a body, and it stays null if parsing fails. It
	 * is public so that onComplete code and callers can read the parsed result.
	 */
	public ApiResponse response;
	
	public ApiResponseIAsyncPostTask(Activity activity) {
		this.activity = activity;
	}
	
	public abstract void onComplete();

	@Override
	public int handleResponse(String responseString) throws Exception {
		try {
			Log.d("-------update/create  response:"+ responseString);
			// Parse exceptions are caught below, so a malformed body never escapes handleResponse.
			response =JSON.parseObject(
					responseString, 
					new TypeReference<ApiResponse>() {});
			if (response != null) {
				return response.getCode();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		// This fallback code is returned when parsing throws or yields null.
		return 1000;
	}

	@Override
	public boolean onFail() {
		if (response == null) {
			return false;	
		}
		// Returning true only when there is non-empty result text tells the dialog that a message
		// was already spoken. Null or empty text returns false.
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

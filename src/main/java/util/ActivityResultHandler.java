package util;

import android.app.Activity;

import com.elvator.support.Log;

/**
 * Notes how a started activity ended.
 */
public class ActivityResultHandler {
	public static void handleResultCode(int resultCode) {
		Log.d(resultCode == Activity.RESULT_OK ? "activity result: ok" : "activity result: " + resultCode);
	}
}

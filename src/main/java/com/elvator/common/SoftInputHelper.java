/*
 * Shows the soft keyboard for an EditText 200 ms after the call, on the static Handler. The
 * delayed task makes sure the field has focus, and shows input only when Util2 says input is not
 * suppressed for the context.
 */
package com.elvator.common;

import android.content.Context;
import android.os.Handler;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

public class SoftInputHelper {
	/**
	 * new Handler() binds to the Looper of the thread that first loads this class.
	 */
	private static final Handler handler = new Handler();

	public static void showKeyboard(final EditText editText) {
		final Context context = editText.getContext();
		
		handler.postDelayed(new Runnable() {

			@Override
			public void run() {
				// Focus is requested even when the keyboard is suppressed; inside the branch it is
				// checked again before showSoftInput.
				if (!editText.hasFocus())
					editText.requestFocus();
				if (!Util2.isSoftInputSuppressed(context)) {
					SpeechManager.getInstance().queryInt(1, null);
					if (!editText.hasFocus())
						editText.requestFocus();
					editText.setFocusable(true);
					editText.setFocusableInTouchMode(true);
					InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.showSoftInput(editText, 0);
				}
			}
		}, 200);
	}
}

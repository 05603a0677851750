/*
 * Routes every way of finishing a touch form with text fields to the single hook onEditDone: a
 * click on the registered button, an IME next, done or search action, or the right soft key. The
 * left soft key goes back instead. Fields passed to registerEditText are kept in that order, and
 * the order sets the button label: earlier fields show nextstep and the last shows ok.
 * registerButton must find the button before a field gains focus in a form with two or more
 * fields, because onFocusChange relabels mButton.
 */
package com.elvator.common;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public abstract class InputTouchFormActivity extends TouchFormActivity implements TextView.OnEditorActionListener,
		View.OnClickListener, View.OnFocusChangeListener {
	protected Button mButton;
	private final List<EditText> mEditTexts = new ArrayList<EditText>();

	@Override
	public void onClick(View view) {
		onEditDone();
	}

	protected abstract void onEditDone();

	protected void onEditPrevious() {
		onBackPressed();
	}

	@Override
	public boolean onEditorAction(TextView textView, int actionId,
			KeyEvent keyEvent) {
		if (actionId == EditorInfo.IME_ACTION_NEXT
				|| actionId == EditorInfo.IME_ACTION_DONE
				|| actionId == EditorInfo.IME_ACTION_SEARCH) {
			// 多行文本框的完成键交给系统处理
			if (actionId == EditorInfo.IME_ACTION_DONE) {
				int inputType = textView.getInputType();
				// Only the class bits and the multi-line flag are compared, so other flags are
				// ignored. A single-line text field or a number field fails the match and submits
				// the form.
				if ((inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE)) {
					return false;
				}
			}
			onEditDone();
			return true;
		}

		return false;
	}

	@Override
	public void onFocusChange(View view, boolean hasFocus) {
		// A form with one field keeps its label. indexOf returns -1 for a view that was never
		// registered, which falls through to ok.
		if (hasFocus && mEditTexts.size() > 1) {
			int editTextIndex = mEditTexts.indexOf(view);
			if (editTextIndex >= 0 && editTextIndex < mEditTexts.size() - 1) {
				mButton.setText(getString(R.string.nextstep));
			} else {
				mButton.setText(getString(R.string.ok));
			}
		}
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		if (KeyEvent.KEYCODE_SOFT_RIGHT == event.getKeyCode()) {
			onEditDone();
		} else if (KeyEvent.KEYCODE_SOFT_LEFT == event.getKeyCode()) {
			onEditPrevious();
		}

		// The soft keys still reach super, so this method does not consume them.
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// When no registered field holds focus, the first one is used. The button is then
		// relabelled for it as if it had just gained focus.
		if (!mEditTexts.isEmpty()) {
			EditText focusedEditText = mEditTexts.get(0);

			Iterator<EditText> iter = mEditTexts.iterator();
			while (iter.hasNext()) {
				EditText editText = iter.next();
				if (editText.hasFocus()) {
					focusedEditText = editText;
					break;
				}
			}

			onFocusChange(focusedEditText, true);
			SoftInputHelper.showKeyboard(focusedEditText);
		}
	}

	protected void registerButton(int buttonId) {
		mButton = (Button)this.findViewById(buttonId);
		if (mButton != null) {
			mButton.setOnClickListener(this);
		}
	}

	protected void registerEditText(EditText editText) {
		mEditTexts.add(editText);
		editText.setOnEditorActionListener(this);
		editText.setOnFocusChangeListener(this);
	}
}

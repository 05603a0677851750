/*
 * Full-screen dialog for spoken text entry that shows a prompt, an EditText and a finish button.
 * It maps the parent's fling gestures to editing: a left fling deletes and announces the last
 * character, and a right fling submits. An optional Validator can block submission and speak its
 * message instead. setInput and setInputType must be called before onCreate, which reads them once
 * while building the views.
 */
package com.elvator.support;

import android.content.Context;
import android.os.Bundle;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.SoftInputHelper;
import com.elvator.common.SpeechManager;
import com.elvator.remotecontroller.R;

public class InputDialog extends FullScreenDialog
		implements TextView.OnEditorActionListener, View.OnClickListener {
	private String mContent = null;
	private String mInputText = null;
	EditText nameInputEditText = null;
	Button finishButton = null;
	private int inputType = InputType.TYPE_CLASS_TEXT;

	public InputDialog(Context context, String text) {
		super(context);
		mContent = text;
	}

	/**
	 * Works only after onCreate has assigned the EditText.
	 */
	public String getInput() {
		return nameInputEditText.getText().toString();
	}

	@Override
	public void onClick(View v) {
		onFlingRight();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.controller_dialog_input);
		optTextViewText();
		nameInputEditText = (EditText) findViewById(R.id.name);
		nameInputEditText.setOnEditorActionListener(this);
		nameInputEditText.requestFocus();
		nameInputEditText.setInputType(inputType);

		if (mInputText != null) {
			nameInputEditText.setText(mInputText);
			nameInputEditText.setSelection(mInputText.length());
		}

		finishButton = (Button) findViewById(R.id.finish);
		finishButton.setOnClickListener(this);

		compatIceCream(R.id.RelativeLayout);
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if ((actionId == EditorInfo.IME_NULL) || (actionId == EditorInfo.IME_ACTION_NEXT)
				|| (actionId == EditorInfo.IME_ACTION_DONE)) {
			onFlingRight();
		}
		return true;
	}

	@Override
	public void onFlingLeft() {
		// Example: with "abc" the length is 3, so "c" is announced, the cursor moves to the end
		// and the text becomes "ab". With empty text the parent's left fling runs instead.
		int l = nameInputEditText.length();
		if (l > 0) {
			SpeechManager.getInstance().speakPriorityDefault("删除 " + nameInputEditText.getText().subSequence(l - 1, l));
			nameInputEditText.setSelection(l);
			nameInputEditText.getText().delete(l - 1, l);
		} else {
			super.onFlingLeft();
		}
	}

	@Override
	public void onFlingRight() {
		
		// With a validator set, focus is not moved to the finish button. An invalid input keeps
		// the dialog open while the validator's message is spoken.
		if (this.validator != null) {
			if (validator.isValid(getInput()))
				super.onFlingRight();
			else
				SpeechManager.getInstance().speakDefault(validator.getInvalidString());
		}
		else {
			finishButton.requestFocus();
			finishButton.requestFocusFromTouch();
			super.onFlingRight();
		}
	}

	@Override
	public String onOkText() {
		return "收起键盘";
	}

	@Override
	public String optHelpText() {
		return "";
	}

	@Override
	public String optPromptText() {
		return mContent + ". " + optHelpText();
	}

	public void setInput(String string) {
		mInputText = string;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	private Validator validator;
	
	public void setValidator(Validator v) {
		this.validator = v;
	}
	
	public static Validator DefaultValidator = new Validator() {
		
		@Override
		public String getInvalidString() {
			return "输入内容不能为空";
		}
		
		@Override
		public boolean isValid(String str) {
			// Rejects null and "" only, so a string of spaces passes.
			return !RCFusion.isEmpty(str);
		}
	};
	
	public interface Validator {
		public boolean isValid(String str);
		public String getInvalidString();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Shows the keyboard again each time the window regains focus.
		if (hasFocus) SoftInputHelper.showKeyboard(nameInputEditText);
	}

	@Override
	public boolean onTouchEvent(MotionEvent arg0) {
		return false;
	}
	
}

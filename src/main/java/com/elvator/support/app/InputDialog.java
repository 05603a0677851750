package com.elvator.support.app;

import android.content.Context;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.elvator.common.SoftInputHelper;
import com.elvator.common.SpeakManager;
import com.elvator.support.Fusion;
import com.elvator.support.R;
import com.elvator.support.ui.CommonListFragment;

/**
 * Input prompt. A right fling, the finish button or an IME action submits when the validator
 * accepts the text; a left fling deletes the last character, or cancels when the field is empty.
 */
public class InputDialog extends FullScreenDialog
		implements TextView.OnEditorActionListener, View.OnClickListener {

	public interface IInputHandler {
		void onInput(String text);
	}

	public interface InputListener extends IInputHandler {
		void onInputted(String text);

		@Override
		default void onInput(String text) {
			onInputted(text);
		}
	}

	public interface OnResultListener extends onResultListener {
	}

	/**
	 * Refuses null and "".
	 */
	public static Validator DefaultValidator = new Validator() {
		@Override
		public String isValid(String text) {
			return Fusion.isEmpty(text) ? "输入内容不能为空" : null;
		}

		@Override
		public boolean isMultiLine() {
			return false;
		}

		@Override
		public int getMaxLength() {
			return -1;
		}

		@Override
		public String getLimitString() {
			return null;
		}
	};

	/**
	 * Shared by all input dialogs: when set, back on changed text asks before leaving.
	 */
	private static boolean backConfirm = false;

	public static void setBackConfirm(boolean confirm) {
		backConfirm = confirm;
	}

	private final String mContent;
	private String mInputText = "";
	private EditText nameInputEditText = null;
	private Button finishButton = null;
	private int inputType = InputType.TYPE_CLASS_TEXT;
	private boolean inputNumberFirst = false;
	private boolean hintDefault = false;
	private int notSpeakKey = 0;
	private Validator validator;

	public InputDialog(Context context, String title) {
		super(context);
		mContent = title;
	}

	public static void openInput(Context context, String title, String cancelText, String text, int inputType,
								 Validator validator, IInputHandler handler) {
		openInput(context, title, cancelText, text, inputType, false, validator, handler);
	}

	public static void openInput(Context context, String title, String cancelText, String text, int inputType,
								 boolean inputNumberFirst, Validator validator, final IInputHandler handler) {
		final InputDialog dialog = new InputDialog(context, title);
		dialog.setCancelText(cancelText);
		dialog.setInput(text == null ? "" : text);
		dialog.setInputType(inputType);
		dialog.setInputNumberFirst(inputNumberFirst);
		dialog.setValidator(validator);
		dialog.setOnResultListener(ok -> {
			if (ok && handler != null) {
				handler.onInput(dialog.getInput());
			}
		});
		dialog.show();
	}

	public static void openInput(Context context, String title, String text, int inputType,
								 Validator validator, IInputHandler handler) {
		openInput(context, title, null, text, inputType, validator, handler);
	}

	/**
	 * Cancelling speaks the fragment's prompt after the cancel phrase.
	 */
	public static void openInput(CommonListFragment fragment, String title, String text, int inputType,
								 Validator validator, IInputHandler handler) {
		openInput(fragment.getActivity(), title, fragment.getPromptText(), text, inputType, validator, handler);
	}

	public static void openInput(CommonListFragment fragment, String title, String cancelText, String text, int inputType,
								 Validator validator, IInputHandler handler) {
		openInput(fragment.getActivity(), title, cancelText, text, inputType, validator, handler);
	}

	public String getInput() {
		return nameInputEditText == null ? mInputText : nameInputEditText.getText().toString();
	}

	public void setInput(String text) {
		mInputText = text;
		if (nameInputEditText != null) {
			nameInputEditText.setText(text);
			nameInputEditText.setSelection(nameInputEditText.length());
		}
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
		// A typed character is spoken, except for the key set by setInputNotSpeakKeyValue.
		nameInputEditText.setOnKeyListener((v, keyCode, event) -> {
			if (event.getAction() == KeyEvent.ACTION_UP && keyCode != notSpeakKey && event.getUnicodeChar() > ' ') {
				SpeakManager.getInstance().speakPriorityDefault(String.valueOf((char) event.getUnicodeChar()));
			}
			return false;
		});
		nameInputEditText.requestFocus();
		if (validator != null && validator.isMultiLine()) {
			inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
		}
		nameInputEditText.setInputType(inputType);
		if (inputNumberFirst) {
			// The number keyboard comes first; the field still takes what the input type allows.
			nameInputEditText.setRawInputType(InputType.TYPE_CLASS_NUMBER);
		}
		if (validator != null && validator.getMaxLength() > 0) {
			nameInputEditText.setFilters(new InputFilter[] { new InputFilter.LengthFilter(validator.getMaxLength()) });
		}

		if (hintDefault) {
			// The given text is only a hint; the field starts empty.
			nameInputEditText.setHint(mInputText);
		} else if (mInputText != null) {
			nameInputEditText.setText(mInputText);
			nameInputEditText.setSelection(nameInputEditText.length());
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
	public void onBackPressed() {
		if (backConfirm && !getInput().equals(hintDefault ? "" : mInputText)) {
			ConfirmDialog.open(getContext(), "输入的内容尚未保存，确定要放弃吗？", ok -> {
				if (ok) super.onBackPressed();
			});
			return;
		}
		super.onBackPressed();
	}

	@Override
	public void onFlingLeft() {
		// The removed character is spoken before it is deleted; an empty field cancels.
		int l = nameInputEditText.length();
		if (l > 0) {
			SpeakManager.getInstance().speakPriorityDefault("删除 " + nameInputEditText.getText().subSequence(l - 1, l));
			nameInputEditText.setSelection(l);
			nameInputEditText.getText().delete(l - 1, l);
		} else {
			super.onFlingLeft();
		}
	}

	@Override
	public void onFlingRight() {
		// Refused text is announced and the dialog stays open.
		String error = validator == null ? null : validator.isValid(getInput());
		if (error != null) {
			SpeakManager.getInstance().speakDefault(error);
			return;
		}
		finishButton.requestFocus();
		super.onFlingRight();
	}

	@Override
	protected String onOkText() {
		return "收起键盘";
	}

	@Override
	public String optPromptText() {
		// The validator's limits are told after the title.
		String limit = validator == null ? null : validator.getLimitString();
		return Fusion.isEmpty(limit) ? mContent : mContent + "," + limit;
	}

	public void setInputType(int inputType) {
		this.inputType = inputType;
	}

	public void setInputNumberFirst(boolean inputNumberFirst) {
		this.inputNumberFirst = inputNumberFirst;
	}

	public void setHintDefault(boolean hintDefault) {
		this.hintDefault = hintDefault;
	}

	public void setInputNotSpeakKeyValue(int keyCode) {
		this.notSpeakKey = keyCode;
	}

	public void setValidator(Validator v) {
		this.validator = v;
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// The keyboard is shown again every time the window regains focus.
		if (hasFocus) SoftInputHelper.showKeyboard(nameInputEditText);
	}

}

package com.elvator.editor;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;

/**
 * The editor's text view: reports text and selection changes and the end of an input method's
 * composition to its EditActionListener.
 */
public class DMEditText extends EditText {

	public interface EditActionListener {
		void onTextChanged(CharSequence s, int start, int before, int count);

		void onSelectionChanged(int selStart, int selEnd);

		void onComposeEnd();
	}

	private EditActionListener editActionListener;

	/**
	 * Starts with the keyboard hidden. The editor moves the cursor itself: the view leaves the
	 * arrow keys to it and puts the cursor (the editor's one-character selection) at the start of
	 * new text, also when focused. Its input types make it single-line, for which the platform
	 * caps the text at 5000 characters: the view keeps no such filter, it holds whole texts.
	 */
	public DMEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
		setInputType(InputType.TYPE_NULL);
		setFilters(new InputFilter[0]);
		setMovementMethod(new BaseMovementMethod() {
			@Override
			public void initialize(TextView widget, Spannable text) {
				Selection.setSelection(text, 0, Math.min(1, text.length()));
			}
		});
	}

	public void setEditActionListener(EditActionListener listener) {
		editActionListener = listener;
	}

	/**
	 * The editor hides the keyboard by setting the input type to TYPE_NULL and shows it with a
	 * text input type.
	 */
	public boolean isKeyboardShown() {
		return getInputType() != InputType.TYPE_NULL;
	}

	/**
	 * The arrow, centre, enter and delete keys go on to the editor, which reads and edits with
	 * them.
	 */
	private static boolean isEditorKey(int keyCode) {
		return keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
				|| keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
				|| keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
				|| keyCode == KeyEvent.KEYCODE_DEL;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return !isEditorKey(keyCode) && super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		return !isEditorKey(keyCode) && super.onKeyUp(keyCode, event);
	}

	/**
	 * Reports typing: changes made while the keyboard is shown. The editor marks its own changes.
	 */
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (editActionListener != null && isKeyboardShown()) {
			editActionListener.onTextChanged(text, start, lengthBefore, lengthAfter);
		}
	}

	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (editActionListener != null) {
			editActionListener.onSelectionChanged(selStart, selEnd);
		}
	}

	@Override
	public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (connection == null) {
			return null;
		}
		return new InputConnectionWrapper(connection, true) {
			@Override
			public boolean finishComposingText() {
				boolean result = super.finishComposingText();
				if (editActionListener != null) {
					editActionListener.onComposeEnd();
				}
				return result;
			}
		};
	}
}

package com.elvator.editor;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;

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

	public DMEditText(Context context, AttributeSet attrs) {
		super(context, attrs);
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

	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		if (editActionListener != null) {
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

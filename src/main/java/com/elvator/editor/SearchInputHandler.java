package com.elvator.editor;

import android.text.InputType;

import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;

/**
 * Takes the text to find; for a replacement it asks next for the new text. Then lists the
 * matches.
 */
class SearchInputHandler implements InputDialog.IInputHandler {
	private final ContentDetailEditor editor;
	private final boolean replace;
	private final PromptListDialog dialog;

	SearchInputHandler(ContentDetailEditor editor, boolean replace, PromptListDialog dialog) {
		this.editor = editor;
		this.replace = replace;
		this.dialog = dialog;
	}

	@Override
	public void onInput(final String keyword) {
		if (!replace) {
			editor.searchAndList(dialog, false, keyword, null);
			return;
		}
		InputDialog.setBackConfirm(false);
		InputDialog.openInput(editor, "请输入替换为的内容", null, null, InputType.TYPE_CLASS_TEXT,
				new Validator() {
					@Override
					public String getLimitString() {
						return "";
					}

					@Override
					public int getMaxLength() {
						return -1;
					}

					@Override
					public boolean isMultiLine() {
						return false;
					}

					@Override
					public String isValid(String str) {
						return null;
					}
				}, new InputDialog.IInputHandler() {
					@Override
					public void onInput(String replacement) {
						editor.searchAndList(dialog, true, keyword, replacement);
					}
				});
	}
}

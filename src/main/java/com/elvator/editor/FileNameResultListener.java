package com.elvator.editor;

import android.content.Intent;

import com.elvator.notepad.DirectorySelector;
import com.elvator.support.app.FullScreenDialog;
import com.elvator.support.app.InputDialog;

/**
 * Takes the title or file name typed for "save as" / "save as note". An empty input takes the
 * first 70 characters of the text. A note is saved at once; a file name leads to the folder
 * choice, whose result (request 3, or 5 to close afterwards) saves the file.
 */
class FileNameResultListener implements FullScreenDialog.onResultListener {
	private final ContentDetailEditor editor;
	private final InputDialog dialog;
	private final String remark;
	private final boolean isNote;
	private final boolean finishAfter;

	FileNameResultListener(ContentDetailEditor editor, InputDialog dialog, String remark,
			boolean isNote, boolean finishAfter) {
		this.editor = editor;
		this.dialog = dialog;
		this.remark = remark;
		this.isNote = isNote;
		this.finishAfter = finishAfter;
	}

	@Override
	public void onResult(boolean ok) {
		if (!ok) {
			return;
		}
		String name = dialog.getInput() == null ? "" : dialog.getInput().trim();
		if (name.isEmpty()) {
			String text = editor.editText.getText().toString().trim();
			name = text.substring(0, Math.min(70, text.length()));
		}
		name = name.replaceAll("[\\\\/:*?\"<>|\\r\\n]", " ").trim();
		if (isNote) {
			editor.saveToNote(name, finishAfter);
		} else {
			editor.defaultFileName = name.endsWith(".txt") ? name : name + ".txt";
			editor.startActivityForResult(new Intent(editor, DirectorySelector.class), finishAfter ? 5 : 3);
		}
	}
}

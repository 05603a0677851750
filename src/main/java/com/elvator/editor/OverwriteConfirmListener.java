package com.elvator.editor;

import com.elvator.support.app.FullScreenDialog;

import java.io.File;

/**
 * Answers the "file exists, overwrite?" question of ContentDetailEditor.saveToFile.
 */
class OverwriteConfirmListener implements FullScreenDialog.onResultListener {
	private final ContentDetailEditor editor;
	private final File file;
	private final boolean finishAfter;

	OverwriteConfirmListener(ContentDetailEditor editor, File file, boolean finishAfter,
			boolean checkExistence) {
		this.editor = editor;
		this.file = file;
		this.finishAfter = finishAfter;
	}

	@Override
	public void onResult(boolean ok) {
		if (ok) {
			editor.saveToFile(file, false, finishAfter);
		}
	}
}

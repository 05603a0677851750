/*
 * Completes a save after a name is entered: it appends the source extension when the name lacks it
 * and runs a SaveTask in a progress dialog. SaveTask reads the editor, ui and path held here.
 */
package app.audioclip;

import com.elvator.music.MusicPlayUI;
import com.elvator.support.app.AsyncTaskDialog;
import com.elvator.support.app.InputDialog;

class SaveNameHandler implements InputDialog.IInputHandler {
	final ClipEditor editor;
	final String extension;
	final MusicPlayUI ui;
	final String sourcePath;
	
	SaveNameHandler(ClipEditor editor, String extension, MusicPlayUI ui, String sourcePath) {
		this.editor = editor;
		this.extension = extension;
		this.ui = ui;
		this.sourcePath = sourcePath;
	}
	
	@Override
	public void onInput(String input) {
		String file = input;
		if (!file.endsWith(extension))
			file = file + extension;
		AsyncTaskDialog.open(ui, null, "保存", new SaveTask(this, file));
	}
}

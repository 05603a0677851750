/*
 * Receives the text typed into the dialog opened by the quick menu's add-note command, stores it
 * as a book note over the current selection, speaks a confirmation and restores the reading
 * position.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class NoteInputHandler implements InputDialog.IInputHandler {
	final QuickMenuCallback callback;
    final BookInSelf self;
    NoteInputHandler( QuickMenuCallback callback,  BookInSelf self) {
        this.callback = callback;
        this.self = self;
    }
    
    @Override
    public void onInput(String input) {
        self.addBookNote(callback.manager.reader, callback.manager.findTextOffset(callback.encoding), callback.manager.getSelectedByteLength(callback.encoding), input);
        Fusion.syncTTS("添加成功");
        callback.manager.updateReadPosition();
    }
}

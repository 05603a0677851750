/*
 * Saves edited note text when the input dialog returns. It updates the in-memory BookNote so open
 * screens show the new text. It also writes the change through the book, then announces success
 * and steps back to the previous screen.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

class NoteEditHandler implements InputDialog.IInputHandler {

    final NoteActionCallback outer;
    final NavigableListDialog dialog;

    NoteEditHandler(final NoteActionCallback noteActionCallback, final NavigableListDialog dialog) {
        this.outer = noteActionCallback;
        this.dialog = dialog;
    }

    @Override
    public void onInput(final String text) {
        outer.note.setNote(text);
        outer.self.updateBootNote(outer.manager.reader, outer.note, text);
        Fusion.syncForceTTS("编辑成功");
        dialog.onBackPressed();
    }

}

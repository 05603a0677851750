/*
 * Finishes deleting a note or mark once the confirm dialog returns yes. It drops the entry from
 * the list the list screen shows, removes it from the book's stored notes, announces success and
 * goes back one screen. A no answer leaves everything unchanged.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.FullScreenDialog;

class NoteDeleteHandler implements FullScreenDialog.onResultListener {
    final NoteActionCallback outer;
    final NavigableListDialog dialog;

    NoteDeleteHandler(final NoteActionCallback noteActionCallback, final NavigableListDialog dialog) {
        this.outer = noteActionCallback;
        this.dialog = dialog;
    }

    @Override
    public void onResult(boolean ok) {
        if (!ok) {
            return;
        }
        // In-memory list first, then storage.
        outer.notes.remove(outer.note);
        outer.self.removeBootNote(outer.manager.reader, outer.note);
        Fusion.syncForceTTS("删除成功");
        dialog.onBackPressed();
    }
}

/*
 * Filters the current note or mark list by the typed keyword and opens a new list screen with the
 * matches. It speaks a result either way and stays on the current screen when nothing matches.
 */
package com.elvator.book;

import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.ArrayList;
import java.util.List;

class NoteSearchHandler implements InputDialog.IInputHandler {

    final NoteListCallback outer;
    final NavigableListDialog dialog;

    NoteSearchHandler(final NoteListCallback noteListCallback, final NavigableListDialog dialog) {
        this.outer = noteListCallback;
        this.dialog = dialog;
    }

    @Override
    public void onInput(final String text) {
        List<BookNote> filtered = new ArrayList<BookNote>();
        // Searches only the list shown on the current screen, so searching a filtered result
        // narrows it further.
        for (BookNote item : (List<BookNote>) outer.notes) {
            // Matching is delegated to BookNote.contains.
            if (item.contains(text)) {
                filtered.add(item);
            }
        }
        if (filtered.isEmpty()) {
            Fusion.syncTTS("没有搜索到相关" + (outer.isNote ? "笔记" : "标记"));
            return;
        }
        Fusion.syncTTS("搜索成功！");
        // The filtered list is non-null, so showNotesMenu uses it as given instead of reading all
        // notes again from the book.
        outer.manager.showNotesMenu(dialog, outer.self, outer.pager, outer.isNote, filtered);
    }

}

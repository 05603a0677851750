/*
 * Lists a book's notes or marks under a single search command. Picking an entry opens its action
 * menu, passing along the same list so deletions there remove it here. The search command asks for
 * a keyword, and NoteSearchHandler shows the matching entries.
 */
package com.elvator.book;

import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.app.InputDialog;

import java.util.List;

/**
 * The same class serves notes and marks; isNote picks the wording and which action menu entries
 * appear.
 */
class NoteListCallback implements NavigableListDialog.ListPageProvider {
    final ReadingMenuManager manager;
    final boolean isNote;
    final List notes;
    final BookInSelf self;
    final PageLayout pager;

    NoteListCallback(ReadingMenuManager manager, boolean isNote, List notes, BookInSelf self, PageLayout pager) {
        this.manager = manager;
        this.isNote = isNote;
        this.notes = notes;
        this.self = self;
        this.pager = pager;
    }

    @Override
    public void reload() {
        ListDialogUtils.onPageLoaded(this);
    }

    @Override
    public void fillItems(List<BaseItem2> items) {
        // The search row is the only command on this screen, so onCommandPicked does not check its
        // id.
        items.add(new CommandItem(0, "搜索" + (isNote ? "笔记" : "标记")));
        // The entries themselves are the notes, which showNotesMenu has already given their text
        // through loadText.
        items.addAll(notes);
    }

    @Override
    public void onItemPicked(final NavigableListDialog dialog, final BaseItem2 item) {
        BookNote selectedNote = (BookNote) item;
        // Passes the shared list so the action menu can remove the note from it.
        manager.showNoteDetailMenu(dialog, self, notes, selectedNote, isNote);
    }

    @Override
    public void onCommandPicked(final NavigableListDialog dialog, final CommandItem item) {
        InputDialog.openInput(manager.reader, "请输入搜索关键字", null, null, InputType.TYPE_CLASS_TEXT,
                InputDialog.DefaultValidator, new NoteSearchHandler(this, dialog));
    }

    @Override
    public String getPrompt() {
        return isNote ? "笔记列表界面" : "标记列表界面";
    }
}

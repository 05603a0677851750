/*
 * Offers the actions for one note or mark chosen from the list screen. Notes get jump, view note,
 * view original text, edit, copy, append-copy and delete. Marks get only jump and delete. Actions
 * that open another dialog return and let that dialog's handler go back. Jump closes the whole
 * menu, while copying goes back to the list.
 */
package com.elvator.book;

import android.text.InputType;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.Util2;
import com.elvator.editor.ContentDetailEditor;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;

import java.util.List;

/**
 * Action menu for a single BookNote, created by showNoteDetailMenu with the list the note came
 * from.
 */
class NoteActionCallback implements NavigableListDialog.ListPageProvider {
    final ReadingMenuManager manager;
    final boolean isNote;
    final BookNote note;
    final BookInSelf self;
    /**
     * List shown by the list screen; deleting removes the note from it.
     */
    final List notes;

    NoteActionCallback(ReadingMenuManager manager, boolean isNote, BookNote note, BookInSelf self, List notes) {
        this.manager = manager;
        this.isNote = isNote;
        this.note = note;
        this.self = self;
        this.notes = notes;
    }

    @Override
    public void reload() {
        ListDialogUtils.onPageLoaded(this);
    }

    @Override
    public void fillItems(List<BaseItem2> items) {
        // Ids are fixed numbers matched in onCommandPicked, not list positions, so view original
        // text (6) can sit between view note and edit.
        items.add(new CommandItem(0, "跳转"));
        if (isNote) {
            items.add(new CommandItem(1, "查看笔记"));
            items.add(new CommandItem(6, "查看原文"));
            items.add(new CommandItem(2, "编辑"));
            items.add(new CommandItem(3, "复制"));
            items.add(new CommandItem(4, "追加复制"));
        }
        items.add(new CommandItem(5, "删除"));
    }

    @Override
    public void onItemPicked(NavigableListDialog dialog, BaseItem2 item) {
        ListDialogUtils.onItemPicked(this, dialog, item);
    }

    @Override
    public void onCommandPicked(NavigableListDialog dialog, CommandItem item) {
        switch (item.cmdStrId) {
        case 0:
            manager.reader.jumpToOffset(note.getStartPos(), true);
            dialog.dismiss();
            return;
        case 1:
        case 6:
            // Ids 1 and 6 share the viewer: 1 shows the note written by the user, 6 shows the book
            // text it is attached to.
            ContentDetailEditor.startWithContent(manager.reader,
                    item.cmdStrId == 1 ? note.getNote() : note.getText(), "");
            return;
        case 2:
            // The input starts with the current note text, and NoteEditHandler saves the result.
            InputDialog.openInput(manager.reader, "请输入笔记", null, note.getNote(), InputType.TYPE_CLASS_TEXT,
                    InputDialog.DefaultValidator, new NoteEditHandler(this, dialog));
            return;
        case 3:
            Util2.copyToClipboard(note.getNote(), manager.reader);
            Fusion.syncForceTTS("已复制");
            break;
        case 4:
            Util2.appendToClipboard(note.getNote(), manager.reader);
            Fusion.syncForceTTS("已追加复制");
            break;
        case 5:
            // Deleting waits for the confirm dialog; NoteDeleteHandler removes the note only when
            // the user confirms.
            ConfirmDialog.open(manager.reader, "确定要删除" + (isNote ? "笔记" : "标记"), new NoteDeleteHandler(this, dialog));
            return;
        default:
            break;
        }
        // Only copy, append-copy and unknown ids get here; they go back to the list instead of
        // closing the menu.
        dialog.onBackPressed();
    }

    @Override
    public String getPrompt() {
        return isNote ? "笔记操作界面" : "标记操作界面";
    }
}

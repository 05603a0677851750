/*
 * Supplies the quick-action list shown for a text selection and runs the picked action against its
 * SelectionManager. fillItems and onCommandPicked both index SelectionManager.MenuFun.values(), so
 * an item's command id is the enum ordinal and maps back to the same action. The note and mark
 * actions cast bookReader to BookInSelf.
 */
package com.elvator.book;

import android.text.InputType;

import com.elvator.book.interfaces.BookReader;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.SpeechManager;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;
import com.elvator.support.app.InputDialog;

import java.util.List;

class QuickMenuCallback implements NavigableListDialog.ListPageProvider{
	final SelectionManager manager;
	final BookReader bookReader;
	final String encoding;
	
	QuickMenuCallback(SelectionManager picard, BookReader bookReader, String encoding)
	{
		manager = picard;
		this.bookReader = bookReader;
		this.encoding = encoding;
	}
	

	@Override
	public void reload() {
		ListDialogUtils.onPageLoaded(this);
	}

	@Override
	public void fillItems(List<BaseItem2> items) {
		// Items hidden by isValid are skipped but keep their ordinal as id; for example, with
		// notes disallowed the ids shown are 0, 1, 2 and 5.
		for(int i = 0; i < SelectionManager.MenuFun.values().length; ++i)
		{
			SelectionManager.MenuFun menuItem = SelectionManager.MenuFun.values()[i];
			if(menuItem.isValid(manager.allowNotes))
			{
				CommandItem item = new CommandItem(i, menuItem.des);
				items.add(item);
			}
		}
	}
	
	@Override
	public String getPrompt() {
		return "快捷操作菜单";
	}
	
	@Override
	public void onItemPicked(NavigableListDialog dialog, BaseItem2 item) {
		ListDialogUtils.onItemPicked(this, dialog, item);
	}

	@Override
	public void onCommandPicked(NavigableListDialog dialog, CommandItem item) {
		// When isEvaluationVersion reports true, a spoken notice replaces every command and the
		// method returns without dismissing the dialog.
		if (TtsManager.isEvaluationVersion(manager.reader)){
			SpeechManager.getInstance().speakDefault("该功能公益版用户暂不支持，如需使用此功能，请直接拨打4000123456购买正式版。");
			return;
		}
		int i = item.cmdStrId;
		switch(SelectionManager.MenuFun.values()[i])
		{
		case RpeatReading:
			manager.reader.startSelectionSpeak();
			break;
		case Copy:
			Util2.copyText(manager.getSelectedText(), manager.reader);
			Fusion.syncTTS("已复制");
			manager.updateReadPosition();
			break;
		case AppendCopy:
			Util2.appendCopyText(manager.getSelectedText(), manager.reader);
			Fusion.syncTTS("已追加复制");
			manager.updateReadPosition();
			break;
		case AddSign:
			// A mark is a book note with null text; bookReader must be a BookInSelf here or the
			// cast throws ClassCastException.
			BookInSelf env = (BookInSelf)bookReader;
			env.addBookNote(manager.reader, manager.findTextOffset(encoding), manager.getSelectedByteLength(encoding), null);
			Fusion.syncTTS("添加成功");
			manager.updateReadPosition();
			break;
		case AddNote:
			BookInSelf self = (BookInSelf)bookReader;
			// NoteInputHandler saves the note once text is entered and restores the read position
			// then, so this case does neither.
			InputDialog.openInput(manager.reader, "请输入笔记", null, null, 
					InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, 
					new NoteInputHandler(this, self));
			break;
		case Deselect:
			manager.updateReadPosition();
			break;
		default:
			break;
		}
		// Closes the menu after every command that got past the check above.
		dialog.dismiss();
	}
}

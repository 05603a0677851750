/*
 * Shows a move menu for one note of a NoteListLevel. Its position comes from getVisibleNotes, so
 * only the moves possible from that place are offered, plus moving to another group. Order moves
 * go through listLevel.moveNote, after which the menu is refreshed. Group moves pick a group in
 * TagSelectFragment, save the note through ND and go back several levels.
 */
package com.elvator.notepad;

import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.notepad.provider.ND;
import com.elvator.support.Fusion;
import com.elvator.support.auth.sync.NoteBean;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

public class NoteMoveMenuFragment extends CommonListFragment {

	/**
	 * Used both as this menu's command ids and as the cmdId that NoteListLevel.moveNote switches
	 * on.
	 */
	public static final int CMD_MOVE_TOP = 0;
	public static final int CMD_MOVE_UP = 1;
	public static final int CMD_MOVE_DOWN = 2;
	public static final int CMD_MOVE_BOTTOM = 3;
	public static final int CMD_MOVE_TO_GROUP = 4;

	private final NoteListLevel listLevel;
	private final int noteId;
	private final NoteBean noteBean;

	/**
	 * -1 means the note was not found in the visible list; locate sets both fields.
	 */
	private int currentIndex = -1;
	private int totalCount = 0;

	public NoteMoveMenuFragment(CommonListActivity commonListActivity,
			NoteListLevel listLevel, int noteId, NoteBean noteBean) {
		super(commonListActivity);
		this.listLevel = listLevel;
		this.noteId = noteId;
		this.noteBean = noteBean;
	}

	/**
	 * Recomputes the position on every call, since moves change the order.
	 */
	private void locate() {
		java.util.List<NoteBean> visible = listLevel.getVisibleNotes();
		totalCount = visible.size();
		currentIndex = -1;
		for (int i = 0; i < totalCount; i++) {
			if (visible.get(i).getId() == noteId) {
				currentIndex = i;
				break;
			}
		}
	}

	@Override
	public void fillListView(java.util.List<BaseItem2> list) {
		locate();
		// A note no longer visible gets an empty menu and a spoken notice.
		if (currentIndex < 0) {
			Fusion.syncTTS("该笔记已不在当前列表中");
			return;
		}
		// Example: index 0 of 3 offers only down, bottom and the group move; the last index offers
		// only top and up.
		if (currentIndex > 0) {
			list.add(new CommandItem(CMD_MOVE_TOP, "移动到顶部"));
			list.add(new CommandItem(CMD_MOVE_UP, "上移"));
		}
		if (currentIndex < totalCount - 1) {
			list.add(new CommandItem(CMD_MOVE_DOWN, "下移"));
			list.add(new CommandItem(CMD_MOVE_BOTTOM, "移动到底部"));
		}
		list.add(new CommandItem(CMD_MOVE_TO_GROUP, "移动到其他分组"));
	}

	@Override
	public String getPromptText() {
		// May run before fillListView has located the note; the position is spoken one-based.
		if (currentIndex < 0) {
			locate();
		}
		if (currentIndex < 0) {
			return "移动菜单";
		}
		return "移动菜单，第" + (currentIndex + 1) + "篇，共" + totalCount + "篇，请选择移动方式";
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		if (cmdItem.cmdStrId == CMD_MOVE_TO_GROUP) {
			moveToGroup();
			return;
		}
		boolean ok = listLevel.moveNote(noteId, cmdItem.cmdStrId);
		if (!ok) {
			Fusion.syncTTS("移动未生效");
			return;
		}
		Fusion.syncTTS(movedPrompt(cmdItem.cmdStrId));
		refreshFragment();
		// After a successful move the menu is refreshed; if the note left the list, it announces
		// this and closes the menu.
		if (currentIndex < 0 || getListModel().isEmpty()) {
			Fusion.syncTTS("该笔记已不在当前列表中");
			mActivity.back();
		}
	}

	private void moveToGroup() {
		String currentGroup = noteBean != null ? noteBean.getCategory() : null;
		mActivity.enter(new TagSelectFragment(mActivity, null, currentGroup, new ITagSelectHandler() {
			@Override
			public void onSelect(String group) {
				if (TextUtils.isEmpty(group)) {
					return;
				}
				moveNoteToGroup(group);
			}
		}));
	}

	private void moveNoteToGroup(String group) {
		NoteBean target = noteBean;
		// Without a passed bean, the matching visible bean is used instead.
		if (target == null) {
			java.util.List<NoteBean> visible = listLevel.getVisibleNotes();
			for (NoteBean nb : visible) {
				if (nb.getId() == noteId) {
					target = nb;
					break;
				}
			}
		}
		if (target == null) {
			Fusion.syncTTS("该笔记已不在当前列表中");
			return;
		}
		// The passed bean and the visible bean with the same id may be different objects, so both
		// get the new group.
		target.setCategory(group);
		java.util.List<NoteBean> visible = listLevel.getVisibleNotes();
		for (NoteBean nb : visible) {
			if (nb.getId() == noteId) {
				nb.setCategory(group);
				break;
			}
		}
		ND.saveNote(mActivity.getContentResolver(), target, false);
		Fusion.syncForceTTS("已移动到" + group + "分组");
		// Goes back two levels if the list's category still has notes, otherwise three.
		if (listLevel.hasNotesInCategory()) {
			mActivity.notifyBackToPreviousLevel(mActivity, 2);
		} else {
			mActivity.notifyBackToPreviousLevel(mActivity, 3);
		}
	}

	private String movedPrompt(int cmdId) {
		switch (cmdId) {
		case CMD_MOVE_TOP:
			return "已移动到顶部";
		case CMD_MOVE_UP:
			return "已上移";
		case CMD_MOVE_DOWN:
			return "已下移";
		case CMD_MOVE_BOTTOM:
			return "已移动到底部";
		default:
			return "已移动";
		}
	}
}

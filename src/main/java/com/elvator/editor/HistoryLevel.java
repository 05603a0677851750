package com.elvator.editor;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;

import java.io.File;
import java.util.List;

/**
 * The files opened before. A click opens one, a right fling deletes its record, the last row
 * clears them all.
 */
class HistoryLevel extends PromptListDialog.ListLevel {
	private final ContentDetailEditor editor;
	private final FileHistory history;
	private final PromptListDialog dialog;

	HistoryLevel(ContentDetailEditor editor, FileHistory history, PromptListDialog dialog) {
		this.editor = editor;
		this.history = history;
		this.dialog = dialog;
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		List<String> paths = history.getOpenHistory();
		for (int i = 0; i < paths.size(); i++) {
			items.add(new CommandItem(i, new File(paths.get(i)).getName(), paths.get(i)));
		}
		if (!paths.isEmpty()) {
			items.add(new CommandItem(-1, "清空历史记录"));
		}
	}

	@Override
	public String getPrompt() {
		return "打开历史界面，单击打开文件，右滑删除记录";
	}

	@Override
	public void onCmdItemClicked(PromptListDialog current, CommandItem item) {
		if (item.cmdStrId == -1) {
			editor.confirmDeleteHistory(current, history, null);
			return;
		}
		String path = history.getOpenHistory().get(item.cmdStrId);
		if (!new File(path).exists()) {
			Fusion.syncTTS("文件不存在");
		} else if (history.openFile(editor, path)) {
			current.dismiss();
			editor.finish();
		} else {
			Fusion.syncTTS("请安装新版示例记事后再试！");
		}
	}

	@Override
	public void onFlingRight(BaseItem2 item) {
		if (item instanceof CommandItem && ((CommandItem) item).cmdStrId >= 0) {
			editor.confirmDeleteHistory(dialog, history,
					history.getOpenHistory().get(((CommandItem) item).cmdStrId));
		} else {
			Fusion.syncTTS("请选中一条记录后再试！");
		}
	}
}

package com.elvator.editor;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.Fusion;

import java.util.ArrayList;
import java.util.List;

/**
 * The matches of a search (cmdStrId = offset). A click moves the cursor there; when replacing, a
 * click selects a match and a right fling replaces the selected ones.
 */
class SearchResultLevel extends PromptListDialog.ListLevel {
	private final ContentDetailEditor editor;
	private final boolean replace;
	private final List<CommandItem> results;
	private final String keyword;
	private final String replacement;
	private final PromptListDialog dialog;

	SearchResultLevel(ContentDetailEditor editor, boolean replace, List<CommandItem> results,
			String keyword, String replacement, PromptListDialog dialog) {
		this.editor = editor;
		this.replace = replace;
		this.results = results;
		this.keyword = keyword;
		this.replacement = replacement;
		this.dialog = dialog;
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		items.addAll(results);
	}

	@Override
	public String getPrompt() {
		return replace ? "替换结果界面，单击选中，右滑替换选中的内容" : "查找结果界面";
	}

	@Override
	public void onCmdItemClicked(PromptListDialog current, CommandItem item) {
		if (replace) {
			item.setMultiSelected(!item.isMultiSelected());
			Fusion.syncTTS(item.isMultiSelected() ? "已选中" : "取消选中");
			current.refresh();
		} else {
			editor.setCursor(item.cmdStrId);
			current.dismiss();
		}
	}

	@Override
	public void onFlingRight() {
		if (!replace) {
			return;
		}
		List<Integer> positions = new ArrayList<Integer>();
		for (CommandItem item : results) {
			if (item.isMultiSelected()) {
				positions.add(item.cmdStrId);
			}
		}
		if (positions.isEmpty()) {
			Fusion.syncTTS("您还未选中任何内容");
			return;
		}
		int[] offsets = new int[positions.size()];
		for (int i = 0; i < offsets.length; i++) {
			offsets[i] = positions.get(i);
		}
		dialog.dismiss();
		editor.replaceAllOccurrences(keyword, replacement, offsets);
	}
}

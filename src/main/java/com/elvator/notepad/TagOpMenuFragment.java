/*
 * Two-row menu for one group that hands the choice back to the TagListFragment that opened it. Id
 * 1 calls renameGroup and id 2 calls deleteGroup with the stored name, so the dialogs and note
 * moves run in that fragment.
 */
package com.elvator.notepad;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class TagOpMenuFragment extends CommonListFragment {
	private final String category;
	private final TagListFragment listFragment;

	public TagOpMenuFragment(CommonListActivity mActivity, TagListFragment listFragment, String group) {
		super(mActivity);
		this.listFragment = listFragment;
		category = group;
	}

	@Override
	public void fillListView(List<BaseItem2> listItems) {
		listItems.add(new CommandListItem(1, "修改"));
		listItems.add(new CommandListItem(2, "删除"));
	}

	@Override
	public String getPromptText() {
		return "分组操作菜单";
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
		case 1:
			listFragment.renameGroup(category);
			break;
		case 2:
			listFragment.deleteGroup(category);
			break;
		default:
			break;
		}
	}
}

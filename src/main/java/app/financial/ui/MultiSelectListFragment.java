/*
 * Adds a multi-select mode to list fragments. Toggling clears each item's selection, sets its
 * selectable flag to the new mode, and inserts a select-all command at index 0 on entry or removes
 * index 0 on exit. Clicking that command selects or clears the rest of the items and swaps in its
 * counterpart. Subclasses rely on index 0 holding one of the two commands while the mode is on.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.R;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public abstract class MultiSelectListFragment extends CommonListFragment {
	protected boolean multiSelectMode = false;
	protected CommandItem selectAllCommand;
	protected CommandItem deselectAllCommand;

	public MultiSelectListFragment(CommonListActivity activity) {
		super(activity);

		// Both commands answer true to all three queries, whatever the current mode.
		selectAllCommand = new CommandItem(R.string.select_all, mActivity.getString(R.string.select_all)) {
			@Override
			public boolean isInMultiMode() {
				return true;
			}

			@Override
			public boolean isMultiSelectable() {
				return true;
			}

			@Override
			public boolean isLongClickable() {
				return true;
			}
		};

		deselectAllCommand = new CommandItem(R.string.quit_select_all, mActivity.getString(R.string.quit_select_all)) {
			@Override
			public boolean isInMultiMode() {
				return true;
			}

			@Override
			public boolean isMultiSelectable() {
				return true;
			}

			@Override
			public boolean isLongClickable() {
				return true;
			}
		};
	}

	@Override
	public void onCmdItemClicked(CommandItem cmd) {
		// Matched by identity; any other command only triggers the refresh.
		if (cmd == selectAllCommand) {
			selectAll(true);
			getListModel().set(0, deselectAllCommand);
			Fusion.syncTTS("已全部选中");
		} else if (cmd == deselectAllCommand) {
			selectAll(false);
			getListModel().set(0, selectAllCommand);
			Fusion.syncTTS("已取消全部选中");
		}
		refreshModel();
	}

	protected void selectAll(boolean selected) {
		List<BaseItem2> list = getListModel();
		// Starts at 1 to skip the command held at index 0.
		for (int i = 1; i < list.size(); i++) {
			BaseItem2 item = list.get(i);
			item.setSelected(selected);
		}
	}

	/**
	 * 切换多选状态
	 */
	public void toggleMultipleSelectEnable() {
		List<BaseItem2> list = getListModel();
		// With no items the mode stays unchanged.
		if (list.isEmpty()) {
			return;
		}
		multiSelectMode = !multiSelectMode;

		/* 初始均未选中 */
		for (BaseItem2 item : list) {
			item.setSelected(false);
			item.setSelectable(multiSelectMode);
		}

		if (multiSelectMode) {
			list.add(0, selectAllCommand);
		} else {
			list.remove(0);
		}
		Fusion.syncTTS(multiSelectMode ? "切换为多选模式" : "退出多选模式");
		refreshModel();
	}
}

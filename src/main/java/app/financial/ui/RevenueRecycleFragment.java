/*
 * Shows recycled revenue and expenditure records and lets them be deleted or restored, one at a
 * time or in bulk. Outside multi-select mode a tap opens an operations menu for that record. In
 * multi-select mode taps toggle selection, and a right fling collects the selected records for the
 * same menu. Each menu action asks for confirmation and runs the async database call; only in its
 * callback are the records removed from the shared records list and the screens backed out.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public class RevenueRecycleFragment extends MultiSelectListFragment {
	private final List<RevenueExpenditureInfo> records;

	public RevenueRecycleFragment(CommonListActivity activity, List<RevenueExpenditureInfo> records) {
		super(activity);
		this.records = records;
	}

	@Override
	public void fillListView(List<BaseItem2> listItems) {
		// Items built here have no select-all entry in front, so the mode flag starts off to
		// match.
		multiSelectMode = false;
		for (int i = 0; i < records.size(); i++) {
			RevenueExpenditureInfo rb = records.get(i);
			listItems.add(new RevenueExpenditureListItem(rb) {
				@Override
				protected String getDescription() {
					// In multi-select mode the selection marker replaces the usual description,
					// and getSpeakString reads it after the item text.
					if (isInMultiMode()) {
						return isSelected() ? " [已选中]" : " [未选中]";
					}
					return super.getDescription();
				}

				@Override
				protected String getSpeakString() {
					String descr = getDescription();
					return descr == null ? getItem() : getItem() + ", " + descr;
				}
			});
		}
	}

	@Override
	public String getPromptText() {
		return "流水回收站界面";
	}

	private void deleteRecords(List<RevenueExpenditureInfo> list) {
		records.removeAll(list);
		Fusion.syncForceTTS("删除成功");
		// The first back leaves the operations menu; the second also leaves this list once no
		// records remain.
		mActivity.back();
		if (records.isEmpty()) {
			mActivity.back();
		}
	}

	private void confirmDelete(List<RevenueExpenditureInfo> list, boolean confirmed) {
		if (confirmed) {
			DatabaseManager.getInstance().deleteRevenueExpenditureInfosAsync(list, () -> {
				deleteRecords(list);
			});
		}
	}


	private void restoreRecords(List<RevenueExpenditureInfo> list) {
		records.removeAll(list);
		Fusion.syncForceTTS("恢复成功");
		mActivity.back();
		if (records.isEmpty()) {
			mActivity.back();
		}
	}

	private void confirmRestore(List<RevenueExpenditureInfo> list, boolean confirmed) {
		if (confirmed) {
			DatabaseManager.getInstance().restoreRevenueExpenditureInfosAsync(list, () -> {
				restoreRecords(list);
			});
		}
	}

	private void openOperations(List<RevenueExpenditureInfo> list) {
		/* 单击或多选时右滑进入, 菜单有删除/恢复 */
		mActivity.enter(new CommonListFragment(mActivity) {

			@Override
			public void onCmdItemClicked(CommandItem cmd) {
				// Ids 0 and 1 are the ones given to the commands in fillListView below.
				switch (cmd.cmdStrId) {
					case 0: /* 删除 */
						ConfirmDialog.open(mActivity, "确定要删除选中流水吗？", confirmed -> confirmDelete(list, confirmed));
						break;
					case 1: /* 恢复 */
						ConfirmDialog.open(mActivity, "确定要恢复选中流水吗？", confirmed -> confirmRestore(list, confirmed));
						break;
				}
			}

			@Override
			public String getPromptText() {
				return "流水操作界面";
			}

			@Override
			public void fillListView(List<BaseItem2> list) {
				list.add(new CommandItem(0, "删除"));
				list.add(new CommandItem(1, "恢复"));
			}

		});
	}

	@Override
	public void onDataItemClicked(BaseItem2 cmd) {
		if (multiSelectMode) {
			boolean selected = cmd.isSelected();
			cmd.setSelected(!selected);
			if (selected) {
				// Clearing any one item returns index 0 to select-all, so the next press selects
				// everything again; selecting an item does not swap the command.
				getListModel().set(0, selectAllCommand);
			}
			Fusion.syncTTS(selected ? "取消选中" : "已选中");
			refreshModel();
		} else {
			List<RevenueExpenditureInfo> list = new ArrayList<>();
			list.add(((RevenueExpenditureListItem) cmd).getInfo());
			openOperations(list);
		}
	}

	@Override
	public void onRightFling() {
		if (multiSelectMode) {
			/* 遍历选择各个项，放入列表，打开删除、恢复页面 */
			List<RevenueExpenditureInfo> list = new ArrayList<>();
			List<BaseItem2> itemList = getListModel();
			// Index 0 is the select-all command, so scanning starts at 1.
			for (int i = 1; i < itemList.size(); i++) {
				BaseItem2 cmd = itemList.get(i);
				if (cmd.isSelected()) {
					list.add(((RevenueExpenditureListItem) cmd).getInfo());
				}
			}

			if (list.size() > 0) {
				openOperations(list);
			} else {
				Fusion.syncTTS("您还未选中流水");
			}
		}
	}
}

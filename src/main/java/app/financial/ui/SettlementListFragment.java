/*
 * Lists settlement records, each with an amount and a count, with a summary entry at index 0 and a
 * menu to settle, restore or delete them. The settled flag picks the view: null shows both groups,
 * while true or false shows one. It also changes how prompts read and how settling or restoring
 * updates the shared records list. Settling goes through a confirm dialog into a form for amount,
 * account, date and remark. Submitting writes a Settlement-type revenue record and marks the
 * selected records settled in the database.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;
import android.text.InputType;

import com.elvator.common.AppContextHolder;
import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.SettlementEntity;
import com.elvator.financial.db.SettlementInfo;
import com.elvator.financial.db.SettlementListItem;
import com.elvator.financial.enums.StatementType;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.app.InputDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SettlementListFragment extends MultiSelectListFragment {
	private final List<SettlementInfo> records;
	/**
	 * Null, true or false; only null keeps settled or restored records in memory with their flag
	 * updated instead of removing them.
	 */
	private final Boolean settled;

	public SettlementListFragment(CommonListActivity activity, List<SettlementInfo> records, Boolean settled) {
		super(activity);
		this.records = records;
		this.settled = settled;
	}

	@Override
	public void fillListView(List<BaseItem2> listItems) {
		multiSelectMode = false;
		// Counts are summed as floats like the money, then printed through
		// DialogHelper.formatAmount.
		float unsettledMoney = 0, settledMoney = 0, unsettledNum = 0, settledNum = 0;
		int unsettledCount = 0, settledCount = 0;
		for (int i = 0; i < records.size(); i++) {
			SettlementInfo rb = records.get(i);
			SettlementEntity record = rb.settlementEntity;
			if (record.settled) {
				++settledCount;
				settledMoney += record.money;
				settledNum += record.num;
			} else {
				++unsettledCount;
				unsettledMoney += record.money;
				unsettledNum += record.num;
			}
			listItems.add(new SettlementListItem(rb) {
				@Override
				protected String getDescription() {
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

		/* 最上面插一项“统计信息”，笔数、总金额和总次数 */
		if (settled == null) {
			// For example, two unsettled records of 10.5 and 4.5 and none settled give 2 pending
			// at 15.00, 0 settled at 0.00, and a total of 2 records at 15.00.
			listItems.add(0, new CommandItem(-1, String.format(
					"%d笔待结算，共%.2f元，共%s次，%d笔已结算，共%.2f元，共%s次，总计%d笔，%.2f元，共%s次，；",
					unsettledCount, unsettledMoney, DialogHelper.formatAmount(unsettledNum),
					settledCount, settledMoney, DialogHelper.formatAmount(settledNum),
                    settledCount + unsettledCount, unsettledMoney + settledMoney,
					DialogHelper.formatAmount(unsettledNum + settledNum))));
		} else {
			// With a filter only the matching group's totals are shown, even though every record
			// was tallied above.
			listItems.add(0, settled ? new CommandItem(-1, String.format("共%d笔，共%.2f元，共%s次；",
					settledCount, settledMoney, DialogHelper.formatAmount(settledNum))) :
					new CommandItem(-1, String.format("共%d笔，共%.2f元，共%s次；",
							unsettledCount, unsettledMoney, DialogHelper.formatAmount(unsettledNum))));
		}
	}

	@Override
	public String getPromptText() {
		if (settled == null) {
			return "结算列表界面，长按进入多选模式”";
		} else {
			return settled ? "已结算界面，长按进入多选模式”" : "账单列表，选择一笔账单点击后结算，长按进入多选";
		}
	}

	private void confirmRestore(List<SettlementInfo> list, boolean confirmed) {
		if (confirmed) {
			// Records change in memory only in the callback, after the database update.
			DatabaseManager.getInstance().updateSettledAsync(list, false, removedUnits -> restoreSettlements(list, removedUnits));
		}
	}

	private void confirmSettle(float settledMoney, List<SettlementInfo> list, boolean confirmed) {
		/* 进入结算界面，显示金额。选择结算账户，结算时间，备注信息。 */
		if (confirmed) {
			mActivity.enter(new CommonListFragment(mActivity) {
				private String remark;
				// Starts from the stored default account; onSettled saves the account used back as
				// the default.
				private AccountEntity account = DatabaseManager.getInstance().getDefaultSettlementAccount();
				private Date settleTime = new Date();
				private float amount = settledMoney;

				private void setAmount(String text) {
					// Float.valueOf throws on text that is not a number; the text comes from the
					// dialog opened for item 0.
					amount = Float.valueOf(text);
					refreshFragment();
				}

				private void setRemark(String text) {
					remark = text;
					refreshFragment();
				}

				private static void onRecordSaved(int recordId) {
					/* 记录已保存 */
				}

				private void onSettled(List<SettlementInfo> list, List<?> removedUnits) {
					DatabaseManager.getInstance().setDefaultSettlementAccount(account);
					Fusion.syncForceTTS("结算成功");

					// A filtered view drops the settled records, asks the activity to go back two
					// levels, and backs once more if the list is now empty; the unfiltered view
					// keeps them and only flips their flag.
					if (settled != null) {
						/* 删除内存中的，回列表界面 */
						records.removeAll(list);
						mActivity.notifyBackToPreviousLevel(mActivity, 2);
						if (records.isEmpty()) {
							mActivity.back();
						}
					} else {
						/* 更新内存中待结算的列表项 */
						for (SettlementInfo record : list) {
							record.settlementEntity.settled = true;
						}
						mActivity.notifyBackToPreviousLevel(mActivity, 2);
					}
				}

				private void submitSettlement() {
					/* 更新数据库，结算成功，更新列表项和数据库 */
					if (account == null) {
						Fusion.syncTTS("账号不能为空，请选择账户");
						return;
					}
					/* 先生成一条收支流水 */
					RevenueExpenditureEntity entity = new RevenueExpenditureEntity();
					entity.type = StatementType.Settlement;
					entity.date = settleTime;
					entity.money = amount;
					entity.accountId = account.id;
					entity.remark = this.remark;
					// The two async calls start one after the other; the settled update does not
					// wait for this insert's callback.
					DatabaseManager.getInstance().insertRevenueExpenditureAsync(entity, recordId -> onRecordSaved(recordId));

					DatabaseManager.getInstance().updateSettledAsync(list, true, removedUnits -> onSettled(list, removedUnits));
				}

				@Override
				public void onRightFling() {
					submitSettlement();
				}

				@Override
				public String getPromptText() {
					return "结算操作界面";
				}

				@Override
				public void fillListView(List<BaseItem2> list) {
					list.add(new CommandItem(0, "金额", String.format("%.2f元", amount)));
					list.add(new CommandItem(1, "结算账户", account == null ? null : account.accountName));
					list.add(new CommandItem(2, "结算时间", AppContextHolder.formatDate(mActivity, settleTime.getTime(), false)));
					list.add(new CommandItem(3, "备注", remark));
					list.add(new CommandItem(4, "确认结算"));
				}

				@Override
				public void onActivityResult(int requestCode, int resultCode, Intent intent) {
					// Code 11 is the request code passed to the date picker in case 2 below.
					if (requestCode == 11 && resultCode == Activity.RESULT_OK) {
						int year = intent.getIntExtra("SelectResult1", 0);
						int month = intent.getIntExtra("SelectResult2", 0);
						int day = intent.getIntExtra("SelectResult3", 0);

						Calendar calendar = Calendar.getInstance();
						calendar.set(Calendar.YEAR, year);
						// The picker's month is 1-based and Calendar.MONTH is 0-based, so 3
						// becomes 2 for March; a missing extra reads as 0, and the time of day
						// stays that of the current moment.
						calendar.set(Calendar.MONTH, month - 1);
						calendar.set(Calendar.DATE, day);
						settleTime = calendar.getTime();
						refreshFragment();
					}
				}

				@Override
				public void onCmdItemClicked(CommandItem cmd) {
					switch (cmd.cmdStrId) {
						case 0:
							// Locale.US keeps a dot as the decimal separator, so the prefilled
							// text parses back with Float.valueOf.
							DialogHelper.openInput(mActivity, "请输入结算金额", String.format(Locale.US, "%.2f", amount), this::setAmount);
							break;

						case 1:
							/* 进入账户选择列表 */
							mActivity.enter(new AccountListFragment(mActivity, item -> {
								// The cast assumes the account list passes back an AccountEntity.
								account = (AccountEntity) item;
								refreshFragment();
							}));
							break;

						case 2:
							DialogHelper.startYearMonthDayPicker(mActivity, 11);
							break;

						case 3:
							InputDialog.openInput(mActivity, "请输入备注", null, remark, InputType.TYPE_CLASS_TEXT, InputDialog.DefaultValidator, this::setRemark);
							break;

						case 4:
							submitSettlement();
							break;
					}
				}

			});
		}
	}

	private void openOperations(List<SettlementInfo> list, boolean multiple) {
		mActivity.enter(new CommonListFragment(mActivity) {
			@Override
			public void fillListView(List<BaseItem2> listItems) {
				// has1 means some record is settled and has2 that some is not; the loop stops once
				// both are found.
				boolean has1 = false;
				boolean has2 = false;

				for (SettlementInfo record : list) {
					if (record.settlementEntity.settled) {
						has1 = true;
					} else {
						has2 = true;
					}

					if (has1 && has2) {
						break;
					}
				}

				// Only a list of one kind offers settle or restore; a mixed list gets delete
				// alone, which is always added.
				if (!has1 || !has2) {
					if (!has1) {
						/* 没有已结算项，菜单命令为“结算” */
						listItems.add(new CommandItem(0, "结算"));
					} else if (!has2) {
						/* 有已结算项，但是没有未结算项，菜单命令为“恢复未结算” */
						listItems.add(new CommandItem(1, "恢复未结算"));
					}
				}
				listItems.add(new CommandItem(2, "删除"));
			}

			@Override
			public String getPromptText() {
				return "结算操作界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem cmd) {
				switch (cmd.cmdStrId) {
					case 0: { /* 结算 */
						/* 汇总所选项目的总金额，确认后进入结算界面 */
						float settledMoney = 0;
						for (SettlementInfo s : list) {
							settledMoney += s.settlementEntity.money;
						}
						// A copy that is never reassigned, so the lambda can capture it.
						float res1 = settledMoney;
						ConfirmDialog.open(mActivity, String.format("确认要结算所选项目吗？本次结算的项目总金额为%.2f元。", settledMoney), "结算", confirmed -> confirmSettle(res1, list, confirmed));
					}
					break;
					case 1: /* 恢复未结算，弹出确认恢复未结算的对话框 */
						// The multiple flag only changes the question's wording.
						ConfirmDialog.open(mActivity, multiple ? "确认要恢复所有选中的结算吗？" : "确认要恢复该条结算吗？", confirmed -> confirmRestore(list, confirmed));
						break;

					case 2: /* 删除 */
						ConfirmDialog.open(mActivity, multiple ? "确认要删除所有选中的结算吗？" : "确认要删除该条结算吗？", confirmed -> {
							confirmDelete(list, confirmed);
						});
						break;
				}
			}

		});
	}

	private void deleteSettlements(List<SettlementInfo> list, List<?> removedUnits) {
		Fusion.syncForceTTS("删除成功");
		records.removeAll(list);
		// The first back leaves the operations menu; the second leaves this list once it is empty.
		mActivity.back();
		if (records.isEmpty()) {
			mActivity.back();
		}
	}

	private void confirmDelete(List<SettlementInfo> list, boolean confirmed) {
		if (confirmed) {
			DatabaseManager.getInstance().deleteSettlementsAsync(list, removedUnits -> deleteSettlements(list, removedUnits));
		}
	}

	private void restoreSettlements(List<SettlementInfo> list, List<?> removedUnits) {
		Fusion.syncForceTTS("恢复成功");
		if (settled != null) {
			/* 删除内存中的，回当前界面 */
			records.removeAll(list);
			mActivity.back();
			if (records.isEmpty()) {
				/* 结算界面已经没有结算了，回列表界面 */
				mActivity.back();
			}
		} else {
			/* 更新内存中已结算的列表项标记为待结算，即如果当前在“结算”界面，不删除内存，标志位置为待结算，回列表界面 */
			for (SettlementInfo record : list) {
				record.settlementEntity.settled = false;
			}
			mActivity.back();
		}
	}

	@Override
	public void onDataItemClicked(BaseItem2 cmd) {
		if (multiSelectMode) {
			boolean selected = cmd.isSelected();
			cmd.setSelected(!selected);
			// Clearing any one item resets index 0 to select-all; the summary entry is not in the
			// list while the mode is on.
			if (selected) {
				getListModel().set(0, selectAllCommand);
			}
			Fusion.syncTTS(selected ? "取消选中" : "已选中");
			refreshModel();
		} else {
			mActivity.enter(new SettlementEditFragment(mActivity, ((SettlementListItem) cmd).getSettlementInfo()));
		}
	}

	@Override
	public void onRightFling() {
		/* 右滑，多选模式下对所有选中项打开操作界面，否则对当前项打开 */
		if (multiSelectMode) {
			List<SettlementInfo> list = new ArrayList<>();
			List<BaseItem2> itemList = getListModel();
			// Index 0 holds select-all in this mode, so scanning starts at 1.
			for (int i = 1; i < itemList.size(); i++) {
				BaseItem2 cmd = itemList.get(i);
				if (cmd.isSelected()) {
					list.add(((SettlementListItem) cmd).getSettlementInfo());
				}
			}

			if (list.size() > 0) {
				openOperations(list, true);
			} else {
				Fusion.syncTTS("您还未选中结算");
			}
		} else {
			// Outside multi-select the focused row is used; the instanceof check skips the summary
			// entry at index 0.
			BaseItem2 item = mActivity.mListView.getSelectedListItem();
			if (item != null && item instanceof SettlementListItem) {
				List<SettlementInfo> list = new ArrayList<>();
				list.add(((SettlementListItem) item).getSettlementInfo());
				openOperations(list, false);
			}
		}
	}

	@Override
	public void toggleMultipleSelectEnable() {
		if (!multiSelectMode) {
			// Entering multi-select removes the summary first so that the base class can put
			// select-all at index 0. On leaving, the base removes select-all and nothing here puts
			// the summary back; only fillListView adds it.
			getListModel().remove(0);
		}
		super.toggleMultipleSelectEnable();
		// Spoken after the base class's own announcement, with a hint that depends on whether a
		// physical keyboard is present.
		Fusion.syncTTS(multiSelectMode ? AppContextHolder.hasPhysicalKeyboard() ?
				"切换为多选模式，选中要结算的项目，按删除键去结算" : "切换为多选模式，选中要结算的项目，右滑去结算" : "退出多选模式");
	}
}

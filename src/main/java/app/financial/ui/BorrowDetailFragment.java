/*
 * Shows the actions for one borrow or lend record and carries each one out through
 * DatabaseManager's async calls, then leaves the screen from the completion callback. fillListView
 * decides which command ids appear from the entity's borrowedIn and close flags, and
 * onCmdItemClicked sends each id to a dialog, a confirm step or a sub-screen. Repayment is built
 * as an anonymous fragment holding its own amount, date and account, which the input dialog, the
 * date picker and the account list update. Delete always tells the handler, while ending or
 * reopening the debt tells it only when refreshFlag is non-null.
 */
package app.financial.ui;

import android.app.Activity;
import android.content.Intent;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.AccountEntity;
import com.elvator.financial.db.BorrowEntity;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.app.ConfirmDialog;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class BorrowDetailFragment extends CommonListFragment {
	private final BorrowInfo info;
	private final BorrowEntity entity;
	/**
	 * Only its nullness is read: non-null makes ending or reopening a debt call the handler;
	 * deletion calls it either way.
	 */
	private final Boolean refreshFlag;

	/**
	 * Passes a null refreshFlag, so ending or reopening a debt opened through this constructor
	 * does not notify the handler.
	 */
	public BorrowDetailFragment(CommonListActivity mActivity, BorrowInfo info, RefreshRequestHandler handler) {
		this(mActivity, info, null, handler);
	}

	@SuppressWarnings("unchecked")
	public BorrowDetailFragment(CommonListActivity mActivity, BorrowInfo info, Boolean refreshFlag, RefreshRequestHandler handler) {
		super(mActivity, handler);

		this.info = info;
		// The confirm handlers flip close on this object and hand the same object to
		// updateBorrowAsync, so the change in memory is what gets saved.
		this.entity = info.borrowEntity;
		this.refreshFlag = refreshFlag;
	}

	private void openRepayment(BorrowInfo info) {
		BorrowEntity borrow = info.borrowEntity;
		mActivity.enter(new CommonListFragment(mActivity) {
			// Locale.US keeps '.' as the decimal separator, which Float.valueOf in submitRepayment
			// needs; a repaymentMoney of 150 becomes "150.00".
			private String amount = String.format(Locale.US, "%.2f", borrow.repaymentMoney);
			private Date date = new Date();
			// Defaults to the borrow's own account until one is picked from AccountListFragment.
			private AccountEntity account = info.accountEntity;

			private void setAmount(String amount) {
				this.amount = amount;
				this.refreshFragment();
			}

			private void setAccount(Object account) {
				this.account = (AccountEntity) account;
				this.refreshFragment();
			}

			private void onRepaySuccess(Object result) {
				Fusion.syncForceTTS("还款成功");
				// One back() closes the repayment screen and the second closes the detail screen
				// that entered it.
				mActivity.back();
				mActivity.back();
			}

			private void submitRepayment() {
				// The amount text has passed the input dialog's validator, so it parses; the
				// chosen account supplies only its id.
				DatabaseManager.getInstance().repayBorrowAsync(borrow, Float.valueOf(amount), account.id, date, (result)->{
					onRepaySuccess(result);
				});
			}

			@Override
			public void fillListView(List<BaseItem2> items) {
				items.add(new CommandItem(0, "还款金额", amount == null ? null : amount + "元"));
				items.add(new CommandItem(1, "还款日期", DateFormatter.format(date)));
				// The account starts as info.accountEntity and is only replaced through
				// setAccount.
				items.add(new CommandItem(2, "还款账户", account.accountName));
				items.add(new CommandItem(3, "保存"));
			}

			@Override
			public String getPromptText() {
				return "还款界面";
			}

			@Override
			public void onCmdItemClicked(CommandItem item) {
				switch (item.cmdStrId) {
				case 0:
					DialogHelper.openInput(mActivity, "请输入" + item.cmdStr, this.amount, (result)->{
						this.setAmount(result);
					});	
					break;
				case 1:
					// Request code 15 is the one onActivityResult below waits for.
					DialogHelper.startYearMonthDayPicker(mActivity, 15);
					break;
				case 2:
					mActivity.enter(new AccountListFragment(mActivity, (result)->{
						this.setAccount(result);
					}));
					break;
				case 3:
					submitRepayment();
					break;
				}
			}

			@Override
			public void onRightFling() {
				submitRepayment();
			}

			@Override
			public void onActivityResult(int request, int result, Intent data) {
				if (result == Activity.RESULT_OK && request == 15) {
					int y = data.getIntExtra("SelectResult1", 0);
					int m = data.getIntExtra("SelectResult2", 0);
					int d = data.getIntExtra("SelectResult3", 0);

					// Unlike DateRangeFragment, the calendar is not cleared, so the repayment date
					// keeps the current time of day and only year, month and day change.
					Calendar cal = Calendar.getInstance();

					cal.set(Calendar.YEAR, y);
					cal.set(Calendar.MONTH, m - 1); // 0-based
					cal.set(Calendar.DATE, d);

					this.date = cal.getTime();
					refreshFragment();
				}
			}
		});
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// Help text is null when help is turned off, leaving each row with just its label.
		items.add(new CommandItem(0, "修改", HelpInfoPrefs.getInstance().helpTextOrNull("更改借款信息；")));

		items.add(new CommandItem(1, "追加借款", HelpInfoPrefs.getInstance().helpTextOrNull(
				this.entity.borrowedIn ? "继续基于该笔债务增加新的借款；" : "继续基于该笔债务向借款人借款；")));

		// The repay or collect row (id 2) only appears for an open debt; its label depends on
		// whether the money was borrowed in or lent out.
		if (!this.entity.close)
			items.add(new CommandItem(2, this.entity.borrowedIn ? "还款" : "收款", HelpInfoPrefs.getInstance()
					.helpTextOrNull(this.entity.borrowedIn ? "还款给出借人；" : "记录借款人的还款信息；")));

		// Ids 3 and 4 are exclusive: an open debt offers ending it, a closed one offers reopening
		// it.
		if (this.entity.close)
			items.add(new CommandItem(4, "标为未结束"));
		else
			items.add(new CommandItem(3, "结束债务", HelpInfoPrefs.getInstance().helpTextOrNull("结束该笔债务；")));
		items.add(new CommandItem(5, "删除", HelpInfoPrefs.getInstance().helpTextOrNull("删除该笔债务，债务将自动销毁，资产账户余额将回归；")));
	}

	@Override
	public String getPromptText() {
		return "借贷操作界面";
	}

	@Override
	@SuppressWarnings("unchecked")
	public void onCmdItemClicked(CommandItem item) {
		switch (item.cmdStrId) {
		case 0:
			mActivity.enter(new BorrowEditFragment(mActivity, info));
			break;
		case 1:
			// No default value, so the dialog opens empty.
			DialogHelper.openInput(mActivity, "请输入追加借款金额", null, (amount)->{
				addBorrowAmount(amount);	
			});
			break;
		case 2:
			this.openRepayment(info);
			break;
		case 3:
			ConfirmDialog.open(mActivity, "确定要结束债务吗？", (result)->{
				confirmEndDebt(result);	
			}); 	
			break;
		case 4:
			ConfirmDialog.open(mActivity, "确定要标为未结束吗？", (result)->{
				confirmMarkUnfinished(result);
			});
			break;
		case 5:
			ConfirmDialog.open(mActivity, "相关资金流水将同时被删除，确定要删除吗？", (result)->{
				confirmDelete(result);
			});
			break;
		}
	}

	private void confirmDelete(boolean result) {
		if (result) {
			DatabaseManager.getInstance().deleteBorrowAsync(this.entity, () -> {
				onDeleteSuccess();
			});
		}
	}

	private void onDeleteSuccess() {
		Fusion.syncForceTTS("删除成功");
		handler.onRefreshRequest(this.info);
		mActivity.back();
	}

	private void confirmMarkUnfinished(boolean result) {
		if (result) {
			// Set before updateBorrowAsync so that the stored record carries the new state.
			this.entity.close = false;
			DatabaseManager.getInstance().updateBorrowAsync(this.entity, (rst)->{
				onMarkedUnfinished(rst);
			});
		}
	}

	private void onMarkedUnfinished(Object result) {
		if (refreshFlag != null)
			handler.onRefreshRequest(this.info);
		Fusion.syncForceTTS("标为未结束成功");
		mActivity.back();
	}

	private void confirmEndDebt(boolean result) {
		if (result) {
			this.entity.close = true;
			DatabaseManager.getInstance().updateBorrowAsync(this.entity, (rst)->{
				onDebtEnded(rst);
			});
		}
	}

	private void onDebtEnded(Object result) {
		if (refreshFlag != null)
			handler.onRefreshRequest(this.info);
		Fusion.syncForceTTS("结束债务成功");
		mActivity.back();
	}

	private void addBorrowAmount(String amountStr) {
		// The validator in DialogHelper rejects empty and non-numeric text, so the parse here gets
		// a number.
		float amount = Float.valueOf(amountStr);
		DatabaseManager.getInstance().addBorrowAmountAsync(this.entity, amount, (result)->{
			onAddBorrowSuccess(result);
		});
	}

	private void onAddBorrowSuccess(Object result) {
		Fusion.syncForceTTS("追加借款成功");
		mActivity.back();
	}
}

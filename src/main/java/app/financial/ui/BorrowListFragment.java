/*
 * Lists the borrowed or lent debts, chosen by isBorrow, under a fixed set of command rows. The
 * constructor subscribes to the sum still owed and kept in totalAmount. Each fillListView call
 * (re)subscribes to the debt list through observeData. Both subscriptions end in scheduleRefresh,
 * which rebuilds the rows from the latest totalAmount and borrowList. The negative command ids are
 * matched in onCmdItemClicked: one opens the edit screen, and two open a sub-list filtered by each
 * entry's close flag.
 */
package app.financial.ui;

import androidx.lifecycle.LiveData;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.MainActivity;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.BorrowListItem;
import com.elvator.financial.db.DatabaseManager;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 计帐表单列表
 */
public class BorrowListFragment extends AutoRefreshFragment {

	/**
	 * Selects the borrowed or the lent side, both for every database query and for the labels
	 * shown.
	 */
	private final boolean isBorrow;
	private float totalAmount;
	private List<BorrowInfo> borrowList;
	/**
	 * Starts at -1 so the first observeData call always subscribes, since an enum ordinal is never
	 * negative.
	 */
	private int lastMode = -1;
	private LiveData<List<BorrowInfo>> borrowLiveData;

	public BorrowListFragment(CommonListActivity activity, boolean isBorrow) {
		super(activity);

		this.isBorrow = isBorrow;

		observe(DatabaseManager.getInstance().borrowDao.observeUnclosedRepaymentSum(isBorrow), total -> {
			// A null sum, as when no row matches, is shown as 0.
			totalAmount = total == null ? 0 : total;
			scheduleRefresh();
		});
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// Runs on every rebuild, so a change of the date ordering replaces the subscription before
		// the rows are built.
		observeData();

		items.add(new CommandItem(-1, "添加债务", HelpInfoPrefs.getInstance().helpTextOrNull(String.format("添加一笔新的%s账单；", isBorrow ? "借入" : "借出"))));
		items.add(new CommandItem(-2, "未结束债务"));
		items.add(new CommandItem(-3, "已结束债务"));

		// With a totalAmount of 1234.5, the %.2f format shows "1234.50元".
		items.add(new CommandItem(-4, String.format("总%s金额: %.2f元", isBorrow ? "待还" : "待收", totalAmount)));

		if (null != borrowList) {
			for (int i = 0; i < borrowList.size(); i++) {
				final BorrowInfo info = borrowList.get(i);

				items.add(new BorrowListItem(info));
			}
		}
	}

	@Override
	public String getPromptText() {
		return isBorrow ? "借入管理界面" : "借出管理界面";
	}

	@Override
	public void onDataItemClicked(BaseItem2 item) {
		BorrowInfo info = ((BorrowListItem) item).info;

		mActivity.enter(new BorrowDetailFragment(mActivity, info, this::removeBorrow));
	}

	@Override
	public void onCmdItemClicked(CommandItem item) {
		switch (item.cmdStrId) {
			case -1:
				mActivity.enter(new BorrowEditFragment(mActivity, isBorrow));
				return;
			case -2:
				enterSubList(false);
				return;
			case -3:
				enterSubList(true);
				return;
		}
	}

	private void observeData() {
		final int currentMode = DatabaseManager.getInstance().getDateOrderType().ordinal();
		// The ordering is unchanged, so the current subscription already delivers the right list.
		if (lastMode == currentMode) {
			return;
		}

		MainActivity mActivity = (MainActivity) this.mActivity;

		if (borrowLiveData != null) {
			// Drops the observers for the old ordering so that only the new query updates
			// borrowList.
			borrowLiveData.removeObservers(mActivity);
		}

		lastMode = currentMode;
		borrowLiveData = DatabaseManager.getInstance().borrowDao.observeBorrowInfos(isBorrow, currentMode);
		observe(borrowLiveData, this::setBorrowList);
	}

	private void setBorrowList(List<BorrowInfo> borrowList) {
		this.borrowList = borrowList;
		scheduleRefresh();
	}

	/**
	 * Handed to BorrowDetailFragment as its callback, so that an entry it reports is taken out of
	 * the list held here.
	 */
	private void removeBorrow(Object info) {
		borrowList.remove(info);
	}

	private void enterSubList(boolean ended) {
		// Says aloud that there are no debts, instead of opening an empty sub-list.
		if (Fusion.isEmpty(borrowList)) {
			Fusion.syncTTS("没有相关债务");
			return;
		}

		List<BorrowInfo> list = new ArrayList<>();

		for (BorrowInfo info : borrowList) {
			// When ended is true only closed debts are kept, and when it is false only open ones.
			if (info.borrowEntity.close == ended) {
				list.add(info);
			}
		}

		if (Fusion.isEmpty(list)) {
			Fusion.syncTTS("没有相关债务");
			return;
		}

		mActivity.enter(new BorrowListFragment2(mActivity, ended, list));
	}
}

/*
 * Lists borrow records with a summary row and opens BorrowDetailFragment for each one that is
 * tapped. The detail screen reports a removed record back through onBorrowRemoved, which trims the
 * shared list and leaves when it is empty.
 */
package app.financial.ui;

import com.elvator.common.CommandItem;
import com.elvator.common.BaseItem2;
import com.elvator.financial.db.BorrowEntity;
import com.elvator.financial.db.BorrowInfo;
import com.elvator.financial.db.BorrowListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class BorrowListFragment2 extends CommonListFragment {
	private final List<BorrowInfo> borrows;
	private final Boolean refreshFlag;

	public BorrowListFragment2(CommonListActivity mActivity, Boolean refreshFlag, List<BorrowInfo> borrows) {
		super(mActivity);
		this.borrows = borrows;
		this.refreshFlag = refreshFlag;
	}

	/**
	 * The result is the BorrowInfo the detail screen passes to its handler: always after a delete,
	 * and after ending or reopening a debt only when refreshFlag is non-null.
	 */
	private void onBorrowRemoved(Object result) {
		this.borrows.remove(result);
		if (this.borrows.isEmpty()) {
			mActivity.back();
		}
	}

	@Override
	public void fillListView(List<BaseItem2> items) {
		// Money is summed per direction from borrowedIn, e.g. borrowed 100 and lent 50 gives a
		// summary row of 100.00 and 50.00.
		float totalIn = 0, totalOut = 0;
		for (int i = 0; i < this.borrows.size(); i++) {
			BorrowInfo info = this.borrows.get(i);
			BorrowEntity entity = info.borrowEntity;

			if (entity.borrowedIn)
				totalIn += entity.money;
			else
				totalOut += entity.money;

			items.add(new BorrowListItem(info));
		}

		// The summary is put at index 0 with id -1, and it appears only when at least one total is
		// above zero.
		if (totalIn > 0 && totalOut > 0)
			items.add(0, new CommandItem(-1, String.format("总借入: %.2f元，总借出: %.2f元", totalIn, totalOut)));
		else if (totalIn > 0)
			items.add(0, new CommandItem(-1, String.format("总借入: %.2f元", totalIn)));
		else if (totalOut > 0)
			items.add(0, new CommandItem(-1, String.format("总借出: %.2f元", totalOut)));
	}

	@Override
	public String getPromptText() {
		return "借贷列表界面";
	}

	@SuppressWarnings("unchecked")
	@Override
	public void onDataItemClicked(BaseItem2 item) {
		BorrowInfo info = ((BorrowListItem) item).info;
		mActivity.enter(new BorrowDetailFragment(mActivity, info, refreshFlag, (result)->{
			onBorrowRemoved(result);
		}));
	}
}

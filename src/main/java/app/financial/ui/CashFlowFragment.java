/*
 * Shows a given list of income and expense entries with a header row of totals. The header is
 * built while walking the list: refund entries are listed but left out of both sums, and it is
 * inserted at the top afterwards. Tapping an entry opens its editor. A right fling edits the
 * selected entry, drops it from the list the screen was built with, and leaves the screen once
 * that list is empty.
 */
package app.financial.ui;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.financial.db.RevenueExpenditureEntity;
import com.elvator.financial.db.RevenueExpenditureInfo;
import com.elvator.financial.db.RevenueExpenditureListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class CashFlowFragment extends CommonListFragment
{
    /**
     * This is the same list object the caller passed in, so removals in onRightFling change the
     * caller's list too.
     */
    private final List<RevenueExpenditureInfo> items;

    public CashFlowFragment(CommonListActivity activity, List<RevenueExpenditureInfo> items)
    {
        super(activity);
        this.items = items;
    }

    @Override
    public void fillListView(List<BaseItem2> list)
    {
        float incomeTotal = 0;
        float expenseTotal = 0;

        for (int i = 0; i < items.size(); i++)
        {
            RevenueExpenditureInfo itemInfo = items.get(i);
            RevenueExpenditureEntity entity = itemInfo.revenueExpenditureEntity;

            if (!entity.refund)
            {
                // The sign sorts each entry: money 200 adds to income, while -50 adds to
                // expenseTotal as -50, which the header shows as a positive 50.
                if (entity.money > 0)
                    incomeTotal += entity.money;
                else
                    expenseTotal += entity.money;
            }

            list.add(new RevenueExpenditureListItem(itemInfo));
        }

        // Only a non-zero side is shown, unless both are non-zero or both are zero, in which case
        // both appear; all-zero data shows both as 0.00. The header goes in at index 0, ahead of
        // the entry rows.
        if (incomeTotal != 0 && expenseTotal == 0)
            list.add(0, new CommandItem(-1, String.format("收入: %.2f元", incomeTotal)));
        else if (incomeTotal == 0 && expenseTotal != 0)
            list.add(0, new CommandItem(-1, String.format("支出: %.2f元", Math.abs(expenseTotal))));
        else
            list.add(0, new CommandItem(-1, String.format("收入: %.2f元 支出: %.2f元", incomeTotal, Math.abs(expenseTotal))));
    }

    @Override
    public String getPromptText()
    {
        return "流水界面";
    }

    @Override
    public void onDataItemClicked(BaseItem2 item)
    {
        if (item instanceof RevenueExpenditureListItem)
        {
            RevenueExpenditureListItem sli = (RevenueExpenditureListItem) item;
            sli.enterEditor(mActivity);
        }
    }

    @Override
    public void onRightFling()
    {
        BaseItem2 item = mActivity.mListView.getSelectedListItem();

        if (item == null || !(item instanceof RevenueExpenditureListItem))
            return;

        RevenueExpenditureListItem sli = (RevenueExpenditureListItem) item;
        // The callback receives the removed entry; items.remove relies on its equals to match it.
        sli.editItem(mActivity, o -> {
            items.remove(o);
            if (items.isEmpty())
                mActivity.back();
        });
    }

}

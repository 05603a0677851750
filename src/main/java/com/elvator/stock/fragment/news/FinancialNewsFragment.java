/*
 * Shows the news section menu, four entries whose labels come from string resources. On a click it
 * announces the label by speech, then compares the label text with the same resources to decide
 * which fragment to enter, so dispatch depends on the text and not on the item's position or id.
 */
package com.elvator.stock.fragment.news;

import com.elvator.common.BaseItem2;
import com.elvator.stock.R;
import com.elvator.stock.bean.SimpleListItem;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class FinancialNewsFragment extends CommonListFragment {

    public FinancialNewsFragment(CommonListActivity cla) {
        super(cla);
    }

    @Override
    public void fillListView(List<BaseItem2> itemList) {
        // Every entry has id 0; onDataItemClicked tells them apart only by their label text.
        itemList.add(new SimpleListItem(0, mActivity.getString(R.string.cls_news)));
        itemList.add(new SimpleListItem(0, mActivity.getString(R.string.financial_calendar)));
        itemList.add(new SimpleListItem(0, mActivity.getString(R.string.new_stock)));
        itemList.add(new SimpleListItem(0, mActivity.getString(R.string.new_bond)));
    }

    @Override
    public void onDataItemClicked(BaseItem2 listItem) {
        if (listItem instanceof SimpleListItem) {
            String item = ((SimpleListItem) listItem).item;
            // The announcement comes before matching, so a label that matches no branch is still
            // spoken.
            Fusion.syncForceTTS("进入" + item);
            if (mActivity.getString(R.string.cls_news).equals(item)) {
                // The 1000 is passed through unchanged to ClsNewsListFragment.
                mActivity.enter(new ClsNewsListFragment(mActivity, 1000));
            } else if (mActivity.getString(R.string.financial_calendar).equals(item)) {
                mActivity.enter(new FinancialCalendarFragment(mActivity));
            } else if (mActivity.getString(R.string.new_stock).equals(item)) {
            	// The same list fragment serves both entries. Only the second argument, TYPE_IPO or
            	// TYPE_BOND, differs.
            	mActivity.enter(new NewStockBondListFragment(mActivity, NewStockBondListFragment.TYPE_IPO));
            } else if (mActivity.getString(R.string.new_bond).equals(item)) {
            	mActivity.enter(new NewStockBondListFragment(mActivity, NewStockBondListFragment.TYPE_BOND));
            }
        }
    }

    @Override
    public String getPromptText() {
        // Prompt read for this menu, taken from its own resource string.
        return mActivity.getString(R.string.financial_news_w);
    }
}

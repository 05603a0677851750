/*
 * Offers seven ranking choices for the board list, each a label with a field and a descending
 * flag. Rise and fall share f3, and rising and falling speed share f22, each pair in opposite
 * directions. Tapping a choice passes it to BoardsListFragment.changeSort and closes the menu.
 */
package com.elvator.stock.fragment.bk;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class BoardsListOrderOperateMenu extends CommonListFragment {
	private BoardsListFragment boardsListFragment;

	public BoardsListOrderOperateMenu(CommonListActivity activity,BoardsListFragment boardsListFragment) {
		super(activity);
		this.boardsListFragment=boardsListFragment;
	}

	@Override
	public void fillListView(List<BaseItem2> listItems) {
		listItems.add(new SortOptionListItem("涨幅榜","f3",true));
		listItems.add(new SortOptionListItem("跌幅榜","f3",false));
		listItems.add(new SortOptionListItem("换手榜","f8",true));
		listItems.add(new SortOptionListItem("量比榜","f10",true));
		listItems.add(new SortOptionListItem("成交榜","f6",true));
		listItems.add(new SortOptionListItem("涨速榜","f22",true));
		listItems.add(new SortOptionListItem("跌速榜","f22",false));
	}

	@Override
	public String getPromptText() {
		return "请选择排序方式";
	}
	@Override
	public void onDataItemClicked(BaseItem2 item) {
		// The reload starts before back() removes the menu. Picking the order already in use
		// causes no reload.
		boardsListFragment.changeSort((SortOptionListItem) item);
		mActivity.back();
	}
}

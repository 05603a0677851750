/*
 * Offers ten sort choices for the board member list: code (f12), name (f14), latest price (f2),
 * change (f3) and turnover amount (f6), each ascending and descending. Each item pairs a spoken
 * label with its field and a descending flag. Tapping one hands it to the owning
 * BoardsDataFragment's changeSort and closes the menu.
 */
package com.elvator.stock.fragment.bk;

import com.elvator.common.BaseItem2;
import com.elvator.stock.bean.SortOptionListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class BoardsDataOrderOperateMenu extends CommonListFragment {
	private BoardsDataFragment boardsDataFragment;

	public BoardsDataOrderOperateMenu(CommonListActivity activity,BoardsDataFragment boardsDataFragment) {
		super(activity);
		this.boardsDataFragment=boardsDataFragment;
	}

	@Override
	public void fillListView(List<BaseItem2> listItems) {
		listItems.add(new SortOptionListItem("股票代码正序","f12",false));
		listItems.add(new SortOptionListItem("股票代码倒序","f12",true));
		listItems.add(new SortOptionListItem("股票名称正序","f14",false));
		listItems.add(new SortOptionListItem("股票名称倒序","f14",true));
		listItems.add(new SortOptionListItem("最新价正序","f2",false));
		listItems.add(new SortOptionListItem("最新价倒序","f2",true));
		listItems.add(new SortOptionListItem("涨跌幅正序","f3",false));
		listItems.add(new SortOptionListItem("涨跌幅倒序","f3",true));
		listItems.add(new SortOptionListItem("成交额正序","f6",false));
		listItems.add(new SortOptionListItem("成交额倒序","f6",true));
	}

	@Override
	public String getPromptText() {
		return "请选择排序方式";
	}
	@Override
	public void onDataItemClicked(BaseItem2 item) {
		// changeSort starts the reload before the menu is closed. The cast relies on fillListView
		// adding only SortOptionListItem entries.
		boardsDataFragment.changeSort((SortOptionListItem) item);
		mActivity.back();
	}
}

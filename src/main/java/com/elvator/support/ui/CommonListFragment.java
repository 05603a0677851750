package com.elvator.support.ui;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;

import java.util.List;

/**
 * One list level of a CommonListActivity (not an Android Fragment). It fills the activity's shared
 * item list and routes clicks on it.
 */
public abstract class CommonListFragment implements AdapterView.OnItemClickListener, ListTouchFormActivity.ItemListPreparer, CommonListLevel.ActivityResultHandler
{
	public interface RefreshRequestHandler {
		void onRefreshRequest(Object token);
	}
	protected final RefreshRequestHandler handler;
	protected final CommonListActivity mActivity;
	public CommonListFragment(CommonListActivity activity) {
		mActivity = activity;
		handler = null;
	}
	public CommonListFragment(CommonListActivity activity, RefreshRequestHandler handler) {
		mActivity = activity;
		this.handler = handler;
	}

	abstract public void fillListView(List<BaseItem2> itemList);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onCmdItemClicked(CommandItem x) {
	}
	public void onDataItemClicked(BaseItem2 item) {
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseItem2 item = mActivity.getListItems().get(position);
		// A CommandListItem with its own event consumes the click.
		if (item instanceof CommandListItem) {
			CommandListItem it = (CommandListItem) item;
			if (it.getEvent() != null) {
				it.getEvent().onClicked(it);
				return;
			}
		}

		if (item instanceof CommandItem) {
			onCmdItemClicked((CommandItem) item);
		}
		else {
			onDataItemClicked(item);
		}
	}

	/**
	 * Rebuild the items, rebind this listener, then tell the adapter.
	 */
	public void refreshListView() {
		doSomethingWithItemList();
		mActivity.refreshListView(this);
		mActivity.getListAdapter().notifyDataSetChanged();
	}

	/**
	 * Only redraws. The item list is not refilled.
	 */
	public void refreshModel() {
		mActivity.getListAdapter().notifyDataSetChanged();
	}

	/**
	 * As refreshListView, and the level takes this fragment's current prompt and help.
	 */
	public void refreshFragment() {
		CommonListLevel level = mActivity.getCurrentLevel();
		if (level != null && level.getCurrentPage() == this) {
			level.setStrings(getPromptText(), getHelpText());
		}
		doSomethingWithItemList();
		mActivity.refreshListView(this);
		mActivity.getListAdapter().notifyDataSetChanged();
	}

	public CommonListActivity getActivity()
	{
		return mActivity;
	}

	public String getPromptText() {
		return "";
	}

	public String getHelpText() {
		return "";
	}

	/**
	 * Right fling on this level; nothing by default.
	 */
	public void onRightFling() {
	}

	/**
	 * Called on back. True holds the level and asks the user to confirm leaving it.
	 */
	public boolean isBackConfirm() {
		return false;
	}

	public boolean isMenuAttached() {
		return false;
	}

	/**
	 * The shared list is cleared first, so fillListView always starts empty.
	 */
	@Override
	public void doSomethingWithItemList() {
		List<BaseItem2> itemList = mActivity.getListItems();
		itemList.clear();
		fillListView(itemList);
	}

	public List<BaseItem2> getListModel()
	{
		return mActivity.getListItems();
	}
}

/*
 * The base for one level of a CommonListActivity screen. A subclass adds its entries in
 * fillListView to the activity's shared item list and handles taps in the click hooks.
 * refreshListView rebuilds that list, registers this object as the click listener again and tells
 * the adapter to redraw. The same object also receives activity results through the
 * CommonListLevel that wraps it.
 */
package com.elvator.support;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;

import java.util.List;

public abstract class CommonList implements AdapterView.OnItemClickListener, ListTouchFormActivity.ItemListPreparer, CommonListLevel.ActivityResultHandler
{
	public interface RefreshRequestHandler {
		void onRefreshRequest(Object token);
	}
	/**
	 * Null when the one-argument constructor is used; nothing in this class calls it.
	 */
	protected final RefreshRequestHandler handler;
	protected final CommonListActivity mActivity;
	public CommonList(CommonListActivity activity) {
		mActivity = activity;
		handler = null;
	}
	public CommonList(CommonListActivity activity, RefreshRequestHandler handler) {
		mActivity = activity;
		this.handler = handler;
	}
	
	/**
	 * Receives the activity's item list, already emptied by doSomethingWithItemList, and must
	 * append every entry to display.
	 */
	abstract public void fillListView(List<BaseItem2> itemList);

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onCmdItemClicked(CommandItem x) {
	}
	public void onDataItemClicked(BaseItem2 item) {
	}
	
	/**
	 * position indexes the activity's item list. A CommandListItem with an event is handled by
	 * that event alone. Otherwise the instanceof check sends CommandItem entries to
	 * onCmdItemClicked and all others to onDataItemClicked. The CommandListItem test must come
	 * first, because a CommandListItem is also a CommandItem.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseItem2 item = mActivity.getListItems().get(position);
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

	public void refreshListView() {
		// The list is refilled before the adapter is notified, so the redraw sees the new entries.
		doSomethingWithItemList();
		mActivity.refreshListView(this);
		mActivity.getListAdapter().notifyDataSetChanged();
	}

	/**
	 * Only redraws. Use it after editing entries in place, when no rebuild is needed.
	 */
	public void refreshModel() {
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
	
	@Override
	public void doSomethingWithItemList() {
		List<BaseItem2> itemList = mActivity.getListItems();
		// Without this clear, each refresh would append the entries again after the old ones.
		itemList.clear();
		fillListView(itemList);
	}
	
	public List<BaseItem2> getListModel()
	{
		return mActivity.getListItems();
	}
	
	/**
	 * Action codes are zero or negative.
	 */
	protected static final int LIST_ITEM_NOACTION = 0;
	protected static final int LIST_ITEM_ADD = -1;
	protected static final int LIST_ITEM_RENAME = -2;
	protected static final int LIST_ITEM_DELETE = -3;
	protected static final int LIST_ITEM_PRODUCT = -4;
	protected static final int LIST_ITEM_VENDOR = -5;
	protected static final int LIST_ITEM_FAVORITE = -6;
	protected static final int LIST_ITEM_UPLOAD = -7;
	protected static final int LIST_ITEM_KEY = -8;
	protected static final int LIST_ITEM_UPDATE = -9;
	protected static final int LIST_ITEM_SEND = -10;
	protected static final int LIST_ITEM_LEARN = -11;
	protected static final int LIST_ITEM_CANCEL = -12;
	protected static	final int LIST_ITEM_MATCH = -13;
	protected static final int LIST_ITEM_REMARK = -14;
	protected static final int LIST_ITEM_DOWNLOAD = -15;
	protected static final int LIST_ITEM_TEST = -16;
	protected static final int LIST_ITEM_NOTE = -17;
	protected static final int LIST_ITEM_USE = -18;
	protected static final int LIST_ITEM_SENCE = -19;
	protected static final int LIST_ITEM_CLEAR = -20;
	protected static final int LIST_ITEM_DESKTOP_SHORTCUT = -21;
	
	/**
	 * The LIST_WEB_* codes reuse the values -1 to -5 of the LIST_ITEM_* codes, so one list cannot
	 * mix the two sets and still tell them apart by value.
	 */
	protected final int LIST_WEB_CONTROLLER_ITEM = -5;

	protected static final int LIST_WEB_ERROR_ITEM = -1;
	protected static final int LIST_WEB_UPDATE_ITEM = -2;
	protected static final int LIST_WEB_PRODUCT_ITEM = -3;
	protected static final int LIST_WEB_VENDOR_ITEM = -4;

	protected final int WEB_REQUEST_INIT = 0;
	protected final int WEB_REQUEST_FAILED = -1;
	protected final int WEB_REQUEST_SUCCESS = 1;

	protected final String WEB_CODE = "code";
	protected final String WEB_TOKEN = "token";
	protected final String WEB_RESPONSE = "response";

}

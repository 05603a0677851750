/*
 * Paged list screen that caches loaded items and mirrors them into the activity's list. Subclasses
 * fetch a page in syncItems and pass the result to setItems. setItems appends the rows to the
 * cache and to the visible list, then adds a load-more row when the Pagination reports another
 * page. Tapping that row requests the next page number, and tapping a data row goes to
 * onItemClicked.
 */
package com.elvator.music.post;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.music.MusicCommonListActivity;
import com.elvator.music.R;
import com.elvator.news.entity.Pagination;
import com.elvator.support.Fusion;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class CommonPageListFragment extends MusicCommonListActivity.MusicCommonListFragment {

	/**
	 * Null means no page has loaded yet, which makes fillListView start a fetch of page 1.
	 */
	protected List<BeanListItem> items = null;
	protected Pagination currentPagination = null;
	/**
	 * Implementations fetch the given page (starting at 1) and are expected to deliver the result
	 * through setItems.
	 */
	protected abstract void syncItems(int page);
	
	protected void setItems(List<? extends BeanListItem> items, Pagination currentPagination) {
		setItems(items, currentPagination, true);
	}
	
	/**
	 * Items are appended, not replaced, so each page adds to the cache and to the screen. Passing
	 * false updates only the cache and the pagination.
	 */
	protected void setItems(List<? extends BeanListItem> items, Pagination currentPagination, boolean needRefreshListView) {
		if (this.items == null) {
			this.items = new ArrayList<BeanListItem>();
		}
		this.items.addAll(items);
		this.currentPagination = currentPagination;
		
		if (needRefreshListView) {
			List<BaseItem2> listItems = mActivity.getListItems();
			
	        // A non-empty list always loses its last row here, on the assumption that it is the
	        // load-more row added for the previous page.
	        if (listItems != null && listItems.size() > 0) {
	            // remove loadmore button
	        	listItems.remove(listItems.size() - 1);
	        }
	        
			listItems.addAll(items);
	        
	        // The load-more row is re-added only while the pagination says another page exists, so
	        // the last page ends without one.
	        if (currentPagination != null && currentPagination.isHasNext()) {
	            listItems.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
	        }
	
	        mActivity.getListAdapter().notifyDataSetChanged();
		}
	}
	
	/**
	 * The item is removed from the cache and from the visible list, so a later refill does not
	 * bring it back.
	 */
	protected void removeAndRefresh(BeanListItem removeItem) {
		if (this.items != null) {
			this.items.remove(removeItem);
			mActivity.getListItems().remove(removeItem);
			refreshModel();
		}
	}
	
	@Override
	public void fillListView(List<BaseItem2> listItems) {
		// If the cache already holds rows, the list is rebuilt from it without a network call, and
		// the load-more row is restored the same way setItems does.
		if (items == null) {
			syncItems(1);
		} else {
			listItems.addAll(items);
			if (currentPagination != null && currentPagination.isHasNext()) {
				listItems.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
			}
		}
	}
	
	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		Fusion.syncTTS("[p500]");
		if (cmdItem.cmdStrId == R.string.loadmore) {
			// This relies on currentPagination being set by an earlier setItems. For example,
			// after page 2 the request is for page 3.
			syncItems(currentPagination.getPage() + 1);
		} 
	}
	
	@Override
	public void onDataItemClicked(BaseItem2 item) {
		Fusion.syncTTS("[p500]");
		if (item instanceof BeanListItem) {
			onItemClicked( (BeanListItem) item);
		}
	}
	
	protected abstract void onItemClicked(BeanListItem item);
	
	public CommonPageListFragment(CommonListActivity mActivity) {
		super(mActivity);
	}

	public CommonPageListFragment(CommonListActivity activity, CommonListFragment.RefreshRequestHandler handler) {
		super(activity, handler);
	}
}

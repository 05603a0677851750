/*
 * Base list fragment for paged news. The first fill calls syncItems(1); subclasses fetch a page
 * and call appendItems. appendItems stores the items and pagination and appends them to the
 * activity's displayed list, followed by a load-more command row when more pages exist. Clicking
 * that row requests the next page, and clicking a BeanListItem calls openItem.
 */
package app.news;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.news.R;
import com.elvator.news.chanel.BeanListItem;
import com.elvator.news.entity.Pagination;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.ArrayList;
import java.util.List;

public abstract class NewsListFragment extends CommonListFragment {
  /**
   * Null means nothing has loaded yet, which separates the first fill from later refills.
   */
  protected List<BeanListItem> items = null;
  protected Pagination pagination = null;

  public NewsListFragment(CommonListActivity activity) {
    super(activity);
  }


  @Override
  public void fillListView(List<BaseItem2> istItems) {
    // The first fill only starts loading and adds no rows; later fills rebuild the rows from the
    // cached items.
    if (items == null) {
      syncItems(1);
    } else {
      istItems.addAll(items);
      if (pagination != null && pagination.isHasNext()) {
        istItems.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
      }
    }
  }

  protected void appendItems(List<? extends BeanListItem> beanListItems, Pagination pagination) {
    if (items == null) {
      items = new ArrayList<>();
    }
    items.addAll(beanListItems);
    this.pagination = pagination;

    // This local list shadows the field and is the activity's displayed list.
    List<BaseItem2> items = mActivity.getListItems();

    // Drops the last displayed row, expected to be the load-more row left from the previous page;
    // on the first page the list is expected to be empty.
    if (items != null && items.size() > 0) {
      items.remove(items.size() - 1);
    }
    items.addAll(beanListItems);

    if (this.pagination != null && this.pagination.isHasNext()) {
      items.add(new CommandItem(R.string.loadmore, mActivity.getString(R.string.loadmore)));
    }

    mActivity.getListAdapter().notifyDataSetChanged();
  }

  @Override
  public void onCmdItemClicked(CommandItem item) {
    int cmdStrId = item.cmdStrId;
    if (cmdStrId == R.string.loadmore) {
      // pagination is non-null here, because the load-more row is only added when pagination
      // exists.
      syncItems(pagination.getPage() + 1);
    }
  }

  @Override
  public void onDataItemClicked(BaseItem2 item) {
    if (item instanceof BeanListItem) {
      openItem((BeanListItem) item);
    }
  }

  protected abstract void openItem(BeanListItem beanListItem);

  protected abstract void syncItems(int page);
}

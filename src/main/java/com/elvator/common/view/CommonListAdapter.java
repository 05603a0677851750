/*
 * Base adapter for CommonListView that makes getView final and routes it through getItemView.
 * Subclasses receive each row's selected state and whether the list is flinging. getView rejects
 * any parent that is not a CommonListView and tells the list's showing listener before the row is
 * built. It then hands the selected row back to the list through setToSelectedView.
 */
package com.elvator.common.view;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CommonListAdapter extends BaseAdapter {
  public abstract View getItemView(int position, boolean selected, View convertView,
      ViewGroup parent, boolean isFlinging);

  public void onItemSelected(Context context, int position, View convertView) {}

  public void onItemDeselected(Context context, int position, View convertView) {}

  @Override
  public BaseListItem getItem(int position) {
    return null;
  }

  @Override
  public final View getView(int position, View convertView, ViewGroup parent) {
    if (!(parent instanceof CommonListView)) {
      throw new IllegalArgumentException(
          "CommonListAdapter can only used by CommonListView!");
    }

    CommonListView listView = (CommonListView) parent;
    // For example, position 3 is passed as selected only when the list's selected position is also
    // 3.
    boolean selected = (position == listView.getSelectedPosition());
    boolean isFlinging = listView.isFlinging();

    final int itemType = getItemViewType(position);
    CommonListView.ShowingListener showingListener = listView.getOnItemShowingListener();
    if (showingListener != null) {
      showingListener.onShowing(position, isFlinging);
    }
    convertView = getItemView(position, selected,
        getItemViewType(position) == itemType ? convertView : null, parent, isFlinging);

    if (selected) {
      listView.setToSelectedView(convertView);
    }
    return convertView;
  }

}

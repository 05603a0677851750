/*
 * Adapter base whose getView serves only CommonNormalListView parents, passing false for both
 * isSelected and isForOnlyOne to getItemView; any other parent throws IllegalArgumentException.
 */
package com.elvator.common.view;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class CommonNormalListAdapter extends BaseAdapter {

	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		if (parent instanceof CommonNormalListView) {
			return getItemView(position, false, convertView, parent, false);
		} else {
			throw new IllegalArgumentException("CommonNormalListAdapter can only used by CommonNormalListView!");
		}
	}

	public abstract View getItemView(int position, boolean isSelected,
			View convertView, ViewGroup parent, boolean isForOnlyOne);
}

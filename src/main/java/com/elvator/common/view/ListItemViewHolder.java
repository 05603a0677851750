/*
 * Wraps one inflated row view. It looks up the title, description, second description and icon
 * children by id on first request and keeps them. It also stores the layout type the adapter
 * inflated, so a recycled row is reused only for the same type.
 */
package com.elvator.common.view;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;

public class ListItemViewHolder {
	private int itemType;
	private View itemView;

	private TextView titleView = null;
	private TextView descriptionView = null;
	private TextView description2View = null;
	private ImageView iconView = null;
	
	public ListItemViewHolder(View baseView) {
		// A null row view is rejected at once, so the lookups below can call itemView directly.
		if (baseView != null){
			itemView = baseView;
		} else {
			throw new IllegalArgumentException(
					"Base view of view wrapper must not be null!");
		}
	}
	
	public TextView getDescriptionView() {
		// A layout without this id yields null, which is not cached, so the lookup repeats on each
		// call.
		if(descriptionView == null) {
			descriptionView = (TextView) itemView.findViewById(R.id.tv_list_item_description);
		}
		return descriptionView;
	}

	public TextView getDescription2View() {
		if(description2View == null) {
			description2View = (TextView) itemView.findViewById(R.id.tv_list_item_description2);
		}
		return description2View;
	}

	public ImageView getIconView() {
		if(iconView == null) {
			iconView = (ImageView) itemView.findViewById(R.id.iv_list_item_icon);
		}
		return iconView;
	}

	public TextView getTitleView() {
		if(titleView == null) {
			titleView = (TextView) itemView.findViewById(R.id.tv_list_item_title);
		}
		return titleView;
	}

	public int getItemType() {
		return itemType;
	}
	
	public void setItemType(int type){
		itemType = type;
	}
}

/*
 * Adapter that picks one of five row layouts for each item from which fields are set, inflates or
 * reuses a row view, and fills in the title, description, second description and icon. It applies
 * each item's fonts and sizes, or the class defaults when those are null. getItemViewType gives
 * the layout index, and getItemView takes that index apart to decide which parts to fill. A row is
 * recycled only when the holder tagged on convertView records the same type.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.elvator.common.R;

import java.util.ArrayList;
import java.util.List;

public class CommonListItemAdapter2 extends CommonNormalListAdapter {
	/**
	 * Indexed by view type: adding 1 gives an icon, adding 2 gives a description, and 4 is the row
	 * with a second description, which getItemView also fills with a description and an icon.
	 */
	protected static final int[] layoutIds = new int[] { 
		R.layout.normal_list_item_base, 
		R.layout.normal_list_item_icon,
		R.layout.normal_list_item_description, 
		R.layout.normal_list_item_icon_description,
		R.layout.common_list_item_icon_description2 };
	private Context context;
	protected List<? extends CommonListItem> items;
	
	protected LayoutInflater inflater = null;
	
	public CommonListItemAdapter2(Context context, List<? extends CommonListItem> items) {
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	public CommonListItemAdapter2(Context context, int [] itemIdsInterleaved) {
		this(context, createItems(context, itemIdsInterleaved));
	}
	

	/**
	 * Each int serves both as the item id and as the string resource for the title; no description
	 * or icon is set.
	 */
	private static List<CommonListItem> createItems(Context context, int [] itemIdsInterleaved) {
		List<CommonListItem> items = new ArrayList<CommonListItem>();
		for (int i = 0; i < itemIdsInterleaved.length; i++) {
			items.add(new CommonListItem(itemIdsInterleaved[i],
					context.getResources().getString(itemIdsInterleaved[i]), null,
					CommonListItem.ICON_ID_NOT_SET, null));
		}
		
		return items;
	}
	
	/**
	 * 应用给定的字体，返回原来的Font
	 */
	private CommonListItem.TextFont applyFont(TextView tv,CommonListItem.TextFont cf){
		CommonListItem.TextFont tf=null;
		if(tv!=null && cf!=null){
			// Records the TextView's current pixel size and default color before overwriting them;
			// both are set in pixels, so the sizes round-trip. The callers here ignore the
			// returned font.
			tf=new CommonListItem.TextFont(tv.getTextSize(),tv.getTextColors().getDefaultColor());
			tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, cf.size);
			tv.setTextColor(cf.color);
		}
		return tf;
	}
	
	

	@Override
	public View getItemView(int position, boolean isSelected, View convertView,
			ViewGroup parent, boolean isForOnlyOne) {
		// A position past the end returns convertView unchanged, which may be null.
		if(getCount() <= position) {
			return convertView;
		}
		
		CommonListItem item = items.get(position);
		int type = getItemViewType(position);

		ListItemViewHolder wrapper = null;
		boolean needInflate = true;
		if (convertView != null) {
			// The tag is taken to be the ListItemViewHolder set below; a different stored type
			// forces a fresh inflate.
			wrapper = (ListItemViewHolder)(convertView.getTag());
			if(wrapper.getItemType() == type) {
				needInflate = false;
			}
		}
		
		if (needInflate) {
			convertView = inflater.inflate(layoutIds[type], parent, false);
			wrapper = new ListItemViewHolder(convertView);
			wrapper.setItemType(type);
			convertView.setTag(wrapper);
		}
		
		//Init background
		Drawable bg=item.getBackground(context);
		// getBackground may be overridden to return null, and the default is used then; fonts and
		// icon size below work the same way.
		if(bg==null){
			bg=CommonListItem.getDefBackground(context);
		}
		convertView.setBackgroundDrawable(bg);

		//Init title
		Object c_title=item.getTransFormedCommonTitle();
		wrapper.getTitleView().setText(c_title.toString());
		
		CommonListItem.TextFont title_cf = item.getTitleFont(context);
		if(title_cf==null){
			title_cf=CommonListItem.getDefTitleFont(context);
		}
		applyFont(wrapper.getTitleView(),title_cf);
		
		// Type 4 sets the taller height and description2, then continues as type 3 (icon plus
		// description). A null description is shown as empty text.
		if(type == 4){
			int height=item.getItemHeight2(context);
			convertView.getLayoutParams().height=height;
			wrapper.getDescription2View().setText(item.getCommonDescription2().toString());
			
			CommonListItem.TextFont descrip_cf = item.getDesFont(context);
			if(descrip_cf==null){
				descrip_cf=CommonListItem.getDefDesFont(context);
			}
			applyFont(wrapper.getDescription2View(),descrip_cf);
			
			type = 3;
		}
		
		// After type 4 becomes 3, type 3 or 2 fills the description and drops to 1 or 0. The
		// decrement then leaves 0 when an icon is wanted and -1 otherwise. For example, type 2
		// goes to 0 and then -1, giving a description and no icon; type 1 goes to 0, giving an
		// icon only.
		if (type - 2 >= 0) {
			type -= 2;
			
			//Init description
			wrapper.getDescriptionView().setText(item.getCommonDescription() == null ? "" : item.getCommonDescription().toString());
			
			CommonListItem.TextFont descrip_cf = item.getDesFont(context);
			if(descrip_cf==null){
				descrip_cf=CommonListItem.getDefDesFont(context);
			}
			applyFont(wrapper.getDescriptionView(),descrip_cf);
		}
		
		type--;
		if (type >= 0) {
			ImageView iconView = wrapper.getIconView();
			
			Drawable icon = null;
			// A multi-selected row shows the selection mark instead of its own icon.
			if (item.isMultiSelected()) {
				icon = context.getResources().getDrawable(R.drawable.multi_selected);
			} else {
				icon = item.getCommonIcon(context);
			}
			if (icon == null) {
				// With no drawable, the icon id is tried. ICON_ID_NOT_SET and unknown ids throw
				// NotFoundException, which is ignored, and the image view is cleared.
				try {
					icon = context.getResources().getDrawable(item.getCommonIconId());
				} catch(Resources.NotFoundException ex) {
					
				}
			}
			
			if (icon != null) {
				iconView.setImageDrawable(icon);
			} else {
				iconView.setImageDrawable(null);
			}
			   
			Rect size = item.getIconSize(context);
			
			if(size==null){
				size=CommonListItem.getDefIconSize(context);
			}
			
			// The icon view is sized from the item's rect even when no drawable was found.
			ViewGroup.LayoutParams iconParam = iconView.getLayoutParams();
			iconParam.width = size.width();
			iconParam.height = size.height();
		}
		
		return convertView;
	}

	@Override
	public BaseListItem getItem(int location) {
		return items.get(location);
	}

	@Override
	public int getCount() {
		return items != null ? items.size() : 0;
	}

	@Override
	public long getItemId(int position) {
		// Returns -1 for an out-of-range position or a null item.
		return (getCount() <= position || items.get(position) == null) ? -1 : items.get(position).itemId ;
	}
	
	@Override
	public int getItemViewType(int position) {
		CommonListItem rl = items.get(position);
		// 有description2的是最复杂的一类
		if (rl.getCommonDescription2() != null && rl.getCommonDescription2().toString().length() != 0) {
			return 4;
		} else {
			int type = 0;
			
			type += (rl.getCommonIcon(context) == null && rl.getCommonIconId() == CommonListItem.ICON_ID_NOT_SET) ? 0 : 1;
			type += (rl.getCommonDescription() == null || rl.getCommonDescription().toString().length() == 0) ? 0 : 2;
			
			return type;
		}
	}

	@Override
	public int getViewTypeCount() {
		// One view type per layout, five in all, matching the range that getItemViewType returns.
		return layoutIds.length;
	}
}

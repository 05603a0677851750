/*
 * Renders CommonListItem rows in one of five layouts, chosen per item by getItemViewType.
 * getItemView reuses or inflates a row, then fills in the title, the second description, the
 * description and the icon by stepping down the view type. onItemSelected puts the item's selected
 * fonts on the row and stores the fonts they replaced. onItemDeselected restores those stored
 * fonts and clears them, so the two calls are meant to come in pairs.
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

public class CommonListItemAdapter extends CommonListAdapter {
  /**
   * Indexed by view type: 0 is title only, 1 adds an icon, 2 adds a description, 3 has an icon and
   * a description, and 4 has an icon and both descriptions.
   */
  protected static final int[] ITEM_LAYOUTS = {
    R.layout.common_list_item_base, R.layout.common_list_item_icon,
    R.layout.common_list_item_description, R.layout.common_list_item_icon_description,
    R.layout.common_list_item_icon_description2
  };
  private static List<CommonListItem> buildItems(Context context, int[] itemStrIdArray) {
    List<CommonListItem> clips = new ArrayList<CommonListItem>();
    for (int i = 0; i < itemStrIdArray.length; i++) {
      CommonListItem item = new CommonListItem(itemStrIdArray[i],
          context.getResources().getString(itemStrIdArray[i]), null, -1, null);
      clips.add(item);
    }
    return clips;
  }

  protected List<? extends CommonListItem> items;
  private CommonListItem.TextFont selectedTitleFont;
  private CommonListItem.TextFont selectedDesFont;
  private Context context;
  protected LayoutInflater inflater = null;

  public CommonListItemAdapter(Context context, int[] itemStrIdArray) {
    this(context, buildItems(context, itemStrIdArray));
  }

  public CommonListItemAdapter(Context context, List<? extends CommonListItem> items) {
    this.context = context;
    this.items = items;
    this.inflater = LayoutInflater.from(context);
  }

  @Override
  public BaseListItem getItem(int position) {
    return items.get(position);
  }

  @Override
  public View getItemView(int position, boolean selected, View convertView, ViewGroup parent, boolean isFlinging) {

    // A position past the end returns convertView untouched, and that may be null.
    if (getCount() <= position) {
      return convertView;
    }

    CommonListItem item = items.get(position);
    int type = getItemViewType(position);
    ListItemViewHolder holder = null;
    boolean created = false;
    // A recycled row is reused only when its holder was built for the same view type. Otherwise a
    // row with the right layout is inflated and tagged with a new holder.
    if (convertView != null) {
      holder = (ListItemViewHolder) convertView.getTag();
      if (holder.getItemType() != type) {
        created = true;
      }
    } else {
      created = true;
    }
    if (created) {
      convertView = inflater.inflate(ITEM_LAYOUTS[type], parent, false);
      holder = new ListItemViewHolder(convertView);
      holder.setItemType(type);
      convertView.setTag(holder);
    }

    // Height and background are reset on every bind, so a recycled row never keeps the values of
    // the item it showed before.
    convertView.getLayoutParams().height = item.getItemHeight(context);
    Drawable backDrawable = item.getBackground(context);
    if (backDrawable == null) {
      backDrawable = CommonListItem.getDefBackground(context);
    }
    convertView.setBackgroundDrawable(backDrawable);

    Object label = item.getTransFormedCommonTitle();
    holder.getTitleView().setText(label.toString());
    CommonListItem.TextFont titleFont = item.getTitleFont(context);
    if (titleFont == null) {
      titleFont = CommonListItem.getDefTitleFont(context);
    }
    applyFont(holder.getTitleView(), titleFont);
    // type 4 shows both descriptions and the icon, so continue as type 3
    if (type == 4) {
      convertView.getLayoutParams().height = item.getItemHeight2(context);
      holder.getDescription2View().setText(item.getCommonDescription2().toString());
      CommonListItem.TextFont desFont = item.getDesFont(context);
      if (desFont == null) {
        desFont = CommonListItem.getDefDesFont(context);
      }
      applyFont(holder.getDescription2View(), desFont);
      type = 3;
    }
    // A type of 2 or more fills the description and drops by 2. A decrement that stays
    // non-negative then fills the icon. Type 3 becomes 1, then 0, so both are filled. Type 2
    // becomes 0, then -1, so only the description is filled. Type 1 skips the description and
    // becomes 0, so only the icon is filled.
    if (type - 2 >= 0) {
      type -= 2;
      holder.getDescriptionView().setText(
          item.getCommonDescription() == null ? "" : item.getCommonDescription().toString());
      CommonListItem.TextFont desFont = item.getDesFont(context);
      if (desFont == null) {
        desFont = CommonListItem.getDefDesFont(context);
      }
      applyFont(holder.getDescriptionView(), desFont);
    }
    if (--type >= 0) {
      ImageView imageView = holder.getIconView();
      Drawable drawable = null;
      // A multi-selected item shows the multi_selected drawable instead of its own icon.
      if (item.isMultiSelected()) {
        drawable = context.getResources().getDrawable(R.drawable.multi_selected);
      } else {
        drawable = item.getCommonIcon(context);
      }
      if (drawable == null) {
        // A missing resource, such as id -1, is ignored. The image view is then cleared.
        try {
          drawable = context.getResources().getDrawable(item.getCommonIconId());
        } catch (Resources.NotFoundException e) {
        }
      }
      imageView.setImageDrawable(drawable);

      // The icon view is sized from the item's bounds, or from the default bounds when the item
      // has none.
      Rect iconBounds = item.getIconSize(context);
      if (iconBounds == null) {
        iconBounds = CommonListItem.getDefIconSize(context);
      }
      ViewGroup.LayoutParams ivLytPrm = imageView.getLayoutParams();
      ivLytPrm.width = iconBounds.width();
      ivLytPrm.height = iconBounds.height();
    }

    convertView.setSelected(selected);
    return convertView;
  }

  @Override
  public void onItemSelected(Context context, int position, View view) {
    if (view != null) {
      ListItemViewHolder holder = (ListItemViewHolder) view.getTag();
      CommonListItem item = items.get(position);
      CommonListItem.TextFont selectedTitleFont = item.getSelectedTitleFont(context);
      this.selectedTitleFont = applyFont(holder.getTitleView(), selectedTitleFont);
      this.selectedDesFont = applyFont(holder.getDescriptionView(), item.getSelectedDesFont(context));
      CommonListItem.TextFont des2Font =
          applyFont(holder.getDescription2View(), item.getSelectedDesFont(context));
      if (des2Font != null) {
        this.selectedDesFont = des2Font;
      }
    }
  }

  @Override
  public void onItemDeselected(Context context, int position, View view) {
    if (view != null) {
      ListItemViewHolder holder = (ListItemViewHolder) view.getTag();
      applyFont(holder.getTitleView(), selectedTitleFont);
      applyFont(holder.getDescriptionView(), selectedDesFont);
      applyFont(holder.getDescription2View(), selectedDesFont);
    }
    selectedTitleFont = null;
    selectedDesFont = null;
  }

  // applies the font and returns the font the view had before
  public CommonListItem.TextFont applyFont(TextView tv, CommonListItem.TextFont font) {
    CommonListItem.TextFont oldFont = null;
    if (tv != null && font != null) {
      // getTextSize reports pixels, which matches the COMPLEX_UNIT_PX unit used below, so a
      // restored font gets the same size back. Only the default colour of the view's colour list
      // is kept.
      oldFont = new CommonListItem.TextFont(tv.getTextSize(),
          tv.getTextColors().getDefaultColor());
      tv.setTextSize(TypedValue.COMPLEX_UNIT_PX, font.size);
      tv.setTextColor(font.color);
    }
    return oldFont;
  }

  @Override
  public int getCount() {
    return items != null ? items.size() : 0;
  }

  @Override
  public long getItemId(int position) {
    // Returns -1 for a position at or past the end, which includes a null items list, and for a
    // null item.
    if (getCount() > position && items.get(position) != null) {
      return items.get(position).itemId;
    }
    return -1;
  }

  @Override
  public int getItemViewType(int position) {
    CommonListItem item = items.get(position);
    int res = 0;
    if (item.getCommonDescription2() != null
        && item.getCommonDescription2().toString().length() != 0) {
      res += 4;
    } else {
      if (item.getCommonIcon(context) != null || item.getCommonIconId() != -1) {
        res += 1;
      }
      if (item.getCommonDescription() != null
          && item.getCommonDescription().toString().length() != 0) {
        res += 2;
      }
    }
    return res;
  }

  @Override
  public int getViewTypeCount() {
    return 5;
  }
}

/*
 * Data model for one list row: a title, up to two descriptions, an icon given as a drawable or a
 * resource id, and switch, click and selection flags. Static getters build the theme-dependent
 * default background, fonts and icon size from resources on first use and cache them for every
 * item. Instance getters return those defaults and may be overridden per row. The spoken text
 * joins the title and description with a short separator.
 */
package com.elvator.common.view;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.R;

import speech.CustomSpeaker;

public class CommonListItem extends BaseListItem {
	/**
	 * Size is in pixels, as read from dimension resources, and color is a packed ARGB int; the
	 * adapter applies both to a TextView.
	 */
	public static class TextFont{
		protected float size;
		protected int color;
		public TextFont(float size,int color){
			this.size=size;
			this.color=color;
		}
	}

	/**
	 * These caches are shared by all items and filled from whichever Context asks first;
	 * resetDefBackground clears most of them so a theme change is picked up.
	 */
	private static Drawable def_bg=null;
	private static TextFont def_title_font=null;
	private static TextFont def_des_font=null;
	private static Rect def_icon_size=null;
	
	public final static int ICON_ID_DEFAULT = R.drawable.ind_unread;
	public final static int ID_NOT_SET = -1;
	public final static int ICON_ID_NOT_SET = -1;
	public static Drawable getDefBackground(Context context){
		if(def_bg==null){
			// Only the two known themes fill the cache; any other theme value returns null, and
			// the lookup is retried on each call.
			if(ListTouchFormActivity.LISTTOUCHFORMTHEME==ListTouchFormActivity.LISTTOUCHFORMTHEME_1){
				def_bg=new ColorDrawable(context.getResources().getColor(R.color.common_list_item_bg_normal));
			}else if(ListTouchFormActivity.LISTTOUCHFORMTHEME==ListTouchFormActivity.LISTTOUCHFORMTHEME_2){
				def_bg=new ColorDrawable(context.getResources().getColor(R.color.common_list_item_bg_normal_2));
			}
		}
		return def_bg;
	}

	public static TextFont getDefDesFont(Context context){
		if (def_des_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				// Both themes use the same size resource and differ only in color; the title font
				// follows the same pattern.
				float size=context.getResources().getDimensionPixelSize(R.dimen.common_list_item_des_size_normal);
				int color= context.getResources().getColor(R.color.common_list_item_des_color_normal);
				def_des_font = new TextFont(size,color);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float size=context.getResources().getDimensionPixelSize(R.dimen.common_list_item_des_size_normal);
				int color= context.getResources().getColor(R.color.common_list_item_des_color_normal_2);
				def_des_font = new TextFont(size,color);
			}
		}
		return def_des_font;
	}
	
	public static Rect getDefIconSize(Context context){
		if(def_icon_size==null){
			// Square, built from a single dimension; resetDefBackground does not clear this cache.
			int iconSize=context.getResources().getDimensionPixelSize(R.dimen.common_list_icon_size);
			def_icon_size = new Rect(0, 0, iconSize, iconSize);
		}
		return def_icon_size;
	}
	
	public static int getDefItemHeight(Context context){
		// Not cached: read from resources on every call.
		return context.getResources().getDimensionPixelSize(R.dimen.common_list_item_height);
	}
	
	public static TextFont getDefTitleFont(Context context){
		if (def_title_font == null) {
			if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
				float size=context.getResources().getDimensionPixelSize(R.dimen.common_list_item_title_size_normal);
				int color= context.getResources().getColor(R.color.common_list_item_title_color_normal);
				def_title_font = new TextFont(size,color);
			} else if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
				float size=context.getResources().getDimensionPixelSize(R.dimen.common_list_item_title_size_normal);
				int color= context.getResources().getColor(R.color.common_list_item_title_color_normal_2);
				def_title_font = new TextFont(size,color);
			}
		}
		return def_title_font;
	}
	
	/**
	 * Clears the background and both fonts but leaves the icon size cache in place.
	 */
	public static void resetDefBackground(){
		def_bg=null;
		def_des_font = null;
		def_title_font = null;
	}
	
	/**
	 * Public id, -1 when unset; the adapter reports it as the row id.
	 */
	public int itemId = ID_NOT_SET;
	private Object title = null;
	private Object description = null;
	private Object description2 = null;
	/**
	 * ICON_ID_NOT_SET together with a null icon means the row has no icon; the adapter picks its
	 * layout from this.
	 */
	private int iconId = ICON_ID_NOT_SET;
	private Drawable icon = null;
	
	private boolean switchable = false;
	private boolean switchOnOff = false;
	private boolean clickable = true;
	private boolean longClickable= false;
	
	private boolean multiSelectable = false;
	private boolean selectable = false;
	private boolean selected = false;
	private boolean isMultiSelected = false;

	/**
	 * Leaves the title null; getTransFormedCommonTitle turns that into an empty string.
	 */
	public CommonListItem() {
	}
	
	public CommonListItem(int id, Object title) {
		this(id, title, null, ICON_ID_NOT_SET, null);
	}
	
	public Drawable getBackground(Context context){
		return CommonListItem.getDefBackground(context);
	}
	public Object getCommonDescription() {
		return description;
	}
	
	public Object getCommonDescription2() {
		return description2;
	}

	public Drawable getCommonIcon(Context context){
		return icon;
	} 
	
	public int getCommonIconId() {
		return iconId;
	}

	public Object getCommonTitle() {
		return title;
	}
	
	public TextFont getDesFont(Context context){
		return CommonListItem.getDefDesFont(context);
	}
	
	@Override
	protected String getDfCommonSpeakString(Context context) {
		Resources res = context.getResources();
		Object des = getCommonDescription();
		// For example, title "Wi-Fi" and description "On" give "Wi-Fi", the short separator, then
		// "On"; a null description leaves the separator at the end.
		return getTransFormedCommonTitle().toString() + res.getString(R.string.speaker_separator_short) +(des==null?"":des);
	}

	public Rect getIconSize(Context context){
		return CommonListItem.getDefIconSize(context);
	}

	public int getItemHeight(Context context){
		return CommonListItem.getDefItemHeight(context);
	}
	/**
	 * Taller height, used for rows that show a second description.
	 */
	public int getItemHeight2(Context context){
		return context.getResources().getDimensionPixelSize(R.dimen.common_list_item_height2);
	}

	/**
	 * Returns null here; a subclass may override it to supply a font for the selected state.
	 */
	public TextFont getSelectedDesFont(Context context){
		return null;
	}
	
	public TextFont getSelectedTitleFont(Context context){
		return null;
	}
	
	public TextFont getTitleFont(Context context){
		return CommonListItem.getDefTitleFont(context);
	}
	public Object getTransFormedCommonTitle() {
		Object r=getCommonTitle();
		return r==null?"":r;
	}
	public boolean isClickable() {
		return clickable;
	}

	/**
	 * Multi mode is reported from the selectable flag alone.
	 */
	public boolean isInMultiMode() {
		return isSelectable();
	}

	public boolean isLongClickable() {
		return longClickable;
	}

	public boolean isMultiSelectable() {
		return multiSelectable;
	}
	
	public boolean isMultiSelected() {
		return isMultiSelected;
	}

	public boolean isSelectable() {
		return selectable;
	}

	public boolean isSelected() {
		// True when either the single or the multiple selection flag is set.
		return selected || isMultiSelected;
	}

	public boolean isSwitchOnOff() {
		return switchOnOff;
	}

	public boolean isSwitchable() {
		return switchable;
	}

	public void setClickable(boolean clickable) {
		this.clickable = clickable;
	}

	public void setCommonDescription(Object description) {
		this.description = description;
	}
	public void setCommonDescription2(Object description2) {
		this.description2 = description2;
	}

	public void setCommonIcon(Drawable icon) {
		this.icon = icon;
	}

	public void setCommonIconId(int iconId) {
		this.iconId = iconId;
	}

	public void setCommonTitle(Object title) {
		// Null becomes an empty string, so the title is not null after this call.
		this.title = title==null?"":title;
	}

	public void setLongClickable(boolean longClickable) {
		this.longClickable = longClickable;
	}
	
	public void setMultiSelectable(boolean multiSelectable) {
		this.multiSelectable = multiSelectable;
	}

	public void setMultiSelected(boolean isSelected) {
		isMultiSelected = isSelected;
	}

	public void setSelectable(boolean selectable) {
		this.selectable = selectable;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setSwitchOnOff(boolean on) {
		switchOnOff = on;
	}

	public void setSwitchable(boolean switchable) {
		this.switchable = switchable;
	}
	

	public CommonListItem(int id, Object title, Object description, int iconId, Drawable icon) {
		this(id, title, description, iconId, icon, null);
	}
	
	/**
	 * The title goes through setCommonTitle for its null handling; the description and icon fields
	 * are stored as given, null included.
	 */
	public CommonListItem(int id, Object title, Object description, int iconId, Drawable icon, CustomSpeaker custSpeaker) {
		super(custSpeaker);
		this.itemId = id;
		setCommonTitle(title);
		
		this.description = description;
		this.iconId = iconId;
		this.icon = icon;
	}
	
	/**
	 * Same as above with a second description; a non-empty description2 makes the adapter use its
	 * tallest layout.
	 */
	public CommonListItem(int id, Object title, Object description,Object description2, int iconId, Drawable icon, CustomSpeaker custSpeaker) {
		super(custSpeaker);
		this.itemId = id;
		setCommonTitle(title);
		
		this.description = description;
		this.description2 = description2;
		this.iconId = iconId;
		this.icon = icon;
	}
}

/*
 * Shows a full-screen list dialog whose content comes from a stack of ListLevel objects. Each
 * level fills the shared items list, supplies a spoken prompt and handles clicks and gestures;
 * showLevel pushes a new level or returns to one already on the stack, and onBackPressed pops
 * until only the root remains, then dismisses. When leaving a level forward its selected row and
 * offset are saved on it, so returning restores the same scroll position. showDialog speaks the
 * opening prompt and shows the dialog with the caller's dismiss listener.
 */
package com.elvator.editor;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.view.CommonGestureListView;

import java.util.ArrayList;
import java.util.List;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

public class PromptListDialog extends Dialog implements
		AdapterView.OnItemClickListener {

	public CommonGestureListView listView;
	/**
	 * One list reused for every level; refresh mutates it in place and only notifies the adapter
	 * instead of calling setItemsData again.
	 */
	private final List<BaseItem2> items = new ArrayList<BaseItem2>();

	/**
	 * Navigation stack with the root at index 0 and the deepest level last.
	 */
	private final List<ListLevel> levels = new ArrayList<ListLevel>();
	private ListLevel currentLevel;

	public PromptListDialog(Context context, ListLevel rootLevel) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		currentLevel = rootLevel;
		levels.add(rootLevel);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		Context context = getContext();
		listView = (CommonGestureListView) findViewById(R.id.list);
		listView.setLongClickable(true);

		// -1 means no per-app value, so the system setting is read with theme 1 as default; any
		// other theme value keeps the layout's own styling.
		int themeIndex = SpeechManager.getInstance().getIntSetting(
				"ListTouchFormSet", -1);
		if (themeIndex == -1) {
			themeIndex = Settings.System.getInt(getContext().getContentResolver(),
					"ListTouchFormSet", ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
		}
		if (themeIndex == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			listView.setBackgroundResource(R.color.common_list_bg);
			listView.setDivider(context.getResources().getDrawable(
					R.color.common_list_divider));
			listView.setDividerHeight(1);
		} else if (themeIndex == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			listView.setBackgroundResource(R.color.common_list_bg_2);
			listView.setDivider(context.getResources().getDrawable(
					R.color.common_list_divider_2));
			listView.setDividerHeight(1);
		}

		// Gesture 4 calls the item overload first, with null when the selection is outside items,
		// and then the no-argument overload.
		listView.setGestureAction(4, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot ms) {
				int index = listView.getSelectedPosition();
				BaseItem2 item = (index >= 0 && index < items.size()) ? items
						.get(index) : null;
				currentLevel.onFlingRight(item);
				currentLevel.onFlingRight();
			}
		});

		listView.setGestureAction(-8, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot ms) {
				currentLevel.onDoubleFlingRight();
			}
		});

		listView.setGestureAction(23, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot ms) {
				currentLevel.onLongPress();
			}
		});

		listView.setGestureAction(3, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot ms) {
				onBackPressed();
			}
		});

		currentLevel.fillListView(items);
		listView.setExtendsTouchFormActivity(false);
		listView.setItemsData(items);
		listView.setOnItemClickListener(this);

	}

	/**
	 * A level already on the stack means going back, so nothing is pushed and its saved position
	 * is restored instead.
	 */
	public void showLevel(ListLevel newLevel) {
		currentLevel = newLevel;
		SpeechManager.getInstance().speakDefault(currentLevel.getPrompt());
		boolean forward = !levels.contains(newLevel);
		if (forward) {
			if (!levels.isEmpty()) {
				ListLevel oldLevel = levels.get(levels.size() - 1);
				// The saved offset stays -1 when no selected view exists, which later blocks
				// restoring that level.
				oldLevel.savedItemIndex = listView.getSelectedPosition();
				View firstItem = listView.getMySelectedView();
				if (firstItem != null) {
					oldLevel.savedDistanceFromTop = firstItem.getTop();
				}
			}
			levels.add(newLevel);
		}
		items.clear();
		currentLevel.fillListView(items);
		// An empty level is skipped by backing out; this can recurse through several empty levels
		// and dismiss once the root is reached.
		if (items.isEmpty()) {
			onBackPressed();
			return;
		}
		listView.setItemsData(items);

		if (!forward) {
			// Restore only when both values were saved; savedDistanceFromTop starts at -1 for
			// levels never left forward.
			if (newLevel.savedItemIndex >= 0
					&& newLevel.savedDistanceFromTop >= 0) {
				listView.setSelectedPositionInternal(newLevel.savedItemIndex,
						false, false);
				listView.setSelectionFromTop(newLevel.savedItemIndex,
						newLevel.savedDistanceFromTop);
			}
		}
	}

	@Override
	public void onBackPressed() {
		// Only the root remains, so a fixed phrase is spoken and the dialog closes.
		if (levels.size() <= 1) {
			SpeechManager.getInstance().speakPriorityDefault("返回");
			dismiss();
		} else {
			// Pops the top level and reshows the one beneath it; since that level is still in
			// levels, showLevel treats it as a return.
			levels.remove(levels.size() - 1);
			ListLevel removedLevel = levels.get(levels.size() - 1);
			SpeechManager.getInstance().speakDefault(
					"返回，" + removedLevel.getPrompt());
			showLevel(removedLevel);
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		BaseItem2 item = items.get(position);
		// Command items and plain data items go to separate level hooks.
		if (item instanceof CommandItem) {
			CommandItem ci = (CommandItem) item;
			currentLevel.onCmdItemClicked(this, ci);
		} else {
			currentLevel.onDataItemClicked(this, item);
		}
	}

	public void refresh() {
		items.clear();
		currentLevel.fillListView(items);
		if (items.isEmpty()) {
			onBackPressed();
			return;
		}
		((BaseAdapter) listView.getAdapter()).notifyDataSetChanged();
	}

	/**
	 * Subclasses must supply fillListView and getPrompt; the gesture and click hooks do nothing
	 * unless overridden.
	 */
	public abstract static class ListLevel {

		int savedItemIndex;
		int savedDistanceFromTop = -1;

		public abstract void fillListView(List<BaseItem2> items);

		public void onDataItemClicked(PromptListDialog dialog, BaseItem2 item) {
		}

		public void onCmdItemClicked(PromptListDialog dialog, CommandItem item) {
		}

		public void onFlingRight(BaseItem2 item) {
		}

		public void onFlingRight() {
		}

		public void onDoubleFlingRight() {
		}

		public void onLongPress() {
		}

		public abstract String getPrompt();
	}

	public static void showDialog(Activity context, String prompt,
			ListLevel rootLevel, DialogInterface.OnDismissListener callback) {
		SpeechManager.getInstance().speakDefault(prompt);
		Dialog dialog = new PromptListDialog(context, rootLevel);
		dialog.setOnDismissListener(callback);
		dialog.show();
	}

}

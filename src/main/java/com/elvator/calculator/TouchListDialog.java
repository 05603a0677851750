package com.elvator.calculator;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.view.CommonGestureListView;

import java.util.List;

/**
 * <p>A full-screen dialog that shows the items of a {@link Level} in a gesture list.</p>
 *
 * <p>Further levels can be opened with {@link #switchLevel}; going back returns to the
 * previously opened level, and going back from the first level closes the dialog.</p>
 */
public class TouchListDialog extends Dialog implements AdapterView.OnItemClickListener {
	/**
	 * Something you can do in a TouchListDialog.
	 */
	public abstract static class Level {
		/**
		 * Adds the items of this level to the list.
		 *
		 * @param items the list to add items to
		 */
		public abstract void fillItems(List<BaseItem2> items);

		/**
		 * Returns the title text that is spoken when this level is shown, also as
		 * {@code "Back, " + title} upon backward navigation.
		 */
		public abstract String getTitle();

		/**
		 * Handles the data item clicking event. The click is ignored by default.
		 *
		 * @param dialog the dialog that triggered this event
		 * @param item the data item that was clicked
		 */
		public void onDataItemClicked(final TouchListDialog dialog, final BaseItem2 item) {}

		/**
		 * Handles the command item clicking event. The click is ignored by default.
		 *
		 * @param dialog the dialog that triggered this event
		 * @param cmdItem the command item that was clicked
		 */
		public void onCmdItemClicked(final TouchListDialog dialog, final CommandItem cmdItem) {}

		/**
		 * Executes any actions with the secondary gesture. Nothing is done by default.
		 */
		public void onSecondaryAction() {}
	}

	/**
	 * The one list backing the adapter. It is refilled in place, so the adapter keeps the same
	 * reference.
	 */
	private final java.util.List<BaseItem2> items = new java.util.ArrayList<BaseItem2>();
	/**
	 * Stack of opened levels with the top level at the bottom. The constructor adds it, so the
	 * stack is never empty.
	 */
	private final java.util.List<Level> history = new java.util.ArrayList<Level>();
	private Level current;
	private BaseAdapter adapter;
	/** Set by onBackPressed, which has already spoken the title of the level it returns to. */
	private boolean backNavigation;

	public TouchListDialog(final Context context, final Level top) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);

		current = top;
		history.add(top);
	}

	public static void showDialog(final Activity mActivity, final String tts, final Level top) {
		SpeechManager.getInstance().speakDefault(tts);
		new TouchListDialog(mActivity, top).show();
	}

	/**
	 * Opens another Level in the same dialog.
	 */
	public void switchLevel(final Level to) {
		// A level already in history is not pushed again. Switching to an earlier level from
		// [A,B,C] keeps [A,B,C], so back then lands on B.
		current = to;
		if (!history.contains(to)) {
			history.add(to);
		}

		if (!backNavigation) {
			SpeechManager.getInstance().speakDefault(to.getTitle());
		}
		backNavigation = false;

		items.clear();
		current.fillItems(items);
		// An empty level is never shown: it goes straight back, popping the newest entry. An empty
		// top level closes the dialog, and an empty previous level keeps going back.
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			// adapter is set only in onCreate, so this must not run before the dialog is shown.
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Only the top level is left, so back closes the dialog instead of popping.
		if (history.size() <= 1) { // Back button or back gesture
			SpeechManager.getInstance().speakPriorityDefault("返回");
			dismiss();
		} else {
			history.remove(history.size() - 1);
			Level prev = history.get(history.size() - 1);

			SpeechManager.getInstance().speakDefault("返回，" + prev.getTitle());
			backNavigation = true;
			switchLevel(prev);
		}
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);
		Context context = getContext();
		CommonGestureListView list = (CommonGestureListView) findViewById(R.id.list);

		int listThemeId = SpeechManager.getInstance().getIntSetting(
				 "ListTouchFormSet", -1);

		// -1 means there is no app setting. The system setting with the same key is used,
		// defaulting to theme 1. Other theme values keep the list's own colours.
		if (listThemeId == -1) {
			listThemeId = Settings.System
					.getInt(getContext().getContentResolver(), "ListTouchFormSet",
							ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
		}

		if (listThemeId == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			list.setBackgroundResource(R.color.common_list_bg);
			list.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
			list.setDividerHeight(1);
		} else if (listThemeId == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			list.setBackgroundResource(R.color.common_list_bg_2);
			list.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
			list.setDividerHeight(1);
		}

		// Both handlers read current when the gesture happens, so they follow later level
		// switches.
		list.setGestureAction(4, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
				current.onSecondaryAction();
			}
		});

		list.setGestureAction(3, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent event, MotionTracker.MotionSnapshot snapshot) {
				TouchListDialog.this.onBackPressed();
			}
		});

		current.fillItems(items);
		list.setExtendsTouchFormActivity(false);
		list.setItemsData(items);
		// The cast assumes the list's adapter is a BaseAdapter, which switchLevel needs for
		// notifyDataSetChanged.
		adapter = (BaseAdapter) list.getAdapter();
		list.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
		BaseItem2 item = items.get(position);

		if (item instanceof CommandItem) {
			current.onCmdItemClicked(this, (CommandItem) item);
		} else {
			current.onDataItemClicked(this, item);
		}
	}
}

/*
 * Full-screen dialog that shows items supplied by pluggable ListPage objects and keeps a stack of
 * visited pages for going back. onCreate fills the shared items list from the current page and
 * hands it to the gesture list view. navigateTo, refreshItems and onBackPressed later clear and
 * refill that same list and notify the view's adapter. Taps go to the current page, which may call
 * navigateTo to go deeper. Back gestures pop the stack, and a page that loads no items also leads
 * back.
 */
package app.audio;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import app.gesture.MotionTracker;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeakManager;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.recorder.R;

import java.util.ArrayList;
import java.util.List;

public class ListNavDialog extends Dialog implements AdapterView.OnItemClickListener {

	private final List<BaseItem2> items = new ArrayList<BaseItem2>();
	/**
	 * This is taken from the list view in onCreate, so navigateTo and refreshItems need onCreate
	 * to have run first.
	 */
	private BaseAdapter adapter;

	private ListPage currentPage;
	/**
	 * The start page stays at the bottom of the stack, and the top entry is the page being shown.
	 */
	private final List<ListPage> pageStack = new ArrayList<ListPage>();

	public ListNavDialog(Context context, ListPage startPage) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		this.currentPage = startPage;
		this.pageStack.add(startPage);
	}

	/**
	 * A page fills the given list on each load and reacts to taps. CommandItem taps go to
	 * onSubItemSelected and other taps to onItemSelected, both with the dialog so the page can
	 * navigate or refresh.
	 */
	public static abstract class ListPage {
		public abstract String getTitle();
		public abstract void loadItems(List<BaseItem2> items);
		public void onItemSelected(ListNavDialog dialog, BaseItem2 item) {}
		public void onSubItemSelected(ListNavDialog dialog, CommandItem command) {}
		/** 页面动作手势触发时调用，默认不处理。 */
		public void onOptionKey() {}
	}

	private void onPageActionKey(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		currentPage.onOptionKey();
	}

	private void onBackKey(MotionEvent e, MotionTracker.MotionSnapshot snapshot) {
		onBackPressed();
	}

	public static void openListPage(Activity context, String title, ListPage page) {
		SpeakManager.getInstance().speak(title);

		// The title argument is spoken here; the page's own getTitle is not used when opening.
		ListNavDialog listDialog = new ListNavDialog(context, page);
		listDialog.show();
	}

	public void navigateTo(ListPage page) {
		currentPage = page;

		// A page already in the stack is not added again; the pages above it are dropped.
		int index = pageStack.indexOf(page);
		if (index < 0) {
			pageStack.add(page);
		} else {
			pageStack.subList(index + 1, pageStack.size()).clear();
		}

		SpeakManager.getInstance().speak(page.getTitle());
		items.clear();
		currentPage.loadItems(items);

		// A page with no items is not shown: the dialog goes back one level, or closes when at the
		// root.
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	public void refreshItems() {
		items.clear();
		currentPage.loadItems(items);

		if (items.isEmpty()) {
			onBackPressed();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		if (this.pageStack.size() <= 1) { // 没有上一层，退出界面
			SpeakManager.getInstance().speakNow("返回");
			dismiss();
		} else { // 有上一层，返回上一层
			// Pops the current page; navigateTo then finds the new top in the stack, drops nothing
			// and reloads its items. For a stack A,B,C, going back leaves A,B and shows B.
			pageStack.remove(pageStack.size() - 1);
			ListPage backPage = pageStack.get(pageStack.size() - 1);

			StringBuilder sb = new StringBuilder();
			sb.append("返回");
			sb.append("，");
			sb.append(backPage.getTitle());
			SpeakManager.getInstance().speak(sb.toString());

			navigateTo(backPage);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.list);
		
		Context context = getContext();

		CommonGestureListView gv = (CommonGestureListView) this.findViewById(R.id.list);

		int theme = ListTouchFormActivity.getListTheme(getContext());
		if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			gv.setBackgroundResource(R.color.common_list_bg);
			gv.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
			gv.setDividerHeight(1);
		} else if (theme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			gv.setBackgroundResource(R.color.common_list_bg_2);
			gv.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
			gv.setDividerHeight(1);
		}

		// Gesture 4 triggers the current page's onOptionKey, and gesture 3 acts like the back key.
		gv.setGestureAction(4, this::onPageActionKey);
		gv.setGestureAction(3, this::onBackKey);

		currentPage.loadItems(items);
		gv.setExtendsTouchFormActivity(false);
		gv.setItemsData(items);
		adapter = (BaseAdapter) gv.getAdapter();
		gv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseItem2 item = items.get(position);
		if (item instanceof CommandItem) {
			CommandItem commandItem = (CommandItem) item;
			currentPage.onSubItemSelected(this, commandItem);
		} else {
			currentPage.onItemSelected(this, item);
		}
	}

}

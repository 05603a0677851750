/*
 * A full-screen list dialog that walks through a hierarchy of pages supplied by ListPageProvider.
 * Each page fills the shared items list. A tap goes to the page's onCommandPicked for a
 * CommandItem and to onItemPicked for any other item, and a page can call navigateTo or
 * refreshItems to go deeper or reload. pageStack records the path, so the back key or back gesture
 * returns one level and speaks the parent's prompt; at the root it closes the dialog. onCreate
 * must run before navigateTo or refreshItems, because it sets adapter.
 */
package com.elvator.book;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;
import com.elvator.common.SpeechManager;
import com.elvator.common.view.CommonGestureListView;
import com.elvator.common.BaseItem2;

import app.gesture.MotionTracker;
import app.gesture.TouchGestureHandler;

import java.util.ArrayList;
import java.util.List;

public class NavigableListDialog extends Dialog implements AdapterView.OnItemClickListener {
	/**
	 * The one backing list given to the list view; it is cleared and refilled in place, so the
	 * adapter always points at the same object.
	 */
	private final List<BaseItem2> items = new ArrayList<>();
	/**
	 * Path of pages from the root; the last entry is the page on screen.
	 */
	private final List<ListPageProvider> pageStack = new ArrayList<>();
	private ListPageProvider currentPage;

	private BaseAdapter adapter;

	public NavigableListDialog(Context context, ListPageProvider pageProvider) {
		super(context, android.R.style.Theme_NoTitleBar_Fullscreen);
		currentPage = pageProvider;
		pageStack.add(currentPage);
	}

	/**
	 * Speaks the keyword first, then shows a dialog rooted at the given page.
	 */
	public static void open(Activity activity, String keyword, ListPageProvider page) {
		SpeechManager.getInstance().speakDefault(keyword);
		Dialog dialog = new NavigableListDialog(activity, page);
		dialog.show();
	}

	/**
	 * 切换到指定页面，并朗读其提示语、重新加载条目
	 *
	 * @param listPage
	 *            下一级页表Provider
	 */
	public void navigateTo(ListPageProvider listPage) {
		currentPage = listPage;
		// A page already on the stack is not pushed again, so returning to a parent from
		// onBackPressed leaves the stack as it is.
		if (!pageStack.contains(listPage)) {
			pageStack.add(listPage);
		}

		SpeechManager.getInstance().speakDefault(listPage.getPrompt());

		// 每次读取之前，先清空list
		items.clear();
		currentPage.fillItems(items);
		// An empty page is never shown. It triggers a back step, which pops it and returns to its
		// parent, or closes the dialog when only the root is left.
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			adapter.notifyDataSetChanged();
		}
	}


	public void refreshItems() {
		// 每次读取之前，先清空list
		items.clear();
		currentPage.fillItems(items);
		if (items.isEmpty()) {
			onBackPressed();
		} else {
			adapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onBackPressed() {
		// Example: the stack [root, A, B] pops B, then announces and reloads A; the stack [root]
		// just closes the dialog.
		if (pageStack.size() > 1) {
			// 表明已经位于二级及以上节点，需要跳回上一级节点
			// 二级节点由pageStack.size==2 (第一级+第二级)
			pageStack.remove(pageStack.size() - 1);
			ListPageProvider prevItem = pageStack.get(pageStack.size() - 1);
			// 注意：回到上一级，要reload，还要播放上一级的提示语
			SpeechManager.getInstance().speakDefault("返回，" + prevItem.getPrompt());
			// navigateTo refills the parent's items and speaks its prompt. The parent is still on
			// the stack, so it is not pushed again.
			navigateTo(prevItem);
		} else {
			// 已位于第一级，直接关闭对话框
			SpeechManager.getInstance().speakPriorityDefault("返回");
			dismiss();// 关闭对话框，从而退到上一个Activity
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.list);

		Context context = getContext();
		CommonGestureListView lv = findViewById(R.id.list);
		// A value stored in the app wins. -1 means unset, and then the system setting is read,
		// falling back to theme 1.
		int mTheme = SpeechManager.getInstance().getIntSetting("ListTouchFormSet", -1);
		if (mTheme == -1) {
			mTheme = Settings.System.getInt(getContext().getContentResolver(), "ListTouchFormSet",
					ListTouchFormActivity.LISTTOUCHFORMTHEME_1);
		}
		if (mTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
			lv.setBackgroundResource(R.color.common_list_bg);
			lv.setDivider(context.getResources().getDrawable(R.color.common_list_divider));
			lv.setDividerHeight(1);
		} else if (mTheme == ListTouchFormActivity.LISTTOUCHFORMTHEME_2) {
			lv.setBackgroundResource(R.color.common_list_bg_2);
			lv.setDivider(context.getResources().getDrawable(R.color.common_list_divider_2));
			lv.setDividerHeight(1);
		}
		// Gesture 4 asks the current page to reload, and gesture 3 acts like the back key.
		lv.setGestureAction(4, new TouchGestureHandler.GestureAction() {
			@Override
			public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot info) {
				// 重读当前页
				currentPage.reload();
			}
		});
		lv.setGestureAction(3, new TouchGestureHandler.GestureAction() {

			@Override
			public void onTouchActionPerformed(MotionEvent ev, MotionTracker.MotionSnapshot info) {
				// 后退
				onBackPressed();
			}
		});

		// The first fill happens here, before the list view receives the data.
		currentPage.fillItems(items);

		lv.setExtendsTouchFormActivity(false);
		lv.setItemsData(items);
		// Kept so later refills can notify the view; navigateTo and refreshItems depend on it.
		adapter = (BaseAdapter) lv.getAdapter();

		lv.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		BaseItem2 item = items.get(position);
		// CommandItem entries are routed apart from ordinary items, so a page can handle commands
		// separately.
		if (item instanceof CommandItem) {
			CommandItem tag = (CommandItem) item;
			currentPage.onCommandPicked(this, tag);
		} else {
			currentPage.onItemPicked(this, item);
		}
	}

	/**
	 * 列表页提供者
	 *
	 */
	public interface ListPageProvider {
		/**
		 * Called by gesture 4. The dialog does not refill items afterwards, so a page that wants a
		 * fresh list calls refreshItems itself.
		 */
		void reload();

		/**
		 * 填充条目列表的记录，实现用户界面结构划分
		 *
		 * @param list
		 */
		void fillItems(List<BaseItem2> list);

		void onItemPicked(NavigableListDialog holder, BaseItem2 item);

		void onCommandPicked(NavigableListDialog holder, CommandItem tag);

		/**
		 * 读取当前节点的所有提示语
		 *
		 * @return 当前节点的提示语
		 */
		String getPrompt();
	}
}

/*
 * Lets the user pick an existing note category or type a new one, and reports the result through
 * the handler. Picking, creating, going back and right fling all go through onSelect, which
 * notifies the handler if one is set and then calls mActivity.back(). Back and right fling both
 * report defaultTag, so leaving without a choice yields the default.
 */
package com.elvator.notepad;

import android.text.InputType;
import android.text.TextUtils;

import com.elvator.common.BaseItem2;
import com.elvator.common.CommandItem;
import com.elvator.notepad.provider.ND;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.InputValidator;
import com.elvator.support.ui.CommandListItem;
import com.elvator.support.ui.CommonListActivity;
import com.elvator.support.ui.CommonListFragment;

import java.util.List;

public class TagSelectFragment extends CommonListFragment implements ITagSelectHandler {
	private final ITagSelectHandler handler;
	private final String defaultTag, hiddenTag;

	public TagSelectFragment(CommonListActivity mActivity, String defaultTag, ITagSelectHandler handler) {
		this(mActivity, defaultTag, null, handler);
	}

	public TagSelectFragment(CommonListActivity mActivity, String defaultTag, String hiddenTag,
			ITagSelectHandler handler) {
		super(mActivity);
		this.handler = handler;
		this.defaultTag = defaultTag;
		this.hiddenTag = hiddenTag;
	}

	@Override
	public void fillListView(List<BaseItem2> listItems) {
		for (String category : ND.Categories.keySet()) {
			// An empty or null hiddenTag hides nothing. Unlike the group list, categories with
			// zero notes are still listed here.
			if (!TextUtils.isEmpty(hiddenTag) && TextUtils.equals(category, hiddenTag)) {
				continue;
			}
			final int count = ND.Categories.get(category);
			listItems.add(new CommandListItem(0, category, "含有" + count + "篇笔记"));
		}
		listItems.add(new CommandListItem(2, "创建新的分类"));
	}

	@Override
	public String getPromptText() {
		return "选择分组界面";
	}

	@Override
	public boolean isBackConfirm() {
		onSelect(defaultTag); // 返回前选择默认标签
		return super.isBackConfirm();
	}

	@Override
	public void onCmdItemClicked(CommandItem cmdItem) {
		switch (cmdItem.cmdStrId) {
		case 0:
			onSelect(cmdItem.cmdStr);
			break;
		case 2:
			// The typed name goes straight to onSelect, and no note is saved here.
			InputDialog.openInput(this, "请输入分类名称", getPromptText(), "", InputType.TYPE_CLASS_TEXT,
					new InputValidator(2, 15, false), new InputDialog.IInputHandler() {
						@Override
						public void onInput(String newTag) {
							onSelect(newTag);
						}
					});
			break;
		}
	}

	@Override
	public void onRightFling() {
		onSelect(defaultTag);
	}

	@Override
	public void onSelect(String tag) {
		if (handler != null) {
			handler.onSelect(tag);
		}
		mActivity.back();
	}
}

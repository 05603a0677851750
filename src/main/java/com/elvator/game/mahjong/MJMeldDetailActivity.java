/*
 * Shows a meld area from the launching Intent as a spoken list: a title row, then one row per
 * string in the meldItems extra. Tapping the title speaks the title and every item joined by
 * commas through GameConnection.speakReward, while tapping any other row speaks only that row's
 * cmdStr. Back closes the activity outright.
 */
package com.elvator.game.mahjong;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.game.GameListTouchFormActivity;

import java.util.ArrayList;

import app.game.GameConnection;

/**
 * 副露区详情Activity，显示副露区的详细信息
 */
public class MJMeldDetailActivity extends GameListTouchFormActivity {

	ItemListPreparer refreshCallback = () -> loadMeldItems();

	AdapterView.OnItemClickListener itemClickListener = (parent, view, position, id) -> onMeldItemClick(parent, view, position, id);

	/**
	 * 加载副露区信息
	 */
	private void loadMeldItems() {
		// Row ids encode each row's role: 0 is the title and items take 1 upward, which
		// onMeldItemClick relies on.
		mItemList.clear();
		String title = getIntent().getStringExtra("meldTitle");
		if (title == null) title = "副露区详情";
		ArrayList<String> items = getIntent().getStringArrayListExtra("meldItems");
		if (items == null) items = new ArrayList<>();

		mItemList.add(new CommandItem(0, title));
		for (int i = 0; i < items.size(); i++) {
			mItemList.add(new CommandItem(i + 1, items.get(i)));
		}
	}

	/**
	 * 点击副露区项目
	 */
	private void onMeldItemClick(AdapterView parent, View view, int position, long id) {
		CommandItem item = (CommandItem) mItemList.get(position);
		// The extras are reread rather than the rows, e.g. title X with items a and b is spoken as
		// X，a，b.
		if (item.cmdStrId == 0) {
			// 标题项，播报整个副露区信息
			String title = getIntent().getStringExtra("meldTitle");
			ArrayList<String> items = getIntent().getStringArrayListExtra("meldItems");
			StringBuilder sb = new StringBuilder();
			sb.append(title != null ? title : "副露区详情");
			if (items != null) {
				for (String s : items) {
					sb.append("，").append(s);
				}
			}
			GameConnection.getInstance().speakReward(sb.toString());
		} else {
			GameConnection.getInstance().speakReward(item.cmdStr);
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LevelInfo levelInfo = new LevelInfo(null, itemClickListener,
				refreshCallback, refreshCallback);
		levelInfo.setStrings("副露区详情", "副露区详情");
		notifyNewLevelEnter(this, levelInfo);
	}
}

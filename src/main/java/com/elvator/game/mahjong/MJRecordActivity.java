/*
 * Lists the discard records from the "records" Intent extra, one row each with ids from 0; without
 * the extra the list stays empty. No click listener is given, and back finishes the activity.
 */
package com.elvator.game.mahjong;

import android.os.Bundle;

import com.elvator.common.CommandItem;
import com.elvator.game.GameListTouchFormActivity;

import java.util.ArrayList;

/**
 * 出牌信息Activity，显示游戏中的出牌记录
 */
public class MJRecordActivity extends GameListTouchFormActivity {

	private ArrayList<String> records = new ArrayList<>();

	ItemListPreparer refreshCallback = () -> loadRecords();

	/**
	 * 加载出牌记录列表
	 */
	private void loadRecords() {
		mItemList.clear();
		for (int i = 0; i < records.size(); i++) {
			mItemList.add(new CommandItem(i, records.get(i)));
		}
	}

	@Override
	public void onBackPressed() {
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The empty default is replaced only when the extra exists, so loadRecords never sees
		// null.
		ArrayList<String> intentRecords = getIntent().getStringArrayListExtra("records");
		if (intentRecords != null) {
			records = intentRecords;
		}
		LevelInfo levelInfo = new LevelInfo(null, null, refreshCallback, refreshCallback);
		levelInfo.setStrings("出牌信息", "出牌信息");
		notifyNewLevelEnter(this, levelInfo);
	}
}

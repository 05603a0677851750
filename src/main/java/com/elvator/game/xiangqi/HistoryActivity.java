/*
 * Shows every recorded move name from ChessBoardView.moveNames as a list item whose id is its
 * index, in recorded order.
 */
package com.elvator.game.xiangqi;

import android.os.Bundle;

import com.elvator.common.CommandItem;
import com.elvator.common.ListTouchFormActivity;

public class HistoryActivity extends ListTouchFormActivity {
	
	/**
	 * Clears the list before refilling it, so repeated rebuilds never duplicate entries; the same
	 * preparer serves both LevelInfo slots.
	 */
	ItemListPreparer itemListPreparer = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();

			for (int i = 0; i < ChessBoardView.moveNames.size(); i++) {
				mItemList.add(new CommandItem(i, ChessBoardView.moveNames
						.get(i)));
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		LevelInfo selfLevel = new LevelInfo(null, null, itemListPreparer, itemListPreparer);
		selfLevel.setStrings("历史记录列表界面", "历史记录列表界面， 该界面是一个列表界面，每一项为一个历史着棋记录，选中，获取历史着棋信息");
		
		notifyNewLevelEnter(this, selfLevel);
	}
}

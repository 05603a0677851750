/*
 * Shows a ranking list as one read-only menu level whose rows are rebuilt from GameConnection's
 * rank entries each time the preparer runs. For rooms that are not anonymous, two extra rows with
 * the player's own figures follow the ranked rows.
 */
package com.elvator.game;

import android.os.Bundle;

import com.elvator.common.AppContextHolder;

import app.qualavik.DisabledExchangeItem;

import app.game.GameConnection;
import app.game.GameController;

/**
 * 排行榜界面
 */
public class RankListActivity extends GameListTouchFormActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		AppContextHolder.log("Util_", "=========rank list onCreate!====");
		
		LevelInfo rankListLevel = new LevelInfo(null, null, rankListUpdater, rankListUpdater);
		rankListLevel.setStrings(getString(R.string.ranklist_w), getString(R.string.ranklist_w)+",此界面列出前十名用户信息，选中察看");
		notifyNewLevelEnter(this, rankListLevel);
	}
	
	ItemListPreparer rankListUpdater = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			
			mItemList.clear();
			
			int keys_count = GameConnection.getInstance().rankEntries.size();
			AppContextHolder.log("rankList", "length");
			// The unit suffix is chosen once per rebuild from the rank type and the controller's
			// coin setting, then appended to every value shown below.
			String unit = GameConnection.getInstance().rankType.getUnitName(GameController.getInstance().isUseCoins());
			
			for(int i=0 ; i<keys_count ; i++) {
				// Ids and labels start at 1, so entry 0 becomes "第1名"; each entry map supplies the
				// "name" and "coin" values.
				DisabledExchangeItem ei = new DisabledExchangeItem(i+1, "第"+(i+1)+"名:"+GameConnection.getInstance().rankEntries.get(i).get("name"), 
						GameConnection.getInstance().rankEntries.get(i).get("coin") + unit);
				mItemList.add(ei);
			}
			
			// Rows with ids 11 and 12 come after the ranked rows: the first shows pageIndex with
			// the unit, the second shows pageCount as the place.
			if (!GameConnection.getInstance().getCurrentRoom().isAnonymous()) {
				DisabledExchangeItem ei = new DisabledExchangeItem(11, "我当前的信息", GameConnection.getInstance().pageIndex + unit);
				mItemList.add(ei);
				DisabledExchangeItem ei2 = new DisabledExchangeItem(12, "我当前的排名", "第" + GameConnection.getInstance().pageCount + "名");
				mItemList.add(ei2);
			}
		}	

	};
	
	@Override
	protected void onDestroy() {
		
		AppContextHolder.log("Util_", "=========rank list onDestroy!====");
		
		super.onDestroy();
	}
	

	
}

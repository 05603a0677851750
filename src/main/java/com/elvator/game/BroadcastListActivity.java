package com.elvator.game;

import android.os.Bundle;

import com.elvator.game.DTO.BroadcastMessage;

import app.game.GameConnection;
import app.qualavik.DisabledExchangeItem;

import net.renvatec.Packet;

/**
 * 广播消息界面：列出收到的广播，打开即视为已读。
 */
public class BroadcastListActivity extends GameListTouchFormActivity {

	ItemListPreparer broadcastListBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			int i = 0;
			for (BroadcastMessage bm : GameConnection.getInstance().broadcasts) {
				String from = bm.getType() == BroadcastMessage.BroadType.SysBroad ? "系统公告" : bm.getName();
				mItemList.add(new DisabledExchangeItem(i++, from, bm.getText()));
			}
		}
	};

	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);
		if (packet.cmdId == -2) {
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					broadcastListBuilder.doSomethingWithItemList();
					mListAdapter.notifyDataSetChanged();
				}
			});
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LevelInfo levelInfo = new LevelInfo(null, null, broadcastListBuilder, broadcastListBuilder);
		levelInfo.setStrings(getString(R.string.broadcast_message),
				getString(R.string.broadcast_message) + "，此界面列出收到的广播消息");
		notifyNewLevelEnter(this, levelInfo);
		GameConnection.getInstance().notifyStateChanged();
	}
}

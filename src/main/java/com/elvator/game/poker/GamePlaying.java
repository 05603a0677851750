package com.elvator.game.poker;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.game.GameListTouchFormActivity;

import app.game.GameConnection;
import app.solnovik.CardRules;
import app.solnovik.DdzTableHandler;

import net.renvatec.Packet;

/**
 * 斗地主牌局界面：开局数据 cmdData（恢复时从 offset 起）为 [座位][张数][牌...]，一张牌为 牌点*4+花色，52、53 为小王、大王。
 */
public class GamePlaying extends GameListTouchFormActivity {
	/** 有玩家逃跑时置位，桌子界面据此播报 */
	public static boolean playerEscaped = false;

	private int mySeat;
	private byte[] hand = new byte[0];

	private static String cardName(byte card) {
		if (card == 52)
			return CardRules.getCardName(14);
		if (card == 53)
			return CardRules.getCardName(15);
		return CardRules.getCardName(card / 4 + 1);
	}

	private String describeCards(byte[] cards, int from, int count) {
		StringBuilder sb = new StringBuilder();
		for (int i = from; i < from + count && i < cards.length; i++) {
			sb.append(cardName(cards[i])).append("、");
		}
		return sb.toString();
	}

	ItemListPreparer itemBuilder = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new CommandItem(0, "我的手牌", hand.length + "张:" + describeCards(hand, 0, hand.length)));
			mItemList.add(new CommandItem(1, "不出"));
			mItemList.add(new CommandItem(2, "托管"));
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			switch (((CommandItem) mItemList.get(position)).cmdStrId) {
			case 1:
				DdzTableHandler.getDdzInstance().sendOutCard(mySeat, null, hand);
				break;
			case 2:
				DdzTableHandler.getDdzInstance().requestTrusteeship();
				break;
			}
		}
	};

	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);
		switch (packet.cmdId) {
		case 107:
			// [int 房间][int 桌子][牌型][座位][张数][牌...]
			if (packet.bodyLength >= 11 && packet.body[9] != mySeat) {
				int count = packet.body[10];
				GameConnection.getInstance().speakMessage("座位" + (packet.body[9] + 1)
						+ (count == 0 ? "不出" : "出" + describeCards(packet.body, 11, count)));
			}
			break;
		case 565:
			GameConnection.getInstance().speakMessage("本局结束");
			setResult(RESULT_OK);
			finish();
			break;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		byte[] data = getIntent().getByteArrayExtra("cmdData");
		int offset = getIntent().getBooleanExtra("recover", false) ? getIntent().getIntExtra("offset", 0) : 0;
		if (data != null && data.length >= offset + 2) {
			mySeat = data[offset];
			int count = Math.min(data[offset + 1], data.length - offset - 2);
			hand = new byte[count];
			System.arraycopy(data, offset + 2, hand, 0, count);
		}
		LevelInfo levelInfo = new LevelInfo(null, itemClickListener, itemBuilder, itemBuilder);
		levelInfo.setStrings("斗地主游戏界面", "斗地主游戏界面，第一项为您的手牌");
		notifyNewLevelEnter(this, levelInfo);
	}
}

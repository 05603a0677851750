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
 * 斗地主牌局界面：开局数据 cmdData（恢复时从 offset 起）为 [座位][张数][牌...][叫分座位]，一张牌为 牌点*4+花色，52、53 为小王、大王。
 * 服务器消息：105 [int 房间][int 桌子][叫分][座位][轮到][地主](地主定后再有 3 张底牌)；
 * 107 [int 房间][int 桌子][牌型][座位][张数][牌...][轮到][剩余张数]，牌型 0 为出牌被拒；639/646 [座位]；565 [胜者][地主][int 分]。
 */
public class GamePlaying extends GameListTouchFormActivity {
	/** 有玩家逃跑时置位，桌子界面据此播报 */
	public static boolean playerEscaped = false;

	private int mySeat;
	private byte[] hand = new byte[0];
	private boolean[] selected = new boolean[0];
	private int turn = -1;
	private int landlord = -1;
	private boolean trustee = false;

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
			if (turn == mySeat && landlord < 0) {
				mItemList.add(new CommandItem(10, "不叫"));
				for (int i = 1; i <= 3; i++)
					mItemList.add(new CommandItem(10 + i, i + "分"));
			}
			if (landlord >= 0) {
				for (int i = 0; i < hand.length; i++)
					mItemList.add(new CommandItem(100 + i, "第" + (i + 1) + "张" + cardName(hand[i]) + (selected[i] ? "(已选)" : "")));
				mItemList.add(new CommandItem(3, "出牌"));
				mItemList.add(new CommandItem(1, "不出"));
			}
			mItemList.add(trustee ? new CommandItem(4, "取消托管") : new CommandItem(2, "托管"));
		}
	};

	AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			int cmd = ((CommandItem) mItemList.get(position)).cmdStrId;
			if (cmd >= 100) {
				selected[cmd - 100] = !selected[cmd - 100];
				refresh();
				return;
			}
			if (cmd >= 10 && cmd <= 13) {
				DdzTableHandler.getDdzInstance().sendPlayerStatus(cmd - 10);
				return;
			}
			switch (cmd) {
			case 1:
				DdzTableHandler.getDdzInstance().sendOutCard(mySeat, null, hand);
				break;
			case 2:
				DdzTableHandler.getDdzInstance().requestTrusteeship();
				break;
			case 3: {
				int count = 0;
				for (boolean b : selected)
					count += b ? 1 : 0;
				byte[] out = new byte[count];
				byte[] left = new byte[hand.length - count];
				for (int i = 0, o = 0, l = 0; i < hand.length; i++) {
					if (selected[i])
						out[o++] = hand[i];
					else
						left[l++] = hand[i];
				}
				if (count > 0)
					DdzTableHandler.getDdzInstance().sendOutCard(mySeat, out, left);
				break;
			}
			case 4:
				DdzTableHandler.getDdzInstance().requestCancelTrusteeship();
				break;
			}
		}
	};

	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);
		byte[] body = packet.body;
		switch (packet.cmdId) {
		case 105:
			if (packet.bodyLength >= 12) {
				String who = body[9] == mySeat ? "您" : "座位" + (body[9] + 1);
				turn = body[10];
				landlord = body[11];
				StringBuilder sb = new StringBuilder(who + (body[8] == 0 ? "不叫" : "叫" + body[8] + "分"));
				if (landlord >= 0) {
					sb.append("，" + (landlord == mySeat ? "您" : "座位" + (landlord + 1)) + "是地主，底牌" + describeCards(body, 12, 3));
					if (landlord == mySeat)
						addCards(body, 12, 3);
				} else if (turn == mySeat)
					sb.append("，请您叫分");
				GameConnection.getInstance().speakMessage(sb.toString());
				refresh();
			}
			break;
		case 107:
			// [int 房间][int 桌子][牌型][座位][张数][牌...][轮到][剩余张数]
			if (packet.bodyLength >= 11) {
				int count = body[10];
				if (body[8] == 0 && count == 0) {
					GameConnection.getInstance().speakMessage("出牌不符合规则，请重新选择");
					break;
				}
				turn = packet.bodyLength > 11 + count ? body[11 + count] : -1;
				String who = body[9] == mySeat ? "您" : "座位" + (body[9] + 1);
				StringBuilder sb = new StringBuilder(who + (count == 0 ? "不出" : "出" + describeCards(body, 11, count)));
				if (body[9] == mySeat)
					removeCards(body, 11, count);
				else if (packet.bodyLength > 12 + count && body[12 + count] <= 2 && body[12 + count] > 0)
					sb.append("，剩" + body[12 + count] + "张");
				if (turn == mySeat)
					sb.append("，轮到您出牌");
				GameConnection.getInstance().speakMessage(sb.toString());
				refresh();
			}
			break;
		case 639:
		case 646:
			if (packet.bodyLength >= 1 && body[0] == mySeat) {
				trustee = packet.cmdId == 639;
				GameConnection.getInstance().speakMessage(trustee ? "已托管" : "已取消托管");
				refresh();
			}
			break;
		case 565:
			if (packet.bodyLength >= 2) {
				boolean landlordWon = body[0] == body[1];
				boolean iWon = body[0] == mySeat || (!landlordWon && mySeat != body[1]);
				GameConnection.getInstance().speakMessage((landlordWon ? "地主胜" : "农民胜") + "，您" + (iWon ? "赢了" : "输了"));
			}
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
			selected = new boolean[count];
			if (!getIntent().getBooleanExtra("recover", false) && data.length > offset + 2 + count)
				turn = data[offset + 2 + count];
		}
		LevelInfo levelInfo = new LevelInfo(null, itemClickListener, itemBuilder, itemBuilder);
		levelInfo.setStrings("斗地主游戏界面", "斗地主游戏界面，第一项为您的手牌");
		notifyNewLevelEnter(this, levelInfo);
		if (turn == mySeat)
			GameConnection.getInstance().speakMessage("请您叫分");
	}

	private void addCards(byte[] cards, int from, int count) {
		byte[] all = new byte[hand.length + count];
		System.arraycopy(hand, 0, all, 0, hand.length);
		System.arraycopy(cards, from, all, hand.length, count);
		hand = all;
		selected = new boolean[hand.length];
	}

	private void removeCards(byte[] cards, int from, int count) {
		byte[] left = new byte[hand.length];
		int l = 0;
		for (byte card : hand) {
			boolean played = false;
			for (int i = from; i < from + count; i++)
				played |= cards[i] == card;
			if (!played)
				left[l++] = card;
		}
		hand = java.util.Arrays.copyOf(left, l);
		selected = new boolean[l];
	}

	private void refresh() {
		itemBuilder.doSomethingWithItemList();
		mListAdapter.notifyDataSetChanged();
	}
}

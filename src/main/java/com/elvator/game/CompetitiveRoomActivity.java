/*
 * Match lobby screen built as a stack of list levels. The top menu offers enter, rankings and
 * personal info, and each item leads either to a server request or to a new level. Server replies
 * arrive through onPacket: command 689 carries the table and seat list after an entry attempt, and
 * 693 carries the player's match statistics, which the personal-info level reads from
 * responseData. Back steps down one level at a time until the top level.
 */
package com.elvator.game;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.elvator.common.CommandItem;
import com.elvator.game.enumerate.RankType;
import com.elvator.game.enumerate.RoomType;

import app.qualavik.DisabledExchangeItem;

import app.game.GameConnection;
import app.game.GameController;

import net.renvatec.ByteUtil;
import net.renvatec.Packet;

public class CompetitiveRoomActivity extends GameListTouchFormActivity implements AdapterView.OnItemClickListener
{
	private GameController gameManager = GameController.getInstance();
	/**
	 * Holds the body of the last 693 reply; personalInfoMenu reads it each time that level's list
	 * is rebuilt.
	 */
	private byte[] responseData;
	
	ItemListPreparer enterMenu = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			mItemList.add(new DisabledExchangeItem(R.string.enter, getString(R.string.enter)));
			mItemList.add(new DisabledExchangeItem(R.string.ranking_list, getString(R.string.ranking_list)));
			mItemList.add(new DisabledExchangeItem(R.string.selfInfo, getString(R.string.selfInfo)));
		}
	};
	
	AdapterView.OnItemClickListener rankClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> arg0, View arg1, int position,
				long arg3) {
			// Relies on rankMenu listing RankType values in declaration order, so the clicked
			// position is the matching type.
			RankType[] types = RankType.values();
			
			GameConnection.getInstance().rankType = types[position];
			gameManager.enterRanking(true, position);
		}
		
	};
	
	ItemListPreparer rankMenu = new ItemListPreparer() {

		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			RankType[] types = RankType.values();
			for(int i = 0; i < types.length; i++)
				mItemList.add(new CommandItem(i, types[i].getRankName(true)));
		}
	};
	
	ItemListPreparer personalInfoMenu = new ItemListPreparer() {
		@Override
		public void doSomethingWithItemList() {
			mItemList.clear();
			// Needs 21 bytes: a result byte at 0 and five 4-byte ints at offsets 1, 5, 9, 13 and
			// 17; a shorter body leaves the list empty.
			if(responseData == null || responseData.length < 21)
				return;
			int gold, total, win, runaway, streak;
			gold = ByteUtil.readIntAt(responseData, 1);
			total = ByteUtil.readIntAt(responseData, 5);
			win = ByteUtil.readIntAt(responseData, 9);
			runaway = ByteUtil.readIntAt(responseData, 13);
			streak = ByteUtil.readIntAt(responseData, 17);
			
			// The display order differs from the read order: streak is shown before win and
			// runaway.
			mItemList.add(new DisabledExchangeItem(0, "金币", String.valueOf(gold)));
			mItemList.add(new DisabledExchangeItem(1, "总游戏盘数", String.valueOf(total)));
			mItemList.add(new DisabledExchangeItem(2, "历史连胜记录", String.valueOf(streak)));
			mItemList.add(new DisabledExchangeItem(3, "胜利盘数", String.valueOf(win)));
			mItemList.add(new DisabledExchangeItem(4, "逃跑盘数", String.valueOf(runaway)));
		}
	};
	
	@Override
	public void onPacket(Packet packet) {
		super.onPacket(packet);
		switch(packet.cmdId) {
		case 689:
			byte res = packet.byteAt(0);
			if(res == 0) {
				if(packet.body == null || packet.bodyLength < 6 || packet.bodyLength > packet.body.length)
					break;
				// The forwarded packet drops the result byte and table id, so its body starts at
				// the seat count; for example, bodyLength 40 gives a 35-byte body.
				int subLength = packet.bodyLength - 5;
				byte[] subBody = new byte[subLength];
				System.arraycopy(packet.body, 5, subBody, 0, subLength);
				Packet np = new Packet(689, subLength, subBody);
				int tableId = packet.intAt(1);
				GameConnection.getInstance().getCurrentRoom().setTableNum(tableId);
				GameController.getInstance().setRoomId(tableId);
				byte size = packet.body[5];
				// Each seat entry is a seat byte, a 4-byte name length, the name bytes, a 4-byte
				// user id and 19 more bytes; for example, a 3-byte name at offset 6 puts the user
				// id at 14 and the next entry at 37.
				int offset = 6;
				
				// 解析座位列表
				for (int i = 0; i < size; i++) {
					if (offset + 5 > packet.bodyLength)
						break;
					byte seatIndex = packet.body[offset];
					offset ++;
					int nameLength = ByteUtil.readIntAt(packet.body, offset);
					offset += 4;
					
					// Ensures the name and the user id after it both fit in the body; a negative
					// or oversized length stops parsing.
					if (nameLength < 0 || nameLength > packet.bodyLength - offset - 4)
						break;
					offset += nameLength;
					
					int userId = ByteUtil.readIntAt(packet.body, offset);
					offset += 4;
					
					if (userId == GameConnection.getInstance().getCurrentRoom().getPlayerId()) {
						GameConnection.getInstance().getCurrentRoom().setSeatNum(seatIndex);
						// For the player's own entry, the byte 17 past the user id is read as the
						// ready flag (1 means ready), and parsing stops after that entry.
						offset += 17;
						if (offset < packet.bodyLength) {
							byte ready = packet.body[offset];
							GameConnection.getInstance().getCurrentRoom().setReady(ready == 1);
						}
						break;
					}
					
					offset += 19;
				}
				
				// Runs even when seat parsing stopped early, so on a successful reply the
				// controller gets the trimmed packet.
				GameController.getInstance().onCommand(this, np);
			} else if(res == -1)
				GameConnection.getInstance().speakTip("进入比赛失败，您的金币不足");
			else if(res == 2)
				GameConnection.getInstance().speakTip("您没有报名本次比赛，下次记得报名哦！");
			else
				GameConnection.getInstance().speakTip("比赛还未开始或已结束！");
			break;
		case 693:
			responseData = packet.body;
			// The body is stored before the result check, so a failed reply still replaces earlier
			// data.
			if(packet.byteAt(0) == 0) {
				LevelInfo levelInfo = new LevelInfo(null, null, personalInfoMenu, personalInfoMenu);
				levelInfo.setStrings("个人信息界面", "个人信息界面");
				this.notifyNewLevelEnter(this, levelInfo);
			} else
				GameConnection.getInstance().speakTip("比赛还未开始或已结束！");
			break;
		}
	}

    @Override
    public void onBackPressed() 
    {
    	// Above level 1, back returns to the previous level; at level 1 the inherited back
    	// handling runs.
    	if(mCurrentLevel > 1)
    		notifyBackToPreviousLevel(this);
    	else
    		super.onBackPressed();
    }

	@Override protected void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        GameController.getInstance().setUseCoins(true);
        
        LevelInfo levelInfo = new LevelInfo(null, this, enterMenu, enterMenu);
        levelInfo.setStrings("比赛主界面", "比赛主界面");

		this.notifyNewLevelEnter(this, levelInfo);
    }

	@Override
	public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
		int nameId = ((CommandItem)mItemList.get(position)).cmdStrId;
		if(nameId == R.string.enter) {
			// The room type and the seat index are both set to MATCH_ROOM's ordinal plus one
			// before the match request is sent.
			GameConnection.getInstance().getCurrentRoom().setRoomType((RoomType.MATCH_ROOM).ordinal() + 1);
			GameController.getInstance().setSeatIndex(((RoomType.MATCH_ROOM).ordinal() + 1));
			gameManager.enterMatch();
		} else if(nameId == R.string.ranking_list) {
			LevelInfo levelInfo = new LevelInfo(null, rankClickListener, rankMenu, rankMenu);
			levelInfo.setStrings("排行榜选择界面", "排行榜选择界面");
			
			this.notifyNewLevelEnter(this, levelInfo);
		} else if(nameId == R.string.selfInfo) {
			gameManager.queryMatchInfo();
		}
	}
}

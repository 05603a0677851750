/*
 * Room tiers, each with a display name, a fee factor and per-game minimum stakes. getRoomTypeById
 * maps ids 1..6 to the first six constants by ordinal, and room numbers to PERMANENT_ROOM or
 * TEMPORARY_ROOM. getMinMoney picks the stake column for a GameType, and minEnterMoney multiplies
 * that stake into an entry threshold.
 */
package com.elvator.game.enumerate;

import app.game.GameConnection;

public enum RoomType {

	LOW_COIN_ROOM("新手房间", 0.8f, 100, 20, 100, 100), 
	MIDDLE_COIN_ROOM("初级房间", 0.8f, 200, 50, 200, 200), 
	HIGH_COIN_ROOM("高级房间", 0.8f, 500, 100, 500, 500), 
	ANONYMOUS_ROOM("匿名房间", 1.0f , 0, 0, 0, 0),
	VIP_COIN_ROOM("高级会员房间", 0.9f , 500, 100, 500, 500), 
	MATCH_ROOM("比赛房间", 0.8f , 200, 50, 200, 200), 
	PERMANENT_ROOM  ("VIP永久房间", 0.9f, 200, 50, 200, 200),
	TEMPORARY_ROOM    ("临时房间", 0.8f, 200, 50, 200, 200);
	
	/**
	 * 临时房间号的起点，以此判断是否是临时房间号。
	 */
	public static final int START_TEMP_ROOM_NUMBER = 50000;

	public static RoomType getRoomTypeById(int id) {
		// Ids 1..6 index values() directly, so the first six constants must keep their order; for
		// example, id 5 gives VIP_COIN_ROOM. Ids 101..49999 give PERMANENT_ROOM, while 0, 7..100,
		// negatives and 50000 upward all give TEMPORARY_ROOM.
		if(id >= 1 && id <= 6) {
			return values()[id-1];
		}
		
		if(id > 100 && id < START_TEMP_ROOM_NUMBER) {
			return PERMANENT_ROOM;
		} else {
			return TEMPORARY_ROOM;
		}
	}

	private String name;
	/**
	 * Fee factor between 0.8 and 1.0. ANONYMOUS_ROOM uses 1.0 and has all stakes at zero.
	 */
	private float poundage;

	private int ddzMinMoney;
	private int zjhMinMoney;
	private int xqMinMoney;

	private int mjMinMoney;

	RoomType(String name, float poundage, int ddzMinMoney, int zjhMinMoney, int xqMinMoney, int mjMinMoney) {
		this.name = name;
		this.poundage = poundage;

		this.ddzMinMoney = ddzMinMoney;
		this.zjhMinMoney = zjhMinMoney;
		this.xqMinMoney = xqMinMoney;
		this.mjMinMoney = mjMinMoney;
	}

	/**
	 * ZJH and XQ have their own columns and any mahjong game uses mjMinMoney. Everything else,
	 * meaning the two FDZ types, uses ddzMinMoney.
	 */
	public int getMinMoney(GameType gameType) {
		if (gameType == GameType.ZJH) {
			return zjhMinMoney;
		} else if (gameType == GameType.XQ) {
			return xqMinMoney;
		} else if (gameType.isMahjong()) {
			return mjMinMoney;
		} else {
			return ddzMinMoney;
		}
	}

	public String getName() {
		// For permanent and temporary rooms, the name is prefixed with the getRoomType() value of
		// GameConnection's current room.
		if(this == PERMANENT_ROOM || this == TEMPORARY_ROOM)
			return GameConnection.getInstance().getCurrentRoom().getRoomType() + "号" + name;
		return name;
	}

	public float getPoundage() {
		return poundage;
	}

	public String getUnit() {
		if (this == MATCH_ROOM) {
			return "金币";
		} else {
			return "星辰豆";
		}
	}

	/**
	 * The entry threshold is 20 times the ZJH stake and 4 times the other stakes. HIGH_COIN_ROOM
	 * needs 100 * 20 = 2000 for ZJH and 500 * 4 = 2000 for FDZ.
	 */
	public int minEnterMoney(GameType gameType) {
		if (gameType == GameType.ZJH) {
			return zjhMinMoney * 20;
		} else if (gameType == GameType.XQ) {
			return xqMinMoney * 4;
		} else if (gameType.isMahjong()) {
			return mjMinMoney * 4;
		} else {
			return ddzMinMoney * 4;
		}
	}
}

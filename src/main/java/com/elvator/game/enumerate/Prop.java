/*
 * Purchasable props, each with a byte id, display name, price and description shown to players.
 */
package com.elvator.game.enumerate;

public enum Prop {
	
	/**
	 * 喇叭
	 */
	LOUD_SPEAKER((byte)7, "喇叭", 50, "向游戏中的所有玩家发送一条消息"),
	
	/**
	 * 两小时双倍
	 */
	TWO_HOURS_DOUBLE_COIN((byte)8, "双倍卡", 1500, "两小时内每一局游戏胜利将获得额外50星辰豆的奖励"),

	/**
	 * 清除逃跑记录
	 */
	CLEAR_RUNAWAY_RECORD((byte)9, "洗逃跑卡", 500, "清除逃跑记录"),
	
	/**
	 * 一个月VIP
	 */
	VIP_PER_MONTH((byte)10, "VIP月卡", 1500, "会员时间延长一个月");
	
	
	/**
	 * Compares type against each byte id (7 to 10) after widening. It returns only the matching
	 * description, or null when no prop has that id.
	 */
	public static String getDestByType(int type) {
		Prop[] props = Prop.values();
		for (int i = 0; i < props.length; i++) {
			if (props[i].getId() == type) {
				return props[i].getDes();
			}
		}
		return null;
	}

	private byte id;
	private String name;
	private int price;
	private String des;
	Prop(byte id, String name, int price, String des) {
		this.id = id;
		this.name = name;
		this.price = price;
		this.des = des;
	}
	
	public String getDes() {
		return des;
	}
	
	public byte getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getPrice() {
		return price;
	}
}

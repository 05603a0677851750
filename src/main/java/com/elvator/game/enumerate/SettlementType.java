/*
 * Kinds of balance change, such as prop purchases, game results, system grants, recharges and
 * match bonuses. Each constant carries only a display description returned by getDes.
 */
package com.elvator.game.enumerate;

public enum SettlementType {
	/**
	 * 购买道具
	 */
	BUY_PROP("购买道具"),
	PROP_REWARD("双倍卡道具额外奖励"),
	/**
	 * 游戏失败
	 */
	GAME_LOSS("游戏失败"),
	/**
	 * 游戏胜利
	 */
	GAME_WIN("游戏胜利"),
	/**
	 * 游戏和
	 */
	GAME_DRAWN("和局"),
	/**
	 * 逃跑
	 */
	GAME_RUNAWAY("逃跑"),
	/**
	 * 系统发放
	 */
	SYSTEM_PROVIDE("系统发放"),
	/**
	 * 系统奖励
	 */
	SYSTEM_REWARD("系统奖励"),
	/**
	 * 充值
	 */
	RECHARGE("充值"),
	/**
	 * 比赛奖励
	 */
	COMPETITIVEBONUS("比赛奖励");
	
	
	private String des;
	SettlementType(String des) {
		this.des = des;
	}
	public String getDes() {
		return des;
	}
}

/*
 * Rewards for online time, login streaks and first special hands, each with a numeric type, a
 * payout amount and a label. getRewardByType scans values() for the constant whose type matches.
 */
package com.elvator.game.enumerate;

public enum Reward {
	
	/**
	 * Type numbers run from 12 to 27 in declaration order. They are matched by value, not by
	 * ordinal.
	 */
	HALF_HOUR_REWARD(12, 50, "连续在线半小时奖励"),
	
	AN_HOUR_REWARD(13, 100, "连续在线1小时奖励"),
	
	TWO_HOUR_REWARD(14, 300, "连续在线两小时奖励"),
	
	TWO_DAY_REWARD(15, 200, "连续登录两天奖励"),
	
	FIVE_DAY_REWARD(16, 500, "连续登录五天奖励"),
	
	TEN_DAY_REWARD(17, 800, "连续登录十天奖励"),
	
	THIRTY_DAY_REWARD(18, 2000, "连续登录三十天奖励"),
	
	FIRST_WANGZHA_REWARD(19, 500, "斗地主第一次王炸奖励"),
	
	FIRST_ZHADAN_REWARD(20, 200, "斗地主第一次炸弹奖励"),
	
	FIRST_FEIJI_REWARD(21, 100, "斗地主第一次飞机奖励"),
	
	FIRST_LIANDUI_REWARD(22, 50, "斗地主第一次连对奖励"),
	
	FIRST_SHUNZI_REWARD(23, 10, "斗地主第一次顺子奖励"),
	
	FIRST_BAOZI_REWARD(24, 500, "炸金花第一次豹子奖励"),
	
	FIRST_TONGHUASHUN_REWARD(25, 200, "炸金花第一次同花顺奖励"),
	
	FIRST_TONGHUA_REWARD(26, 100, "炸金花第一次同花奖励"),
	
	FIRST_SHUNZI_REWARD2(27, 50, "炸金花第一次顺子奖励");
	
	/**
	 * Returns null for any type outside 12..27, so callers must handle a missing reward.
	 */
	public static Reward getRewardByType(int type) {
		Reward[] rewards = Reward.values();
		for (int i = 0; i < rewards.length; i++) {
			if (rewards[i].type == type) {
				return rewards[i];
			}
		}
		return null;
	}

	private int type;
	private int money;
	private String name;
	
	private Reward(int type, int money, String name) {
		this.type = type;
		this.money = money;
		this.name = name;
	}
	
	/**
	 * Payout amount for the reward, for example 2000 for THIRTY_DAY_REWARD.
	 */
	public int getMoney(){
		return money;
	}
	
	public String getName() {
		return name;
	}
	
	public int getType(){
		return type;
	}
}

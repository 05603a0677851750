/*
 * Leaderboard kinds with display titles. The money board switches its title and unit when isGold
 * is true; the other boards ignore the flag.
 */
package com.elvator.game.enumerate;

public enum RankType {

	MONEY("星辰豆排行榜"), WINNINGSTREAK("连胜记录排行榜"), WINCOUNT("胜利排行榜"), TOTALCOUNT("总局数排行榜");
	private final String rankName;

	private RankType(String rankName) {
		this.rankName = rankName;
	}

	/**
	 * Same as getRankName(false), so it always returns the stored title.
	 */
	public String getRankName() {
		return getRankName(false);
	}

	public String getUnitName(boolean isGold) {
		if (this == RankType.MONEY) {
			return isGold ? "金币" : "星辰豆";
		} else {
			// All boards other than MONEY share this one unit, whatever isGold is.
			return "局";
		}
	}

	public String getRankName(boolean isGold) {
		if (isGold && this == RankType.MONEY) {
			return "金币排行榜";
		}
		return rankName;
	}

}

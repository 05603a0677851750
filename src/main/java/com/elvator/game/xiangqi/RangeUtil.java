package com.elvator.game.xiangqi;

public class RangeUtil {

	/** The value held within min..max. */
	public static int clamp(int min, int value, int max) {
		return Math.max(min, Math.min(value, max));
	}
}

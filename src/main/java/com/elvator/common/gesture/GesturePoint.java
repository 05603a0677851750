package com.elvator.common.gesture;

public class GesturePoint {
	public final float x;
	public final float y;
	public final long timestamp;

	public GesturePoint(float x, float y, long timestamp) {
		this.x = x;
		this.y = y;
		this.timestamp = timestamp;
	}
}

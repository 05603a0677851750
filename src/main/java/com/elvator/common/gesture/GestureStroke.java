package com.elvator.common.gesture;

import java.util.ArrayList;
import java.util.List;

/**
 * One finger path, its points in the order they were drawn.
 */
public class GestureStroke {
	public final List<GesturePoint> points;

	public GestureStroke(ArrayList<GesturePoint> points) {
		this.points = new ArrayList<GesturePoint>(points);
	}

	public float getLength() {
		float length = 0;
		for (int i = 1; i < points.size(); i++) {
			length += (float) Math.hypot(points.get(i).x - points.get(i - 1).x, points.get(i).y - points.get(i - 1).y);
		}
		return length;
	}
}

package com.elvator.common.gesture;

import java.util.ArrayList;

public class Gesture {
	private final ArrayList<GestureStroke> strokes = new ArrayList<GestureStroke>();

	public void addStroke(GestureStroke stroke) {
		strokes.add(stroke);
	}

	public ArrayList<GestureStroke> getStrokes() {
		return strokes;
	}
}

package com.elvator.common.gesture;

/**
 * A library entry and how well a gesture matches it (higher is closer).
 */
public class Prediction {
	public final String name;
	public double score;

	Prediction(String name, double score) {
		this.name = name;
		this.score = score;
	}

	@Override
	public String toString() {
		return name;
	}
}

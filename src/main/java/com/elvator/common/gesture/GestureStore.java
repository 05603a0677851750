package com.elvator.common.gesture;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A library of named gestures in the android.gesture file format (version 1: entries of name and
 * gestures, each gesture strokes of x, y, time points). A gesture is matched by its first stroke,
 * in drawing order: both paths are resampled to the same number of points, moved to their
 * centroid and scaled to unit size, and the score is 1 / the mean distance between the points.
 * The direction of a swipe therefore counts (left and right are different gestures).
 */
public class GestureStore {
	private static final int SAMPLES = 16;

	private final List<String> names = new ArrayList<String>();
	private final List<float[]> samples = new ArrayList<float[]>();
	private int sequenceType;
	private int orientationStyle;

	public void setSequenceType(int type) {
		sequenceType = type;
	}

	public int getSequenceType() {
		return sequenceType;
	}

	public void setOrientationStyle(int style) {
		orientationStyle = style;
	}

	public int getOrientationStyle() {
		return orientationStyle;
	}

	public void load(InputStream stream, boolean closeStream) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(stream));
		try {
			short version = in.readShort();
			if (version != 1) {
				throw new IOException("Unknown gesture library version " + version);
			}
			names.clear();
			samples.clear();
			int entryCount = in.readInt();
			for (int i = 0; i < entryCount; i++) {
				String name = in.readUTF();
				int gestureCount = in.readInt();
				for (int j = 0; j < gestureCount; j++) {
					in.readLong(); // gesture id
					Gesture gesture = new Gesture();
					int strokeCount = in.readInt();
					for (int k = 0; k < strokeCount; k++) {
						int pointCount = in.readInt();
						ArrayList<GesturePoint> points = new ArrayList<GesturePoint>(pointCount);
						for (int p = 0; p < pointCount; p++) {
							points.add(new GesturePoint(in.readFloat(), in.readFloat(), in.readLong()));
						}
						gesture.addStroke(new GestureStroke(points));
					}
					float[] sample = sample(gesture);
					if (sample != null) {
						names.add(name);
						samples.add(sample);
					}
				}
			}
		} finally {
			if (closeStream) {
				in.close();
			}
		}
	}

	/**
	 * The entries by score, best first, one prediction per name.
	 */
	public ArrayList<Prediction> recognize(Gesture gesture) {
		ArrayList<Prediction> predictions = new ArrayList<Prediction>();
		float[] probe = sample(gesture);
		if (probe == null) {
			return predictions;
		}
		for (int i = 0; i < samples.size(); i++) {
			float[] sample = samples.get(i);
			double sum = 0;
			for (int p = 0; p < SAMPLES; p++) {
				sum += Math.hypot(probe[2 * p] - sample[2 * p], probe[2 * p + 1] - sample[2 * p + 1]);
			}
			double distance = sum / SAMPLES;
			double score = distance == 0 ? Double.MAX_VALUE : 1 / distance;
			Prediction existing = null;
			for (Prediction prediction : predictions) {
				if (prediction.name.equals(names.get(i))) {
					existing = prediction;
				}
			}
			if (existing == null) {
				predictions.add(new Prediction(names.get(i), score));
			} else if (score > existing.score) {
				existing.score = score;
			}
		}
		Collections.sort(predictions, new Comparator<Prediction>() {
			@Override
			public int compare(Prediction a, Prediction b) {
				return Double.compare(b.score, a.score);
			}
		});
		return predictions;
	}

	/**
	 * The first stroke as SAMPLES points evenly spaced along its path, centred and scaled so that
	 * the larger side is 1; null for a stroke without length.
	 */
	private static float[] sample(Gesture gesture) {
		if (gesture.getStrokes().isEmpty()) {
			return null;
		}
		GestureStroke stroke = gesture.getStrokes().get(0);
		float length = stroke.getLength();
		if (length <= 0) {
			return null;
		}
		List<GesturePoint> points = stroke.points;
		float[] out = new float[SAMPLES * 2];
		float step = length / (SAMPLES - 1);
		float walked = 0;
		int segment = 1;
		for (int s = 0; s < SAMPLES; s++) {
			float target = Math.min(step * s, length);
			while (segment < points.size() - 1 && walked + segmentLength(points, segment) < target) {
				walked += segmentLength(points, segment);
				segment++;
			}
			GesturePoint a = points.get(segment - 1);
			GesturePoint b = points.get(Math.min(segment, points.size() - 1));
			float segLength = segmentLength(points, Math.min(segment, points.size() - 1));
			float t = segLength > 0 ? Math.min(1, (target - walked) / segLength) : 0;
			out[2 * s] = a.x + (b.x - a.x) * t;
			out[2 * s + 1] = a.y + (b.y - a.y) * t;
		}
		float cx = 0, cy = 0;
		for (int s = 0; s < SAMPLES; s++) {
			cx += out[2 * s];
			cy += out[2 * s + 1];
		}
		cx /= SAMPLES;
		cy /= SAMPLES;
		float minX = Float.MAX_VALUE, maxX = -Float.MAX_VALUE, minY = Float.MAX_VALUE, maxY = -Float.MAX_VALUE;
		for (int s = 0; s < SAMPLES; s++) {
			minX = Math.min(minX, out[2 * s]);
			maxX = Math.max(maxX, out[2 * s]);
			minY = Math.min(minY, out[2 * s + 1]);
			maxY = Math.max(maxY, out[2 * s + 1]);
		}
		float size = Math.max(maxX - minX, maxY - minY);
		for (int s = 0; s < SAMPLES; s++) {
			out[2 * s] = (out[2 * s] - cx) / size;
			out[2 * s + 1] = (out[2 * s + 1] - cy) / size;
		}
		return out;
	}

	private static float segmentLength(List<GesturePoint> points, int index) {
		if (index <= 0 || index >= points.size()) {
			return 0;
		}
		GesturePoint a = points.get(index - 1);
		GesturePoint b = points.get(index);
		return (float) Math.hypot(b.x - a.x, b.y - a.y);
	}
}

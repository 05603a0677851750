package com.elvator.book;

/**
 * Buffers 16-bit little-endian PCM and changes its tempo without changing its pitch: at a speed
 * other than 1 the input is cut into short segments, taken speed times further apart than they are
 * written, and each joint is crossfaded.
 */
public class PcmBuffer {
	private final int sampleRate;
	private final int channelCount;
	private final int segment;
	private final int overlap;
	private float speed = 1.0f;

	private short[] input = new short[0];
	private int inputFrames;
	private double position;
	private short[] tail;
	private short[] output = new short[0];
	private int outputFrames;

	public PcmBuffer(int sampleRate, int channelCount) {
		this.sampleRate = sampleRate;
		this.channelCount = channelCount;
		this.segment = Math.max(sampleRate / 50, 16);
		this.overlap = segment / 4;
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannelCount() {
		return channelCount;
	}

	public void setSpeed(float speed) {
		this.speed = speed > 0 ? speed : 1.0f;
	}

	public void writeBytes(byte[] data, int len) {
		int frames = len / 2 / channelCount;
		input = ensure(input, (inputFrames + frames) * channelCount);
		for (int i = 0; i < frames * channelCount; i++) {
			input[inputFrames * channelCount + i] = (short) ((data[2 * i] & 0xff) | (data[2 * i + 1] << 8));
		}
		inputFrames += frames;
		process(false);
	}

	/**
	 * Frames ready to be read.
	 */
	public int availableSamples() {
		return outputFrames;
	}

	/**
	 * Reads up to len bytes; returns the bytes read.
	 */
	public int readBytes(byte[] data, int len) {
		int frames = Math.min(len / 2 / channelCount, outputFrames);
		int count = frames * channelCount;
		for (int i = 0; i < count; i++) {
			data[2 * i] = (byte) output[i];
			data[2 * i + 1] = (byte) (output[i] >> 8);
		}
		System.arraycopy(output, count, output, 0, outputFrames * channelCount - count);
		outputFrames -= frames;
		return count * 2;
	}

	/**
	 * Turns everything still held into output, for the end of a stream.
	 */
	public void flush() {
		process(true);
	}

	private void process(boolean end) {
		if (Math.abs(speed - 1.0f) < 0.01f && tail == null) {
			append(input, (int) position, inputFrames - (int) position);
			position = inputFrames;
		} else {
			while (position + segment + overlap <= inputFrames) {
				int start = (int) position;
				int from = 0;
				if (tail != null) {
					short[] fade = new short[overlap * channelCount];
					for (int f = 0; f < overlap; f++) {
						for (int c = 0; c < channelCount; c++) {
							int k = f * channelCount + c;
							fade[k] = (short) ((tail[k] * (overlap - f) + input[(start + f) * channelCount + c] * f) / overlap);
						}
					}
					append(fade, 0, overlap);
					from = overlap;
				}
				append(input, start + from, segment - from);
				tail = new short[overlap * channelCount];
				System.arraycopy(input, (start + segment) * channelCount, tail, 0, tail.length);
				position += segment * speed;
			}
			if (end) {
				if (tail != null) {
					append(tail, 0, overlap);
					position += overlap;
					tail = null;
				}
				int rest = (int) ((inputFrames - Math.min(position, inputFrames)) / speed);
				append(input, Math.min((int) position, inputFrames), Math.min(rest, inputFrames - Math.min((int) position, inputFrames)));
				position = inputFrames;
			}
		}
		int consumed = Math.min((int) position, inputFrames);
		System.arraycopy(input, consumed * channelCount, input, 0, (inputFrames - consumed) * channelCount);
		inputFrames -= consumed;
		position -= consumed;
	}

	private void append(short[] source, int frame, int frames) {
		if (frames <= 0) {
			return;
		}
		output = ensure(output, (outputFrames + frames) * channelCount);
		System.arraycopy(source, frame * channelCount, output, outputFrames * channelCount, frames * channelCount);
		outputFrames += frames;
	}

	private static short[] ensure(short[] array, int size) {
		if (array.length >= size) {
			return array;
		}
		short[] bigger = new short[Math.max(size, array.length * 2)];
		System.arraycopy(array, 0, bigger, 0, array.length);
		return bigger;
	}
}

package com.elvator.book;

/**
 * Buffers 16-bit little-endian PCM and changes its speed without changing its pitch, by
 * overlap-adding Hann-windowed frames taken from the input at the rate multiplier times the output
 * step. Counts are in frames (one sample per channel).
 */
public class PcmBuffer {
	private static final int FRAME = 1024;
	private static final int HOP = FRAME / 2;

	private final int sampleRate;
	private final int channels;
	private final float[] window = new float[FRAME];
	private float rate = 1.0f;
	private short[] input = new short[0];
	private int inputFrames;
	private double readPos;
	private float[] overlap;
	private short[] output = new short[0];
	private int outputFrames;
	private boolean finished;

	public PcmBuffer(int sampleRate, int channels) {
		this.sampleRate = sampleRate;
		this.channels = channels;
		this.overlap = new float[HOP * channels];
		for (int i = 0; i < FRAME; i++) {
			window[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / FRAME));
		}
	}

	public int getSampleRate() {
		return sampleRate;
	}

	public int getChannels() {
		return channels;
	}

	public int getChannelCount() {
		return channels;
	}

	public void setRateMultiplier(float multiplier) {
		rate = multiplier;
	}

	public void setSpeed(float speed) {
		setRateMultiplier(speed);
	}

	public void write(byte[] bytes, int length) {
		int frames = length / 2 / channels;
		input = grow(input, (inputFrames + frames) * channels);
		for (int i = 0; i < frames * channels; i++) {
			input[inputFrames * channels + i] = (short) ((bytes[2 * i] & 0xFF) | (bytes[2 * i + 1] << 8));
		}
		inputFrames += frames;
		finished = false;
		process();
	}

	public void writeBytes(byte[] bytes, int length) {
		write(bytes, length);
	}

	public void putBytes(byte[] bytes, int length) {
		write(bytes, length);
	}

	/** No more input follows: what is still held is released at the current speed. */
	public void finish() {
		finished = true;
		process();
	}

	public void flush() {
		finish();
	}

	public int available() {
		return outputFrames;
	}

	public int availableSamples() {
		return available();
	}

	public int samplesAvailable() {
		return available();
	}

	/** Moves up to length bytes of processed audio into bytes; returns the number of bytes. */
	public int read(byte[] bytes, int length) {
		int frames = Math.min(outputFrames, length / 2 / channels);
		for (int i = 0; i < frames * channels; i++) {
			bytes[2 * i] = (byte) output[i];
			bytes[2 * i + 1] = (byte) (output[i] >> 8);
		}
		System.arraycopy(output, frames * channels, output, 0, (outputFrames - frames) * channels);
		outputFrames -= frames;
		return frames * 2 * channels;
	}

	public int readBytes(byte[] bytes, int length) {
		return read(bytes, length);
	}

	public int receiveBytes(byte[] bytes, int length) {
		return read(bytes, length);
	}

	private void process() {
		if (Math.abs(rate - 1.0f) < 0.001f) {
			// At normal speed the audio passes through unchanged.
			emitOverlap();
			append(input, 0, inputFrames);
			inputFrames = 0;
			readPos = 0;
			return;
		}
		while (readPos + FRAME <= inputFrames || (finished && readPos < inputFrames)) {
			int start = (int) readPos;
			float[] frame = new float[FRAME * channels];
			for (int i = 0; i < FRAME && start + i < inputFrames; i++) {
				for (int c = 0; c < channels; c++) {
					frame[i * channels + c] = input[(start + i) * channels + c] * window[i];
				}
			}
			short[] out = new short[HOP * channels];
			for (int i = 0; i < HOP * channels; i++) {
				out[i] = clip(overlap[i] + frame[i]);
				overlap[i] = frame[HOP * channels + i];
			}
			append(out, 0, HOP);
			readPos += HOP * rate;
		}
		int used = Math.min((int) readPos, inputFrames);
		System.arraycopy(input, used * channels, input, 0, (inputFrames - used) * channels);
		inputFrames -= used;
		readPos -= used;
		if (finished) {
			emitOverlap();
			inputFrames = 0;
			readPos = 0;
		}
	}

	private void emitOverlap() {
		short[] out = new short[HOP * channels];
		boolean any = false;
		for (int i = 0; i < out.length; i++) {
			out[i] = clip(overlap[i]);
			any |= overlap[i] != 0;
			overlap[i] = 0;
		}
		if (any) {
			append(out, 0, HOP);
		}
	}

	private void append(short[] src, int from, int frames) {
		output = grow(output, (outputFrames + frames) * channels);
		System.arraycopy(src, from * channels, output, outputFrames * channels, frames * channels);
		outputFrames += frames;
	}

	private static short[] grow(short[] a, int size) {
		if (a.length >= size) {
			return a;
		}
		short[] b = new short[Math.max(size, a.length * 2)];
		System.arraycopy(a, 0, b, 0, a.length);
		return b;
	}

	private static short clip(float v) {
		return (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, Math.round(v)));
	}
}

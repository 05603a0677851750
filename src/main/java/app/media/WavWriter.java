/*
 * Writes PCM audio as a WAV file. The constructor immediately writes a 44-byte RIFF/fmt/data
 * header to the given stream. write appends raw sample bytes and counts them. updateHeader reopens
 * the file by path and overwrites that header with sizes taken from the count, so it must run
 * after the last write, and filePath must name the file the stream writes to.
 */
package app.media;

import android.media.AudioFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class WavWriter {
	private final FileOutputStream output;
	private final String filePath;
	private final int sampleRate;
	private final int channels;
	private final int encoding;
	private final int bitsPerSample;
	private final int blockAlign;
	private long bytesWritten = 0;

	public WavWriter(String destFile, FileOutputStream fileOutputStream, int sampleRate,
			int channelCount, int encoding) throws IOException {
		this.filePath = destFile;
		this.output = fileOutputStream;
		this.sampleRate = sampleRate;
		this.channels = channelCount;
		this.encoding = encoding;
		// Any encoding other than 16-bit PCM is treated as 8-bit. blockAlign is the number of
		// bytes per frame, so 16-bit stereo gives 2 * 16 / 8 = 4.
		this.bitsPerSample = encoding == AudioFormat.ENCODING_PCM_16BIT ? 16 : 8;
		this.blockAlign = channelCount * bitsPerSample / 8;
		writeHeader(output, sampleRate, channelCount, bitsPerSample, this.blockAlign);
	}

	/**
	 * Uses little-endian byte order, as RIFF requires: 0x12345678 becomes 78 56 34 12.
	 */
	private static byte[] intToBytes(final int value) {
		return new byte[] { (byte) (value & 0xff), (byte) ((value >> 8) & 0xff), (byte) ((value >> 16) & 0xff), (byte) ((value >> 24) & 0xff) };
	}

	private static byte[] shortToBytes(final short s) {
		return new byte[] { (byte) (s & 0xff), (byte) ((s >> 8) & 0xff), };
	}

	private static void writeHeader(FileOutputStream output, int sampleRate, int channels,
			int bitsPerSample, int align) throws IOException {
		output.write(new byte[] { 'R', 'I', 'F', 'F' });
		output.write(intToBytes(align + 36));
		output.write(new byte[] { 'W', 'A', 'V', 'E' });
		output.write(new byte[] { 'f', 'm', 't', ' ' });
		output.write(intToBytes(16)); // 16 for PCM
		output.write(shortToBytes((short) 1)); // AudioFormat, 1 for PCM
		output.write(shortToBytes((short) channels));// Number of channels, 1 for mono, 2 for stereo
		output.write(intToBytes(sampleRate)); // Sample rate
		output.write(intToBytes(sampleRate * align)); // Byte rate, SampleRate*NumberOfChannels*BitsPerSample/8
		output.write(shortToBytes((short) align)); // Block align, NumberOfChannels*BitsPerSample/8
		output.write(shortToBytes((short) bitsPerSample)); // Bits per sample
		output.write(new byte[] { 'd', 'a', 't', 'a' });
		output.write(intToBytes(align));
	}

	public void updateHeader() throws IOException {
		File file = new File(this.filePath);
		RandomAccessFile f = new RandomAccessFile(file, "rw");
		f.seek(0);
		final int amountInBytes = (int) this.bytesWritten;
		// Byte rate is frames per second times bytes per frame, so 16000 Hz 16-bit mono gives
		// 32,000.
		final int byteRate = this.sampleRate * this.blockAlign;
		f.write(new byte[] { 'R', 'I', 'F', 'F' });
		// The RIFF size counts everything after its own field, which is the 36 remaining header
		// bytes plus the data.
		f.write(intToBytes((int) bytesWritten + 36));
		f.write(new byte[] { 'W', 'A', 'V', 'E' });
		f.write(new byte[] { 'f', 'm', 't', ' ' });
		f.write(intToBytes(16)); // 16 for PCM
		f.write((shortToBytes((short) 1))); // AudioFormat, 1 for PCM
		f.write((shortToBytes((short) channels)));// Number of channels, 1 for mono, 2 for stereo
		f.write((intToBytes(sampleRate))); // Sample rate
		f.write((intToBytes(byteRate))); // Byte rate, SampleRate * NumberOfChannels * BitsPerSample / 8
		f.write((shortToBytes((short) blockAlign))); // Block align, NumberOfChannels * BitsPerSample / 8
		f.write((shortToBytes((short) bitsPerSample)));
		f.write(new byte[] { 'd', 'a', 't', 'a' });
		f.write(intToBytes(amountInBytes));
		f.close();
	}

	public void write(byte[] bytes) throws IOException {
		output.write(bytes);
		bytesWritten += bytes.length;
	}
}

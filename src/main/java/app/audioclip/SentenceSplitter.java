/*
 * Splits an audio file into sentences, meaning spans of sound separated by long silences. The
 * constructor opens the file, sets up a decoder and starts a thread. That thread calls
 * readNextSentence until the stream ends, stop is called, or an error clears the results. It then
 * marks the splitter finished and releases the decoder and extractor. Callers query the growing
 * list while decoding continues, and access to the list is synchronized on this object.
 */
package app.audioclip;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import com.elvator.music.bean.Sentence;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.ArrayList;
import java.util.List;

public class SentenceSplitter {
	/**
	 * A decoded buffer counts as sound only when its level is strictly above 40 dB.
	 */
	private float silenceThreshold = 40;
	/**
	 * In microseconds, the unit of extractor sample times. Silence longer than this between two
	 * sounds ends a sentence.
	 */
	private float maxSilenceGap = 400000;

	private List<Sentence> sentences = new ArrayList<Sentence>();
	/**
	 * This is the time of the last sample read, and the next sentence starts there. It is -1 only
	 * before the first read.
	 */
	private long lastSampleTime = -1;
	private final MediaExtractor extractor;
	private MediaCodec decoder;
	private MediaCodec.BufferInfo bufferInfo;
	private MediaFormat format;
	private int channelCount, sampleRate;
	private boolean finished = false, stopped = false;
	private Thread decodeThread = new Thread() {
		public void run() {
			while (!stopped) {
				try {
					if (readNextSentence() == null)
						break;
				} catch (Exception e) {
					e.printStackTrace();
					synchronized (SentenceSplitter.this) {
						sentences.clear();
					}
					break;
				}
			}
			finished = true;
			releaseAll();
		}
	};

	public SentenceSplitter(String audioPath) {
		extractor = new MediaExtractor();
		try {
			extractor.setDataSource(audioPath);
			int audioTrack = AudioMediaUtil.findAudioTrack(extractor);
			format = extractor.getTrackFormat(audioTrack);
			channelCount = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
			sampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
			extractor.selectTrack(audioTrack);
			bufferInfo = new MediaCodec.BufferInfo();
			decoder = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
			decoder.configure(format, null, null, 0);
			decoder.start();
			decodeThread.start();
		} catch (IOException e) {
			e.printStackTrace();
			finished = true;
		}
	}

	private double computeDecibel(ByteBuffer buffer, int bufferSize) {
		buffer.order(ByteOrder.LITTLE_ENDIAN);
		long sumAudio = 0;
		ShortBuffer buf = buffer.asShortBuffer();
		while (buf.hasRemaining()) {
			short sample = buf.get();
			sumAudio += sample * sample;
		}
		// Takes the mean square of the 16-bit little-endian samples in dB, where bufferSize / 2 is
		// the sample count. If every sample is 100, the mean square is 10000 and the level is 40
		// dB, which is not above the threshold, so the buffer is silent. All-zero samples give
		// negative infinity.
		return Math.log10((double) sumAudio / (bufferSize / 2)) * 10;
	}

	/**
	 * Feeds one compressed sample per pass and tests the decoded output available at that moment.
	 * A sentence ends when sound follows silence lasting more than maxSilenceGap, and its end is
	 * the start of that silence.
	 */
	private Sentence readNextSentence() {
		long start = lastSampleTime;
		long silentStart = -1;
		Sentence aSentence;
		boolean isLastSentence = false;
		ByteBuffer[] inputBuffers = decoder.getInputBuffers();
		EXIT: while (!stopped) {
			long position = 0;
			int inputIndex = decoder.dequeueInputBuffer(10 * 1000);
			if (inputIndex < 0) {
				// With no input slot free, only output is drained, which frees the decoder to
				// accept more input.
				isSilentBuffer(inputIndex, 0);
				continue;
			}
			int size = extractor.readSampleData(inputBuffers[inputIndex], 0);
			if (size < 0) {
				isLastSentence = true;
				break;
			}
			position = extractor.getSampleTime();
			lastSampleTime = position;
			if (isSilentBuffer(inputIndex, size)) {
				if (start != -1 && silentStart == -1)
					silentStart = position;
			} else {
				if (start == -1)
					start = position;
				else if (silentStart != -1) {
					// The break skips advance, so the loud sample is read again by the next call,
					// and that call's start is this sample's time.
					if (position - silentStart > maxSilenceGap) {
						break EXIT;
					}
					silentStart = -1;
				}
			}
			extractor.advance();
		}
		aSentence = null;
		if (isLastSentence) {
			// At end of stream the final span is kept only if it lasts over 1,000,000 µs. A stop
			// yields null, which ends the thread.
			if (lastSampleTime - start > 1000000)
				aSentence = new Sentence(start, lastSampleTime);
		} else if (!stopped) {
			aSentence = new Sentence(start, silentStart);
		}
		if (aSentence != null) {
			synchronized (this) {
				sentences.add(aSentence);
			}
		}
		return aSentence;
	}

	private boolean isSilentBuffer(int inputIndex, int size) {
		if (inputIndex >= 0)
			decoder.queueInputBuffer(inputIndex, 0, size, extractor.getSampleTime(), 0);
		int outputIndex = decoder.dequeueOutputBuffer(bufferInfo, 10 * 1000);
		boolean isSilent = true;
		if (outputIndex >= 0) {
			ByteBuffer outputBuffer = decoder.getOutputBuffer(outputIndex);
			double db = computeDecibel(outputBuffer, outputBuffer.remaining());
			if (db > silenceThreshold)
				isSilent = false;
			decoder.releaseOutputBuffer(outputIndex, false);
		}
		return isSilent;
	}

	private void releaseAll() {
		decoder.release();
		extractor.release();
	}

	/**
	 * @param pos 原文件的播放位置，打开声音的播放位置
	 * */
	public synchronized Sentence findSentenceAt(long pos) {
		// The position is in milliseconds, and the sentence times are in microseconds.
		pos *= 1000;
		Sentence lastSentence = null;
		for (int i = 0; i < sentences.size(); i++) {
			Sentence s = sentences.get(i);
			if (s.getStartPos() <= pos && (pos <= s.getEndPos()))
				return s;
			// A position in a gap returns the following sentence. With sentences at 1–3 s and 5–7
			// s, pos 4000 returns the second.
			if (s.getStartPos() > pos) {
				if (lastSentence == null || lastSentence.getEndPos() < pos)
					return s;
			}
			lastSentence = s;
		}
		// Past every sentence, the last one is returned only once decoding has finished, because
		// later sentences may still be added.
		if (finished)
			return lastSentence;
		return null;
	}

	public synchronized Sentence getAdjacentSentence(Sentence s, boolean next) {
		// A sentence that is not in the list gives index -1, so asking for the next one returns
		// the first sentence.
		int index = sentences.indexOf(s) + (next ? 1 : -1);
		if (index >= 0 && index < sentences.size())
			return sentences.get(index);
		return null;
	}

	public boolean isFinished() {
		return finished;
	}

	/**
	 * Only sets the flag. The decode thread sees it on its next pass and then releases the decoder
	 * and extractor itself.
	 */
	public void stop() {
		stopped = true;
	}
}

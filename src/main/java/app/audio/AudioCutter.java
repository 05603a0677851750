/*
 * Copies the compressed samples of a file's first audio track between two times into a new file,
 * and reads that track's duration. Both public methods open the source with MediaExtractor and
 * pick the track through findAudioTrack. cutAudio writes the sample bytes back to back as the
 * extractor returns them.
 */
package app.audio;

import android.annotation.TargetApi;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Build;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class AudioCutter {
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static boolean cutAudio(String srcPath, String desPath, int startTimeInMillis, int endTimeInMillis) {
		MediaExtractor extractor = null;
		OutputStream oStream = null;
		try {
			extractor = new MediaExtractor();
			extractor.setDataSource(srcPath);
			// -1 means there is no audio track, so the method returns false before the output file
			// is created.
			int audioIndex = findAudioTrack(extractor);
			if (audioIndex >= 0) {
				extractor.selectTrack(audioIndex);
				oStream = new BufferedOutputStream(new FileOutputStream(desPath), 204800);

				long endTime = endTimeInMillis * 1000L;
				// Seeking to the previous sync sample means the output can begin somewhat before
				// startTimeInMillis.
				extractor.seekTo(startTimeInMillis * 1000L, MediaExtractor.SEEK_TO_PREVIOUS_SYNC);
				while (true) {
					ByteBuffer buffer = ByteBuffer.allocate(204800);
					int sampleSize = extractor.readSampleData(buffer, 0);
					long currentTime = extractor.getSampleTime();
					// Samples up to just under one second past the end are still written. With
					// endTimeInMillis 5000, endTime is 5,000,000 µs: a sample at 5,900,000 is
					// kept, and one at 6,000,000 stops the loop.
					if (currentTime > endTime) {
						if (currentTime - endTime >= 1000000) {
							break;
						}
					}
					// A non-positive size means the extractor has no more samples, so the cut also
					// ends at the end of the source.
					if (sampleSize > 0) {
						byte[] dst = new byte[sampleSize];
						buffer.get(dst, 0, sampleSize);
						oStream.write(dst);
						extractor.advance();
					} else {
						break;
					}
				}

			} else {
				return false;
			}
			return true;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (extractor != null) {
				extractor.release();
			}
			if (oStream != null) {
				try {
					oStream.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	static public int findAudioTrack(MediaExtractor mediaExtractor) {
		// Returns the index of the first track whose MIME type starts with "audio", or -1 if there
		// is none.
		for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
			MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
			String mediaMime = mediaFormat.getString(MediaFormat.KEY_MIME);
			if (mediaMime.startsWith("audio")) {
				return i;
			}
		}
		return -1;
	}

	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public static long getAudioDuration(String srcPath) {
		// The result is the track's KEY_DURATION in microseconds. It stays 0 when there is no
		// audio track or the source can't be opened.
		long duration = 0;

		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(srcPath);
			int index = findAudioTrack(extractor);
			if (index >= 0) {
				MediaFormat format = extractor.getTrackFormat(index);
				duration = format.getLong(MediaFormat.KEY_DURATION);
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			extractor.release();
		}

		return duration;
	}
}

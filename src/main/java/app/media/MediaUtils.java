/*
 * Reads media metadata with MediaExtractor and turns it into display text. getDurationMs opens a
 * file and finds its first audio track through findAudioTrack. It converts that track's duration
 * to milliseconds, which formatFileDuration splits into hours, minutes and seconds in the same way
 * as formatDurationMs. scanMediaFile separately broadcasts a scan request so the system media
 * index picks up a file.
 */
package app.media;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.File;
import java.io.IOException;

public class MediaUtils {
	@TargetApi(16)
	public static int findAudioTrack(MediaExtractor extractor) {
		// Returns the index of the first track whose MIME type starts with "audio", or -1 when
		// there is none, so callers must check for a negative index.
		for (int i = 0; i < extractor.getTrackCount(); i++) {
			String mime = extractor.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
			if (mime.startsWith("audio")) {
				return i;
			}
		}
		return -1;
	}

	@TargetApi(16)
	public static long getDurationMs(String filePath) {
		long duration = 0;
		MediaExtractor extractor = new MediaExtractor();
		try {
			extractor.setDataSource(filePath);
			int trackIndex = findAudioTrack(extractor);
			if (trackIndex >= 0) {
				MediaFormat mf = extractor.getTrackFormat(trackIndex);
				// KEY_DURATION is in microseconds, so dividing by 1000 gives milliseconds:
				// 185,000,000 µs becomes 185,000 ms. The duration stays 0 when the file cannot be
				// opened or has no audio track.
				duration = mf.getLong(MediaFormat.KEY_DURATION) / 1000;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			extractor.release();
		}
		return duration;
	}

	public static String formatDurationMs(long duration) {
        StringBuilder sb = new StringBuilder();
        // Splits the value by successive subtraction: 3,723,000 ms gives hour 1, leaves 123,000
        // for minute 2, then leaves 3000 for second 3. The hour is left out when it is zero.
        long hour = duration / (60 * 60 * 1000);
        if (hour > 0) {
            sb.append(hour);
            sb.append("");
        }
        duration -= hour * 60 * 60 * 1000;

        long minute = duration / (60 * 1000);
        sb.append(minute);
        sb.append("");
        duration -= minute * 60 * 1000;

        long second = duration / 1000;
        sb.append(second);
        sb.append("");
        return sb.toString();
	}

	/**
	 * Formats the duration of the given media file as hours, minutes and seconds.
	 */
	@TargetApi(16)
	public static String formatFileDuration(String file) {
		long duration = (int) MediaUtils.getDurationMs(file);
		StringBuilder sb = new StringBuilder();
		int hour = (int) (duration / (60 * 60 * 1000));
		if (hour > 0) {
			sb.append(hour);
			sb.append("");
		}
		duration -= hour * 60 * 60 * 1000;

		int minute = (int) (duration / (60 * 1000));
		sb.append(minute);
		sb.append("");
		duration -= minute * 60 * 1000;

		int second = (int) (duration / 1000);
		sb.append(second);
		sb.append("");
		return sb.toString();
	}

	public static void scanMediaFile(Context context, String filePath) {
		Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
		File f = new File(filePath);
		Uri contentUri = Uri.fromFile(f);
		mediaScanIntent.setData(contentUri);
		context.sendBroadcast(mediaScanIntent);
	}

}

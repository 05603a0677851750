/*
 * Turns stored settings into recording parameters: sample rate, channel mask, file names and the
 * output path.
 */
package app.audio;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioFormat;

import com.elvator.common.Config;
import com.elvator.common.DeviceInfo2;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class RecordConfig {
	/**
	 * Picks the rate from digits in the label; for the default "超高品质44KHz", "44" is found at index
	 * 4, giving 44100. A match only counts when it is not at position 0, and labels that match
	 * none of the groups give 0.
	 */
	public static int getSampleRate() {
		Config config = Config.getInstance();
		int sr;
		String speed = config.GString("samplerate", "超高品质44KHz");
		if (speed.indexOf("8") > 0) {
			// Any label containing "8" is checked for "48" first, so 48 kHz is not mistaken for 8
			// kHz.
			if (speed.indexOf("48") > 0) {
				sr = 48000;
			} else {
				sr = 8000;
			}
		} else if (speed.indexOf("16") > 0) {
			sr = 16000;
		} else if (speed.indexOf("24") > 0) {
			sr = 24000;
		} else if (speed.indexOf("32") > 0) {
			sr = 32000;
		} else if (speed.indexOf("44") > 0) {
			sr = 44100;
		} else {
			sr = 0;
		}
		return sr;
	}

	public static int getChannel() {
		Config config = Config.getInstance();
		// Defaults to stereo only when the device reports stereo support.
		return config.GInt("channel", DeviceInfo2.isStereoSupported() ? AudioFormat.CHANNEL_IN_STEREO : AudioFormat.CHANNEL_IN_MONO);
	}

	@SuppressLint("SimpleDateFormat")
	public static String createFileName() {
		// The pattern produces a name with the date and time down to seconds, so names repeat only
		// within the same second.
		SimpleDateFormat dateFormat = new SimpleDateFormat("录音yyyyMMdd.HH.mm.ss");
		Date date = new Date(System.currentTimeMillis());
		return dateFormat.format(date);
	}
	
	public static boolean isStereo() {
		return getChannel() == AudioFormat.CHANNEL_IN_STEREO;
	}

	public static String getDefaultFilePath(Context context) {
		String defaultForm = Config.getInstance().GString("defaultform", "mp3");
		return getFilePath(context, defaultForm);
	}

	public static String getFilePath(Context context, String format) {
		String fileName = Config.getInstance().GString("filename", "未命名");
		
		String defaultFilePath = DeviceInfo2.getRecordDir(context).getAbsolutePath() + File.separator + "青禾录音";
		String outputFilePath = Config.getInstance().GString("filepath", defaultFilePath);

		File outputDir = new File(outputFilePath);
		if (!outputDir.exists()) {
			outputDir.mkdirs();
		}

		File file;
		if(DeviceInfo2.isStorageReady(context)) {
			file = new File(outputFilePath);
			// The name comes from the "filename" setting, not from createFileName. If storage is
			// not ready, the result is null and callers must handle that.
			return file.getAbsolutePath() + "/" + fileName + "." + format;
		} else {
			return null;
		}
	}
}

package com.elvator.editor;

import android.content.Context;
import android.net.Uri;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.Util2;
import com.elvator.support.Fusion;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Helpers shared by the editor's screens (and the notepad's file import).
 */
public class EditorUtil {

	/**
	 * Set while a background job of the editor (splitting the text) runs.
	 */
	static volatile boolean busy;

	/**
	 * Returns {line count, line number of the cursor}, both counted from 1.
	 */
	public static int[] computeLineInfo(CharSequence text, int cursor) {
		int lineCount = 1;
		int lineNo = 1;
		for (int i = 0; i < text.length(); i++) {
			if (text.charAt(i) == '\n') {
				lineCount++;
				if (i < cursor) {
					lineNo++;
				}
			}
		}
		return new int[] { lineCount, lineNo };
	}

	public static void copyText(Context context, CharSequence text, boolean append) {
		String content = text.toString();
		if (append) {
			Util2.appendToClipboard(content, context);
		} else {
			Util2.copyToClipboard(content, context);
		}
		Fusion.syncForceTTS((append ? "已追加复制:" : "已复制:") + DeviceInfo2.abbreviate(content) + " 共" + content.length() + "个字符");
	}

	/**
	 * Tells the user to wait while a background job runs.
	 */
	public static boolean isBusy() {
		if (busy) {
			Fusion.syncTTS("正在处理，请稍候");
		}
		return busy;
	}

	/**
	 * Copies the content behind uri into the cache directory under fileName; null on failure.
	 */
	public static File copyUriToFile(Context context, Uri uri, String fileName) {
		File target = new File(context.getCacheDir(), fileName);
		try {
			try (InputStream in = context.getContentResolver().openInputStream(uri);
					OutputStream out = new FileOutputStream(target)) {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) > 0) {
					out.write(buffer, 0, count);
				}
			}
			return target;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}

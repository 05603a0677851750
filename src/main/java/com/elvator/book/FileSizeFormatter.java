/*
 * Formats a byte count with Android's Formatter, returning "" for negative sizes and replacing
 * "MB" with "兆".
 */
package com.elvator.book;

import android.content.Context;
import android.text.format.Formatter;

public class FileSizeFormatter {

	public static String formatSize(Context context, long fileSize) {
		String size = "";
		if(fileSize>=0) {
			size = Formatter.formatFileSize(context, fileSize).replace("MB", "兆");
		}

		return size;
	}
}

package com.elvator.support.text;

import java.util.Locale;

public class Formatter {
	/**
	 * Bytes in B, KB, MB or GB with one decimal, e.g. 1258291 gives "1.2MB".
	 */
	public static String formatSize(long size) {
		if (size < 1024) {
			return size + "B";
		}
		String[] units = {"KB", "MB", "GB"};
		double value = size;
		int unit = -1;
		while (value >= 1024 && unit < units.length - 1) {
			value /= 1024;
			unit++;
		}
		return String.format(Locale.US, "%.1f%s", value, units[unit]);
	}

	/**
	 * The text cut to at most maxChars characters.
	 */
	public static String getAbstract(String text, int maxChars) {
		if (text == null || text.length() <= maxChars) {
			return text;
		}
		return text.substring(0, maxChars);
	}
}

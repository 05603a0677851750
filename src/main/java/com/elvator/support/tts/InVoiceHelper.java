package com.elvator.support.tts;

/**
 * Builds the speech markup prefixes of a preference: "[m role][s speed][v volume][t pitch]
 * [n number][h word][f style][e effect]" for the single voice and for the Chinese and English
 * voices. reloadPrefix must run before the getters.
 */
public class InVoiceHelper {
	private static final String[] TAGS = {"m", "s", "v", "t", "n", "h", "f", "e"};
	private static final int[] DEFAULTS = {3, 6, 8, 5, 0, 0, 1, 0};

	private static String prefix = "";
	private static String cnPrefix = "";
	private static String enPrefix = "";

	public static void reloadPrefix(InVoicePreference preference) {
		prefix = build(preference, preference.getSingleVoiceKeys());
		cnPrefix = build(preference, preference.cnKeys);
		enPrefix = build(preference, preference.enKeys);
	}

	private static String build(InVoicePreference preference, String[] keys) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < TAGS.length; i++) {
			sb.append('[').append(TAGS[i]).append(preference.getInt(keys[i], DEFAULTS[i])).append(']');
		}
		return sb.toString();
	}

	public static String getPrefix() {
		return prefix;
	}

	public static String getCNPrefix() {
		return cnPrefix;
	}

	public static String getENPrefix() {
		return enPrefix;
	}
}

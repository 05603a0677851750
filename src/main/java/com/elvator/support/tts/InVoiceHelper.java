package com.elvator.support.tts;

/**
 * The speech markup prefixes of the last preference reloaded, for readers that keep one voice.
 * reloadPrefix must run before the getters.
 */
public class InVoiceHelper {
	private static String prefix = "";
	private static String cnPrefix = "";
	private static String enPrefix = "";

	public static void reloadPrefix(InVoicePreference preference) {
		preference.reloadPrefix();
		prefix = preference.getPrefix();
		cnPrefix = preference.getCNPrefix();
		enPrefix = preference.getENPrefix();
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

/*
 * Reads and writes a shared on/off flag for help text, stored under helpinfo_enable and defaulting
 * to on when the key is absent. setPreferences has to run before any other call, since prefs
 * starts out null.
 */
package app.financial.ui;

import android.content.SharedPreferences;

public class HelpInfoPrefs {
	private static final HelpInfoPrefs instance = new HelpInfoPrefs();
	private SharedPreferences prefs;

	public static HelpInfoPrefs getInstance() {
		return instance;
	}

	public boolean isHelpEnabled() {
		return this.prefs.getBoolean("helpinfo_enable", true);
	}

	/**
	 * Returns "" when help is off, where helpTextOrNull returns null.
	 */
	public String textIfHelpEnabled(String helpText) {
		if (!isHelpEnabled())
			return "";
		return helpText;
	}

	public String helpTextOrNull(String helpText) {
		if (!isHelpEnabled())
			return null;
		return helpText;
	}

	public void setHelpEnabled(boolean enable) {
		prefs.edit().putBoolean("helpinfo_enable", enable).commit();
	}

	public void setPreferences(SharedPreferences prefs) {
		this.prefs = prefs;
	}

}

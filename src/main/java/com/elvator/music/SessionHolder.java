package com.elvator.music;

/**
 * Holds the play menu's current session; the menu clears it each time it is set up.
 */
class SessionHolder {
	private static Object session;

	static void setSession(Object value) {
		session = value;
	}
}

package com.elvator.common;

/**
 * The same process-wide speech facade as SpeechManager, under the name most apps import; the one
 * instance is a SpeakManager.
 */
public class SpeakManager extends SpeechManager {
	SpeakManager() {
	}

	public static SpeakManager getInstance() {
		return (SpeakManager) SpeechManager.getInstance();
	}
}

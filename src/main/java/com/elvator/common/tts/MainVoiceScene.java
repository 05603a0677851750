package com.elvator.common.tts;

/**
 * The speech scene of the speak service; its ordinal is sent.
 */
public enum MainVoiceScene {
	DMEditer
}

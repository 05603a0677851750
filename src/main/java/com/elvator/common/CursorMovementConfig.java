package com.elvator.common;

/**
 * SimpleMode under the name the apps import.
 */
public class CursorMovementConfig extends SimpleMode {
	private CursorMovementConfig() {
	}
}

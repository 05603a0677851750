/*
 * Holds the resource ID for the XML resource provider_paths, whose type byte is 0x12.
 */
package com.elvator.recorder;

public final class R$xml {
	private R$xml() {}
	public static final int provider_paths=0x7f120000;
}

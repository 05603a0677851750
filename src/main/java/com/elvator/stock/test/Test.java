/*
 * Holds one boolean option, true until changed through its setter.
 */
package com.elvator.stock.test;

public class Test
{
	private boolean useNoBluetooth = true;

	public void setUseNoBluetooth(boolean isOpen) {
		useNoBluetooth = isOpen;
	}
}

/*
 * Wraps native calls; getType reloads natively when the cached type is negative, then returns 0.
 */
package com.elvator.stock.test;

public class BaoyiJniLib {
	private static volatile int type;
	public static int getType()
	{
		if(type<0) JniReload();
		return 0;
	}
	private static native int getTTSType(int ttsType);

	public native static int JniReload();
}

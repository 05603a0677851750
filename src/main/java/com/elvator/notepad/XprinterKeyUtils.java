package com.elvator.notepad;

/**
 * 打印设置在 xprint_sharedkey 中的键
 */
public class XprinterKeyUtils {
	public static final String PRINT_TITLE = "PRINT_TITLE";
	public static final String PRINT_CATEGORY = "PRINT_CATEGORY";
	public static final String PRINT_DATE = "PRINT_DATE";
}

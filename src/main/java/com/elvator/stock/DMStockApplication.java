/*
 * Singleton over one private SharedPreferences file named by PRE_NAME, with typed getters and
 * committing setters plus auto-report accessors. init must run before any other member is used,
 * because sp stays null until then. The auto-report values are ints that default to 0, 0 and 5
 * when unset.
 */
package com.elvator.stock;

import android.content.Context;
import android.content.SharedPreferences;

public class DMStockApplication {
	public static final String PRE_NAME = "DMstockDbinit";
	public static final String PREFERRED_GROUP = "PREFERRED_GROUP"; // 首选组，用于记录想要查询的组
	
	public static final String DMSTOCK_PRE_NAME = "com.elvator.stock_preferences";

	private static final String AUTO_REPORT = "AUTO_REPORT";
	private static final String AUTO_REPORT_CONTENT = "AUTO_REPORT_CONTENT";

	private static final String AUTO_REPORT_TIME = "AUTO_REPORT_TIME";

	private static final String CONFIG_TRANSFER = "config_transfer";
	
	/**
	 * Created eagerly, but context and sp are filled only by init.
	 */
	private static final DMStockApplication INSTANCE = new DMStockApplication();
	private Context context;
	private SharedPreferences sp;

	public static DMStockApplication getInstance() {
		return INSTANCE;
	}

	public void init(Context context) {
		this.context = context;
		this.sp = context.getSharedPreferences(PRE_NAME, Context.MODE_PRIVATE);
	}

    /**
     * 获取integer类型的数据
     */
    public int getInt(String key, int value) {
        return sp.getInt(key, value);
    }

    /**
     * 获取Boolean类型的数据
     */
    public boolean getBoolean(String key, boolean value) {
        return sp.getBoolean(key, value);
    }

    /**
     * 获取String类型的数据
     */
    public String getString(String key, String value) {
        return sp.getString(key, value);
    }

    public Context getContext() {
        return context;
    }

    public void putInt(String key, int value) {
        // commit writes synchronously and blocks the caller until the value is on disk.
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    public void putBoolean(String key, boolean value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putBoolean(key, value);
        editor.commit();
    }

    public void putString(String key, String value) {
        SharedPreferences.Editor editor = sp.edit();
        editor.putString(key, value);
        editor.commit();
    }

	public int getAutoReport() {
		// Defaults to 0, which matches AUTO_REPORT_OFF in DMStock.
		return getInt(AUTO_REPORT, 0);
	}
	
	public void setAutoReport(int i) {
		putInt(AUTO_REPORT, i);
	}
	
	public int getAutoReportContent() {
		return getInt(AUTO_REPORT_CONTENT, 0);
	}
	
	public void setAutoReportContent(int i) {
		putInt(AUTO_REPORT_CONTENT, i);
	}

	public int getAutoReportTime() {
		// Returns 5 when no time has been stored.
		return getInt(AUTO_REPORT_TIME, 5);
	}

	public void setAutoReportTime(int i) {
		putInt(AUTO_REPORT_TIME, i);
	}
}

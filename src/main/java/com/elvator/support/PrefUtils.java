/*
 * Static wrapper over one private SharedPreferences file, opened lazily from DaoManager's context
 * on first access and kept in a static field afterwards. Each typed getter and setter calls init
 * first, so no setup call is needed, but DaoManager must already hold a context. Writes use
 * commit, which saves synchronously before returning. The helper and location accessors are built
 * on the typed methods with fixed keys.
 */
package com.elvator.support;

import android.content.Context;
import android.content.SharedPreferences;

import database.DaoManager;

public class PrefUtils {
	private static SharedPreferences sp;
	
	public static final String PREF_KEY_PROVINCE = "location_province";
	public static final String PREF_KEY_CITY = "location_city";
	public static final String PREF_KEY_AREA = "location_area";
	public static final String PREF_KEY_AREAID = "location_area_id";
	
	public static final String PREF_KEY_CONTROLLER_HELPER = "controller_helper";

	private static void init() {
		// The null check means the file is opened once, and later calls reuse the same instance.
		if (sp == null) {
			sp = DaoManager.getContext().getSharedPreferences("com.elvator.remotecontroller_preferences", Context.MODE_PRIVATE);
		}
	}
	
	public static SharedPreferences getSp() {
		init();
		return sp;
	}

	public static Boolean getBoolean(String key) {
		init();
		// Missing keys read as false here, as 0 in getLong and as "" in getString(key).
		return getSp().getBoolean(key, false);
	}

	public static Boolean getBoolean(String key, boolean defValue) {
		init();
		return getSp().getBoolean(key, defValue);
	}

	public static void setBoolean(String key, boolean value) {
		init();
		// The boolean that commit returns is discarded.
		getSp().edit().putBoolean(key, value).commit();
	}

	public static long getLong(String key) {
		init();
		return getSp().getLong(key, 0);
	}

	public static void setLong(String key, long value) {
		init();
		getSp().edit().putLong(key, value).commit();
	}
	
	public static int getInt(String key, int defaultValue) {
		init();
		return getSp().getInt(key, defaultValue);
	}

	public static void setInt(String key, int value) {
		init();
		getSp().edit().putInt(key, value).commit();
	}
	
	
	
	public static String getString(String key) {
		init();
		return getSp().getString(key, "");
	}

	public static String getString(String key, String defaultValue) {
		init();
		return getSp().getString(key, defaultValue);
	}

	public static void setString(String key, String value) {
		init();
		getSp().edit().putString(key, value).commit();
	}
	
	public static Float getFloat(String key, float defaultValue) {
		init();
		return getSp().getFloat(key, defaultValue);
	}

	public static void setFloat(String key, float value) {
		init();
		getSp().edit().putFloat(key, value).commit();
	}

	
	//辅助Helper
	
	public static boolean isHelper() {
		// Reads false until setHelper has stored a value.
		return getBoolean(PREF_KEY_CONTROLLER_HELPER);
	}
	
	public static void setHelper(boolean helper) {
		setBoolean(PREF_KEY_CONTROLLER_HELPER, helper);
	}
	
	/**
	 * 地域相关
	 */
	public static String getProvince() {
		return getString(PREF_KEY_PROVINCE);
	}
	
	public static void setProvince(String province) {
		setString(PREF_KEY_PROVINCE, province);
	}
	
	public static String getCity() {
		return getString(PREF_KEY_CITY);
	}
	
	public static void setCity(String city) {
		setString(PREF_KEY_CITY, city);
	}

	public static String getArea() {
		return getString(PREF_KEY_AREA);
	}
	
	public static void setArea(String area) {
		setString(PREF_KEY_AREA, area);
	}
	
	public static void setAreaId(int areaId) {
		setInt(PREF_KEY_AREAID, areaId);
	}
	
	public static int getAreaId() {
		return getInt(PREF_KEY_AREAID, 0);
	}
	
	public static String getLocation() {
		// Joins the three stored parts with no separator, and unset parts read as "": province
		// "A", no city and area "C" give "AC".
		return getProvince() + getCity() + getArea() ;
	}
	
	public static void setLocation(String province, String city, String area, Integer areaId) {
		setProvince(province);
		setCity(city);
		setArea(area);
		// areaId is unboxed to int here, so it must not be null. Each of the four values is
		// committed as a separate write.
		setAreaId(areaId);
	}

}

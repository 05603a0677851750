/*
 * Gathers one snapshot of device facts and serializes it to pretty-printed JSON with fastjson. The
 * facts are the device id, the Wi-Fi MAC, the build manufacturer, brand and model, the SDK level,
 * whether a su file exists, the version codes of two other packages and the last passive location.
 * init fills the fields once, and later calls return early. Setters can overwrite any field
 * afterwards. The static location, id and MAC helpers work on their own without an instance.
 */
package com.elvator.push;

import android.Manifest;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.Util2;

import java.io.File;

import permission.PermissionRequest;

import storage.ExtraModeChecker;

public class DeviceFeature {

	private String imei, mac, vendor, brand,
				model;
	/**
	 * inited is set only at the end of init and never cleared, so the snapshot is not refreshed on
	 * later calls.
	 */
	private boolean root, inited;
	private int api, versionCode, elvatorCode;
	private double longitude, latitude;
	/**
	 * Created eagerly in the static initializer and returned by getInstance. The public
	 * constructor still allows other instances, each with its own inited flag.
	 */
	private static DeviceFeature instance;

	static {
		instance = new DeviceFeature();
	}

	public DeviceFeature() {
		inited = false;
	}
	
	/**
	 * Returns 0.0 when the coarse location permission is missing, when there is no last known fix,
	 * or when any exception occurs. Callers cannot tell these cases apart from a real reading of
	 * 0.0.
	 */
	public static double getGPSLatitude(Context context) {
	    double latitude = 0.0;
	    try {
			if (PermissionRequest.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
                // The passive provider only reports fixes that other providers already obtained,
                // so this reads a cached location and does not request a new one.
                Location loc = locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (loc != null) {
                    latitude = loc.getLatitude();
                }
            }
		} catch (Exception e) {
	
		}
	    return latitude;
	}
	
	/**
	 * This mirrors getGPSLatitude but makes its own separate lookup, so a latitude and longitude
	 * read one after the other may come from different fixes.
	 */
	public static double getGPSLongitude(Context context) {
	    double longitude = 0.0;
	    try {
			if (PermissionRequest.checkPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                LocationManager locationManager = (LocationManager) context
                        .getSystemService(Context.LOCATION_SERVICE);
                Location loc = locationManager
                        .getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (loc != null) {
                    longitude = loc.getLongitude();
                }
            }
		} catch (Exception e) {
	
		}
	    return longitude;
	}
	
	public static String getIMEI(Context context) {
		return ExtraModeChecker.getDeviceId(context);
	}
	
	public static DeviceFeature getInstance() {
		return instance;
	}

	public static String getMAC(Context context) {
		WifiManager wm = (WifiManager) context
				.getSystemService(Context.WIFI_SERVICE);
		// A null WifiManager or null connection info leads to the fixed fallback string below
		// instead of a null.
		WifiInfo wifiInfo = (wm == null ? null : wm.getConnectionInfo());
		if (wifiInfo != null) {
			return wifiInfo.getMacAddress();
		}
		return "ffffffffffff";
	}

	public int getApi() {
		return api;
	}

	public String getBrand() {
		return brand;
	}

	public int getElvatorCode() {
		return elvatorCode;
	}

	public String getImei() {
		return imei;
	}

	public double getLatitude() {
		return latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public String getMac() {
		return mac;
	}

	public String getModel() {
		return model;
	}

	public String getVendor() {
		return vendor;
	}

	public int getVersionCode() {
		return versionCode;
	}

	/**
	 * All fields are assigned before inited becomes true. If a step outside the location block
	 * throws, inited stays false and the next call starts over.
	 */
	public void init(Context context) {
		if (inited) {
			return;
		}
		
		imei = getIMEI(context);
		mac = getMAC(context);
		vendor = Build.MANUFACTURER;
		brand = Build.BRAND;
		model = Build.MODEL;
		root = isRooted();
		api = Build.VERSION.SDK_INT;
		// These are the version codes of other packages, com.elvator.cloud and
		// com.elvator.phoneapp, not of this app.
		versionCode = Util2.getAppVersionCode(context, "com.elvator.cloud");
		elvatorCode = Util2.getAppVersionCode(context, "com.elvator.phoneapp");
		// Location failures are swallowed here, so init still completes and the coordinates stay
		// 0.0.
		try {
			longitude = getGPSLongitude(context);
			latitude = getGPSLatitude(context);
		} catch (Exception e) {
		}
		inited = true;

	}

	public boolean isRoot() {
		return root;
	}

	/**
	 * Checks six fixed paths and returns true at the first one that exists. It only tests for the
	 * file and never runs it.
	 */
	public boolean isRooted() {
		String [] paths = {"/sbin/su", "/system/bin/su", "/system/xbin/su", "/data/local/xbin/su", "/data/local/bin/su", "/system/sd/xbin/su"};
		for(String path : paths) {
			File f = new File(path);
			if (f.exists()) {
				return true;
			}
		}
		return false;
	}

	public void setApi(int api) {
		this.api = api;
	}

	public void setBrand(String brand) {
		this.brand = brand;
	}

	public void setElvatorCode(int elvatorCode) {
		this.elvatorCode = elvatorCode;
	}

	public void setImei(String imei) {
		this.imei = imei;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}
	
	public void setMac(String mac) {
		this.mac = mac;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setRoot(boolean root) {
		this.root = root;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * fastjson builds the output from the public getters, so inited, which has no getter, is left
	 * out, and root appears through isRoot.
	 */
	public String toJSON() {
		return JSON.toJSONString(this, SerializerFeature.PrettyFormat);
	}
	
}

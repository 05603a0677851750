/*
 * Static helpers for building http URLs from configured hosts, reading device and network state,
 * opening a text detail screen, and speaking messages through the shared SpeechManager alongside
 * toasts. TTS_ALLOWED starts true and only forbiddenTTS refreshes it, so syncTTS follows the
 * marker file only as of the last forbiddenTTS call. toast and syncForceTTS speak whatever the
 * flag says.
 */
package com.elvator.support;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.widget.Toast;

import com.elvator.common.ContentDetailView;
import com.elvator.common.SpeechManager;

import java.io.File;
import java.util.List;
import java.util.Map;

import storage.ExtraModeChecker;

@SuppressLint("SimpleDateFormat")
public class Fusion {

	
	//系統信息
	public static String SERVER_ADDRESS = "www.vendor.example:8080/Server01WebSite/";
	public static String MARKET_ADDRESS = "market.vendor.example/market/";
	
	private static final String URL_ARTTEN = "http://%s/%s";
	
	public static String getServerURL(String url) {
		return String.format(URL_ARTTEN, SERVER_ADDRESS, url);
	}
	
	public static boolean DEBUG = false;
	
	private static Boolean TTS_ALLOWED = true;
	
	public static boolean forbiddenTTS() {
		// The flag becomes false when a hidden ".igTTS" file exists at the root of external
		// storage. The method returns the negation, so true means speech is off.
		TTS_ALLOWED = !new File(Environment.getExternalStorageDirectory(), ".igTTS").exists();
		
        return !TTS_ALLOWED;
	}
	
	public static String getApplicationName(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            // Any failure, such as an unknown package name, lands in the catch and yields null, so
            // callers must handle null.
            return (String) packageManager.getApplicationLabel(packageManager.getApplicationInfo(packageName, 0));
        } catch (Exception e) {
            return null;
        }
    }
	
	public static int getNetworkType(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		// -1 covers a missing service, no active network and an unavailable one alike. Otherwise
		// the result is a ConnectivityManager type constant such as TYPE_WIFI.
		if (connectivity == null) return -1;
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null) return -1;
		if (!info.isAvailable()) return -1;
		return info.getType();
	}
	
	/**
	 * Only null, an empty String, an empty List or an empty Map count as empty. Any other object
	 * returns false, including an empty array or Set, and a String of spaces is not empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			String str = (String) obj;
			return str.length() == 0;
		} else if (obj instanceof List<?>) {
			List<?> list = (List<?>) obj;
			return list.isEmpty();
		} else if (obj instanceof Map<?, ?>) {
			Map<?, ?> map = (Map<?, ?>) obj;
			return map.isEmpty();
		} else {
			return false;
		}
	}
	
	
	public static void openTextDetail(Context context, String content) {
		Intent intent;
		intent = new Intent(context, ContentDetailView.class);
		intent.putExtra("ContentDetail", content);
		intent.putExtra("TextSize", 14);
		context.startActivity(intent);
	}
	
	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		// Uses the priority speech path, so the message is heard even when syncTTS is silenced by
		// TTS_ALLOWED.
		syncForceTTS(msg);
	}
	
	public static void syncForceTTS(String text) {
		SpeechManager.getInstance().speakPriorityDefault(text);
	}
	
	
	public static void syncTTS(String text) {
		// Reads the cached flag, so call forbiddenTTS first to pick up a change to the marker
		// file.
		if (TTS_ALLOWED) {
			SpeechManager.getInstance().speakDefault(text);
		}
	}
		
	public static String getMarketURL(String url) {
		return String.format(URL_ARTTEN, MARKET_ADDRESS, url);
	}
	
	public static String getIMEI(Context context) {
		return ExtraModeChecker.getImei(context);
	}
	
	public static String getMAC(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
		// A missing WiFi service or connection info returns twelve 'f' characters instead of null.
		return (info != null) ? info.getMacAddress() : "ffffffffffff";
	}
	
	public static String getURL(String serverIP, String url) {
		return String.format(URL_ARTTEN, serverIP, url);
	}
	
	// 帮助模式
	public static Boolean HELP_MODE  = false;
	//TTS音频标记 
	public static boolean PREF_TTS_LABLE_ENABLED  = false;
	
	
	
}

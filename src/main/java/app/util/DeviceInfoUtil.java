/*
 * Static helpers that read device identifiers and network status from Android system services and
 * hash strings with MD5. getDeviceFingerprint combines getMacAddress and getDeviceId, and
 * isDebuggable caches its first answer in a static field.
 */
package app.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 设备信息工具：提供 deviceid / mac / 网络类型 / md5 等基础取值。
 */
public class DeviceInfoUtil {

	/**
	 * 返回 IMEI / deviceid。取不到 TelephonyManager 或调用失败时返回空串。
	 */
	public static String getDeviceId(Context context) {
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (tm != null) {
				// A null id becomes an empty string; the catch also covers a SecurityException
				// when the phone-state permission is missing.
				String id = tm.getDeviceId();
				return id == null ? "" : id;
			}
		} catch (Exception e) {
			// 吞异常，返回空串
		}
		return "";
	}

	/**
	 * 返回 MAC 地址。取不到连接信息时返回 "ffffffffffff"。
	 */
	public static String getMacAddress(Context context) {
		WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wm == null ? null : wm.getConnectionInfo();
		if (info != null) {
			return info.getMacAddress();
		}
		return "ffffffffffff";
	}

	/**
	 * 计算字符串的 MD5（UTF-8）。
	 * 算法失败时返回原字符串本身。
	 */
	public static String md5(String s) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] bytes = s.getBytes("UTF-8");
			byte[] digest = md.digest(bytes);
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				// Masking turns the signed byte into 0..255, and values below 16 get a leading
				// zero so each byte is two hex chars, e.g. -1 gives "ff" and 10 gives "0a", 32
				// characters in all.
				int v = b & 0xFF;
				if (v < 16)
					sb.append('0');
				sb.append(Integer.toHexString(v));
			}
			return sb.toString();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			return s;
		}
	}

	/**
	 * 当前网络类型（ConnectivityManager.TYPE_WIFI 等；查不到时为 -1）。
	 */
	public static int getNetworkType(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (cm == null)
			return -1;
		NetworkInfo active = cm.getActiveNetworkInfo();
		// An active network that reports itself unavailable is treated the same as no network.
		if (active == null || !active.isAvailable())
			return -1;
		return active.getType();
	}

	/**
	 * 设备指纹（mac + deviceid 拼接）。
	 */
	public static String getDeviceFingerprint(Context context) {
		String id = getDeviceId(context);
		String mac = getMacAddress(context);
		// The MAC comes first; when the device id is empty the result is the MAC alone.
		return mac + id;
	}

	/**
	 * 缓存的 debuggable 判断结果（进程内有效）。
	 */
	private static Boolean cachedDebuggable;

	/**
	 * 判断当前 App 是否处于 debuggable 模式（读取 ApplicationInfo.FLAG_DEBUGGABLE）。
	 */
	public static boolean isDebuggable(Context context) {
		// The first call decides the value for the rest of the process: a null context or a failed
		// lookup on that call caches false.
		if (cachedDebuggable != null) {
			return cachedDebuggable.booleanValue();
		}
		boolean flag = false;
		if (context != null) {
			try {
				ApplicationInfo info = context.getApplicationInfo();
				if (info != null) {
					flag = (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
				}
			} catch (Exception ignore) {
			}
		}
		cachedDebuggable = Boolean.valueOf(flag);
		return flag;
	}
}

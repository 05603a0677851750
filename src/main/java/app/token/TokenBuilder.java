/*
 * Builds a key string from the device ID supplied by ExtraModeChecker, a "|" separator and the
 * IMEI reversed; a null or empty IMEI becomes "0".
 */
package app.token;

import android.content.Context;
import android.text.TextUtils;

import storage.ExtraModeChecker;

public class TokenBuilder {

	/**
	 * 获取设备序列号
	 * 
	 * @param context
	 * @return 设备唯一标识ID字符串
	 */
	private static String getDeviceSerial(Context context) {
		return ExtraModeChecker.getDeviceId(context);
	}

	/**
	 * 构造密钥：设备序列号 + "|" + 反序的IMEI
	 */
	public static String buildKey(Context context) {
		String serial = getDeviceSerial(context);
		String imei = ExtraModeChecker.getImei(context);
		if (TextUtils.isEmpty(imei)) {
			imei = "0";
		}
		{
			// Reversal is character by character, so "123" becomes "321".
			imei = new StringBuffer(imei).reverse().toString();
		}
		return serial + "|" + imei;
	}
}

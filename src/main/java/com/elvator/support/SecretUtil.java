package com.elvator.support;

import android.content.Context;

import java.util.Map;
import java.util.TreeMap;

public class SecretUtil {
	/**
	 * Request signature: MD5 of the fields sorted by name as "name=value&...", then the package name.
	 */
	public static String getSecrectKey(Context context, Map<String, String> headers) {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> entry : new TreeMap<>(headers).entrySet()) {
			sb.append(entry.getKey()).append('=').append(entry.getValue()).append('&');
		}
		sb.append(context.getPackageName());
		return Md5.md5(sb.toString());
	}
}

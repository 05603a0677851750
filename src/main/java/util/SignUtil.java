package util;

import com.elvator.support.Md5;

public class SignUtil {
	/**
	 * The secret_key of a music API request: the MD5 of its sorted "key=value&" string.
	 */
	public static String sign(String text) {
		return Md5.md5(text);
	}
}

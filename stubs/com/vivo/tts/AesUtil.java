/* Stand-in for the vivo TTS key helper (not served by any registry). It decodes nothing: d gives the package
 * name back and a joins the two values it is given with a comma, which the stand-in TTSEngine accepts as id and key. */
package com.vivo.tts;

import android.content.Context;

public class AesUtil {
    public static String d(Context context, String packageName) {
        return packageName;
    }

    public static String a(String key, String first, String second) {
        return first + "," + second;
    }
}

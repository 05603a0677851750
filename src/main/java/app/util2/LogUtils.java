/*
 * Thin wrapper over android Log: messages below minLevel are dropped, and the rest are formatted
 * with String.format and printed under the given tag.
 */
package app.util2;

import android.util.Log;

import androidx.annotation.Nullable;

import java.util.IllegalFormatException;

public class LogUtils {

  public static String TAG = "LogUtils";
  public static int minLevel = Log.VERBOSE;

  public static void error(String tag, @Nullable String format, Object...args) {
    log(tag, Log.ERROR, format, args);
  }

  public static void log(String tag, int priority, String format, Object... args) {
    // With the VERBOSE default, every level passes; raising minLevel to Log.WARN, for example,
    // drops verbose messages.
    if (priority < minLevel) {
      return;
    }
    try {
      Log.println(priority, tag, String.format(format, args));
    } catch (IllegalFormatException | NullPointerException e) {
      Log.e(TAG, "Bad formatting string: \"" + format + "\"", e);
    }
  }

  public static void verbose(String tag, @Nullable String format, Object...args) {
    log(tag, Log.VERBOSE, format, args);
  }
}

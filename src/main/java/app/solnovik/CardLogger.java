/*
 * Builds a message followed by ", " and each element of a byte or int array, and writes it to
 * DeviceInfo2.log under the tag "Util_"; a null array logs nothing.
 */
package app.solnovik;

import com.elvator.common.DeviceInfo2;

public class CardLogger {

    public static void logBytes(String msg, byte[] data) {
        if (data == null)
            return;
        StringBuilder buf = new StringBuilder(msg);
        for (int i = 0; i < data.length; i++) {
            // Bytes are printed as signed decimals, so "x:" with {1, -2} logs "x:, 1, -2".
            buf.append(", " + data[i]);
        }
        DeviceInfo2.log("Util_", buf.toString());
    }

    public static void logInts(String msg, int[] data) {
        if (data == null)
            return;
        StringBuilder buf = new StringBuilder(msg);
        for (int i = 0; i < data.length; i++) {
            buf.append(", " + data[i]);
        }
        DeviceInfo2.log("Util_", buf.toString());
    }

}

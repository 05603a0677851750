package app.audio2;

import com.elvator.support.Log;

import java.lang.reflect.Method;

/**
 * The hidden android.media.AudioSystem.setDeviceConnectionState, reached by reflection: tells the
 * audio system that a device (4 = wired headset) is connected (1) or not (0).
 */
public class AudioSystemHelper {
    public static void setDeviceConnection(int device, int state, String address) {
        try {
            Class<?> audioSystem = Class.forName("android.media.AudioSystem");
            for (Method method : audioSystem.getMethods()) {
                if (!method.getName().equals("setDeviceConnectionState")) {
                    continue;
                }
                Class<?>[] types = method.getParameterTypes();
                if (types.length == 4 && types[0] == int.class && types[2] == String.class) {
                    method.invoke(null, device, state, address, "");
                    return;
                } else if (types.length == 3 && types[0] == int.class && types[2] == String.class) {
                    method.invoke(null, device, state, address);
                    return;
                }
            }
        } catch (Exception e) {
            Log.e("setDeviceConnectionState: " + e);
        }
    }
}

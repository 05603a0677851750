package ipc.callback;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * The speak service of com.elvator.phoneapp (action com.elvator.phoneapp.SpeakServiceForApp):
 * speech, remote settings and the version answers.
 */
public interface SpeakService extends IInterface {
    String DESCRIPTOR = "com.elvator.phoneapp.ISpeakService";

    int speakQueuedAt(int priority, String text, int format, SpeakCallback callback) throws RemoteException;

    int speakWithCallbackAt(int scene, String text, int format, SpeakCallback callback) throws RemoteException;

    int speakWithBytedance(String prefix, String text, int priority, SpeakCallback callback) throws RemoteException;

    int speakWithPrefixes(String cnPrefix, String enPrefix, String text, int priority, SpeakCallback callback) throws RemoteException;

    int playWithCallback(String tag, String text, int format, SpeakCallback callback) throws RemoteException;

    int speakWithThirdTts(String ttsName, String text, int priority, SpeakCallback callback) throws RemoteException;

    int startTask(String text, int priority, SpeakCallback callback) throws RemoteException;

    void stopSpeaking(int priority, String text) throws RemoteException;

    void stopSpeaking() throws RemoteException;

    void resumeSpeaking() throws RemoteException;

    void cancelAll() throws RemoteException;

    void setVolumeLevel(int streamType, int volume) throws RemoteException;

    boolean isEnabledFor(String key, boolean defaultValue) throws RemoteException;

    boolean getBooleanRemote(String key, boolean defaultValue) throws RemoteException;

    void setFlagFor(String key, boolean value) throws RemoteException;

    void setEnabled(String key, boolean value) throws RemoteException;

    int getIntSetting(String key, int defaultValue) throws RemoteException;

    void setIntSetting(String key, int value) throws RemoteException;

    void setIntOption(String key, int value) throws RemoteException;

    String getOption(String key, String defaultValue) throws RemoteException;

    String getStringRemote(String key, String defaultValue) throws RemoteException;

    void setStringRemote(String key, String value) throws RemoteException;

    void registerListener(SpeakServiceCallback callback) throws RemoteException;

    void playEffect(int effect, float fade, float shake, boolean isAutoRead) throws RemoteException;

    void setMute(int effect, boolean isAutoRead) throws RemoteException;

    void playVibrate(int vibrate, boolean isAutoRead) throws RemoteException;

    boolean isAvailableAt(int gesture) throws RemoteException;

    String getNameAt(int index) throws RemoteException;

    boolean isSpeaking() throws RemoteException;

    boolean isReady() throws RemoteException;

    boolean isEvaluationVersion() throws RemoteException;

    boolean speakWithListener(String cnPrefix, String enPrefix, String text, SpeakItemDataCallback callback) throws RemoteException;

    boolean speakBytedanceWithListener(String prefix, String text, SpeakItemDataCallback callback) throws RemoteException;

    void speakNowWithCallback(String text, SpeakItemDataCallback callback) throws RemoteException;

    int registerTextCallback(int key, ActionFinishedCallback callback) throws RemoteException;

    int runTask(String taskJson, ActionFinishedCallback callback) throws RemoteException;

    String requestText(String text, ActionFinishedCallback callback) throws RemoteException;

    int runFunction(String function, String text, ActionFinishedCallback callback) throws RemoteException;

    abstract class Stub extends Binder implements SpeakService {
        public Stub() {
            this.attachInterface(this, DESCRIPTOR);
        }

        public static SpeakService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            if (local instanceof SpeakService) {
                return (SpeakService) local;
            }
            return new Proxy(binder);
        }

        public IBinder asBinder() {
            return this;
        }
    }

    /**
     * Client side for a service in another process. Each method is one transaction, numbered in
     * the order of the interface.
     */
    class Proxy implements SpeakService {
        private final IBinder remote;

        Proxy(IBinder remote) {
            this.remote = remote;
        }

        public IBinder asBinder() {
            return remote;
        }

        private Parcel call(int code, Object... args) throws RemoteException {
            Parcel data = Parcel.obtain();
            Parcel reply = Parcel.obtain();
            try {
                data.writeInterfaceToken(DESCRIPTOR);
                for (Object arg : args) {
                    if (arg instanceof Integer) {
                        data.writeInt((Integer) arg);
                    } else if (arg instanceof Boolean) {
                        data.writeInt((Boolean) arg ? 1 : 0);
                    } else if (arg instanceof Float) {
                        data.writeFloat((Float) arg);
                    } else if (arg instanceof IInterface) {
                        data.writeStrongBinder(((IInterface) arg).asBinder());
                    } else if (arg == null || arg instanceof String) {
                        data.writeString((String) arg);
                    }
                }
                remote.transact(code, data, reply, 0);
                reply.readException();
                return reply;
            } catch (RemoteException | RuntimeException e) {
                reply.recycle();
                throw e;
            } finally {
                data.recycle();
            }
        }

        private int callInt(int code, Object... args) throws RemoteException {
            Parcel reply = call(code, args);
            try {
                return reply.readInt();
            } finally {
                reply.recycle();
            }
        }

        private boolean callBoolean(int code, Object... args) throws RemoteException {
            return callInt(code, args) != 0;
        }

        private String callString(int code, Object... args) throws RemoteException {
            Parcel reply = call(code, args);
            try {
                return reply.readString();
            } finally {
                reply.recycle();
            }
        }

        private void callVoid(int code, Object... args) throws RemoteException {
            call(code, args).recycle();
        }

        public int speakQueuedAt(int priority, String text, int format, SpeakCallback callback) throws RemoteException {
            return callInt(1, priority, text, format, callback);
        }

        public int speakWithCallbackAt(int scene, String text, int format, SpeakCallback callback) throws RemoteException {
            return callInt(2, scene, text, format, callback);
        }

        public int speakWithBytedance(String prefix, String text, int priority, SpeakCallback callback) throws RemoteException {
            return callInt(3, prefix, text, priority, callback);
        }

        public int speakWithPrefixes(String cnPrefix, String enPrefix, String text, int priority, SpeakCallback callback) throws RemoteException {
            return callInt(4, cnPrefix, enPrefix, text, priority, callback);
        }

        public int playWithCallback(String tag, String text, int format, SpeakCallback callback) throws RemoteException {
            return callInt(5, tag, text, format, callback);
        }

        public int speakWithThirdTts(String ttsName, String text, int priority, SpeakCallback callback) throws RemoteException {
            return callInt(6, ttsName, text, priority, callback);
        }

        public int startTask(String text, int priority, SpeakCallback callback) throws RemoteException {
            return callInt(7, text, priority, callback);
        }

        public void stopSpeaking(int priority, String text) throws RemoteException {
            callVoid(8, priority, text);
        }

        public void stopSpeaking() throws RemoteException {
            callVoid(9);
        }

        public void resumeSpeaking() throws RemoteException {
            callVoid(10);
        }

        public void cancelAll() throws RemoteException {
            callVoid(11);
        }

        public void setVolumeLevel(int streamType, int volume) throws RemoteException {
            callVoid(12, streamType, volume);
        }

        public boolean isEnabledFor(String key, boolean defaultValue) throws RemoteException {
            return callBoolean(13, key, defaultValue);
        }

        public boolean getBooleanRemote(String key, boolean defaultValue) throws RemoteException {
            return callBoolean(14, key, defaultValue);
        }

        public void setFlagFor(String key, boolean value) throws RemoteException {
            callVoid(15, key, value);
        }

        public void setEnabled(String key, boolean value) throws RemoteException {
            callVoid(16, key, value);
        }

        public int getIntSetting(String key, int defaultValue) throws RemoteException {
            return callInt(17, key, defaultValue);
        }

        public void setIntSetting(String key, int value) throws RemoteException {
            callVoid(18, key, value);
        }

        public void setIntOption(String key, int value) throws RemoteException {
            callVoid(19, key, value);
        }

        public String getOption(String key, String defaultValue) throws RemoteException {
            return callString(20, key, defaultValue);
        }

        public String getStringRemote(String key, String defaultValue) throws RemoteException {
            return callString(21, key, defaultValue);
        }

        public void setStringRemote(String key, String value) throws RemoteException {
            callVoid(22, key, value);
        }

        public void registerListener(SpeakServiceCallback callback) throws RemoteException {
            callVoid(23, callback);
        }

        public void playEffect(int effect, float fade, float shake, boolean isAutoRead) throws RemoteException {
            callVoid(24, effect, fade, shake, isAutoRead);
        }

        public void setMute(int effect, boolean isAutoRead) throws RemoteException {
            callVoid(25, effect, isAutoRead);
        }

        public void playVibrate(int vibrate, boolean isAutoRead) throws RemoteException {
            callVoid(26, vibrate, isAutoRead);
        }

        public boolean isAvailableAt(int gesture) throws RemoteException {
            return callBoolean(27, gesture);
        }

        public String getNameAt(int index) throws RemoteException {
            return callString(28, index);
        }

        public boolean isSpeaking() throws RemoteException {
            return callBoolean(29);
        }

        public boolean isReady() throws RemoteException {
            return callBoolean(30);
        }

        public boolean isEvaluationVersion() throws RemoteException {
            return callBoolean(31);
        }

        public boolean speakWithListener(String cnPrefix, String enPrefix, String text, SpeakItemDataCallback callback) throws RemoteException {
            return callBoolean(32, cnPrefix, enPrefix, text, callback);
        }

        public boolean speakBytedanceWithListener(String prefix, String text, SpeakItemDataCallback callback) throws RemoteException {
            return callBoolean(33, prefix, text, callback);
        }

        public void speakNowWithCallback(String text, SpeakItemDataCallback callback) throws RemoteException {
            callVoid(34, text, callback);
        }

        public int registerTextCallback(int key, ActionFinishedCallback callback) throws RemoteException {
            return callInt(35, key, callback);
        }

        public int runTask(String taskJson, ActionFinishedCallback callback) throws RemoteException {
            return callInt(36, taskJson, callback);
        }

        public String requestText(String text, ActionFinishedCallback callback) throws RemoteException {
            return callString(37, text, callback);
        }

        public int runFunction(String function, String text, ActionFinishedCallback callback) throws RemoteException {
            return callInt(38, function, text, callback);
        }
    }
}

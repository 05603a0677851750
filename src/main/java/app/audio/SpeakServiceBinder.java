/*
 * Binds the app to a speech service in another package and passes the resulting interface to
 * SpeakManager. All state lives in static fields shared across the process. bindSpeakService sets
 * the config file path and starts the bind, and the ServiceConnection callbacks then update
 * speakService and connecting.
 */
package app.audio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import ipc.callback.SpeakService;

import com.elvator.common.Config;
import com.elvator.common.SpeakManager;
import com.elvator.common.DeviceInfo2;

/**
 * 绑定 SpeakService 语音服务，并设置配置文件路径
 */
public class SpeakServiceBinder {
    public static SpeakService speakService = null;
    /**
     * 已绑定但尚未连接
     */
    public static boolean connecting = false;

    public static ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            speakService = SpeakService.Stub.asInterface(service);
            connecting = false;
            // SpeakManager is re-initialized both on connect and on disconnect, in the latter case
            // with a null service.
            SpeakManager.getInstance().initialize(speakService, DeviceInfo2.current, serviceConnection);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            speakService = null;
            connecting = false;
            SpeakManager.getInstance().initialize(speakService, DeviceInfo2.current, serviceConnection);
        }
    };

    private static final SpeakServiceBinder instance = new SpeakServiceBinder();

    public static SpeakServiceBinder getInstance() {
        return instance;
    }

    public void bindSpeakService(Context ctx) {
        Config.setConfigFilePath(ctx.getFilesDir().getAbsolutePath() + "/config.data");
        appContext = ctx;
        Intent intent = new Intent("com.elvator.phoneapp.SpeakServiceForApp");
        intent.setPackage("com.elvator.phoneapp");
        // bindService returns true when the bind was started, so connecting stays true until one
        // of the callbacks clears it.
        connecting = ctx.bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    public static Context getAppContext() {
        return appContext;
    }

    private static Context appContext;

    public static void unbindSpeakService(Context ctx) {
        try {
            // Any exception from unbinding, such as when no bind is active, is ignored.
            ctx.unbindService(serviceConnection);
        } catch (Exception e) {
        }
    }
}

package com.elvator.phoneapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.VelocityTracker;

import com.elvator.common.SpeechManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowTextToSpeech;

import java.util.ConcurrentModificationException;
import java.util.List;

import ipc.callback.SpeakService;

/**
 * Puts the speech-service stand-in where the system would: com.elvator.phoneapp in the package
 * manager, its binder behind the bind intent, its fire-and-forget intents (broadcasts and service
 * starts) delivered to it; then connects SpeechManager as an app's first screen does.
 */
public final class SpeechStandIn {
    private static SpeakServiceForApp service;
    private static int deliveredBroadcasts;
    private static int deliveredStarts;

    private SpeechStandIn() {
    }

    public static SpeakServiceForApp install() {
        Application app = RuntimeEnvironment.getApplication();
        // Robolectric starts each test's clock anew, while the framework's pool of velocity
        // trackers keeps the last test's event times: take the pooled ones out of use
        VelocityTracker.obtain();
        VelocityTracker.obtain();
        PackageInfo packageInfo = new PackageInfo();
        packageInfo.packageName = "com.elvator.phoneapp";
        packageInfo.applicationInfo = new ApplicationInfo();
        packageInfo.applicationInfo.packageName = "com.elvator.phoneapp";
        packageInfo.applicationInfo.enabled = true;
        shadowOf(app.getPackageManager()).installPackage(packageInfo);

        service = Robolectric.setupService(SpeakServiceForApp.class);
        // the engine finishes what it is asked to synthesize (Robolectric's engine does not by itself)
        shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance()).simulateSynthesizeToFileResult(TextToSpeech.SUCCESS);
        Intent bindIntent = SpeechManager.createServiceIntent();
        IBinder binder = service.onBind(bindIntent);
        ShadowApplication shadowApp = shadowOf(app);
        shadowApp.setComponentNameAndServiceForBindServiceForIntent(bindIntent,
                new ComponentName("com.elvator.phoneapp", SpeakServiceForApp.class.getName()), binder);
        shadowApp.setBindServiceCallsOnServiceConnectedDirectly(true);
        // as on a device, unbinding tells no connection that the service went away
        shadowApp.setUnbindServiceCallsOnServiceDisconnected(false);
        deliveredBroadcasts = shadowApp.getBroadcastIntents().size();
        deliveredStarts = shadowApp.getAllStartedServices().size();

        SpeechManager.getInstance().bindSpeakService(app, new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                SpeechManager.getInstance().initialize(SpeakService.Stub.asInterface(service), app, this);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                SpeechManager.getInstance().initialize(null, app, this);
            }
        });
        return service;
    }

    public static SpeakServiceForApp service() {
        return service;
    }

    /**
     * Everything said so far (tags stripped), after running what is due on the main looper and
     * delivering the intents sent to the phoneapp.
     */
    public static List<String> spoken() {
        deliverIntents();
        return service.getSpoken();
    }

    public static String lastSpoken() {
        List<String> all = spoken();
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    public static void clear() {
        deliverIntents();
        service.clearSpoken();
    }

    private static void deliverIntents() {
        shadowOf(Looper.getMainLooper()).idle();
        ShadowApplication shadowApp = shadowOf(RuntimeEnvironment.getApplication());
        List<Intent> broadcasts = shadowApp.getBroadcastIntents();
        for (; deliveredBroadcasts < broadcasts.size(); deliveredBroadcasts++) {
            deliver(broadcasts.get(deliveredBroadcasts));
        }
        List<Intent> starts = null;
        while (starts == null) {
            try {
                starts = shadowApp.getAllStartedServices();
            } catch (ConcurrentModificationException e) {
                // a worker thread started a service while the list was copied: copy again
            }
        }
        for (; deliveredStarts < starts.size(); deliveredStarts++) {
            deliver(starts.get(deliveredStarts));
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void deliver(Intent intent) {
        if ("com.elvator.phoneapp".equals(intent.getPackage()) && SpeakServiceForApp.ACTION.equals(intent.getAction())) {
            service.handleCommand(intent);
        }
    }
}

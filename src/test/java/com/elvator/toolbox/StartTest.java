package com.elvator.toolbox;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elvator.phoneapp.SpeechStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * The start command (see README): the host's part under Robolectric. Registers the speech-service
 * stand-in, grants the app's permissions, brings the activity named by -Dstart up to resumed
 * through the manifest, and prints what it speaks and shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        SpeechStandIn.install();
        // the host's part: the user grants what the app asks for, the device's media index is there
        PackageInfo self = app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS);
        shadowOf(app).grantPermissions(self.requestedPermissions);
        Robolectric.setupContentProvider(host.MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Robolectric.setupContentProvider(host.ContactsStandIn.class, android.provider.ContactsContract.AUTHORITY);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // as on a device, the speech service connects after the screen's onCreate
        shadowOf(app).setBindServiceCallsOnServiceConnectedDirectly(false);
        String name = System.getProperty("start", "com.elvator.common.DialogActivity");
        ComponentName component = new ComponentName(app, name);
        app.getPackageManager().getActivityInfo(component, 0); // declared in the manifest
        Intent intent = new Intent().setComponent(component);
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(name);
        Activity activity = Robolectric.buildActivity(type, intent).setup().get();

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3)); // the first screen settles
        List<String> spoken = SpeechStandIn.spoken();
        List<String> shown = new ArrayList<>();
        collectTexts(activity.getWindow().getDecorView(), shown);
        System.out.println("== " + name);
        System.out.println("speaks: " + spoken);
        System.out.println("shows: " + shown);
        assertFalse(spoken.isEmpty());
    }

    private static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}

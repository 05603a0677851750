/*
 * Starts a caller's intent through a short-lived, invisible activity. launch stores the intent in
 * the static pendingIntent and then opens LaunchHelper in one of two ways. It either starts it
 * directly with FLAG_ACTIVITY_NEW_TASK or, when a companion accessibility service is available,
 * asks that service to start it. onCreate takes the stored intent, clears it, starts it and
 * finishes; onPause also finishes, so the helper never stays on screen.
 */
package com.elvator.recorder;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;

import com.elvator.common.PortraitActivity;
import com.elvator.common.Util2;

public class LaunchHelper extends PortraitActivity {
    public static void launch(Context context, Intent intent) {
        pendingIntent = intent;
        String enabledServiceList = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES);
        // All four checks must pass for the service route: Android 10 or later, the companion
        // package at a version code above 3814, a non-null setting, and the companion listed among
        // the enabled accessibility services.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && Util2.getVersionCode(context, "com.elvator.phoneapp") > 3814 && enabledServiceList!=null && enabledServiceList.contains("com.elvator.phoneapp")) {
            Intent newIntent = new Intent();
            newIntent.setComponent(new ComponentName("com.elvator.phoneapp",
                    "com.elvator.phoneapp.SpeakServiceForApp"));
            newIntent.putExtra("ExtraCommand", "VoiceShortCut");
            // The launch target is sent as one '#'-separated string: a display label, this app's
            // package and this class's name.
            newIntent.putExtra("launchActivity", "录音机#"+ context.getPackageName() + "#"+LaunchHelper.class.getName());
            context.startService(newIntent);
        } else {
            Intent newIntent = new Intent(context, LaunchHelper.class);
            // NEW_TASK is needed because the context passed in may not be an Activity.
            newIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(newIntent);
        }
    }

    private static Intent pendingIntent = null;
    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);//去除标题栏
        // The transparent background and zero dim amount keep the helper from being visible while
        // it forwards the intent.
        this.getWindow().setBackgroundDrawable(new ColorDrawable(0));//空白透明
        this.getWindow().setDimAmount(0);
        // Reading and clearing the static field means the stored intent is started at most once,
        // even if the helper is created again.
        if(pendingIntent!=null) {
            Intent intent = pendingIntent;
            pendingIntent = null;
            startActivity(intent);
        }
        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();
        finish();
    }
}

/*
 * Tells a listener whether the screen is on or off. start stores the listener, registers a
 * receiver for the system screen-on and screen-off broadcasts, and then reports the current state
 * once. stop unregisters that receiver, so it belongs only after start, since Android throws when
 * unregistering a receiver that is not registered. The current state comes from PowerManager's
 * isScreenOn method, found by reflection in the constructor.
 */
package com.elvator.game;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import java.lang.reflect.Method;

public class ScreenStateMonitor {
    private Context context;
    private ScreenStateListener listener;

    private ScreenReceiver receiver;
    /**
     * Static, so each new monitor looks it up again and overwrites it; when the lookup fails it
     * stays null.
     */
    private static Method screenOnMethod;

    public ScreenStateMonitor(Context context) {
        this.context = context;
        receiver = new ScreenReceiver();
        try{
            screenOnMethod = PowerManager.class.getMethod("isScreenOn");
        } catch (NoSuchMethodException ignored) {}
    }


    private void notifyScreenState()
    {
        PowerManager pm = (PowerManager) context
            .getSystemService(Context.POWER_SERVICE);
        // Every failure of the reflective call is taken as "off", so the listener then hears
        // onScreenOff.
        if (isScreenOn(pm)) {
            if(listener != null)listener.onScreenOn();
        } else {
            if(listener != null)listener.onScreenOff();
        }
    }

    private static boolean isScreenOn(PowerManager pm)
    {
        boolean screenOn=false;
        try {
            screenOn = (Boolean) screenOnMethod.invoke(pm);
        } catch (Exception ignored) {}
        return screenOn;
    }


    private void registerReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        context.registerReceiver(receiver, filter);
    }

    public void start(ScreenStateListener listener)
    {
        this.listener = listener;
        registerReceiver();
        // Reported right after registering so the listener has a starting state without waiting
        // for the next broadcast.
        notifyScreenState();
    }

    public void stop()
    {
        context.unregisterReceiver(receiver);
    }

    private class ScreenReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent) {

            // No null check here: start sets listener before the receiver is registered, so
            // broadcasts only arrive once it is set.
            if (Intent.ACTION_SCREEN_ON.equals(intent.getAction())) {
                listener.onScreenOn();
            } else if (Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                listener.onScreenOff();
            }
        }
    }

    public interface ScreenStateListener
    {
        void onScreenOn();

        void onScreenOff();
    }
}

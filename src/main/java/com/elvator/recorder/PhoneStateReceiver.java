/*
 * Keeps the phone's call state in a static field, updated either by polling TelephonyManager or
 * from phone-state broadcasts, and isInCall reads it. Both update paths skip devices without phone
 * support.
 */
package com.elvator.recorder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import com.elvator.common.DeviceInfo2;

public class PhoneStateReceiver extends BroadcastReceiver {

    /**
     * Starts idle, so isInCall is false until an update arrives.
     */
    private static int callState = TelephonyManager.CALL_STATE_IDLE;

    /**
     * 更新当前通话的状态
     */
    public static void updateCallState(Context ctx) {
        if (!DeviceInfo2.isPhoneSupported()) {
            return;
        }

        // 更新当前通话状态
        TelephonyManager tm = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
        callState = tm.getCallState();
    }

    public static boolean isInCall() {
        return callState == TelephonyManager.CALL_STATE_OFFHOOK;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!DeviceInfo2.isPhoneSupported()) {
            return;
        }

        if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
            Bundle bundle = intent.getExtras();
            String callstate = bundle.getString(TelephonyManager.EXTRA_STATE);
            // Only off-hook counts as a call; every other state, ringing included, is stored as
            // idle.
            if (callstate.equals(TelephonyManager.EXTRA_STATE_OFFHOOK))// offhook
            {
                callState = TelephonyManager.CALL_STATE_OFFHOOK;
            } else {
                callState = TelephonyManager.CALL_STATE_IDLE;
            }
        }
    }
}

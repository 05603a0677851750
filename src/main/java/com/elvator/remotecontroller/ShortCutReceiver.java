/*
 * Answers any broadcast it receives by passing one fixed success message to Fusion.syncForceTTS,
 * ignoring the intent's content.
 */
package com.elvator.remotecontroller;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvator.support.Fusion;

public class ShortCutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Fusion.syncForceTTS("图标发送成功！");
    }
}

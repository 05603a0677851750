/*
 * Receives the auto-sleep alarm broadcast. When the intent type is Music_AutoSleep, it logs and
 * pauses the shared player if one exists; other types and null arguments are ignored.
 */
package com.elvator.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.elvator.common.DeviceInfo2;

public class OneShotAlarm extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		if (context != null && intent != null) {
			String type = intent.getType();
			if ("Music_AutoSleep".equals(type)) {
				DeviceInfo2.log("Util_", "Music auto pause.........");
	            if (MusicSessionManager.getInstance().getPlayerControl() != null)
	            	MusicSessionManager.getInstance().getPlayerControl().pause();
			}
		}
	}
}

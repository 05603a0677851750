/*
 * Full-screen prompt dialog for volume adjustment. On creation it calls switchRoute(false) when an
 * earphone is connected, and its dismiss listener logs the end and calls switchRoute(true).
 */
package com.elvator.support;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import com.elvator.remotecontroller.R;
import com.elvator.voice.VoiceRaid;

public class VolumeDialog extends FullScreenDialog {

	public VolumeDialog(Context context) {
		super(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final VoiceRaid vr = VoiceRaid.getInstance();
		if (vr.isEarphoneConnected()) {
			vr.switchRoute(false);
		}
		
		OnDismissListener dismissListener = new OnDismissListener() {
			
			@Override
			public void onDismiss(DialogInterface dialog) {
				Log.d("===VolumeDialog 结束===");
				// Runs on every dismissal, whether or not the earphone check above switched the
				// route.
				vr.switchRoute(true);
			}
		};
		setOnDismissListener(dismissListener);
		setContentView(R.layout.controller_dialog_confirm);
		optTextViewText();
		compatIceCream(R.id.RelativeLayout);
	}

	@Override
	public String optHelpText() {
		return "如果设备无法正常通讯或者使用,请使用耳机在此界面将音量调节至最大.";
	}

	@Override
	public String optPromptText() {
		return "音量调节界面";
	}


	
}

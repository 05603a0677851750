package com.elvator.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;

/**
 * Media buttons of a headset or remote, handed on by the play service's media session.
 */
public class HeadSetHookReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		KeyEvent event = intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
		MusicSessionManager.PlayerControl control = MusicSessionManager.getInstance().getPlayerControl();
		// Only the press is handled, so one click acts once.
		if (event == null || control == null || event.getAction() != KeyEvent.ACTION_DOWN) {
			return;
		}
		switch (event.getKeyCode()) {
		case KeyEvent.KEYCODE_HEADSETHOOK:
		case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
			control.switchPlayerState();
			break;
		case KeyEvent.KEYCODE_MEDIA_PLAY:
			control.resume();
			break;
		case KeyEvent.KEYCODE_MEDIA_PAUSE:
			control.pause();
			break;
		case KeyEvent.KEYCODE_MEDIA_NEXT:
			control.next();
			break;
		case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
			control.last();
			break;
		}
	}
}

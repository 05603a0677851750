/*
 * Lets the user switch the audio route by tapping. With the device plugged in, a tap on the upper
 * half of the screen calls switchRoute(true) and one on the lower half calls switchRoute(false),
 * each followed by the same spoken prompt. Without the device, only a different prompt is spoken
 * and the route stays as it was.
 */
package app.remote.dialog;

import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MotionEvent;

import com.elvator.common.SpeechManager;
import com.elvator.remotecontroller.R;
import com.elvator.support.FullScreenDialog;
import com.elvator.voice.VoiceRaid;

public class SpeakerTestDialog extends FullScreenDialog {
    private void useEarpiece() {
        VoiceRaid raid = VoiceRaid.getInstance();
        raid.switchRoute(false);
        SpeechManager.getInstance().speakDefault(getContext().getString(R.string.request_speaker_in));
    }

    private void useSpeaker() {
        VoiceRaid raid = VoiceRaid.getInstance();
        raid.switchRoute(true);
        SpeechManager.getInstance().speakDefault(getContext().getString(R.string.request_speaker_in));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.controller_dialog_confirm);
        optTextViewText();
        compatIceCream(R.id.RelativeLayout);
    }

    // Upper half of the screen selects one route, lower half the other
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        VoiceRaid raid = VoiceRaid.getInstance();
        SpeechManager manager = SpeechManager.getInstance();
        if (raid.isEarphoneConnected()) {
            DisplayMetrics metrics = getContext().getResources().getDisplayMetrics();
            // Integer halving: with a 1920-pixel height, a tap at y 900 picks useSpeaker and a tap
            // at y 960 picks useEarpiece.
            if (e.getY() < metrics.heightPixels / 2) {
                useSpeaker();
            } else {
                useEarpiece();
            }
        } else {
            manager.speakDefault(getContext().getString(R.string.request_speaker_out));
        }
        return false;
    }

    @Override
    public String optHelpText() {
        return optPromptText();
    }

    @Override
    public String optPromptText() {
        return getContext().getString(R.string.request_speaker_test);
    }

    /**
     * The content view and gesture layout are set in onCreate, not here.
     */
    public SpeakerTestDialog(Context context) {
        super(context);
    }
}

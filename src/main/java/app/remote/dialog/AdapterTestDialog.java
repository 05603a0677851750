/*
 * Finds a music-stream volume at which the plugged-in device answers a command, then ends the
 * dialog as confirmed or cancelled. Creating the dialog starts VolumeTestTask. On a background
 * thread the task lowers the volume step by step and sends one test command in each of two
 * RCFusion.VOICE_OPPO modes. It reports each step to the title switcher on the UI thread, and its
 * result picks onFlingRight on success or onFlingLeft otherwise.
 */
package app.remote.dialog;

import android.content.Context;
import android.media.AudioManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextSwitcher;

import com.elvator.remotecontroller.R;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;
import com.elvator.voice.VoiceRaid;

public class AdapterTestDialog extends FullScreenDialog {
    private class VolumeTestTask extends AsyncTask<String, String, Boolean> {
        /**
         * Copied from isShowing() in onProgressUpdate, so the background loop only sees a
         * dismissal after the next progress update.
         */
        private boolean dialogShowing = true;

        /**
         * Sets the global mode flag before sending, so after a success it holds the mode that
         * worked; a non-null reply counts as success. Throwing when the dialog is gone or the
         * earphone is unplugged makes doInBackground stop the whole search with false.
         */
        private boolean tryAdapt(boolean oppo) throws Exception {
            VoiceRaid raid = VoiceRaid.getInstance();
            if (dialogShowing && raid.isEarphoneConnected()) {
                RCFusion.VOICE_OPPO = oppo;
                return raid.sendCommandWithRetry(new RaidCommandTask((byte) -124)) != null;
            }
            throw new Exception();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // For example, a maximum of 15 gives a minimum of 7, so volumes 15 down to 7 are
            // tried: nine steps.
            int maxVolume = AdapterTestDialog.this.audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
            int minVolume = maxVolume / 2;
            // Step the volume down from the maximum to half until the device answers
            for (int i = maxVolume; i >= minVolume; i--) {
                AdapterTestDialog.this.audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, i, 0);
                publishProgress(new String[]{"适配音量: " + i});
                try {
                    // Mode false is tried before mode true at each volume; any exception thrown
                    // inside tryAdapt ends the search at once instead of trying lower volumes.
                    if (tryAdapt(false) || tryAdapt(true)) {
                        return Boolean.valueOf(true);
                    }
                } catch (Exception e) {
                    return Boolean.valueOf(false);
                }
            }
            return Boolean.valueOf(false);
        }

        @Override
        protected void onProgressUpdate(String... values) {
            this.dialogShowing = AdapterTestDialog.this.isShowing();
            TextSwitcher textSwitcher = AdapterTestDialog.this.findViewById(R.id.title);
            if (textSwitcher != null) {
                textSwitcher.setText(values[0]);
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The route is switched back in both outcomes before the dialog ends.
            VoiceRaid.getInstance().switchRoute(true);
            if (result.booleanValue()) {
                StringBuilder sb = new StringBuilder();
                sb.append("最终配置 音量 ");
                sb.append(RCFusion.VOICE_VOLUME);
                sb.append(RCFusion.VOICE_OPPO ? "反转" : "");
                Log.d(sb.toString());
                AdapterTestDialog.this.onFlingRight();
                return;
            }
            AdapterTestDialog.this.onFlingLeft();
        }
    }

    final AudioManager audioManager;

    @Override
    public String onCanelText() {
        if (!VoiceRaid.getInstance().isEarphoneConnected()) {
            return "红外设备被拔出";
        }
        // Distinguishes an unplugged device from a device that was present but never answered.
        return "红外设备适配失败";
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // onCreate runs after the constructor, so audioManager is already set when the task reads
        // it.
        new VolumeTestTask().execute(new String[]{""});
    }

    @Override
    public String onOkText() {
        return "红外设备适配成功";
    }

    @Override
    public String optHelpText() {
        return optPromptText();
    }

    @Override
    public String optPromptText() {
        return getContext().getString(R.string.request_adapter_test);
    }

    public AdapterTestDialog(Context context) {
        super(context);
        setContentView(R.layout.controller_dialog_confirm);
        optTextViewText();
        compatIceCream(R.id.RelativeLayout);
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
    }
}

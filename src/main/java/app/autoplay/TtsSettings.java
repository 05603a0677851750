/*
 * Holds the reading settings as static fields shared with SpeechManager, and offers static
 * shortcuts that pause, resume, stop or suspend it. The static initializer opens the shared
 * preferences through NewsServiceHelper's context and writes default voice preferences when no
 * engine has been stored. The engine, engine name and prefixes stay null until reloadPreferences
 * copies them from the preferences and InVoiceHelper.
 */
package app.autoplay;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;

import com.elvator.common.SpeakManager;
import com.elvator.news.NewsServiceHelper;
import com.elvator.news.R;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;

/**
 * 自动朗读的设置参数
 */
public class TtsSettings {
    public static InVoiceEngine engine;
    public static String thirdName;
    public static String prefix;
    public static String cnPrefix;
    public static String enPrefix;
    public static String bytedancePrefix;
    public static final InVoicePreference preferences;

    static {
        // Runs on first use of the class, so NewsServiceHelper must already hold a context.
        Context context = NewsServiceHelper.getInstance().getContext();
        SharedPreferences sp = context.getSharedPreferences("dmnews", Context.MODE_PRIVATE);
        preferences = new InVoicePreference(sp, false, true);
        // -1 means no engine was ever stored; only then are the single-voice defaults written, so
        // saved user values are kept.
        if (preferences.getInt(preferences.PRE_INVOICE_ORDINAL, -1) == -1) {
            preferences.setInVoiceEngine(InVoiceEngine.SingleVoice);
            preferences.putInt(preferences.PRE_ROLE, 3);
            preferences.putInt(preferences.PRE_SEED, 6);
            preferences.putInt(preferences.PRE_VOLUME, 8);
            preferences.putInt(preferences.PRE_PITCH, 5);
            preferences.putInt(preferences.PRE_NUMBER, 0);
            preferences.putInt(preferences.PRE_WORD, 0);
            preferences.putInt(preferences.PRE_EFFECT, 0);
            preferences.putInt(preferences.PRE_STYLE, 1);
        }
    }

    public static void toggle() {
        try {
            // Pauses and announces it when active; otherwise restart resumes from the current
            // text. A NullPointerException from either path is swallowed.
            if (SpeechManager.getInstance().isActive()) {
                SpeechManager.getInstance().stop();
                SpeakManager.getInstance().speakDefault("暂停");
            } else {
                SpeechManager.getInstance().restart();
            }
        } catch (NullPointerException e) {
        }
    }

    public static void stop() {
        SpeechManager.getInstance().stop();
    }

    /**
     * 翻页声
     */
    public static void playPageSound() {
        NewsServiceHelper.getInstance().getDataManager().playSound(R.raw.movepage);
        try {
            // Blocks the calling thread for one second after the page-turn sound starts.
            Thread.sleep(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public static void suspend() {
        // Unlike stop, this marks the manager suspended, so startReading is ignored, and stops the
        // news service.
        SpeechManager.getInstance().destroy();
    }

    public static void reloadPreferences() {
        InVoicePreference preferences = TtsSettings.preferences;
        // Must run before reading starts, because SpeechManager switches on engine and uses these
        // prefixes; reloadPrefix runs first so the getters below return refreshed prefixes.
        InVoiceHelper.reloadPrefix(preferences);

        engine = preferences.getInVoiceEngine();
        thirdName = preferences.getThirdTtsName();

        prefix = InVoiceHelper.getPrefix();
        cnPrefix = InVoiceHelper.getCNPrefix();
        enPrefix = InVoiceHelper.getENPrefix();

        bytedancePrefix = preferences.getBytedanceTtsPrefix();

    }

    /**
     * 用于进度条弹窗
     */
    public static ProgressDialog showProgressDialog(Context context, String title, boolean cancelable) {
        ProgressDialog dialog = new ProgressDialog(context);
        // The title argument is shown as the message; the dialog title itself is fixed.
        dialog.setTitle("提示");
        dialog.setMessage(title);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
        return dialog;
    }

    public static void stopSpeech() {
        // Unlike stop, this also clears the manager's hasStarted flag.
        SpeechManager.getInstance().stopAll();

    }

}

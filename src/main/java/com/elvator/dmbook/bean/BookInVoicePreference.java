/*
 * Keeps one book's text-to-speech settings in its own fields and layers them over the base
 * InVoicePreference store. The constructor parses a semicolon-separated setting string into those
 * fields. The get methods look a field up by key name through reflection and fall back to the base
 * store when the field is absent or still holds -1 or null, the "unset" values. The put and set
 * methods write the field and then call the refresh handler, so the handler must be set before any
 * of them runs. getReadConf writes the current settings back in the same string layout.
 */
package com.elvator.dmbook.bean;

import android.content.Context;
import android.text.TextUtils;

import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BookInVoicePreference extends InVoicePreference {
    private CommonListFragment.RefreshRequestHandler handler;
    private String tts_engine_package;
    /**
     * -1 means no engine was chosen for this book, so getInVoiceEngine falls back to the base
     * store; otherwise it is an index into InVoiceEngine.values().
     */
    private int InVoice_Ordinal = -1;
    private int thirdTtsSpeed = -1;
    private int thirdTtsPitch = -1;
    private int thirdTtsVolume = -1;
    /**
     * Voice values from the general segment; -1 marks a tag the string did not contain, and getInt
     * treats that as unset.
     */
    private int role = -1;
    private int speed = -1;
    private int volume = -1;
    private int pitch = -1;
    private int number = -1;
    private int word = -1;
    private int style = -1;
    private int effect = -1;
    /**
     * The same values read from segment index 3 with the same letter tags.
     */
    private int cn_role = -1;
    private int cn_speed = -1;
    private int cn_volume = -1;
    private int cn_pitch = -1;
    private int cn_number = -1;
    private int cn_word = -1;
    private int cn_style = -1;
    private int cn_effect = -1;
    /**
     * The same values read from segment index 4 with the same letter tags.
     */
    private int en_role = -1;
    private int en_speed = -1;
    private int en_volume = -1;
    private int en_pitch = -1;
    private int en_number = -1;
    private int en_word = -1;
    private int en_style = -1;
    private int en_effect = -1;
    /**
     * Read from the optional segment index 5. Role and emotion are free text inside [r...] and
     * [f...], and the numbers come from the [s], [v] and [t] tags.
     */
    private String bd_engine_role;
    private String bd_engine_emotion;
    private int bd_engine_speed = -1;
    private int bd_engine_volume = -1;
    private int bd_engine_pitch = -1;
    /**
     * Same layout as the bd_ fields, read from the optional segment index 6.
     */
    private String vv_engine_role;
    private String vv_engine_emotion;
    private int vv_engine_speed = -1;
    private int vv_engine_volume = -1;
    private int vv_engine_pitch = -1;
    /**
     * True only when segment index 5 held an [f...] emotion tag. getBoolean returns it directly,
     * false included, because booleans have no -1 sentinel.
     */
    private boolean bd_engine_emotion_support;

    /**
     * Returns the digits after the first "[<prefix>" tag that is closed by "]". For example,
     * "[m3][s50]" with prefix "s" gives 50; with no such tag the result is -1. The prefix goes
     * into the regex unescaped, and a digit run beyond int range makes Integer.valueOf throw
     * NumberFormatException.
     */
    private int getValue(String s, String prefix) {
        Matcher matcher = Pattern.compile("\\[" + prefix + "(\\d+)\\]").matcher(s);
        if (matcher.find()) {
            return Integer.valueOf(matcher.group(1));
        }

        return -1;
    }

    @Override
    public boolean getBoolean(String Key, boolean defValue) {
        try {
            // getDeclaredField searches only the runtime class, so a key that is not a field of
            // this class throws and goes to the base store.
            Field field = this.getClass().getDeclaredField(Key);
            return field.getBoolean(this);
        } catch (Throwable e) {
            return super.getBoolean(Key, defValue);
        }
    }

    @Override
    public InVoiceEngine getInVoiceEngine() {
        if (InVoice_Ordinal != -1) {
            return InVoiceEngine.values()[InVoice_Ordinal];
        }

        return super.getInVoiceEngine();
    }

    @Override
    public int getInt(String Key, int defValue) {
        try {
            Field field = this.getClass().getDeclaredField(Key);

            // A field holding -1 is still unset and drops through to the base store. A key naming
            // a String field makes getInt throw, and that is caught the same way.
            int i = field.getInt(this);
            if (i != -1) {
                return i;
            }
        } catch (Throwable e) {

        }

        return super.getInt(Key, defValue);
    }

    public String getReadConf() {
        // Must run before the argument-less InVoiceHelper getters below, because this call is the
        // only place this object is handed to the helper.
        InVoiceHelper.reloadPrefix(this);

        StringBuilder sb = new StringBuilder();
        // Layout is ordinal;package:thirdPrefix;general;cn;en;bytedance;vivo; and the second
        // segment stays empty when no package is set, so each part stays at the index the
        // constructor reads.
        sb.append(getInVoiceEngine().ordinal()).append(";");

        String prefix = getThirdTtsPrefix();
        if (!TextUtils.isEmpty(tts_engine_package)) {
            sb.append(tts_engine_package).append(":").append(prefix);
        }

        sb.append(";").append(InVoiceHelper.getPrefix());
        sb.append(";").append(InVoiceHelper.getCNPrefix());
        sb.append(";").append(InVoiceHelper.getENPrefix());
        prefix = getBytedanceTtsPrefix();
        sb.append(";").append(prefix);
        prefix = getVivoTtsPrefix();
        sb.append(";").append(prefix);
        sb.append(";");
        return sb.toString();
    }

    @Override
    public String getString(String Key, String defValue) {
        try {
            Field field = this.getClass().getDeclaredField(Key);
            // A key naming an int field fails the cast and falls back like a missing field; a null
            // value also falls back.
            String str = (String) field.get(this);
            if (str != null) {
                return str;
            }
        } catch (Throwable e) {

        }

        return super.getString(Key, defValue);
    }

    @Override
    public String getThirdTtsName() {
        // An empty package means none was set for this book, so the base store's name is used.
        if (!TextUtils.isEmpty(tts_engine_package)) {
            return tts_engine_package;
        }

        return super.getThirdTtsName();
    }

    @Override
    public int getThirdTtsPitch() {
        // The thirdTts values use the same -1 sentinel, so setting one back to -1 brings back the
        // base store's value.
        if (thirdTtsPitch != -1) {
            return thirdTtsPitch;
        }

        return super.getThirdTtsPitch();
    }

    @Override
    public int getThirdTtsSpeed() {
        if (thirdTtsSpeed != -1) {
            return thirdTtsSpeed;
        }

        return super.getThirdTtsSpeed();
    }

    @Override
    public int getThirdTtsVolume() {
        if (thirdTtsVolume != -1) {
            return thirdTtsVolume;
        }

        return super.getThirdTtsVolume();
    }

    @Override
    public void putBoolean(String Key, boolean value) {
        try {
            Class cls = this.getClass();
            Field field = cls.getDeclaredField(Key);
            // Private fields need setAccessible before writing. A key with no field, or a field of
            // the wrong type, throws into the base-store fallback.
            field.setAccessible(true);
            field.setBoolean(this, value);
        } catch (Throwable e) {
            super.putBoolean(Key, value);
        }

        // The handler is notified whether the field or the base store took the value; a null
        // handler throws here after the write.
        handler.onRefreshRequest(this);
    }

    @Override
    public void putInt(String Key, int value) {
        try {
            Class cls = this.getClass();
            Field field = cls.getDeclaredField(Key);
            field.setAccessible(true);
            field.setInt(this, value);
        } catch (Throwable e) {
            super.putInt(Key, value);
        }

        handler.onRefreshRequest(this);
    }

    @Override
    public void putString(String Key, String value) {
        try {
            Class cls = this.getClass();
            Field field = cls.getDeclaredField(Key);
            field.setAccessible(true);
            // A String sent to a non-String field throws and is stored in the base store instead.
            field.set(this, value);
        } catch (Throwable e) {
            super.putString(Key, value);
        }

        handler.onRefreshRequest(this);
    }

    public BookInVoicePreference(Context context, String preference, CommonListFragment.RefreshRequestHandler handler) {
        super(context, false, true);
        // Stored before any parsing, because the two-argument setInVoiceEngine below calls the
        // handler.
        this.handler = handler;
        if (!TextUtils.isEmpty(preference)) {
            String[] ttsSetting = preference.split(";");
            // A string with no ';' is the single-segment form, and only the general voice values
            // are read. Two to four segments match neither branch and leave every field unset.
            if (ttsSetting.length == 1) {
                setInVoiceEngine(InVoiceEngine.SingleVoice);
                preference = ttsSetting[0];
                role = getValue(preference, "m");
                speed = getValue(preference, "s");
                volume = getValue(preference, "v");
                pitch = getValue(preference, "t");
                number = getValue(preference, "n");
                word = getValue(preference, "h");
                style = getValue(preference, "f");
                effect = getValue(preference, "e");
            } else if (ttsSetting.length >= 5) {
                // Segment 0 is the engine ordinal. Text that is not a number, or an index outside
                // InVoiceEngine.values(), throws out of the constructor.
                int engineIndex = Integer.valueOf(ttsSetting[0]);

                InVoiceEngine inVoiceEngine = InVoiceEngine.values()[engineIndex];

                String engineConf = ttsSetting[1];

                String ttsEnginePackage = null;
                if (!TextUtils.isEmpty(engineConf)) {
                    // Segment 1 looks like "pkg:[s5][v8][t3]". The package is the text before the
                    // first colon, and the numeric tags are searched across the whole segment.
                    String[] thirdTtsSetting = engineConf.split(":");
                    ttsEnginePackage = thirdTtsSetting[0];
                    thirdTtsSpeed = getValue(engineConf, "s");
                    thirdTtsVolume = getValue(engineConf, "v");
                    thirdTtsPitch = getValue(engineConf, "t");
                }

                // An empty package is passed on as null.
                setInVoiceEngine(inVoiceEngine, TextUtils.isEmpty(ttsEnginePackage) ? null : ttsEnginePackage);

                preference = ttsSetting[2];
                role = getValue(preference, "m");
                speed = getValue(preference, "s");
                volume = getValue(preference, "v");
                pitch = getValue(preference, "t");
                number = getValue(preference, "n");
                word = getValue(preference, "h");
                style = getValue(preference, "f");
                effect = getValue(preference, "e");
                preference = ttsSetting[3];
                cn_role = getValue(preference, "m");
                cn_speed = getValue(preference, "s");
                cn_volume = getValue(preference, "v");
                cn_pitch = getValue(preference, "t");
                cn_number = getValue(preference, "n");
                cn_word = getValue(preference, "h");
                cn_style = getValue(preference, "f");
                cn_effect = getValue(preference, "e");
                preference = ttsSetting[4];
                en_role = getValue(preference, "m");
                en_speed = getValue(preference, "s");
                en_volume = getValue(preference, "v");
                en_pitch = getValue(preference, "t");
                en_number = getValue(preference, "n");
                en_word = getValue(preference, "h");
                en_style = getValue(preference, "f");
                en_effect = getValue(preference, "e");

                // String.split drops trailing empty strings, so this segment and the next are read
                // only when the string has content at or after their position.
                if (ttsSetting.length > 5) {
                    preference = ttsSetting[5];

                    // The non-greedy match stops at the first ']', so "[rabc][s5]" gives the role
                    // "abc".
                    Pattern pattern = Pattern.compile("\\[r(.+?)\\]");
                    Matcher matcher = pattern.matcher(preference);
                    if (matcher.find()) {
                        bd_engine_role = matcher.group(1);
                    }

                    pattern = Pattern.compile("\\[f(.+?)\\]");
                    matcher = pattern.matcher(preference);
                    if (matcher.find()) {
                        bd_engine_emotion = matcher.group(1);
                        bd_engine_emotion_support = true;
                    }

                    bd_engine_speed = getValue(preference, "s");
                    bd_engine_volume = getValue(preference, "v");
                    bd_engine_pitch = getValue(preference, "t");
                }

                if (ttsSetting.length > 6) {
                    preference = ttsSetting[6];

                    Pattern pattern = Pattern.compile("\\[r(.+?)\\]");
                    Matcher matcher = pattern.matcher(preference);
                    if (matcher.find()) {
                        vv_engine_role = matcher.group(1);
                    }

                    pattern = Pattern.compile("\\[f(.+?)\\]");
                    matcher = pattern.matcher(preference);
                    if (matcher.find()) {
                        vv_engine_emotion = matcher.group(1);
                    }

                    vv_engine_speed = getValue(preference, "s");
                    vv_engine_volume = getValue(preference, "v");
                    vv_engine_pitch = getValue(preference, "t");
                }
            }
        }
    }

    /**
     * Replaces the handler that every put and set method calls; it must not be null when those
     * run.
     */
    public void setHandler(CommonListFragment.RefreshRequestHandler refreshRequestHandler) {
        handler = refreshRequestHandler;
    }

    @Override
    public void setInVoiceEngine(InVoiceEngine engine, String packageName) {
        // Only this object's fields change, not the base store. The ordinal is kept so
        // getInVoiceEngine can rebuild the engine.
        this.InVoice_Ordinal = engine.ordinal();
        this.tts_engine_package = packageName;
        handler.onRefreshRequest(this);
    }

    @Override
    public void setThirdTtsPitch(int tts_pitch) {
        this.thirdTtsPitch = tts_pitch;
        handler.onRefreshRequest(this);
    }

    @Override
    public void setThirdTtsSpeed(int tts_speed) {
        this.thirdTtsSpeed = tts_speed;
        handler.onRefreshRequest(this);
    }

    @Override
    public void setThirdTtsVolume(int tts_volume) {
        this.thirdTtsVolume = tts_volume;
        handler.onRefreshRequest(this);
    }
}

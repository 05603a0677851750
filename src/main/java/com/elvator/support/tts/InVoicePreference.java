package com.elvator.support.tts;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.elvator.common.SpeakManager;

/**
 * The voice settings of one reader. Values live in the given SharedPreferences, or, without one,
 * in the settings of the speech service. Subclasses may hold values themselves by overriding the
 * get and put methods; every value is read through them by its key.
 */
public class InVoicePreference {
	public final SharedPreferences sp;
	/**
	 * The engine choice offers following the main program's voice.
	 */
	public final boolean followMainSupported;
	/**
	 * The engine choice offers the online voices.
	 */
	public final boolean onlineSupported;

	public String PRE_INVOICE_ORDINAL = "InVoice_Ordinal_New";
	public String PRE_PACKAGE = "tts_engine_package";
	public String PRE_ROLE = "role";
	public String PRE_SEED = "speed";
	public String PRE_VOLUME = "volume";
	public String PRE_PITCH = "pitch";
	public String PRE_NUMBER = "number";
	public String PRE_WORD = "word";
	public String PRE_STYLE = "style";
	public String PRE_EFFECT = "effect";
	/**
	 * Keys of the Chinese and English voices of DoubleVoice, in the order role, speed, volume,
	 * pitch, number, word, style, effect.
	 */
	String[] cnKeys = {"cn_role", "cn_speed", "cn_volume", "cn_pitch", "cn_number", "cn_word", "cn_style", "cn_effect"};
	String[] enKeys = {"en_role", "en_speed", "en_volume", "en_pitch", "en_number", "en_word", "en_style", "en_effect"};

	public InVoicePreference(SharedPreferences sp) {
		this(sp, false, true);
	}

	public InVoicePreference(SharedPreferences sp, boolean followMainSupported, boolean onlineSupported) {
		this.sp = sp;
		this.followMainSupported = followMainSupported;
		this.onlineSupported = onlineSupported;
	}

	public InVoicePreference(Context context, boolean followMainSupported, boolean onlineSupported) {
		this(context == null ? null : PreferenceManager.getDefaultSharedPreferences(context), followMainSupported, onlineSupported);
	}

	public InVoicePreference(Context context, boolean followMainSupported) {
		this(context, followMainSupported, true);
	}

	public void setPRE_INVOICE_ORDINAL(String key) {
		PRE_INVOICE_ORDINAL = key;
	}

	public void setPRE_PACKAGE(String key) {
		PRE_PACKAGE = key;
	}

	public void setSingleVoiceKeys(String role, String speed, String volume, String pitch, String number, String word, String style, String effect) {
		PRE_ROLE = role;
		PRE_SEED = speed;
		PRE_VOLUME = volume;
		PRE_PITCH = pitch;
		PRE_NUMBER = number;
		PRE_WORD = word;
		PRE_STYLE = style;
		PRE_EFFECT = effect;
	}

	public void setDoubleCNVoiceKeys(String role, String speed, String volume, String pitch, String number, String word, String style, String effect) {
		cnKeys = new String[] {role, speed, volume, pitch, number, word, style, effect};
	}

	public void setDoubleENVoiceKeys(String role, String speed, String volume, String pitch, String number, String word, String style, String effect) {
		enKeys = new String[] {role, speed, volume, pitch, number, word, style, effect};
	}

	String[] getSingleVoiceKeys() {
		return new String[] {PRE_ROLE, PRE_SEED, PRE_VOLUME, PRE_PITCH, PRE_NUMBER, PRE_WORD, PRE_STYLE, PRE_EFFECT};
	}

	private static final String[] TAGS = {"m", "s", "v", "t", "n", "h", "f", "e"};
	static final int[] DEFAULTS = {3, 6, 8, 5, 0, 0, 1, 0};
	private String prefix = "";
	private String cnPrefix = "";
	private String enPrefix = "";

	/**
	 * Builds the speech markup prefixes "[m role][s speed][v volume][t pitch][n number][h word]
	 * [f style][e effect]" of the single voice and of the Chinese and English voices; the getters
	 * return them until the next reload.
	 */
	public void reloadPrefix() {
		prefix = buildPrefix(getSingleVoiceKeys());
		cnPrefix = buildPrefix(cnKeys);
		enPrefix = buildPrefix(enKeys);
	}

	private String buildPrefix(String[] keys) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < TAGS.length; i++) {
			sb.append('[').append(TAGS[i]).append(getInt(keys[i], DEFAULTS[i])).append(']');
		}
		return sb.toString();
	}

	public String getPrefix() {
		return prefix;
	}

	public String getCNPrefix() {
		return cnPrefix;
	}

	public String getENPrefix() {
		return enPrefix;
	}

	public boolean getBoolean(String key, boolean defValue) {
		return sp != null ? sp.getBoolean(key, defValue) : SpeakManager.getInstance().getBooleanSetting(key, defValue);
	}

	public int getInt(String key, int defValue) {
		return sp != null ? sp.getInt(key, defValue) : SpeakManager.getInstance().getIntSetting(key, defValue);
	}

	public String getString(String key, String defValue) {
		return sp != null ? sp.getString(key, defValue) : SpeakManager.getInstance().getStringSetting(key, defValue);
	}

	public void putBoolean(String key, boolean value) {
		if (sp != null) sp.edit().putBoolean(key, value).commit();
		else SpeakManager.getInstance().setBooleanSetting(key, value);
	}

	public void putInt(String key, int value) {
		if (sp != null) sp.edit().putInt(key, value).commit();
		else SpeakManager.getInstance().setIntSetting(key, value);
	}

	public void putString(String key, String value) {
		if (sp != null) sp.edit().putString(key, value).commit();
		else SpeakManager.getInstance().setStringRemote(key, value);
	}

	/**
	 * SingleVoice until an engine is chosen.
	 */
	public InVoiceEngine getInVoiceEngine() {
		int ordinal = getInt(PRE_INVOICE_ORDINAL, -1);
		InVoiceEngine[] engines = InVoiceEngine.values();
		return ordinal >= 0 && ordinal < engines.length ? engines[ordinal] : InVoiceEngine.SingleVoice;
	}

	public void setInVoiceEngine(InVoiceEngine engine) {
		setInVoiceEngine(engine, null);
	}

	/**
	 * packageName names the third-party engine; null for the others.
	 */
	public void setInVoiceEngine(InVoiceEngine engine, String packageName) {
		putInt(PRE_INVOICE_ORDINAL, engine.ordinal());
		putString(PRE_PACKAGE, packageName);
	}

	public String getThirdTtsName() {
		return getString(PRE_PACKAGE, null);
	}

	public int getThirdTtsSpeed() {
		return getInt("thirdTtsSpeed", 5);
	}

	public void setThirdTtsSpeed(int speed) {
		putInt("thirdTtsSpeed", speed);
	}

	public int getThirdTtsPitch() {
		return getInt("thirdTtsPitch", 5);
	}

	public void setThirdTtsPitch(int pitch) {
		putInt("thirdTtsPitch", pitch);
	}

	public int getThirdTtsVolume() {
		return getInt("thirdTtsVolume", 5);
	}

	public void setThirdTtsVolume(int volume) {
		putInt("thirdTtsVolume", volume);
	}

	public String getThirdTtsPrefix() {
		return "[s" + getThirdTtsSpeed() + "][v" + getThirdTtsVolume() + "][t" + getThirdTtsPitch() + "]";
	}

	/**
	 * Role and emotion as "[r…]" and "[f…]" (emotion only where the voice has one), then speed,
	 * volume and pitch.
	 */
	public String getBytedanceTtsPrefix() {
		return onlinePrefix("bd_engine_");
	}

	public String getVivoTtsPrefix() {
		return onlinePrefix("vv_engine_");
	}

	private String onlinePrefix(String prefix) {
		StringBuilder sb = new StringBuilder();
		String role = getString(prefix + "role", null);
		if (role != null) sb.append("[r").append(role).append("]");
		String emotion = getString(prefix + "emotion", null);
		if (emotion != null) sb.append("[f").append(emotion).append("]");
		sb.append("[s").append(getInt(prefix + "speed", 5)).append("]");
		sb.append("[v").append(getInt(prefix + "volume", 5)).append("]");
		sb.append("[t").append(getInt(prefix + "pitch", 5)).append("]");
		return sb.toString();
	}

	public String getVivoRole() {
		return getString("vv_engine_role", "");
	}

	public String getVivoEmotion() {
		return getString("vv_engine_emotion", null);
	}

	public int getVivoSpeed() {
		return getInt("vv_engine_speed", 5);
	}

	public int getVivoVolume() {
		return getInt("vv_engine_volume", 5);
	}

	public int getVivoPitch() {
		return getInt("vv_engine_pitch", 5);
	}
}

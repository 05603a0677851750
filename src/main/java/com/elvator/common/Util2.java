package com.elvator.common;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.res.Configuration;
import android.provider.Settings;

/**
 * Sound effects through the speak service, installed versions, clipboard and input-method checks.
 */
public class Util2 {
	public enum EffectType {
		EFFECT_TYPE_LINE_SWITCH, EFFECT_TYPE_NAV_LEFT, EFFECT_TYPE_NAV_RIGHT, EFFECT_TYPE_NAV_UP, EFFECT_TYPE_NAV_DOWN,
		EFFECT_TYPE_CLICK_OR_DOUBLE_CLICK, EFFECT_TYPE_BACK_TO_PREVIOUS_LEVEL, EFFECT_TYPE_TB_VIEW_CLICKED,
		EFFECT_TYPE_TB_VIEW_SCROLLED_TONE, EFFECT_TYPE_TB_CHIME_UP, EFFECT_TYPE_TB_CHIME_DOWN, EFFECT_TYPE_TB_COMPLETE,
		EFFECT_TYPE_ERROR, EFFECT_TYPE_PAGE_SWITCH, EFFECT_TYPE_SPEAK_PROMPT;

		// 发给服务的音效序号
		public int mIndexValue = ordinal();
	}

	public enum VibrateType {
		;

		// 发给服务的振动序号
		public int effectType = ordinal();
	}

	public static void playEffect(EffectType effectType) {
		playEffect(effectType, false);
	}

	public static void playEffect(EffectType effectType, boolean isAutoRead) {
		SpeechManager.getInstance().playEffect(effectType, 1f, 1f, isAutoRead);
	}

	/**
	 * 0 when the package is not installed.
	 */
	public static int getVersionCode(Context context, String packageName) {
		try {
			PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
			return info.versionCode;
		} catch (Exception e) {
			return 0;
		}
	}

	public static int getAppVersionCode(Context context, String packageName) {
		return getVersionCode(context, packageName);
	}

	public static void copyToClipboard(String text, Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setPrimaryClip(ClipData.newPlainText("text", text));
	}

	public static void copyText(String text, Context context) {
		copyToClipboard(text, context);
	}

	public static void appendToClipboard(String text, Context context) {
		String current = getClipboardText(context);
		copyToClipboard(current == null ? text : current + text, context);
	}

	public static void appendCopyText(String text, Context context) {
		appendToClipboard(text, context);
	}

	/**
	 * The clipboard text, or null when it holds none.
	 */
	public static String getClipboardText(Context context) {
		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		ClipData clip = clipboard.getPrimaryClip();
		if (clip == null || clip.getItemCount() == 0 || clip.getItemAt(0).getText() == null) {
			return null;
		}
		return clip.getItemAt(0).getText().toString();
	}

	/**
	 * Whether the default input method is a Chinese one.
	 */
	public static boolean isChineseInputMethod(Context context) {
		String ime = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
		if (ime == null) {
			return false;
		}
		ime = ime.toLowerCase();
		return ime.contains("pinyin") || ime.contains("chinese") || ime.contains("sogou") || ime.contains("baidu")
				|| ime.contains("iflytek") || ime.contains("wubi") || ime.contains("elvator.inputmethod");
	}

	/**
	 * A hardware keyboard makes the soft keyboard unnecessary.
	 */
	public static boolean isSoftInputSuppressed(Context context) {
		Configuration config = context.getResources().getConfiguration();
		return config.keyboard != Configuration.KEYBOARD_NOKEYS
				&& config.hardKeyboardHidden == Configuration.HARDKEYBOARDHIDDEN_NO;
	}
}

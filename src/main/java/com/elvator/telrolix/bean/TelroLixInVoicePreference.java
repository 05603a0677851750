/*
 * Holds a text-to-speech configuration parsed from one semicolon-separated string and serves it
 * through the InVoicePreference getters. getInt, getString and getBoolean look up a declared field
 * whose name equals the key by reflection. They fall back to the superclass when the lookup fails,
 * or when the value is -1 or null for getInt and getString. Every put and set method notifies
 * handler. getReadConf writes the values back in the layout the constructor reads.
 */
package com.elvator.telrolix.bean;

import android.content.Context;
import android.text.TextUtils;

import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.lang.reflect.Field;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TelroLixInVoicePreference extends InVoicePreference {
	private CommonListFragment.RefreshRequestHandler handler;
	/**
	 * -1 means no engine is set, and getInVoiceEngine then defers to the superclass; every int
	 * field here uses -1 as "unset" in the same way.
	 */
	private int InVoice_Ordinal = -1;
	private String tts_engine_package;
	private int thirdTtsSpeed = -1;
	private int thirdTtsPitch = -1;
	private int thirdTtsVolume = -1;

	/**
	 * Each of these groups is filled from its own conf field using the same tag letters: m, s, v,
	 * t, n, h, f, e.
	 */
	private int role = -1;
	private int speed = -1;
	private int volume = -1;
	private int pitch = -1;
	private int number = -1;
	private int word = -1;
	private int style = -1;
	private int effect = -1;

	private int cn_role = -1;
	private int cn_speed = -1;
	private int cn_volume = -1;
	private int cn_pitch = -1;
	private int cn_number = -1;
	private int cn_word = -1;
	private int cn_style = -1;
	private int cn_effect = -1;

	private int en_role = -1;
	private int en_speed = -1;
	private int en_volume = -1;
	private int en_pitch = -1;
	private int en_number = -1;
	private int en_word = -1;
	private int en_style = -1;
	private int en_effect = -1;

	private int bd_engine_speed = -1;
	private int bd_engine_volume = -1;
	private int bd_engine_pitch = -1;
	private String bd_engine_role;
	private String bd_engine_emotion;
	/**
	 * This is true only when a [f...] tag was found in field 5.
	 */
	private boolean bd_engine_emotion_support;

	private int vv_engine_speed = -1;
	private int vv_engine_volume = -1;
	private int vv_engine_pitch = -1;
	private String vv_engine_role;
	private String vv_engine_emotion;

	/**
	 * Returns the digits from the first "[<prefix><digits>]" tag, or -1. For example
	 * getValue("[s50][v30]", "s") returns 50. Negative or non-numeric values don't match, and more
	 * digits than an int holds make Integer.valueOf throw.
	 */
	private int getValue(String readConf, String prefix) {
		Matcher matcher = Pattern.compile("\\[" + prefix +"(\\d+)\\]").matcher(readConf);
		if(matcher.find())
			return Integer.valueOf(matcher.group(1));
		return -1;
	}

	public TelroLixInVoicePreference(Context context, String readConf, CommonListFragment.RefreshRequestHandler handler) {
		super(context, false, true);
		// handler must be assigned before the setInVoiceEngine call below, which calls it.
		this.handler = handler;
		// With a null or empty conf every field stays -1 or null, so all the getters defer to the
		// superclass.
		if(!TextUtils.isEmpty(readConf)) {
			// The layout is 0 = engine ordinal, 1 = "package:tags", 2 = general tags, 3 = CN tags,
			// 4 = EN tags, 5 = bd tags, 6 = vv tags.
			String[] confArray = readConf.split(";");

			int _InVoiceOrdinal = Integer.valueOf(confArray[0]);
			InVoiceEngine engine = InVoiceEngine.values()[_InVoiceOrdinal];

			String ttsNames = confArray[1]; 
			String tts_engine_package = null;
			if(!TextUtils.isEmpty(ttsNames)) {
				// The package is the text before the first ':'; the s, v and t tags are then
				// searched in the whole field.
				tts_engine_package = ttsNames.split(":")[0];
				thirdTtsSpeed = getValue(ttsNames, "s");
				thirdTtsVolume = getValue(ttsNames, "v");
				thirdTtsPitch = getValue(ttsNames, "t");
			}
			setInVoiceEngine(engine, !TextUtils.isEmpty(tts_engine_package) ?tts_engine_package :null);

			String readConf2 = confArray[2];

			role = getValue(readConf2, "m");
			speed = getValue(readConf2, "s");  
			volume = getValue(readConf2, "v");
			pitch = getValue(readConf2, "t");
			number = getValue(readConf2, "n");
			word = getValue(readConf2, "h");  
			style = getValue(readConf2, "f");
			effect = getValue(readConf2, "e");

			String readConf3 = confArray[3]; 

			cn_role = getValue(readConf3, "m");
			cn_speed = getValue(readConf3, "s");  
			cn_volume = getValue(readConf3, "v");
			cn_pitch = getValue(readConf3, "t");
			cn_number = getValue(readConf3, "n");
			cn_word = getValue(readConf3, "h");  
			cn_style = getValue(readConf3, "f");
			cn_effect = getValue(readConf3, "e");

			String readConf4 = confArray[4]; 

			en_role = getValue(readConf4, "m");
			en_speed = getValue(readConf4, "s");  
			en_volume = getValue(readConf4, "v");
			en_pitch = getValue(readConf4, "t");
			en_number = getValue(readConf4, "n");
			en_word = getValue(readConf4, "h");  
			en_style = getValue(readConf4, "f");
			en_effect = getValue(readConf4, "e");

			String bdConf = confArray[5];
			// The lazy "(.+?)" stops at the first ']', so "[rabc][fxyz]" yields "abc" for the
			// role.
			Matcher matcher = Pattern.compile("\\[r(.+?)\\]").matcher(bdConf);
			if(matcher.find()) {
				bd_engine_role = matcher.group(1);
			}
			matcher = Pattern.compile("\\[f(.+?)\\]").matcher(bdConf);
			if (matcher.find()) {
				bd_engine_emotion = matcher.group(1);
				bd_engine_emotion_support = true;
			}
			bd_engine_speed = getValue(bdConf, "s");
			bd_engine_volume = getValue(bdConf, "v");
			bd_engine_pitch = getValue(bdConf, "t");

			// String.split drops trailing empty strings, so an empty vv field leaves only six
			// elements.
			if (confArray.length > 6) {
				String vvConf = confArray[6];
				matcher = Pattern.compile("\\[r(.+?)\\]").matcher(vvConf);
				if(matcher.find()) {
					vv_engine_role = matcher.group(1);
				}
				matcher = Pattern.compile("\\[f(.+?)\\]").matcher(vvConf);
				if (matcher.find()) {
					vv_engine_emotion = matcher.group(1);
				}
				vv_engine_speed = getValue(vvConf, "s");
				vv_engine_volume = getValue(vvConf, "v");
				vv_engine_pitch = getValue(vvConf, "t");
			}
		}
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue) {
		try {
			Field field = getClass().getDeclaredField(key);
			return field.getBoolean(this);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return super.getBoolean(key, defaultValue);
	}

	@Override
	public InVoiceEngine getInVoiceEngine() {
		if(InVoice_Ordinal != -1)
			return InVoiceEngine.values()[InVoice_Ordinal];

		return super.getInVoiceEngine();
	}

	@Override
	public int getInt(String field, int defaultValue) {
		try {
			Field f = getClass().getDeclaredField(field);
			int value = -1;
			// A stored -1 counts as unset, so the superclass value (or defaultValue) is used
			// instead.
			if((value = f.getInt(this)) != -1)
				return value;
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		return super.getInt(field, defaultValue);
	}

	public String getReadConf() {
		// reloadPrefix is called before the InVoiceHelper prefix getters below are read.
		InVoiceHelper.reloadPrefix(this);
		StringBuilder sb = new StringBuilder();
		sb.append(getInVoiceEngine().ordinal()).append(";");

		String prefix = getThirdTtsPrefix();
		// Field 1 is left empty when no package is set; the trailing ';' keeps the seven-field
		// layout.
		if(!TextUtils.isEmpty(tts_engine_package))
			sb.append(tts_engine_package).append(":").append(prefix);
		sb.append(";").append(InVoiceHelper.getPrefix());
		sb.append(";").append(InVoiceHelper.getCNPrefix());
		sb.append(";").append(InVoiceHelper.getENPrefix());
		sb.append(";").append(getBytedanceTtsPrefix());
		sb.append(";").append(getVivoTtsPrefix());
		sb.append(";");

		return sb.toString();
	}

	@Override
	public String getString(String field, String defaultValue) {
		try {
			Field f = getClass().getDeclaredField(field);
			String value = null;
			// A missing field, or a field that isn't a String, is ignored silently and falls
			// through to the superclass.
			if((value = (String)f.get(this)) != null)
				return value;
		} catch (Throwable ex) {
		}

		return super.getString(field, defaultValue);
	}

	@Override
	public String getThirdTtsName() {
		if(!TextUtils.isEmpty(tts_engine_package))
			return tts_engine_package;

		return super.getThirdTtsName();
	}

	@Override
	public int getThirdTtsPitch() {
		if(thirdTtsPitch != -1)
			return thirdTtsPitch;

		return super.getThirdTtsPitch();
	}

	@Override
	public int getThirdTtsSpeed() {
		if(thirdTtsSpeed != -1)
			return thirdTtsSpeed;

		return super.getThirdTtsSpeed();
	}

	@Override
	public int getThirdTtsVolume() {
		if(thirdTtsVolume != -1)
			return thirdTtsVolume;

		return super.getThirdTtsVolume();
	}

	@Override
	public void putBoolean(String key, boolean value) {
		// The field is written by reflection, and handler is notified even if the write failed;
		// handler must be non-null.
		try {
			Field field = getClass().getDeclaredField(key);
			field.setAccessible(true);
			field.setBoolean(this, value);
		} catch (Throwable e) {
			e.printStackTrace();
		}

		handler.onRefreshRequest(this);
	}

	@Override
	public void putInt(String key, int value) {
		try {
			Field field = getClass().getDeclaredField(key);
			field.setAccessible(true);
			field.setInt(this, value);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		handler.onRefreshRequest(this);
	}

	@Override
	public void putString(String key, String value) {
		try {
			Field field = getClass().getDeclaredField(key);
			field.setAccessible(true);
			field.set(this, value);
		} catch (Throwable e) {
		}
		handler.onRefreshRequest(this);
	}

	public void setHandler(CommonListFragment.RefreshRequestHandler handler) {
		this.handler = handler;
	}

	@Override
	public void setInVoiceEngine(InVoiceEngine engine, String pkgName) {
		// A null pkgName clears the package override, so getThirdTtsName falls back to the
		// superclass.
		InVoice_Ordinal = engine.ordinal();
		tts_engine_package = pkgName;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsPitch(int pitch) {
		thirdTtsPitch = pitch;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsSpeed(int speed) {
		thirdTtsSpeed = speed;
		handler.onRefreshRequest(this);
	}

	@Override
	public void setThirdTtsVolume(int volume) {
		thirdTtsVolume = volume;
		handler.onRefreshRequest(this);
	}
}

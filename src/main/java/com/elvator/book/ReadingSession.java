/*
 * Holds the reading session's shared state in static fields: the open book content, the active
 * voice settings copied in by applyPreference, and two secondary voice configurations with their
 * on/off flags. The static initializer loads these values from the "com.elvator.book_preferences"
 * preferences file, writing defaults on first run. Setters update the static field first and then
 * commit the same key, and reloadConfig rebuilds the secondary configurations from that file.
 * Helper methods cover speaking a single character, the page-jump input dialog, appending text to
 * a file and checking the network.
 */
package com.elvator.book;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.InputType;

import com.elvator.common.DeviceInfo2;
import com.elvator.common.SpeechManager;
import com.elvator.dmbook.bean.BookInVoicePreference;
import com.elvator.support.app.InputDialog;
import com.elvator.support.app.Validator;
import com.elvator.support.tts.InVoiceEngine;
import com.elvator.support.tts.InVoiceHelper;
import com.elvator.support.tts.InVoicePreference;
import com.elvator.support.ui.CommonListFragment;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;

public class ReadingSession {
	private static BookContentRead bookContent;
	public static String thirdTtsName;
	public static InVoicePreference preference;
	public static InVoiceEngine engine;
	public static String prefix;
	public static String cnPrefix;
	public static String enPrefix;
	public static String bytedancePrefix;
	public static BookInVoicePreference sub0BookPref;
	public static BookInVoicePreference sub1BookPref;
	public static boolean sub0Flag;
	public static boolean sub1Flag;
	public static boolean isOnlineEngine;
	/**
	 * Main voice preference object wrapping the shared preferences file. The setters below write
	 * through its sp.
	 */
	public static final InVoicePreference prefs;

	static {
		Context context = AppSettings.getInstance().getContext();
		SharedPreferences sp = context.getSharedPreferences("com.elvator.book_preferences", Context.MODE_PRIVATE);
		prefs = new InVoicePreference(sp, false, true);
		// A stored engine ordinal of -1 marks a first run, so the default engine and the role,
		// seed, volume, pitch, number, word, effect and style values are written only once.
		if (prefs.getInt(prefs.PRE_INVOICE_ORDINAL, -1) == -1) {
			/* 如果是第一次运行 */
			prefs.setInVoiceEngine(InVoiceEngine.SingleVoice);
			prefs.putInt(prefs.PRE_ROLE, 3);
			prefs.putInt(prefs.PRE_SEED, 6);
			prefs.putInt(prefs.PRE_VOLUME, 8);
			prefs.putInt(prefs.PRE_PITCH, 5);
			prefs.putInt(prefs.PRE_NUMBER, 0);
			prefs.putInt(prefs.PRE_WORD, 0);
			prefs.putInt(prefs.PRE_EFFECT, 0);
			prefs.putInt(prefs.PRE_STYLE, 1);
		}
		// Each secondary configuration is built from its saved string with a no-op callback. The
		// saving handler is attached only afterwards, so building the object does not write back
		// to preferences.
		sub0Conf = new BookInVoicePreference(context, sp.getString("sub0InVoiceConf", null), ReadingSession::ignoreSub0Change);
		sub1Conf = new BookInVoicePreference(context, sp.getString("sub1InVoiceConf", null), ReadingSession::ignoreSub1Change);
		ReadingSession.sub0Conf.setHandler(conf -> saveSub0ConfOnHandle(sp, conf));
		ReadingSession.sub1Conf.setHandler(conf -> saveSub1ConfOnHandle(sp, conf));

		// The secondary voices default to off and read enhancement defaults to on when their keys
		// are missing.
		sub0Enabled = sp.getBoolean("sub0InVoiceEnableConf", false);
		sub1Enabled = sp.getBoolean("sub1InVoiceEnableConf", false);
		readEnhancement = sp.getBoolean("readEnhancementConfKey", true);
	}
	
	/**
	 * isOnlineEngine is true only for the ByteDance or Vivo engine with read enhancement on.
	 */
	public static void applyPreference(InVoicePreference invoicePref, BookInVoicePreference sub0Preference,
			boolean sub0, BookInVoicePreference sub1Preference, boolean sub1, boolean enhance) {
		// reloadPrefix must run first, because the getPrefix, getCNPrefix and getENPrefix calls
		// below read what it loads.
		InVoiceHelper.reloadPrefix(invoicePref);
		preference = invoicePref;
		engine = invoicePref.getInVoiceEngine();
		thirdTtsName = invoicePref.getThirdTtsName();
		prefix = InVoiceHelper.getPrefix();
		cnPrefix = InVoiceHelper.getCNPrefix();
		enPrefix = InVoiceHelper.getENPrefix();
		bytedancePrefix = invoicePref.getBytedanceTtsPrefix();
		sub0BookPref = sub0Preference;
		sub1BookPref = sub1Preference;
		sub0Flag = sub0;
		sub1Flag = sub1;
		boolean onlineEngine = (engine == InVoiceEngine.ByteDanceVoice || engine == InVoiceEngine.VivoVoice);
		isOnlineEngine = (enhance && onlineEngine);
	}
	
	/**
	 * These declarations have no initializers, so the values assigned by the static initializer
	 * above are not reset when class initialization reaches them.
	 */
	public static BookInVoicePreference sub0Conf;
	public static BookInVoicePreference sub1Conf;
	
	public static boolean sub0Enabled;
	public static boolean sub1Enabled;
	public static boolean readEnhancement;
	
	public static void setReadEnhancement(boolean enable) {
		readEnhancement = enable;
		// Assigning the field before commit lets readers in this process see the new value at
		// once. commit writes synchronously, so the key is on disk when the method returns.
		prefs.sp.edit().putBoolean("readEnhancementConfKey", enable).commit();
	}

	public static void setSub0Enabled(boolean enable) {
		sub0Enabled = enable;
		prefs.sp.edit().putBoolean("sub0InVoiceEnableConf", enable).commit();
	}
	
	public static void setSub1Enabled(boolean enable) {
		sub1Enabled = enable;
		prefs.sp.edit().putBoolean("sub1InVoiceEnableConf", enable).commit();
	}
	
	/**
	 * Opens the file in append mode, so repeated calls add to its end. Any exception is printed
	 * and not rethrown.
	 */
	public static void appendToFile(String txt, String path) {
		BufferedWriter writer = null;
        try {
        	File file = new File(path);
        	writer = new BufferedWriter(new FileWriter(file, true));
            writer.write(txt);
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
            try {
            	// If opening the file failed, writer is still null here; the empty catch absorbs
            	// the resulting exception as well as any close failure.
            	writer.close();
            } catch (Exception e) {
            }
        }
	}
	
	public static void speakCharacter(Character msg) {
		if (msg == null) {
			return;
		}

		// A null message skips speaking entirely. When DeviceInfo2 has a prepared phrase for the
		// character, that phrase is spoken directly.
		String ttsMsg = DeviceInfo2.getCharacterSpeech(msg, true, true, true);
		if (ttsMsg != null) {
			SpeechManager.getInstance().speakDefault(ttsMsg);
		} else {
			// Without a prepared phrase, the bare character is spoken first, and the runnable then
			// asks the speech service to speak it with an explanation.
			SpeechManager.getInstance().speakThenRunAsync(msg+"[p500]", new Runnable() {
				@Override
				public void run() {
					Intent intent = SpeechManager.createServiceIntent();
					intent.putExtra("speakNowWithExplanation", String.valueOf(msg));
					AppSettings.getInstance().getContext().startService(intent);
				}
			});
		}
	}

	public static BookContentRead getBookContent() {
		return bookContent;
	}
	
	/**
	 * Cuts at the last dot: "a.b.txt" gives "a.b". A name with no dot, such as "readme", and a
	 * name whose only dot is first, such as ".txt", both give "".
	 */
	public static String getFileNameWithoutExtension(File f) {
		String fileName = f.getName();   
	    int dotIndex = fileName.lastIndexOf(".");   
	      
	    if(dotIndex == -1 || dotIndex <= 0) {     
	        return "";           
	    }    
	    return fileName.substring(0, dotIndex);              
	}
	
	/**
	 * Opens a numeric input dialog for page numbers from 1 to max. The validator's error text, or
	 * null when the input is valid, decides whether the handler receives the value.
	 */
	public static void openPageJumpInput(Activity activity, InputDialog.IInputHandler handler, int max) {
		InputDialog.openInput(
				activity,
				"请输入要跳转到的页数",
				null,
				null,
				InputType.TYPE_CLASS_NUMBER,
				new Validator() {
					@Override
					public String getLimitString() {
						return "输入范围为１到" + max;
					}
					
					@Override
					public int getMaxLength() {
						return -1;
					}
					
					@Override
					public boolean isMultiLine() {
						return false;
					}
					
					@Override
					public String isValid(String text) {
						try {
							int pagenumber = Integer.valueOf(text);
							if (pagenumber < 1 || pagenumber > max) {
								return "输入不正确，请输入１到" + max + "的数字";
							}
						} catch (Exception e) {
							e.printStackTrace();
							return "输入有误，请重新输入";
						}

						return null;
					}
				}, handler);
	}
	
	public static void openPageJumpInputFromFragment(CommonListFragment f, InputDialog.IInputHandler handler, int max) {
		openPageJumpInput(f.getActivity(), handler, max);
	}

	/**
	 * Counts as connected only when an active network exists and reports itself connected. With no
	 * active network the result is false.
	 */
	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager connMgr = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
		return (networkInfo != null && networkInfo.isConnected());
	}

	/**
	 * Placeholder callback passed to the constructor, so creating the object has no side effect.
	 */
	private static void ignoreSub0Change(Object conf) {
	}

	private static void ignoreSub1Change(Object conf) {
	}
	
	/**
	 * Serializes the configuration with getReadConf and commits it under the same key the static
	 * initializer reads.
	 */
	private static void saveSub0ConfOnHandle(SharedPreferences sp, Object conf) {
		sp.edit().putString("sub0InVoiceConf", ((BookInVoicePreference) conf).getReadConf()).commit();
	}

	private static void saveSub1ConfOnHandle(SharedPreferences sp, Object conf) {
		sp.edit().putString("sub1InVoiceConf", ((BookInVoicePreference) conf).getReadConf()).commit();
	}

	public static void applyPlaybackState(boolean playSoundEffectOnExitBookCase) {
		// Touches the music state only when background music is enabled for books; otherwise the
		// call does nothing.
		if (AppSettings.getInstance().isBookPlayBgMusic()) {
			TtsManager.getInstance().setMusicPlayState(playSoundEffectOnExitBookCase);
		}
	}
	
	public static void setBookContent(BookContentRead bc) {
		bookContent = bc;
	}

	private static void ignoreSub0Callback(Object conf) {
	}

	private static void ignoreSub1Callback(Object conf) {
	}
	
	/**
	 * Rebuilds both secondary configurations and their enabled flags from the stored keys,
	 * replacing the objects created at class load. readEnhancement is not re-read here.
	 */
	public static void reloadConfig() {
		Context context = AppSettings.getInstance().getContext();
		SharedPreferences sp = context.getSharedPreferences("com.elvator.book_preferences", Context.MODE_PRIVATE);
		
		sub0Conf = new BookInVoicePreference(context, sp.getString("sub0InVoiceConf", null), ReadingSession::ignoreSub0Callback);
		sub1Conf = new BookInVoicePreference(context, sp.getString("sub1InVoiceConf", null), ReadingSession::ignoreSub1Callback);
		sub0Conf.setHandler(conf -> saveSub0ConfOnChange(sp, conf));
		sub1Conf.setHandler(conf -> saveSub1ConfOnChange(sp, conf));
		sub0Enabled = sp.getBoolean("sub0InVoiceEnableConf", false);
		sub1Enabled = sp.getBoolean("sub1InVoiceEnableConf", false);
	}
	
	private static void saveSub0ConfOnChange(SharedPreferences sp, Object conf) {
		sp.edit().putString("sub0InVoiceConf", ((BookInVoicePreference) conf).getReadConf()).commit();
	}

	private static void saveSub1ConfOnChange(SharedPreferences sp, Object conf) {
		sp.edit().putString("sub1InVoiceConf", ((BookInVoicePreference) conf).getReadConf()).commit();
	}
	
	/**
	 * Returns false and brings the reader screen forward when a book is already open, so callers
	 * go ahead only on true.
	 */
	public static boolean checkBookOpened(Context context) {
		if (bookContent != null) {
			context.startActivity(new Intent(context, BookContentRead.class));
			return false;
		}
		
		return true;
	}
}

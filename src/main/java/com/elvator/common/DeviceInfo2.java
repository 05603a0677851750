package com.elvator.common;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.PowerManager;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.SubscriptionManager;
import android.text.format.DateFormat;
import android.util.Log;
import android.widget.EditText;

import androidx.core.content.FileProvider;

import com.elvator.tools.tasks.Conditions;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Device facts, storage, formatting, character names for speech, gesture codes from touch points,
 * feedback and phone actions, shared by every app of the suite. AppContextHolder, Util, CommonUtils
 * and DeviceInfo are the same helper under other names.
 */
public class DeviceInfo2 {
	public interface GestureListener {
	}

	// 手势码：右滑(确定/下一步)、左滑(返回/取消)、单击、双指单击、长按
	public static final int GESTURE_RIGHT = 257;
	public static final int GESTURE_LEFT = 258;
	public static final int GESTURE_TAP = 261;
	public static final int GESTURE_SPECIAL = 266;
	public static final int GESTURE_LONG_HOLD = 267;

	public static Context appContext;
	public static Context context;
	public static Context current;
	public static Context info;
	public static final Object gestureLock = new Object();

	private static final String TAG = "DeviceInfo2";

	// ---- context and init hooks: each stores the application context ----

	public static void setContext(Context ctx) {
		if (ctx == null) {
			return;
		}
		Context app = ctx.getApplicationContext() != null ? ctx.getApplicationContext() : ctx;
		appContext = app;
		context = app;
		current = app;
		info = app;
	}

	public static void init(Context ctx) { setContext(ctx); }
	public static void setup(Context ctx) { setContext(ctx); }
	public static void initDeviceInfo(Context ctx) { setContext(ctx); }
	public static void initStorage(Context ctx) { setContext(ctx); }
	public static void setupActivity(Context ctx) { setContext(ctx); }
	public static void initContext(Context ctx) { setContext(ctx); }
	public static void initCache(Context ctx) { setContext(ctx); }
	public static void initSettings(Context ctx) { setContext(ctx); }
	public static void initAppContext(Context ctx) { setContext(ctx); }
	public static void initProcess(Context ctx) { setContext(ctx); }
	public static void initDevice(Context ctx) { setContext(ctx); }
	public static void initPreferences(Context ctx) { setContext(ctx); }
	public static void configureActivity(Context ctx) { setContext(ctx); }
	public static void initialize(Context ctx) { setContext(ctx); }
	public static void refresh(Context ctx) { setContext(ctx); }
	public static void registerActivity(Context ctx) { setContext(ctx); }
	public static void attachActivity(Context ctx) { setContext(ctx); }
	public static void bindActivity(Context ctx) { setContext(ctx); }
	public static void initActivity(Context ctx) { setContext(ctx); }
	public static void applySettings(Context ctx) { setContext(ctx); }
	public static void markConfigured(Context ctx) { setContext(ctx); }
	public static void onFocusChanged(Context ctx) { setContext(ctx); }
	public static void prepareActivity(Context ctx) { setContext(ctx); }
	public static void prepare(Context ctx) { setContext(ctx); }

	public static void detachActivity(Context ctx) {
	}

	public static void log(String tag, String msg) {
		Log.d(tag, String.valueOf(msg));
	}

	// ---- device ----

	/**
	 * MANUFACTURER_MODEL_DEVICE, e.g. "Xiaomi_Redmi 3S_land"; never null.
	 */
	public static String getDeviceModel() {
		return Build.MANUFACTURER + "_" + Build.MODEL + "_" + Build.DEVICE;
	}

	public static String getModel() { return getDeviceModel(); }
	public static String getDeviceString() { return getDeviceModel(); }
	public static String getDeviceName() { return getDeviceModel(); }
	public static String getDeviceInfo() { return getDeviceModel(); }

	public static String getDeviceId() {
		String id = null;
		if (appContext != null) {
			id = Settings.Secure.getString(appContext.getContentResolver(), Settings.Secure.ANDROID_ID);
		}
		return id != null ? id : "";
	}

	public static String deleteByIdStatement() {
		return getDeviceId();
	}

	public static boolean hasPhysicalKeyboard() {
		Context ctx = appContext;
		if (ctx == null) {
			return false;
		}
		Configuration config = ctx.getResources().getConfiguration();
		return config.keyboard == Configuration.KEYBOARD_12KEY || config.keyboard == Configuration.KEYBOARD_QWERTY;
	}

	public static boolean hasKeyboard() { return hasPhysicalKeyboard(); }
	public static boolean hasPhysicalKeys() { return hasPhysicalKeyboard(); }
	public static boolean isKeypadDevice() { return hasPhysicalKeyboard(); }
	public static boolean isKeypadPhone() { return hasPhysicalKeyboard(); }
	public static boolean isKeyPadAvailable() { return hasPhysicalKeyboard(); }

	// 点明自有机型，型号串形如 "alps_DM-2016_DM-2016"
	public static boolean isCustomDevice() {
		return Build.MODEL != null && Build.MODEL.startsWith("DM-");
	}

	public static boolean isSpecialModel() { return isCustomDevice(); }
	public static boolean isElvator2017() { return isCustomDevice() && Build.MODEL.contains("2017"); }
	public static boolean isElvator2018() { return isCustomDevice() && Build.MODEL.contains("2018"); }
	public static boolean isElvator2019() { return isCustomDevice() && Build.MODEL.contains("2019"); }

	public static boolean isMiWangM2s() {
		return Build.MODEL != null && Build.MODEL.toUpperCase(Locale.ROOT).contains("M2S");
	}

	public static boolean isPhoneSupported() {
		return appContext != null && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
	}

	public static boolean hasDualSim() {
		if (appContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP_MR1) {
			return false;
		}
		SubscriptionManager sm = (SubscriptionManager) appContext.getSystemService(Context.TELEPHONY_SUBSCRIPTION_SERVICE);
		try {
			return sm != null && sm.getActiveSubscriptionInfoCount() > 1;
		} catch (SecurityException e) {
			return false;
		}
	}

	/**
	 * TelecomManager (call state for the recorder) exists from API 23.
	 */
	public static boolean isSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean isStereoSupported() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
	}

	public static boolean supportsStereoRecord() { return isStereoSupported(); }

	public static boolean supportsUsbStorage() {
		return appContext != null && appContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
	}

	/**
	 * The system-operation service of com.elvator.dmoption.
	 */
	public static boolean supportsSystemOperation() {
		return appContext != null && isPackageInstalled(appContext, "com.elvator.dmoption");
	}

	public static boolean isAutoClickAvailable(Activity activity) {
		return SpeechManager.getInstance().getRemoteService() != null;
	}

	/**
	 * The apps of the suite run in this package; none is relaunched under an older one.
	 */
	public static boolean shouldRelaunch() {
		return false;
	}

	/**
	 * No playback during a phone call.
	 */
	public static boolean canPlay(Service service) {
		AudioManager audioManager = (AudioManager) service.getSystemService(Context.AUDIO_SERVICE);
		return audioManager == null || audioManager.getMode() != AudioManager.MODE_IN_CALL;
	}

	// ---- packages ----

	public static boolean isPackageInstalled(Context ctx, String packageName) {
		try {
			ctx.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isAppInstalled(Context ctx, String packageName) { return isPackageInstalled(ctx, packageName); }
	public static boolean isPackageAvailable(Context ctx, String packageName) { return isPackageInstalled(ctx, packageName); }
	public static boolean hasPackage(Context ctx, String packageName) { return isPackageInstalled(ctx, packageName); }

	public static boolean isPackageEnabled(Context ctx, String packageName) {
		try {
			return ctx.getPackageManager().getApplicationInfo(packageName, 0).enabled;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Both this app and the given package must be signed with the same certificate.
	 */
	public static boolean checkSignature(Context ctx, String packageName) {
		try {
			return ctx.getPackageManager().checkSignatures(ctx.getPackageName(), packageName) == PackageManager.SIGNATURE_MATCH;
		} catch (Exception e) {
			return false;
		}
	}

	public static void installApk(Activity activity, File file) {
		try {
			Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
					? FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file)
					: Uri.fromFile(file);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(uri, "application/vnd.android.package-archive");
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK);
			activity.startActivity(intent);
		} catch (Exception e) {
			log(TAG, "cannot install " + file + ": " + e);
		}
	}

	public static void installApk(Activity activity, String fileName, int loopId) {
		File file = new File(fileName);
		installApk(activity, file.isAbsolute() ? file : new File(Conditions.getDownloadDir(activity), fileName));
	}

	// ---- storage ----

	public static boolean isStorageMounted(Context ctx) {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static boolean hasSdCard(Context ctx) { return isStorageMounted(ctx); }
	public static boolean hasSdcard(Context ctx) { return isStorageMounted(ctx); }
	public static boolean isSdCardAvailable(Context ctx) { return isStorageMounted(ctx); }
	public static boolean isStorageReady(Context ctx) { return isStorageMounted(ctx); }
	public static boolean isStorageAvailable(Context ctx) { return isStorageMounted(ctx); }

	public static File getStorageRoot(Context ctx) {
		return Environment.getExternalStorageDirectory();
	}

	public static File getStorageDir(Context ctx) { return getStorageRoot(ctx); }
	public static File getRecordDir(Context ctx) { return getStorageRoot(ctx); }
	public static File getSdcardDirectory(Context ctx) { return getStorageRoot(ctx); }

	public static String getSdcardPath(Context ctx) { return getStorageRoot(ctx).getAbsolutePath(); }
	public static String getStoragePath(Context ctx) { return getStorageRoot(ctx).getAbsolutePath(); }

	/**
	 * Deletes a file, or a directory with everything in it.
	 */
	public static void deleteDir(File dir) {
		if (dir == null || !dir.exists()) {
			return;
		}
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDir(child);
			}
		}
		dir.delete();
	}

	public static void deleteDirectory(File dir) { deleteDir(dir); }
	public static void deleteFile(File file) { deleteDir(file); }

	// ---- formatting ----

	/**
	 * Milliseconds as m:ss, or h:mm:ss from one hour.
	 */
	public static String formatDuration(int millis) {
		return formatDuration((long) millis);
	}

	public static String formatDuration(long millis) {
		long seconds = Math.max(0, millis) / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		if (h > 0) {
			return String.format(Locale.ROOT, "%d:%02d:%02d", h, m, s);
		}
		return String.format(Locale.ROOT, "%02d:%02d", m, s);
	}

	/**
	 * Milliseconds as spoken Chinese, e.g. 75000 gives "1分15秒".
	 */
	public static String toSpeakableTime(int millis) {
		long seconds = Math.max(0, millis) / 1000;
		long h = seconds / 3600;
		long m = (seconds % 3600) / 60;
		long s = seconds % 60;
		StringBuilder sb = new StringBuilder();
		if (h > 0) {
			sb.append(h).append("小时");
		}
		if (m > 0) {
			sb.append(m).append("分");
		}
		sb.append(s).append("秒");
		return sb.toString();
	}

	public static String formatPosition(int millis) {
		return toSpeakableTime(millis);
	}

	public static String formatTime(int millis) {
		return formatDuration(millis);
	}

	/**
	 * A point in time (ms since 1970) as date and time.
	 */
	public static String formatTime(long time) {
		return formatDateTime(time);
	}

	public static String formatTime(Context ctx, long time, boolean withSeconds) {
		String pattern = DateFormat.is24HourFormat(ctx) ? (withSeconds ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd HH:mm")
				: (withSeconds ? "yyyy-MM-dd a h:mm:ss" : "yyyy-MM-dd a h:mm");
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(time));
	}

	public static String formatDateTime(long time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.CHINA).format(new Date(time));
	}

	public static String formatDateTime(Context ctx, long time, boolean withSeconds) {
		return formatTime(ctx, time, withSeconds);
	}

	public static String formatDate(Context ctx, long time, boolean withTime) {
		if (withTime) {
			return formatTime(ctx, time, false);
		}
		return new SimpleDateFormat("yyyy年M月d日", Locale.CHINA).format(new Date(time));
	}

	public static String formatSize(long bytes) {
		if (bytes < 1024) {
			return bytes + "B";
		} else if (bytes < 1024 * 1024) {
			return String.format(Locale.ROOT, "%.1fKB", bytes / 1024.0);
		} else if (bytes < 1024L * 1024 * 1024) {
			return String.format(Locale.ROOT, "%.1fMB", bytes / (1024.0 * 1024));
		}
		return String.format(Locale.ROOT, "%.2fGB", bytes / (1024.0 * 1024 * 1024));
	}

	public static String formatFileSize(long bytes) {
		return formatSize(bytes);
	}

	/**
	 * Long text is cut to its first 20 characters for a spoken summary.
	 */
	public static String abbreviate(String text) {
		if (text == null || text.length() <= 20) {
			return text;
		}
		return text.substring(0, 20) + "……";
	}

	// ---- characters for speech ----

	private static final Map<Character, String> CHAR_NAMES = new HashMap<Character, String>();

	static {
		String[][] names = { { " ", "空格" }, { "\u3000", "全角空格" }, { "\n", "换行" }, { "\r", "回车" }, { "\t", "制表符" },
				{ ",", "逗号" }, { "，", "逗号" }, { ".", "点" }, { "。", "句号" }, { "!", "感叹号" }, { "！", "感叹号" },
				{ "?", "问号" }, { "？", "问号" }, { ":", "冒号" }, { "：", "冒号" }, { ";", "分号" }, { "；", "分号" },
				{ "、", "顿号" }, { "\"", "双引号" }, { "“", "左引号" }, { "”", "右引号" }, { "'", "单引号" }, { "‘", "左单引号" },
				{ "’", "右单引号" }, { "(", "左括号" }, { "（", "左括号" }, { ")", "右括号" }, { "）", "右括号" },
				{ "[", "左方括号" }, { "]", "右方括号" }, { "【", "左方头括号" }, { "】", "右方头括号" }, { "{", "左花括号" },
				{ "}", "右花括号" }, { "《", "左书名号" }, { "》", "右书名号" }, { "<", "小于号" }, { ">", "大于号" },
				{ "-", "减号" }, { "+", "加号" }, { "=", "等号" }, { "*", "星号" }, { "/", "斜杠" }, { "\\", "反斜杠" },
				{ "_", "下划线" }, { "@", "艾特" }, { "#", "井号" }, { "$", "美元符号" }, { "%", "百分号" }, { "&", "和号" },
				{ "^", "脱字符" }, { "~", "波浪号" }, { "|", "竖线" }, { "`", "反引号" }, { "…", "省略号" }, { "—", "破折号" },
				{ "·", "间隔号" }, { "￥", "人民币符号" } };
		for (String[] pair : names) {
			CHAR_NAMES.put(pair[0].charAt(0), pair[1]);
		}
	}

	/**
	 * The spoken name of a separator or punctuation mark, else the character itself.
	 */
	public static String getCharName(char c) {
		String name = CHAR_NAMES.get(c);
		return name != null ? name : String.valueOf(c);
	}

	/**
	 * The spoken form of a symbol, digit or Latin letter (capitals said as such), or null for a
	 * character (e.g. a Chinese one) that the speech service explains itself.
	 */
	public static String describeChar(char c, boolean withPunctuation, boolean withCase, boolean withDigits) {
		String name = CHAR_NAMES.get(c);
		if (name != null) {
			return withPunctuation ? name : String.valueOf(c);
		}
		if (c >= 'A' && c <= 'Z') {
			return withCase ? "大写" + c : String.valueOf(c);
		}
		if ((c >= 'a' && c <= 'z') || (c >= '0' && c <= '9')) {
			return String.valueOf(c);
		}
		return null;
	}

	public static String describeCharacterDetail(char c, boolean withPunctuation, boolean withCase, boolean withDigits) {
		return describeChar(c, withPunctuation, withCase, withDigits);
	}

	public static String getCharacterSpeech(Character c, boolean withPunctuation, boolean withCase, boolean withDigits) {
		return describeChar(c, withPunctuation, withCase, withDigits);
	}

	public static String describeCharacter(char c) {
		String name = describeChar(c, true, true, true);
		return name != null ? name : String.valueOf(c);
	}

	public static String describeText(String text) {
		if (text != null && text.length() == 1) {
			return describeCharacter(text.charAt(0));
		}
		return text;
	}

	// ---- charset ----

	/**
	 * The charset of a text file: a byte-order mark, else UTF-8 when the start decodes as UTF-8,
	 * else GBK.
	 */
	public static String detectCharset(File file) {
		byte[] head = new byte[8192];
		int length = 0;
		try (InputStream in = new FileInputStream(file)) {
			int read;
			while (length < head.length && (read = in.read(head, length, head.length - length)) > 0) {
				length += read;
			}
		} catch (IOException e) {
			return "UTF-8";
		}
		if (length >= 3 && (head[0] & 0xff) == 0xEF && (head[1] & 0xff) == 0xBB && (head[2] & 0xff) == 0xBF) {
			return "UTF-8";
		}
		if (length >= 2 && (head[0] & 0xff) == 0xFF && (head[1] & 0xff) == 0xFE) {
			return "UTF-16LE";
		}
		if (length >= 2 && (head[0] & 0xff) == 0xFE && (head[1] & 0xff) == 0xFF) {
			return "UTF-16BE";
		}
		// 末尾可能截断一个多字节字符，最多去掉 3 个字节再判断
		for (int cut = 0; cut < 4 && cut <= length; cut++) {
			try {
				Charset.forName("UTF-8").newDecoder().onMalformedInput(CodingErrorAction.REPORT)
						.onUnmappableCharacter(CodingErrorAction.REPORT)
						.decode(ByteBuffer.wrap(Arrays.copyOf(head, length - cut)));
				return "UTF-8";
			} catch (CharacterCodingException e) {
				if (length < head.length) {
					break;
				}
			}
		}
		return "GBK";
	}

	public static String detectEncoding(File file) {
		return detectCharset(file);
	}

	// ---- gesture codes from touch points ----

	/**
	 * The gesture of one touch from its point tracks: 257 swipe right, 258 swipe left, 261 tap,
	 * 266 two-finger tap, 267 a finger held still; 0 for anything else (slow drags included).
	 */
	public static int getGestureCode(List<TouchPoint> points, List<TouchPoint> point2s) {
		if (points == null || points.isEmpty()) {
			return 0;
		}
		float density = appContext != null ? appContext.getResources().getDisplayMetrics().density : 1f;
		TouchPoint first = points.get(0);
		TouchPoint last = points.get(points.size() - 1);
		int dx = last.getX() - first.getX();
		int dy = last.getY() - first.getY();
		long duration = Math.max(1, last.getTime() - first.getTime());
		float slop = 20 * density;
		boolean still = true;
		for (TouchPoint p : points) {
			if (Math.abs(p.getX() - first.getX()) > slop || Math.abs(p.getY() - first.getY()) > slop) {
				still = false;
				break;
			}
		}
		if (still) {
			if (point2s != null && !point2s.isEmpty()) {
				return duration < 500 ? GESTURE_SPECIAL : 0;
			}
			if (duration >= 800) {
				return GESTURE_LONG_HOLD;
			}
			return GESTURE_TAP;
		}
		// 快速的水平滑动才算手势，慢拖留给调用者逐字移动
		if (Math.abs(dx) > 50 * density && Math.abs(dx) > 2 * Math.abs(dy)
				&& Math.abs(dx) / (float) duration > 0.5f * density && duration < 800) {
			return dx > 0 ? GESTURE_RIGHT : GESTURE_LEFT;
		}
		return 0;
	}

	public static int detectGesture(List<TouchPoint> points, List<TouchPoint> point2s) { return getGestureCode(points, point2s); }
	public static int recognizeGesture(List<TouchPoint> points, List<TouchPoint> point2s) { return getGestureCode(points, point2s); }
	public static int checkGesture(List<TouchPoint> points, List<TouchPoint> point2s) { return getGestureCode(points, point2s); }

	/**
	 * Clears the shared point tracks of TouchFormActivity.
	 */
	public static void resetGesture(Object lock) {
		synchronized (lock) {
			TouchFormActivity.points.clear();
			TouchFormActivity.point2s.clear();
		}
	}

	// ---- feedback ----

	public static void vibrate(Context ctx) {
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.vibrate(30);
		}
	}

	public static void triggerFeedback(Context ctx) { vibrate(ctx); }
	public static void touchFeedback(Context ctx) { vibrate(ctx); }
	public static void performFeedback(Context ctx) { vibrate(ctx); }
	public static void performClickFeedback(Context ctx) { vibrate(ctx); }
	public static void giveFeedback(Context ctx) { vibrate(ctx); }

	public static void resetEffects(Context ctx) {
		Vibrator vibrator = (Vibrator) ctx.getSystemService(Context.VIBRATOR_SERVICE);
		if (vibrator != null) {
			vibrator.cancel();
		}
	}

	public static void stopCurrentSpeech(Context ctx) {
		SpeechManager.getInstance().resetService();
	}

	public static void keepAwake(Service service) {
		PowerManager pm = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
		PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, service.getPackageName() + ":record");
		lock.setReferenceCounted(false);
		lock.acquire(10 * 60 * 1000L);
	}

	// ---- phone and system screens ----

	/**
	 * Calls the number (on SIM slot sim when it is 0 or 1), or opens the dialer without the call
	 * permission.
	 */
	public static void dialCall(Activity activity, Context ctx, String number, int sim) {
		boolean canCall = ctx.checkCallingOrSelfPermission(Manifest.permission.CALL_PHONE) == PackageManager.PERMISSION_GRANTED;
		Intent intent = new Intent(canCall ? Intent.ACTION_CALL : Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		if (sim >= 0) {
			intent.putExtra("com.android.phone.extra.slot", sim);
			intent.putExtra("slot", sim);
		}
		try {
			activity.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SpeechManager.getInstance().speakDefault("无法拨打电话");
		}
	}

	public static void dialPhone(Context ctx, String number) {
		Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + number));
		startOutside(ctx, intent);
	}

	public static void sendSms(Context ctx, String number) {
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + number));
		startOutside(ctx, intent);
	}

	private static void startOutside(Context ctx, Intent intent) {
		if (!(ctx instanceof Activity)) {
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		try {
			ctx.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			SpeechManager.getInstance().speakDefault("没有可用的应用");
		}
	}

	public static void showSoftInput(EditText editText) {
		SoftInputHelper.showKeyboard(editText);
	}

	public static void prepareEditText(EditText editText) {
		editText.setFocusable(true);
		editText.setFocusableInTouchMode(true);
		editText.requestFocus();
		SoftInputHelper.showKeyboard(editText);
	}

	public static void openAppSettings(Activity activity) {
		Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
		startOutside(activity, intent);
	}

	public static void openPermissionSettings(Activity activity) { openAppSettings(activity); }
	public static void openSettings(Activity activity) { openAppSettings(activity); }
	public static void openAppPermissionSettings(Activity activity) { openAppSettings(activity); }

	/**
	 * Sets the file as the default sound of the type (RingtoneManager.TYPE_*); needs the
	 * write-settings permission.
	 */
	public static boolean setRingtone(Context ctx, String path, int type, boolean notify) {
		try {
			RingtoneManager.setActualDefaultRingtoneUri(ctx, type, Uri.fromFile(new File(path)));
			SpeechManager.getInstance().speakDefault("设置成功");
			return true;
		} catch (Exception e) {
			SpeechManager.getInstance().speakDefault("设置失败");
			return false;
		}
	}

	public static boolean isNetworkAvailable(Context ctx) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = cm != null ? cm.getActiveNetworkInfo() : null;
		return network != null && network.isConnected();
	}

	// ---- trial version ----

	/**
	 * Tells the user that the feature is only in the commercial version of the screen reader.
	 */
	public static void showEvaluationDialog(Activity activity) {
		String message = "您使用的是试用版，此功能仅在商业版中提供";
		SpeechManager.getInstance().speakDefault(message);
		new AlertDialog.Builder(activity).setMessage(message).setPositiveButton(android.R.string.ok, null).show();
	}

	public static void promptEvaluationVersion(Activity activity) {
		showEvaluationDialog(activity);
	}
}

/*
 * Static configuration flags and helpers: URLs on a host taken from a system property, speech
 * gated by TTS_ALLOWED and the VoiceRaid route, device and network identity, marker-file checks
 * under external storage, plain-text file I/O and bit-string conversions. readArray fills the
 * shared ZeroArray and OneArray lists from wave.txt, and getWaveFeature turns a sample list into a
 * rise/fall pattern. The flags are public mutable statics, and the speech helpers read TTS_ALLOWED
 * on each call.
 */
package com.elvator.support;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

import com.elvator.common.SpeechManager;
import com.elvator.voice.VoiceRaid;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class RCFusion {

	//系統信息
	public static String SERVER_ADDRESS = System.getProperty("remote.market", "market.vendor.example/market/");
	/**
	 * getServerURL fills this with SERVER_ADDRESS. That value comes from the "remote.market"
	 * system property when it is set, and from a built-in host otherwise.
	 */
	public static final String URL_ARTTEN = "http://%s/%s";
	
	//HTTP设置
	public static final int REQUST_OK = 200;
	public static final int REQUEST_TIMTOUT = 8000;
	public static final int READ_TIMTOUT = 10000;
	
	public static Boolean TTS_ALLOWED = true;
	public static Boolean DEBUG_ALLOWED = false;
	public static Boolean ENABLE_TRANGLE = false;
	public static boolean MIC_SENSITEVE = false;
	
	public static int VOICE_VOLUME = 15;
	public static boolean VOICE_OPPO = false;
	//手机参数设置
	public static int DATA_1_FREQUENCY = 11025;
	public static int DATA_0_FREQUENCY = 22050;
	public static short HIGH_VOLTAGE = 32639;
	public static short LOW_VOLTAGE = -32640;
	
	public static int WAVE_FREQUENCY = 44100;

	public static final int IR_MODE_NORMAL = 0x00;
	public static final int IR_MODE_XIAOMI = 0x01;
	public static final int IR_MODE_HONOR7 = 0x02;
	
	public static boolean BLINK_MODE = true;
	public static boolean HELP_MODE  = true;
	
	/**
	 * readArray builds its own path to the same DMRC folder, so the two must change together.
	 */
	public static String DEBUG_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator +"DMRC"; 
	public static String TOKEN = "";
	public static String AUTHOR = "示例遥控器用户";
	public static int ROUTE_DELAY = 150;
	
	public static int mode = 0;
	
	public static boolean forbiddenTTS() {
		File file = new File(Environment.getExternalStorageDirectory(), ".igTTS");
		// Logs the path and returns true when the hidden ".igTTS" marker exists. It does not
		// update TTS_ALLOWED.
		Log.d(file.getAbsolutePath());
        return file.exists();
	}
	
	public static boolean engine() {
    	return new File(Environment.getExternalStorageDirectory(), ".engine").exists();
    }
	
	public static String getVersionName(Context context) {
		 PackageManager packageManager = context.getPackageManager();
		 PackageInfo packageInfo;
		 String versionName = "unkown";
		try {
			packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) { 
			e.printStackTrace();
		}
		return versionName;
	}
	
	public static int getNetworkType(Context context) {
		ConnectivityManager connectivity = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		if (connectivity == null) return -1;
		NetworkInfo info = connectivity.getActiveNetworkInfo();
		if (info == null) return -1;
		if (!info.isAvailable()) return -1;
		return info.getType();
	}
	
	/**
	 * Null, "" and empty Lists count as empty. Maps, arrays and all other objects return false
	 * even when empty.
	 */
	public static boolean isEmpty(Object obj) {
		if (obj == null) {
			return true;
		} else if (obj instanceof String) {
			String str = (String) obj;
			return str.length() == 0;
		} else if (obj instanceof List<?>) {
			List<?> list = (List<?>) obj;
			return list.isEmpty();
		} else {
			return false;
		}
	}
	
	public static String echoByteArray(byte[] data) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length ; i++) {
			// Each byte becomes two uppercase hex digits and a space, so {0x0A, -1} gives "0A FF
			// ". Formatter prints a negative boxed Byte as unsigned.
			builder.append(String.format("%02X ", data[i]));
		}
		return builder.toString();
	}
	
	public static String echoByteArray(short[] data) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length ; i++) {
			// The same at four digits, so (short) -1 gives "FFFF ".
			builder.append(String.format("%04X ", data[i]));
		}
		return builder.toString();
	}
	
	public static void toast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
		// Goes through syncTTS, so toasts are silent when TTS_ALLOWED is false or the earphone
		// route is active.
		syncTTS(msg);
	}
	
	public static void syncForceTTS(String text) {
		if (TTS_ALLOWED &&  VoiceRaid.currentMode != VoiceRaid.MODE_EARPHONE)
		SpeechManager.getInstance().speakInterruptable(text);
	}
	
	public static void syncTTS(String text) {
		if (TTS_ALLOWED &&  VoiceRaid.currentMode != VoiceRaid.MODE_EARPHONE) {
			SpeechManager.getInstance().speakDefault(text);
		}
	}
	
	public static String getServerURL(String url) {
		return String.format(URL_ARTTEN, SERVER_ADDRESS, url);
	}
	
	public static List<Short> ZeroArray = new ArrayList<Short>();
	public static List<Short> OneArray = new ArrayList<Short>();

	public static String getHumanreadableBinary(String dataString) {
		StringBuilder builder = new StringBuilder();
		for (int i =0; i < dataString.length(); i++) {
			// Inserts a space before every eighth character after the first: "0000111101" becomes
			// "00001111 01".
			if (i % 8 == 0 && i > 0) {
				builder.append(" ");
			}
			builder.append(dataString.charAt(i));
		}
		
		return builder.toString();
	}
	
	
	public static boolean readArray() throws IOException{
		File file = new File(Environment.getExternalStorageDirectory() + "/DMRC/", "wave.txt");
		// A missing file throws FileNotFoundException here, before the try, so close only runs
		// once the reader exists.
		FileReader fileReader = new FileReader(file);
		BufferedReader bufferedReader = new BufferedReader(fileReader);
		try {
		String content = bufferedReader.readLine();
		// Only the whole line is trimmed, so "1, 2" fails in parseShort on " 2". An empty file
		// makes readLine return null, and trim then throws.
		String[] zeroArray = content.trim().split(",");
		// The first line must hold exactly 4 values and the second exactly 8. Neither list is
		// cleared first, so every call appends, and ZeroArray is already filled when the second
		// line is rejected.
		if (zeroArray.length != 4) return false;
		for (int i = 0; i < zeroArray.length; i++) {
			ZeroArray.add(Short.parseShort(zeroArray[i]));
		}
		content = bufferedReader.readLine();
		String[] oneArray = content.trim().split(",");
		if (oneArray.length != 8) return false;
		for (int i = 0; i < oneArray.length; i++) {
			OneArray.add(Short.parseShort(oneArray[i]));
		}
		return true;
		} finally {
			bufferedReader.close();
		}
	}
	
	public static byte String2Byte(String data) {
		// Any length other than 8 returns 0, and characters other than '1' count as 0 bits.
		if (data.length() != 8) return 0;
		byte code =  0;
		for (int i = 0; i < 8; i++) {
			boolean isOne = data.substring(i, i + 1).equals("1");
			if (isOne) {
				// Index 0 sets bit 7, so "10000001" builds 0x81, which the compound assignment
				// narrows to the byte -127.
				code |= 1 << (7 - i);
			}
		}
		return code;
	}
	
	public static String getContent(File file) throws IOException {
		StringBuffer content = new StringBuffer();
		InputStream is = new FileInputStream(file);
		String line;// 用来保存每行读取的内容
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		// Line terminators are dropped, so "a\nb" reads back as "ab". The reader uses the platform
		// default charset.
		line = reader.readLine(); // 读取第一行
		while (line != null) { // 如果 line 为空说明读完了
			content.append(line); // 将读到的内容添加到 buffer 中
			line = reader.readLine(); // 读取下一行
		}
		reader.close();
		is.close();
		return content.toString();
	}
	
	public static String getContent(InputStream is) throws IOException {
		StringBuffer content = new StringBuffer();
		String line;// 用来保存每行读取的内容
		// Closing the reader also closes the caller's stream.
		BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		line = reader.readLine(); // 读取第一行
		while (line != null) { // 如果 line 为空说明读完了
			content.append(line); // 将读到的内容添加到 buffer 中
			line = reader.readLine(); // 读取下一行
		}
		reader.close();
		is.close();
		return content.toString();
	}
	
	public static boolean writeContent(String path, String content) throws IOException {
		// A failure to open the file throws before the try. Failures while writing close the
		// stream and return false. Any existing content is replaced.
		OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(path), "UTF-8");
		try
		{
			BufferedWriter writer;
			writer = new BufferedWriter(osw);
			writer.write(content);// 向文件写入内容
			writer.close();// 关闭文件
			return true;
		}
		catch (Exception e)
		{
			try {
				osw.close();
			} catch (IOException ignored) {
			}
			return false;
		}
	}
	
	public static String Byte2String(byte data) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < 8; i++) {
			// Reads bit 7 first, reversing String2Byte, so (byte) 0x81 gives "10000001".
			if ((data & (1 << (7 - i))) != 0) {
				builder.append("1");
			} else {
				builder.append("0");
			}
		}
		return builder.toString();
	}
	
	public static String streamliningBinary(String data) {
		StringBuilder builder = new StringBuilder();
		for (int i = 0; i < data.length(); i++) {
			// Keeps only '0' and '1' characters: "01 10x1" becomes "01101".
			if (data.charAt(i) == '1') {
				builder.append("1");
			} else if (data.charAt(i) == '0') {
				builder.append("0");
			}
		}
		return builder.toString();
	}

	public static String getWaveFeature( List<Integer> array) {
		StringBuilder builder = new StringBuilder();
		// Fewer than two samples give "x". Otherwise the result has one character per neighbouring
		// pair.
		if (RCFusion.isEmpty(array) || array.size() == 1) {
			builder.append("x");
		} else {
			for (int i = 1 ; i < array.size(); i++) {
				int diff = array.get(i) - array.get(i - 1);
				// A change counts only when it is larger than a fifth of the previous value, using
				// integer division. For example, [100, 130, 125, 80] gives "1-0": +30 > 20, -5 is
				// within 26, and -45 > 25.
				if (Math.abs(diff) > array.get(i-1) / 5) {
					builder.append(diff > 0 ? "1" : "0");
				} else {
					builder.append("-");
				}
			}
		}
		return builder.toString();
	}
	
	public static String  acquireIMEI(Context context) {
		String imei = "";
		
		try {
			TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			// Exceptions are logged and leave "" as the result, such as the SecurityException
			// thrown when the phone-state permission is missing.
			imei = tm.getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		return imei;
	}
	
	public static String acquireMAC(Context context) {
		WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = (wifi == null) ? null : wifi.getConnectionInfo();
		return (info != null) ? info.getMacAddress() : "ffffffffffff";
	}
	
	
	public static boolean isH9() {
		try {
			if (TextUtils.equals("DMZX-AL30", Build.MODEL)
					&& TextUtils.equals("elvator", Build.MANUFACTURER)) {
				return true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		String model = Build.MODEL;
		// && binds tighter than ||, so the last model match needs no manufacturer check.
		return model.equals("MIWANG M2s") && Build.MANUFACTURER.equals("ElvaTor")
				|| model.equals("H9");
	}
	
	
	public static boolean ignoreRaw() {
		// Returns true unless a ".raw" marker file exists at the external storage root.
		return !new File(Environment.getExternalStorageDirectory(), ".raw").exists();
    }
	
	public static boolean openMarket(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = packageManager.getLaunchIntentForPackage("com.elvator.market");
		// The launch intent is null when the package is not installed or has no launcher activity.
		// NEW_TASK lets a non-activity context start it.
		if (intent != null) {
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(intent);
			return true;
		}
		return false;
	}
	
	public static boolean zData() {
		String data = "/z/";
		String filctory = Environment.getExternalStorageDirectory().getAbsoluteFile()+data;
		// listFiles returns null when the folder is missing or unreadable. Only direct children
		// are checked, not subfolders.
		File files[] = new File(filctory).listFiles();
		if (files == null) {
			return false;
		}
		File f;
		for (int i = 0; i < files.length; i++) {
			f = files[i];
			if (f.isFile()) {
				// Only a regular, readable and writable file ending in ".sqlite" counts, and the
				// first one found ends the search.
				if (f.canRead() && f.canWrite()) {
					String path = f.getAbsolutePath();
					if (path.endsWith(".sqlite")) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	public static byte[] concat(byte[] first, byte[] second) {
	 	// copyOf pads with zeros up to the combined length, and arraycopy then overwrites that
	 	// tail: {1,2} and {3} give {1,2,3}.
	 	byte[] result = Arrays.copyOf(first, first.length + second.length);
	 	System.arraycopy(second, 0, result, first.length, second.length);
	 	return result;
	 }
}

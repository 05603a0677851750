/*
 * Holds up to 32 DMStockData entries in a process-wide static map and saves them by
 * Java-serializing the singleton to dmstockcache.data in the app's files directory. The custom
 * writeObject and readObject carry the static map along with the instance, so deserializing in
 * getInstance refills the map. Any read failure yields a new, empty instance. Callers store and
 * read entries with putCacheData and getCacheData, then call savetoFile to persist them.
 */
package com.elvator.stock;

import android.content.Context;

import com.elvator.common.AppContextHolder;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * 数据缓存类，以文件方式保存到应用私有目录
 *
 */
public class DMStockCache implements Serializable {
	private static final long serialVersionUID = 1L;
	public static final int CACHE_MAX_LENGTH = 32;

	private static DMStockCache CACHE_INSTANCE;
	/**
	 * The map is static, so it is shared by every instance; readObject replaces its whole
	 * contents.
	 */
	private static final Map<String, DMStockData> CACHE_DATA = new HashMap<String, DMStockData>();
	private static String mDMStockCacheFile = null;

	private void PWrite(Context context) {
		ObjectOutputStream out = null;
		FileOutputStream fo = null;
		try {
			fo = new FileOutputStream(getConfigFilePath(context));
			out = new ObjectOutputStream(fo);
			// Serializing this object runs the private writeObject below, which writes the map.
			out.writeObject(this);
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (out != null) {
					// Closing the object stream also closes the file stream beneath it.
					out.close();
				} else if (fo != null) {
					fo.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private void writeObject(ObjectOutputStream out) throws IOException {
		out.defaultWriteObject();
		// A snapshot copy of the map is written.
		out.writeObject(new HashMap<String, DMStockData>(CACHE_DATA));
	}

	@SuppressWarnings("unchecked")
	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		CACHE_DATA.clear();
		CACHE_DATA.putAll((Map<String, DMStockData>) in.readObject());
	}

	public static String getConfigFilePath(Context context) {
		if (mDMStockCacheFile == null) {
			// The path is computed from the first context passed in and reused after that.
			mDMStockCacheFile = context.getFilesDir().getAbsolutePath() + "/dmstockcache.data";
		}
		return mDMStockCacheFile;
	}

	public static DMStockCache getInstance(Context context) {
		if (CACHE_INSTANCE == null) {
			initDMStockCache(context);
		}
		return CACHE_INSTANCE;
	}


	private static void initDMStockCache(Context context) {
		ObjectInputStream in = null;
		try {
			in = new ObjectInputStream(new FileInputStream(getConfigFilePath(context)));
			CACHE_INSTANCE = (DMStockCache) in.readObject();
		} catch (Exception e) {
			AppContextHolder.log("DMStockCache", e.toString());
			// This also covers the first run, when no cache file exists yet.
			CACHE_INSTANCE = new DMStockCache();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Evicts the entry with the smallest lastrefresh. Only entries older than the current time can
	 * be chosen; if there are none, earliestKey stays null and the map is unchanged.
	 */
	private void removeOldData() {
		long earliestTime = System.currentTimeMillis();//记录当前时间
		String earliestKey = null;
		for (Map.Entry<String, DMStockData> entry : CACHE_DATA.entrySet()) {
			long currentTimeMinus = entry.getValue().lastrefresh;
			if(currentTimeMinus < earliestTime) {//对象最近更新时间小于当前记录的最早更新时间
				earliestTime  = currentTimeMinus;
				earliestKey = entry.getKey();//记录key值
			}
		}
		CACHE_DATA.remove(earliestKey);
	}

	public DMStockData getCacheData(String entry) {
		return CACHE_DATA.get(entry);
	}

	public void putCacheData(String entry, DMStockData data) {
		// Eviction happens only when the map is exactly full, even if the key being stored is
		// already present.
		if (CACHE_DATA.size() == CACHE_MAX_LENGTH) {
			removeOldData();//缓存已满，移除最早更新的数据
		}

		CACHE_DATA.put(entry, data);
	}

	public void savetoFile(Context context) {
		PWrite(context);//保存到文件
	}

}

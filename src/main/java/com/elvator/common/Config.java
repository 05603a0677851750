/*
 * Keeps settings as key/value pairs in one process-wide Hashtable that is saved to and loaded from
 * a file with Java object serialization. setConfigFilePath chooses the file, getInstance lazily
 * reads it back through initConfig, and the typed G and P accessors go through iget and iput.
 * Changes stay in memory until PWrite or saveToFile writes the whole table. A path has to be set
 * before the first load; with none, the read in initConfig fails and an empty instance is used.
 */
package com.elvator.common;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

/**
 * 配置管理类
 * 该类派生于Hashtable<String, Object>，将此类实例化后对象中保存了各种信息
 * 该类提供了一套存取接口，包括（设置&读取）x（字符串，整数，浮点数，布尔变量，字典，数组）
 * 设置以字母P开头作为存储函数的前缀，读取以字母G开头作为读取函数的前缀
 * 该类设计为单例模式
 */
public class Config extends Hashtable<String, Object> {
	
    private static final long serialVersionUID = 1L;

    /**
     * Used only by setConfigFilePath, so saving the old instance, switching the path and dropping
     * the instance happen as one step.
     */
    private final static Object mLock = new Object();
	
	/**
	 * Cached singleton; null means the next getInstance rereads the file at mConfigFile.
	 */
	private static Config mInstance;

	private static String mConfigFile;
	
	/**
	 * 获取保存文件路径
	 */
	public static String getConfigFilePath() {
		return mConfigFile;
	}

	/**
	 * 获取Config的单例对象
	 */
	public static Config getInstance() {
		if(mInstance != null)
			return mInstance;
		
		// A missing, unreadable or corrupt file gives null here, and an empty Config is used
		// instead.
		Config config = initConfig();
		if (config == null)
			mInstance = new Config();
		else {
			mInstance = config;
			mInstance.loadConfig(config);
		}
		return mInstance;
	}
	
	/**
	 * 加载Config对象
	 */
	private static Config initConfig() {
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		Config config = null;
		try {
			fis = new FileInputStream(getConfigFilePath());
			// Stream whose class descriptors are adjusted so an old file still loads when class
			// names or serialVersionUIDs no longer match the code.
			ois = new ObjectInputStream(fis) {
				private boolean firstDescriptor = true;
	    		@Override
	    		protected ObjectStreamClass readClassDescriptor() throws IOException,
						ClassNotFoundException {	    			
	    			ObjectStreamClass osc = super.readClassDescriptor();
	    			String name = osc.getName();
	    			// The first descriptor belongs to the top-level object written by PWrite, so
	    			// it is mapped to Config whatever name is stored; later descriptors are
	    			// resolved by their stored names.
	    			Class<?> classObj = firstDescriptor ? Config.class : Class.forName(name);
	    			firstDescriptor = false;
	    			
	    			ObjectStreamClass localDesc = ObjectStreamClass.lookup(classObj);
	    			if(localDesc != null) {
		    			// When the local class has a different serialVersionUID, its local
		    			// descriptor is returned instead, so the stream's version check does not
		    			// reject the file.
		    			if(localDesc.getSerialVersionUID() != osc.getSerialVersionUID())
		    				return localDesc;
	    			}
					
					return osc;
	    		}
	    	};
	    	config = (Config) ois.readObject();
		} catch (Exception e) {
			// Any failure (no file, null path, bad data or a failed cast) leaves config null.
			e.printStackTrace();
		} finally {
			if(fis != null) {
				try {
					fis.close();
				} catch (Exception e) {}
			}
			if(ois != null) {
				try {
					ois.close();
				} catch (Exception e) {}
			}
		}
		return config;
	}
	
	/**
	 * 设置文件路径，可由于设置不同的路径来使用多个Config对象。
	 */
	public static void setConfigFilePath(String configFile) {
		synchronized (mLock) {
			// Calling with the current path does nothing and keeps the loaded instance. For
			// another path, the current instance is first saved to the old file, because
			// saveToFile writes to mConfigFile, which is replaced only afterwards.
			if(mConfigFile != null) {
				if(mConfigFile.equals(configFile))
					return;
				if(mInstance != null)
					mInstance.saveToFile();
			}
			mConfigFile = configFile;
			// Dropping the instance makes the next getInstance load from the new file.
			mInstance = null;
		}	
	}

	/**
	 * 私有构造函数，防止使用new命令来创建该类的实例
	 */
	private Config() {
	}

	@SuppressWarnings("unchecked")
	public ArrayList<Object> GArray(String key) {
		// No default here: an absent key gives null; a value of another type throws
		// ClassCastException.
		return (ArrayList<Object>) iget(key, null);
	}

	public boolean GBool(String key, Boolean defValue) {
		// Returns a primitive, so an absent key with a null defValue throws NullPointerException
		// on unboxing; GFloat behaves the same.
		return (Boolean) iget(key, defValue);
	}

	@SuppressWarnings("unchecked")
	public Hashtable<String, Object> GDictionary(String key) {
		return (Hashtable<String, Object>) iget(key, null);
	}

	public float GFloat(String key, Float defValue) {
		return (Float) iget(key, defValue);
	}

	/**
	 * Returns Integer, so a null default passes through unchanged.
	 */
	public Integer GInt(String key, Integer defValue) {
		return (Integer) iget(key, defValue);
	}

	public String GString(String key, String defValue) {
		return (String) iget(key, defValue);
	}
	
	public boolean PArray(String key, ArrayList<Object> value) {
		// Each P method returns true only when the value was stored; see iput.
		return iput(key, value);
	}

	public boolean PBool(String key, Boolean value) {
		return iput(key, value);
	}

	public boolean PDictionary(String key, Hashtable<String, Object> dic) {
		return iput(key, dic);
	}

	public boolean PFloat(String key, Float value) {
		return iput(key, value);
	}

	public boolean PInt(String key, Integer value) {
		return iput(key, value);
	}

	public boolean PString(String key, String value) {
		return iput(key, value);
	}

	public void PWrite() throws FileNotFoundException, IOException {
		// Overwrites the file with the entire table; a value that is not serializable makes
		// writeObject throw.
		FileOutputStream fos = new FileOutputStream(getConfigFilePath());
		try {
			ObjectOutputStream oos = new ObjectOutputStream(fos);
			oos.writeObject(this);
			oos.close();
		} finally {
			fos.close();
		}
	}
	
	public void dump() {
		DeviceInfo2.log("UtilConfig", "Enter into dump");
        for (Map.Entry<String,Object> entry : this.entrySet()) {
        	String key = entry.getKey();
        	Object value = entry.getValue(); 
        	DeviceInfo2.log("UtilConfig", "Key:" + key + ",Value:" + value + ",ClassName:" + value.getClass().getName());
        }
	}
	
	/**
	 * 读取内部函数
	 */
	public Object iget(String key, Object defValue) {
		// Hashtable.get throws on a null key; that is caught, so iget(null, 5) returns 5.
		Object value = null;
		try {
			value = this.get(key);
		} catch (NullPointerException e) {
		}

		return value == null ? defValue : value;
	}

	/**
	 * 设置内部函数
	 */
	public boolean iput(String key, Object defValue) {
		// Hashtable rejects null keys and values, so these are refused up front with false.
		if (key == null || defValue == null)
			return false;

		Object object = null;
		try {
			object = this.get(key);
		} catch (NullPointerException e) {
		}
		// Compares references, not equals: an equal but distinct object is stored again and
		// returns true.
		if (object == defValue)// 地址相同，不需再设置
			return false;

		this.put(key, defValue);

		return true;
	}
	
	/** 
	*加载其他对象中的数据 
	*/ 
	@SuppressWarnings("unchecked")
	public boolean loadConfig(Config config) {
		if(config == null)
			return false;

		// Copies every entry over this table, replacing values for shared keys and keeping keys
		// found only here.
		for (Object o : config.entrySet()) {
			Map.Entry v = (Map.Entry) o;
			this.put((String) v.getKey(), v.getValue());
		}
		
		return true;
	} 
	
	/**
	 * 重新初始化，将mInstance对象设空。
	 */
	public void reinit() {
		// Clears the cached singleton without saving it, so the next getInstance rereads the file
		// and unsaved changes are not carried over.
		mInstance = null;
	}
	
	public void saveToFile() {
		try {
			// Writes the singleton returned by getInstance, not necessarily this object, and
			// prints errors instead of throwing them.
			Config.getInstance().PWrite();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}

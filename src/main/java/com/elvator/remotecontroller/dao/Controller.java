/*
 * Represents one stored remote controller and its infrared keys, and sends those keys as signals.
 * Entity data is loaded lazily through the DAO session: `getKeys` and `getVendor` query on first
 * use and cache the result in fields, so a detached instance throws on that first access. Sending
 * either passes raw integer pulse lists straight to `VoiceRaid` when `RCFusion.mode` is positive,
 * or turns them into a byte wave framed by a cached head block and hands it to a `RaidSendTask`.
 * Air conditioners are handled through an `AirCondition` object, which is loaded by class name
 * from `typeCode` and cached in `lastAirCondition`. Export and import use the same format:
 * filtered JSON, written as one serialized String, inside a GZIP file.
 */
package com.elvator.remotecontroller.dao;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Environment;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.PropertyFilter;
import com.alibaba.fastjson.serializer.SerializerFeature;
import com.elvator.common.SpeakManager;
import com.elvator.remotecontroller.ControllerLayoutActivity;
import com.elvator.remotecontroller.R;
import com.elvator.remotecontroller.air.AirCondition;
import com.elvator.remotecontroller.listui.FavoriteOtherKeyListPage;
import com.elvator.support.CommonListActivity;
import com.elvator.support.ConfirmDialog;
import com.elvator.support.FullScreenDialog;
import com.elvator.support.Log;
import com.elvator.support.RCFusion;
import com.elvator.voice.RaidCommandTask;
import com.elvator.voice.VoiceRaid;
import com.elvator.voice.RaidSendTask;

import de.greenrobot.dao.DaoException;

import database.DaoManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import app.audio2.ByteArrays;

public class Controller extends DaoItem {
	private static final long serialVersionUID = 4780346740411254521L;
	/**
	 * 存放能够上传到服务器的key
	 */
	public static List<String> AllowedKeys = new ArrayList<String>() {
		{
			add("name");
			add("model");
			add("author");
			add("typeCode");
			add("air");
			add("keys");
			add("note");
		}
	};
	/**
	 * fastjson runs this filter for every bean it writes, including the nested Key objects under
	 * "keys", so a property is kept if either the controller list or the key list allows it.
	 */
	private PropertyFilter filter = new PropertyFilter() {
		@Override
		public boolean apply(Object object, String name, Object value) {
			return AllowedKeys.contains(name) || Key.AllowedKeys.contains(name);
		}
	};
	private Long id;
	private long vendorId;
	private Long serverId;
	private String name;
	private String note;
	private Boolean favourite;
	private String model;
	private String author;
	private Date lastUpdateDate;	//最后更新时间
	private Boolean air;			//是否是空调
	private String mkey;
	private Integer typeCode;		//匹配编码
	private String pkey;
	private Integer noiseBase;		//底噪
	private Integer silentZero;		//'0'静默时间
	private Integer silentOne;		//'1'静默时间
	private AirCondition lastAirCondition;
	private String airLastStatus;
	/**
	 * Toggled between "A" and "B" by getNextKey, so repeated presses alternate between keys whose
	 * remark matches the mode.
	 */
	private transient String keyMode = "A";
	private transient Key mMatchKey;
	private transient Key mPowerKey;
	private boolean inRemote;

	private static final boolean zazaHead = true;
	/**
	 * One entry per head segment, in counts of two-byte units; getHead fills the odd-indexed
	 * segments with the repeat pattern and leaves the even-indexed ones zero.
	 */
	private static final int[] segmentCounts = {1760, 88, 88, 88, 88, 88, 88, 88, 1760, 88, 88, 88, 88, 88, 88, 88, 1760, 88, 88, 88, 88, 88, 88, 88, 1760};
	private static final byte[] headNoise = {
			0x50, 0x04, (byte)0xB0, (byte)0xFB, 0x2E, (byte)0xF8, (byte)0xD2, 0x07,
			(byte)0xE0, 0x09, 0x20, (byte)0xF6, (byte)0xE7, (byte)0xF5, 0x19, 0x0A,
			0x71, 0x08, (byte)0x8F, (byte)0xF7, (byte)0xC9, (byte)0xFA, 0x37, 0x05,
			0x05, 0x01, (byte)0xFB, (byte)0xFE, 0x5D, 0x03, (byte)0xA3, (byte)0xFC,
			(byte)0xE0, (byte)0xF8, 0x20, 0x07, (byte)0x8F, 0x09, 0x71, (byte)0xF6,
			(byte)0xC9, (byte)0xF5, 0x37, 0x0A, (byte)0xFA, 0x08, 0x06, (byte)0xF7,
			(byte)0xEF, (byte)0xF9, 0x11, 0x06, 0x07, 0x02, (byte)0xF9, (byte)0xFD,
			0x63, 0x02, (byte)0x9D, (byte)0xFD, (byte)0xA5, (byte)0xF9, 0x5B, 0x06,
			0x25, 0x09, (byte)0xDB, (byte)0xF6, (byte)0xC4, (byte)0xF5, 0x3C, 0x0A,
			0x6C, 0x09, (byte)0x94, (byte)0xF6, 0x25, (byte)0xF9, (byte)0xDB, 0x06,
			0x05, 0x03, (byte)0xFB, (byte)0xFC, 0x62, 0x01, (byte)0x9E, (byte)0xFE,
			0x7A, (byte)0xFA, (byte)0x86, 0x05, (byte)0xA4, 0x08, 0x5C, (byte)0xF7,
			(byte)0xD9, (byte)0xF5, 0x27, 0x0A, (byte)0xC6, 0x09, 0x3A, (byte)0xF6,
			0x6B, (byte)0xF8, (byte)0x95, 0x07, (byte)0xFA, 0x03, 0x06, (byte)0xFC,
			0x5D, 0x00, (byte)0xA3, (byte)0xFF, 0x5C, (byte)0xFB, (byte)0xA4, 0x04,
			0x0D, 0x08, (byte)0xF3, (byte)0xF7, 0x09, (byte)0xF6, (byte)0xF7, 0x09,
			0x08, 0x0A, (byte)0xF8, (byte)0xF5, (byte)0xC6, (byte)0xF7, 0x3A, 0x08,
			(byte)0xE6, 0x04, 0x1A, (byte)0xFB, 0x58, (byte)0xFF, (byte)0xA8, 0x00,
			0x4B, (byte)0xFC, (byte)0xB5, 0x03, 0x62, 0x07, (byte)0x9E, (byte)0xF8,
			0x51, (byte)0xF6, (byte)0xAF, 0x09, 0x2F, 0x0A, (byte)0xD1, (byte)0xF5,
			0x35, (byte)0xF7, (byte)0xCB, 0x08, (byte)0xC5, 0x05, 0x3B, (byte)0xFA,
			0x54, (byte)0xFE, (byte)0xAC, 0x01, 0x43, (byte)0xFD, (byte)0xBD, 0x02};

	/**
	 * Built on the first getHead call and then shared by every instance.
	 */
	private static byte[] Head = null;

	/**
	 * The total here is 4 × 1760 + 21 × 88 = 8888 units, so Head has 17776 bytes. Segment 0 stays
	 * zero, segment 1 receives 176 pattern bytes at offset 3520, and the pattern continues on
	 * every odd index.
	 */
	private byte[] getHead() {
		if (Head == null) {
			int totalCount = 0;
			for (int i = 0; i < segmentCounts.length; i++) {
				totalCount += segmentCounts[i];
			}
			Head = new byte[totalCount * 2];
			Arrays.fill(Head, (byte)0);
			int idx = 0;
			for (int i = 0; i < segmentCounts.length; i++) {
				if (i % 2 != 0) {
					System.arraycopy(ByteArrays.repeatPattern(segmentCounts[i] * 2), 0, Head, idx, segmentCounts[i] * 2);
					idx += segmentCounts[i] * 2;
				} else {
					idx += segmentCounts[i] * 2;
				}
			}
		}
		return Head;
	}

	private byte[] getTestData() {
		File file = new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/DMRC/00000.raw");
		byte[] data = new byte[(int)file.length()];

		InputStream in = null;
		try {
			in = new FileInputStream(file);
			while (in.read(data) != -1) {
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (in != null)
				try {
					in.close();
				} catch (IOException e) {
				}
		}
		return data;
	}

	/**
	 * With withHead true, even-indexed counts become pattern bytes and odd-indexed counts become
	 * silence. For example, [9000, 4500] gives 18000 pattern bytes followed by 9000 zero bytes.
	 * The resulting body sits between two copies of Head.
	 */
	private byte[] getWaveFromInteger(List<Integer> integerData, boolean withHead) {
		int totalCount = 0;
		for (int i = 0; i < integerData.size(); i++) {
			totalCount += integerData.get(i);
		}

		final byte[] Head = getHead();

		byte[] waveData;
		int idx = 0;

		// The size reserves two bytes per count plus room for Head at both ends, and it is filled
		// exactly. For [9000, 4500] that is 27000 + 2 × 17776 bytes.
		waveData = new byte[totalCount * 2 + Head.length * 2];
		System.arraycopy(Head, 0, waveData, idx, Head.length);
		idx += Head.length;

		for (int i = 0; i < integerData.size(); i++) {
			// withHead decides which parity carries the pattern. With false, the odd indices carry
			// it and the even ones are silent.
			if (i % 2 == (withHead ? 0 : 1)) {
				System.arraycopy(ByteArrays.repeatPattern(integerData.get(i) * 2), 0, waveData, idx, integerData.get(i) * 2);
				idx += integerData.get(i) * 2;
			} else {
				System.arraycopy(ByteArrays.zeroBytes(integerData.get(i) * 2), 0, waveData, idx, integerData.get(i) * 2);
				idx += integerData.get(i) * 2;
			}
		}

		// The trailing Head copy ends exactly at the array end, because idx now equals Head.length
		// plus the body size.
		System.arraycopy(Head, 0, waveData, idx, Head.length);
		return waveData;
	}

	/** Used to resolve relations */
	private transient DaoSession daoSession;

	private Vendor vendor;
	private Long vendor__resolvedKey;

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	private List<Key> keys;

	/** Used for active entity operations. */
	private transient ControllerDao myDao;

	public Controller() {
	}

	public Controller(Long id) {
		this.id = id;
	}

	public Controller(Long id, long vendorId, Long serverId, String name, String note, Boolean favourite,
			String model, String author, Date lastUpdateDate, Boolean air, Integer typeCode, Integer noiseBase,
			Integer silentZero, Integer silentOne, String airLastStatus) {
		this.id = id;
		this.vendorId = vendorId;
		this.serverId = serverId;
		this.name = name;
		this.note = note;
		this.favourite = favourite;
		this.model = model;
		this.author = author;
		this.lastUpdateDate = lastUpdateDate;
		this.air = air;
		this.typeCode = typeCode;
		this.noiseBase = noiseBase;
		this.silentZero = silentZero;
		this.silentOne = silentOne;
		this.airLastStatus = airLastStatus;
	}

	/** called by internal mechanisms, do not call yourself. */
	public void __setDaoSession(DaoSession daoSession) {
		this.daoSession = daoSession;
		myDao = daoSession != null ? daoSession.getControllerDao() : null;
	}

	/**
	 * A typeCode that is null or at most 255 only triggers the spoken warning and then continues
	 * into the layout UI. A code above 255 whose AirCondition class cannot be loaded asks the user
	 * to update the app instead.
	 */
	public void enterLayoutUI(final CommonListActivity activity) {
		boolean needUpdate = false;
		if (isAirContidition()) {
			if (getTypeCode() == null || getTypeCode().intValue() <= 255) {
				SpeakManager.getInstance().speak("注意: 学习的空调类遥控器通常无法正常使用,您需要将此遥控器上传,待工作人员整理后方可使用");
			} else {
				if (getAirInstance() == null) {
					needUpdate = true;
				}
			}
		}
		if (needUpdate) {
			ConfirmDialog.open(activity, "您使用的应用版本无法使用此遥控器,需要对应用进行更新,您可以在点明市场中下载到最新的遥控器应用,是否现在进入点明市场", new FullScreenDialog.onResultListener() {
				@Override
				public void onResult(boolean ok) {
					if (!ok) return;
					boolean ret = RCFusion.openMarket(activity);
					if (!ret) {
						RCFusion.toast(activity, "您尚没有没有安装点明市场");
					}
				}
			});
		} else {
			// Uses the full layout screen when a layout is found (asset or product fallback);
			// otherwise it opens the list page of other keys.
			List<LayoutElement> layoutList = getLayouts(activity);
			if (!RCFusion.isEmpty(layoutList)) {
				Log.e("Util_", "=========layouts size:" + layoutList.size());
				Intent intent = new Intent(activity, ControllerLayoutActivity.class);
				intent.putExtra("cid", getId());
				activity.startActivity(intent);
			} else {
				FavoriteOtherKeyListPage otherKeyPage = new FavoriteOtherKeyListPage(activity, this);
				activity.enter(otherKeyPage);
			}
		}
	}

	public Boolean getAir() {
		return air;
	}

	/**
	 * The first successful instance is cached, so later calls skip reflection. If the class is
	 * missing or fails to construct, the method returns null and tries again on the next call.
	 */
	public AirCondition getAirInstance() {
		if (lastAirCondition != null) return lastAirCondition;
		String cName = "com.elvator.remotecontroller.air.Air" + typeCode;
		Log.d("采用空调   " + cName);
		try {
			lastAirCondition = (AirCondition) (Class.forName(cName).newInstance());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return lastAirCondition;
	}

	public KeyFunction[] getAirKeys() {
		if (isAirContidition()) {
			AirCondition airTest = getAirInstance();
			if (airTest == null) {
				Log.d("无法创建空调实例");
				return null;
			} else {
				return airTest.getSupportKeys();
			}
		} else {
			return null;
		}
	}

	public String getAirLastStatus() {
		return airLastStatus;
	}

	/**
	 * Maps the raw code to a KeyFunction and then uses the same path as getAirState(KeyFunction),
	 * which also changes the cached air-conditioner state.
	 */
	public String getAirState(int code) {
		return getAirState(KeyFunction.getKeyType(code));
	}

	public String getAuthor() {
		return author;
	}

	/**
	 * Stacks a marker over the product icon: the preset mark when serverId is positive, otherwise
	 * the user mark. Returns null for remote items or when either drawable cannot be obtained.
	 */
	@Override
	public Drawable getCommonIcon(Context context) {
		if (inRemote) return null;
		int iconRes = getIconResourceId();
		Drawable dr = context.getResources().getDrawable(iconRes);
		if (dr == null) return null;
		Long serverId = getServerId();
		int width = dr.getIntrinsicWidth();
		int height = dr.getIntrinsicHeight();
		Drawable[] mDrawable = new Drawable[] {dr, (serverId != null && serverId > 0) ? context.getResources().getDrawable(R.drawable.ic_preset) : context.getResources().getDrawable(R.drawable.ic_user)};
		if (mDrawable[1] == null) return null;
		int markWidth = mDrawable[1].getIntrinsicWidth();
		int markHeight = mDrawable[1].getIntrinsicHeight();
		LayerDrawable mLayerDrawable = new LayerDrawable(mDrawable);
		// Pushes the marker into the bottom-right corner. With a 96×96 icon and a 32×32 mark, the
		// left and top insets are 64 and 64.
		mLayerDrawable.setLayerInset(1, width - markWidth, height - markHeight, 0, 0);
		return mLayerDrawable;
	}

	/**
	 * 获取item说明内容
	 */
	@Override
	protected String getDescription() {
		// Remote entries show their author. Local entries show the note, or a fixed placeholder
		// when the note is empty.
		if (inRemote) {
			return "作者:" + getAuthor();
		} else {
			return RCFusion.isEmpty(note) ? "没有提供说明" : getNote();
		}
	}

	/**
	 * Returns the air-conditioner keys that the current layout does not already place. Non-air
	 * controllers, and air controllers whose instance fails to load, yield an empty list.
	 */
	public List<KeyFunction> getExtraKey(Context context) {
		List<KeyFunction> tmpList = new ArrayList<KeyFunction>();
		List<LayoutElement> layoutElementList = getLayouts(context);
		KeyFunction[] keys = getAirKeys();
		if (RCFusion.isEmpty(keys)) return tmpList;
		for (KeyFunction key : keys) {
			if (LayoutElement.inLayout(layoutElementList, key)) continue;
			tmpList.add(key);
		}
		return tmpList;
	}

	public Boolean getFavourite() {
		return favourite;
	}

	/**
	 * Any failure along the vendor-to-product chain, such as a detached entity or a null product,
	 * falls back to the user icon.
	 */
	@Override
	protected int getIconResourceId() {
		if (inRemote) return R.drawable.ic_preset;
		int iconRes;
		try {
			iconRes = getVendor().getProduct().getIconResourceId();
		} catch (Exception e) {
			iconRes = R.drawable.ic_user;
		}
		return iconRes;
	}

	public Long getId() {
		return id;
	}

	/**
	 * 获取item名称
	 */
	@Override
	protected String getItem() {
		return getName() + getSuffix();
	}

	public String getKeyMode() {
		return keyMode;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public List<Key> getKeys() {
		// The query runs outside the lock. The re-check inside the lock keeps the first stored
		// list if two threads race, so every caller sees the same list instance.
		if (keys == null) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			List<Key> keysNew = daoSession.getKeyDao()._queryController_Keys(id);
			synchronized (this) {
				if (keys == null) {
					keys = keysNew;
				}
			}
		}
		return keys;
	}

	public AirCondition getLastAirCondition() {
		return lastAirCondition;
	}

	public Date getLastUpdateDate() {
		return lastUpdateDate;
	}

	/**
	 * A per-typeCode JSON asset under layout/ comes first. A missing asset, a parse error or an
	 * empty array falls through to the vendor product's layouts, which are reset before being
	 * read.
	 */
	public List<LayoutElement> getLayouts(Context context) {
		List<LayoutElement> layouts = null;
		Integer typeCode = getTypeCode();
		Log.e("Util_", "[getLayouts]----------typeCode:" + typeCode);
		try {
			String json = RCFusion.getContent(context.getAssets().open("layout/" + typeCode + ".layout"));
			layouts = JSON.parseArray(json, LayoutElement.class);
			Log.d(json + "   " + layouts);
		} catch (Exception e) {
			Log.d("使用通用的layout");
		}
		if (RCFusion.isEmpty(layouts)) {
			// getVendor throws DaoException on a detached entity, so this fallback needs a
			// session.
			Product product = getVendor().getProduct();
			product.resetLayouts();
			layouts = product.getLayouts();
		}
		return layouts;
	}

	public Key getMatchKey() {
		return mMatchKey;
	}

	public String getMkey() {
		return mkey;
	}

	public String getModel() {
		return model;
	}

	public String getName() {
		return name;
	}

	/**
	 * A Custom type is mapped to -1 so that the lookup matches by name only. The first key whose
	 * remark is the opposite of the current mode is returned, and the mode flips. If none has that
	 * remark, the first match is returned and the mode stays.
	 */
	public Key getNextKey(String typeName, int typeValue) {
		List<Key> keyList = getKeys(typeName, typeValue == KeyFunction.Custom.value() ? -1 : typeValue);
		if (RCFusion.isEmpty(keyList)) return null;

		String mode = keyMode;
		String newMode = mode.equals("A") ? "B" : "A";
		for (Key key : keyList) {
			if (key.getRemark() != null && key.getRemark().equals(newMode)) {
				setKeyMode(newMode);
				return key;
			}
		}
		return keyList.get(0);
	}
	public Integer getNoiseBase() {
		return noiseBase;
	}

	public String getNote() {
		return note;
	}

	public String getPkey() {
		return pkey;
	}

	public Key getPowerKey() {
		return mPowerKey;
	}

	public Long getServerId() {
		return serverId;
	}

	public Integer getSilentOne() {
		return silentOne;
	}

	public Integer getSilentZero() {
		return silentZero;
	}

	public Integer getTypeCode() {
		return typeCode;
	}

	/** To-one relationship, resolved on first access. */
	public Vendor getVendor() {
		// The cached vendor is reused only while vendor__resolvedKey equals the current vendorId.
		// Changing vendorId through setVendorId forces a reload on the next call.
		long __key = this.vendorId;
		if (vendor__resolvedKey == null || !vendor__resolvedKey.equals(__key)) {
			if (daoSession == null) {
				throw new DaoException("Entity is detached from DAO context");
			}
			Vendor vendorNew = daoSession.getVendorDao().load(__key);
			synchronized (this) {
				vendor = vendorNew;
				vendor__resolvedKey = __key;
			}
		}
		return vendor;
	}

	public long getVendorId() {
		return vendorId;
	}

	/**
	 * Parses the file using this instance's id, name and other metadata, then writes the
	 * controller and its keys to the application session. Returns false only when parsing fails.
	 */
	public boolean importToDatabase(File file) {
		Controller controller = loadFromFile(file);
		if (controller != null) {
			DaoSession appSession = DaoManager.getDaoSession();
			ControllerDao controllerDao = appSession.getControllerDao();
			KeyDao keyDao = appSession.getKeyDao();
			controllerDao.insertOrReplaceInTx(controller);
			List<Key> keyList = controller.getKeys();
			List<Key> tmpKeyList = new ArrayList<Key>();
			for (Key key : keyList) {
				// Keys with type 9999 are left out of the insert; keys with a null type are kept.
				// Each stored key is linked to the controller id taken from this instance.
				if (key.getType() == null || key.getType().intValue() != 9999) {
					key.setControllerId(controller.getId());
					tmpKeyList.add(key);
				}
			}
			keyDao.insertOrReplaceInTx(tmpKeyList);
			return true;
		}
		return false;
	}

	public boolean isAirContidition() {
		return air != null && air;
	}

	public boolean isInRemote() {
		return inRemote;
	}

	/**
	 * Expects the saveToFile format: a GZIP stream holding one serialized String of controller
	 * JSON. Any I/O, format or parse failure returns null after the streams are closed.
	 */
	public Controller loadFromFile(File file) {
		ObjectInputStream ois = null;
		GZIPInputStream gs = null;
		FileInputStream fi = null;
		try {
			fi = new FileInputStream(file);
			gs = new GZIPInputStream(fi);
			ois = new ObjectInputStream(gs) {
				@Override
				protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					// Only java.lang.String is allowed to resolve, so a stream that describes any
					// other class fails with InvalidClassException before that object is built.
					if (!String.class.getName().equals(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "unexpected class in controller file");
					}
					return super.resolveClass(desc);
				}

				@Override
				protected Class<?> resolveProxyClass(String[] interfaces) throws IOException, ClassNotFoundException {
					throw new InvalidClassException("unexpected proxy class in controller file");
				}
			};
			String controllerString = (String)ois.readObject();
			Log.d("[网络] 遥控器获取成功" + controllerString);
			Controller con = JSON.parseObject(controllerString, Controller.class);
			// Identity and descriptive fields are taken from the receiver instead of the file.
			// serverId is set to the receiver's local id, and typeCode is copied only when it is
			// above 255.
			con.setId(getId());
			con.setName(getName());
			con.setServerId(getId());
			con.setVendorId(getVendorId());
			con.setNote(getNote());
			con.setModel(getModel());
			if (getTypeCode() != null && getTypeCode().intValue() > 255) con.setTypeCode(getTypeCode());
			con.setFavourite(true);
			Log.d("[网络] 遥控器下载成功 " + con.getId());
			// Keys are rebuilt by hand from the raw "keys" array, copying only name, remark, type
			// and the two infrared fields. This list replaces whatever the bean parse produced.
			JSONObject jsonObject = JSON.parseObject(controllerString);
			JSONArray keyArray = jsonObject.getJSONArray("keys");
			List<Key> keyList = new ArrayList<Key>();
			for(int  i = 0; i < keyArray.size(); i++){
				JSONObject key = keyArray.getJSONObject(i);
				Log.e("Util_", i+"---key:"+key);
				Key keyItem = new Key();
				keyItem.setName(key.getString("name"));
				keyItem.setRemark(key.getString("remark"));
				keyItem.setType(key.getInteger("type"));
				keyItem.setInfraredValue(key.getString("infraredValue"));
				keyItem.setInfraredWav(key.getString("infraredWav"));
				keyList.add(keyItem);
			}
			con.setKeys(keyList);
			return con;
		} catch (IOException e) {
			Log.d("[网络] 遥控器无法下载");
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			Log.d("[网络] 遥控器文件格式错误");
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			try {
				if (ois != null) ois.close();
				if (gs != null) gs.close();
				if (fi != null) fi.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/** Resets a to-many relationship, making the next get call to query for a fresh result. */
	public synchronized void resetKeys() {
		keys = null;
	}

	/**
	 * Convenient call for {@link AbstractDao#delete(Object)}.
	 * Entity must attached to an entity context.
	 */
	public void delete() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.delete(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#refresh(Object)}.
	 * Entity must attached to an entity context.
	 */
	public void refresh() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.refresh(this);
	}

	/**
	 * Convenient call for {@link AbstractDao#update(Object)}.
	 * Entity must attached to an entity context.
	 */
	public void update() {
		if (myDao == null) {
			throw new DaoException("Entity is detached from DAO context");
		}
		myDao.update(this);
	}

	/**
	 * A positive type filters by exact type first. If that finds nothing, or the type is zero or
	 * negative, keys are matched by exact non-empty name instead. The two sets are never mixed.
	 */
	private List<Key> getKeys(String name, int type) {
		List<Key> list = getKeys();
		List<Key> idxList = new ArrayList<Key>();
		Key key;
		if (type > 0) {
			for (int i = 0; i < list.size(); i++) {
				key = list.get(i);
				if (key.getType() == null || key.getType().intValue() != type) continue;
				idxList.add(key);
			}
		}
		if (RCFusion.isEmpty(idxList)) {
			for (int i = 0; i < list.size(); i++) {
				key = list.get(i);
				if (RCFusion.isEmpty(key.getName()) || !key.getName().equals(name)) continue;
				idxList.add(key);
			}
		}
		return idxList;
	}

	/**
	 * Resetting first forces a fresh query. The list is sorted in place by Key's natural order,
	 * and keys are then grouped by name, with groups keeping the order of each name's first
	 * appearance.
	 */
	public LinkedHashMap<String, List<Key>> reloadKeysByGroup() {
		LinkedHashMap<String, List<Key>> mapLinked = new LinkedHashMap<String, List<Key>>();
		resetKeys();
		List<Key> list = getKeys();
		if (list == null) return mapLinked;
		Collections.sort(list);
		for (int i = 0; i < list.size(); i++) {
			Key key = list.get(i);
			String name = key.getName();
			List<Key> value = mapLinked.get(name);
			if (value == null) {
				value = new ArrayList<Key>();
				mapLinked.put(name, value);
			}
			value.add(key);
		}
		return mapLinked;
	}

	/**
	 * Returns null when the controller has no keys or writing fails. The output is the filtered
	 * JSON written as one serialized String inside GZIP, which loadFromFile reads back.
	 */
	public File saveToFile(Context context) {
		List<Key> list = getKeys();
		if (list == null || list.size() == 0) return null;
		FileOutputStream fos = null;
		GZIPOutputStream gs = null;
		ObjectOutputStream os = null;
		try {
			// Slashes in the name are replaced so that the name stays a single file-name
			// component. createTempFile adds a unique suffix, so repeated exports do not collide.
			File file = File.createTempFile("tmp" + getName().replace("/", "_"), ".bkf", context.getFilesDir());
			fos = new FileOutputStream(file);
			gs = new GZIPOutputStream(fos);
			os = new ObjectOutputStream(gs);
			String json = JSON.toJSONString(this, filter, SerializerFeature.PrettyFormat);
			os.writeObject(json);
			os.flush();
			return file;
		} catch (IOException e) {
			e.printStackTrace();
		}
		finally {
			try {
				// Closing the outermost stream first flushes the GZIP trailer before the file
				// stream closes.
				if (os != null) os.close();
				if (gs != null) gs.close();
				if (fos != null) fos.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return null;
	}

	/**
	 * 发送空调状态
	 * @param immediate 是否立即发送
	 */
	public boolean sendAirCondition(String fileName, boolean immediate) {
		// Sends the cached air-conditioner state, so it returns false if no state has been built
		// or its wave is empty. With a non-empty fileName and BLINK_MODE on, TTS is synced right
		// after a direct send, or in the send listener after a queued send.
		if (lastAirCondition == null) return false;
		List<Integer> real = lastAirCondition.getRealWave();
		if (RCFusion.isEmpty(real)) return false;
		if (RCFusion.mode > 0){
			VoiceRaid.getInstance().sendIrPattern(real);
			if (RCFusion.BLINK_MODE && !RCFusion.isEmpty(fileName)) {
				RCFusion.syncTTS(fileName);
			}
			return true;
		}
		byte data[] = getWaveFromInteger(real, true);
		if (data != null) {
			RaidSendTask raidSendTask = new RaidSendTask(data);
			// Immediate sends skip the result listener, so no TTS sync happens on this branch.
			if (immediate) {
				VoiceRaid.getInstance().sendImmediate(raidSendTask);
			} else {
				raidSendTask.setListener(new RaidSendTask.SendResultListener() {
					@Override
					public void onSendResult(RaidCommandTask cmd) {
						if (RCFusion.BLINK_MODE && !RCFusion.isEmpty(fileName)) {
							RCFusion.syncTTS(fileName);
						}
					}
				});
				raidSendTask.executeOnExecutor(Executors.newCachedThreadPool());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Replaces the cached air-conditioner state with the object stored in the file. It applies the
	 * power flag and a temperature down then up before sending, without the immediate flag. Any
	 * failure returns false.
	 */
	public boolean sendAirConditionFile(File file, boolean isTest) {
		FileInputStream f = null;
		try {
			f = new FileInputStream(file);
			ObjectInputStream ois = new ObjectInputStream(f);
			lastAirCondition = (AirCondition)ois.readObject();
			lastAirCondition.setPower(isTest);
			lastAirCondition.function(KeyFunction.temp_down);
			lastAirCondition.function(KeyFunction.temp_up);
			ois.close();
			return sendAirCondition("", false);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		} finally {
			if (f != null)
				try {
					f.close();
				} catch (IOException e) {
				}
		}
	}

	/**
	 * 发送按键
	 * 返回 true/false,指示按键是否发送成功
	 */
	public boolean sendKey(Key key, boolean isSendMKey) {
		// Returns false when the key is null or its wave JSON is empty. isSendMKey chooses an
		// immediate send over running the task on an executor.
		if (key == null) return false;
		if (RCFusion.isEmpty(key.getInfraredWav())) return false;
		List<Integer> waves = JSON
		.parseArray(key.getInfraredWav(), Integer.class);
		if (RCFusion.isEmpty(waves)) return false;
		if (RCFusion.mode > 0){
			VoiceRaid.getInstance().sendIrPattern(waves);
			return true;
		}
		byte data[] = getWaveFromInteger(waves, true);
		if (data != null) {
			Log.d("发送" + getTypeCode() + "型数据");
			RaidSendTask raidSendTask = new RaidSendTask(data);
			if (isSendMKey) {
				VoiceRaid.getInstance().sendImmediate(raidSendTask);
			} else {
				raidSendTask.executeOnExecutor(Executors.newCachedThreadPool());
			}
			return true;
		} else {
			return false;
		}
	}

	/**
	 * For air conditioners, it builds or updates the cached state with a temperature-up step and
	 * sends that state immediately. Other controllers send the stored match key immediately.
	 */
	public boolean sendMatchedKey() {
		if (AirCondition.isAirCondition(getTypeCode())) {
			getAirState(KeyFunction.temp_up);
			return sendAirCondition("", true);
		}
		return sendKey(getMatchKey(), true);
	}

	public void setAir(Boolean air) {
		this.air = air;
	}

	public void setAirLastStatus(String airLastStatus) {
		this.airLastStatus = airLastStatus;
	}

	public void setAuthor(String author) {
		this.author = author;
	}

	public void setFavourite(Boolean favourite) {
		this.favourite = favourite;
	}
	public void setId(Long id) {
		this.id = id;
	}

	public void setInRemote(boolean inRemote) {
		this.inRemote = inRemote;
	}

	public void setKeyMode(String keyMode) {
		this.keyMode = keyMode;
	}

	/** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
	public void setKeys(List<Key> keys) {
		this.keys = keys;
	}

	public void setLastUpdateDate(Date lastUpdateDate) {
		this.lastUpdateDate = lastUpdateDate;
	}

	/**
	 * Unparseable JSON leaves the match key null, so sendMatchedKey then returns false for non-air
	 * controllers.
	 */
	public void setMatchKey(String keyString) {
		try {
			mMatchKey = JSON.parseObject(keyString, Key.class);
		} catch (Exception e) {
			mMatchKey = null;
		}
	}

	public void setMkey(String mkey) {
		this.mkey = mkey;
	}

	public void setModel(String model) {
		this.model = model;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setNoiseBase(Integer noiseBase) {
		this.noiseBase = noiseBase;
	}

	public void setNote(String note) {
		this.note = note;
	}

	public void setPkey(String pkey) {
		this.pkey = pkey;
	}

	public void setPowerKey(String keyString) {
		try {
			mPowerKey = JSON.parseObject(keyString, Key.class);
		} catch (Exception e) {
			mPowerKey = null;
		}
	}

	public void setServerId(Long serverId) {
		this.serverId = serverId;
	}

	public void setSilentOne(Integer silentOne) {
		this.silentOne = silentOne;
	}

	public void setSilentZero(Integer silentZero) {
		this.silentZero = silentZero;
	}

	public void setTypeCode(Integer typeCode) {
		this.typeCode = typeCode;
	}

	/** To-one relationship, resolved on first access. */
	public void setVendor(Vendor vendor) {
		// Also stores vendorId and the resolved key, so the next getVendor returns this object
		// without a reload.
		if (vendor == null) {
			throw new DaoException("To-one property 'vendorId' has not-null constraint; cannot set to-one to null");
		}
		synchronized (this) {
			this.vendor = vendor;
			vendorId = vendor.getId();
			vendor__resolvedKey = vendorId;
		}
	}

	public void setVendorId(long vendorId) {
		this.vendorId = vendorId;
	}

	/**
	 * Collects every key's infrared value, passes each through streamliningBinary, and gives the
	 * list to the air-conditioner instance. Returns quietly if no instance can be created.
	 */
	public void testAirController() {
		List<Key> keyList = getKeys();
		List<String> keysString = new ArrayList<String>();
		for (Key keyTmp : keyList) {
			keysString.add(RCFusion.streamliningBinary(keyTmp.getInfraredValue()));
		}
		lastAirCondition = getAirInstance();
		if (lastAirCondition == null) {
			Log.d("无法创建空调实例");
			return;
		}
		lastAirCondition.traversal(keysString);
	}

	public String toJSONString() {
		return JSON.toJSONString(this, filter, SerializerFeature.PrettyFormat);
	}

	@Override
	public String toString() {
		return "KooController [id=" + id + ", vendorId=" + vendorId
				+ ", name=" + name + ", note=" + note + ", model=" + model
				+ ", author=" + author + ", air=" + air + ", mkey=" + mkey
				+ ", typeCode=" + typeCode + "]";
	}

	/**
	 * Non-air controllers get an empty string, while an air controller whose class cannot be
	 * loaded gets null. The function call also changes the cached state that sendAirCondition
	 * later sends.
	 */
	public String getAirState(KeyFunction function) {
		if (!isAirContidition()) return "";
		AirCondition airTest = getAirInstance();
		if (airTest == null) {
			Log.d("无法创建空调实例");
			return null;
		} else {
			return airTest.function(function);
		}
	}
}

/*
 * Entity for the PRODUCT table. It holds an id, a server id, a name and a packed key string, plus
 * three lazily loaded lists of vendors, key definitions and layout elements fetched through a
 * DaoSession. Until __setDaoSession supplies a session, the relation getters and delete, update
 * and refresh throw DaoException. parseRemoteKeyDefines expands the packed allKeys string into
 * KeyDefine objects in memory. getKeyDescription maps the name to a label, and the icon methods
 * pick a drawable from the name, the server id and the current list theme.
 */
package com.elvator.remotecontroller.dao;

import com.elvator.common.ListTouchFormActivity;
import com.elvator.remotecontroller.R;
import com.elvator.support.RCFusion;

import de.greenrobot.dao.DaoException;

import java.util.ArrayList;
import java.util.List;

/**
 * Entity mapped to table PRODUCT.
 */
public class Product extends DaoItem {

    private Long id;
    /**
     * Kept separate from the local id. A positive value lets the name choose the icon, and the
     * value is copied into each KeyDefine built by parseRemoteKeyDefines.
     */
    private Long serverId;
    private String name;
    /**
     * Packed key list read by parseRemoteKeyDefines: segments separated by ';', each optionally
     * followed by ':' and a serial part.
     */
    private String allKeys;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient ProductDao myDao;

    /**
     * Cached relation lists; each is null until first fetched or after its reset call.
     */
    private List<Vendor> vendors;
    private List<KeyDefine> keyDefines;
    private List<LayoutElement> layouts;

    public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	/**
	 * Not set by any constructor here; it starts at 0 and changes only through setCount.
	 */
	private int count = 0;

	private static final long serialVersionUID = -2457812016123483609L;

    public Product() {
    }

    public Product(Long id) {
        this.id = id;
    }

    public Product(Long id, Long serverId, String name, String allKeys) {
        this.id = id;
        this.serverId = serverId;
        this.name = name;
        this.allKeys = allKeys;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        this.daoSession = daoSession;
        // Passing null detaches the entity: both fields become null, so later relation getters and
        // delete, update or refresh throw DaoException.
        myDao = daoSession != null ? daoSession.getProductDao() : null;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getServerId() {
        return serverId;
    }

    public void setServerId(Long serverId) {
        this.serverId = serverId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getAllKeys() {
        return allKeys;
    }

    public void setAllKeys(String allKeys) {
        this.allKeys = allKeys;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<Vendor> getVendors() {
        // Lazy load: the query runs outside the lock, and the first stored result wins. Two
        // threads racing here may both query, but both return the same stored list.
        if (vendors == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            // id may be null for an unsaved product; it is passed through unchanged as the query
            // parameter.
            List<Vendor> vendorsNew = daoSession.getVendorDao()._queryProduct_Vendors(id);
            synchronized (this) {
                if(vendors == null) {
                    vendors = vendorsNew;
                }
            }
        }
        return vendors;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetVendors() {
        vendors = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<KeyDefine> getKeyDefines() {
        // Same lazy, first-writer-wins pattern as getVendors, querying through the KeyDefine DAO
        // by this product's id.
        if (keyDefines == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<KeyDefine> keyDefinesNew = daoSession.getKeyDefineDao()._queryProduct_KeyDefines(id);
            synchronized (this) {
                if(keyDefines == null) {
                    keyDefines = keyDefinesNew;
                }
            }
        }
        return keyDefines;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetKeyDefines() {
        keyDefines = null;
    }

    /** To-many relationship, resolved on first access (and after reset). Changes to to-many relations are not persisted, make changes to the target entity. */
    public List<LayoutElement> getLayouts() {
        // Same pattern again; the query comes from LayoutElementDao._queryProduct_Layouts, which
        // filters on PRODUCT_ID.
        if (layouts == null) {
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            List<LayoutElement> layoutsNew = daoSession.getLayoutElementDao()._queryProduct_Layouts(id);
            synchronized (this) {
                if(layouts == null) {
                    layouts = layoutsNew;
                }
            }
        }
        return layouts;
    }

    /** Resets a to-many relationship, making the next get call to query for a fresh result. */
    public synchronized void resetLayouts() {
        layouts = null;
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#delete(Object)}. Entity must attached to an entity context. */
    public void delete() {
        // myDao is checked here rather than daoSession; __setDaoSession sets both together.
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.delete(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#update(Object)}. Entity must attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.update(this);
    }

    /** Convenient call for {@link de.greenrobot.dao.AbstractDao#refresh(Object)}. Entity must attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }    
        myDao.refresh(this);
    }

    public List<KeyDefine> parseRemoteKeyDefines() {
        // Builds a fresh list on every call and never writes to the database. When
        // RCFusion.isEmpty reports allKeys as empty, the list comes back empty.
        List<KeyDefine> keyDefineList = new ArrayList<KeyDefine>();// 创建新集合
        String total = this.getAllKeys();
        if(RCFusion.isEmpty(total)){
            return keyDefineList;// 空表
        }
        // Each ';' segment's position i becomes the index passed to every KeyDefine it produces.
        // Example: "A:1~3;B;C:5,7" gives A/1, A/2 and A/3 at index 0, B with serial "" at 1, and
        // C/5 and C/7 at 2.
        String[] remoteKeyDefines = total.split(";"); // 用;来分割字符串
        for(int i = 0; i < remoteKeyDefines.length; i++){// 遍历整体字符串
            String key = remoteKeyDefines[i];
            if(key.contains(":")){// 首先判断是否存在重复
                String[] repeatings = key.split(":");// 存在重复，分割出内容和序号
                // A segment that does not split into exactly two parts, such as "A:" or "A:1:2",
                // stops parsing and returns only the keys built from earlier segments.
                if(repeatings.length != 2){ // 分割出的单元数量不为2，出现了异常
                    return keyDefineList;
                }
                key = repeatings[0];
                String serList = repeatings[1];
                if(serList.contains("~")){// 用~来分割字符串
                    String[] serStr = serList.split("~");// 能分割出来的也应该是2
                    if(serStr.length != 2){
                        return keyDefineList;
                    }
                    // The range includes both ends. A non-numeric bound throws
                    // NumberFormatException, and a from greater than to adds nothing.
                    int from = Integer.parseInt(serStr[0]);
                    int to = Integer.parseInt(serStr[1]);
                    for(int m = from; m < to + 1; m++){
                        KeyDefine keyDefine = new KeyDefine(null, key, String.valueOf(m), i, this.getServerId());
                        keyDefineList.add(keyDefine);
                    }
                }else if(serList.contains(",")){// 用,来分割字符串
                    String[] serStr = serList.split(",");// 有可能多个
                    // "1," splits into one part because split drops trailing empty strings, so
                    // such a segment ends parsing here.
                    if(serStr.length < 2){
                        return keyDefineList;
                    }
                    for(String seri : serStr){
                        KeyDefine keyDefine = new KeyDefine(null, key, seri, i, this.getServerId());
                        keyDefineList.add(keyDefine);
                    }
                }else{
                    // A single serial after ':' is used as is, with no numeric check.
                    KeyDefine keyDefine = new KeyDefine(null, key, serList, i, this.getServerId());
                    keyDefineList.add(keyDefine);
                }
            }else{
                // A segment without ':' becomes a key with an empty serial string.
                KeyDefine keyDefine = new KeyDefine(null, key, "", i, this.getServerId());
                keyDefineList.add(keyDefine);
            }
        }
        return keyDefineList;
    }

    public String getKeyDescription() {
        // Returns a fixed label for five product names, two of which share a label. Any other
        // name, or a null name, yields null.
        if(getName() == null)
            return null;
        if(getName().equals("音箱")){
            return "音量加";
        }else if(getName().equals("电视")){
            return "音量加";
        }else if(getName().equals("机顶盒")){
            return "频道加";
        }else if(getName().equals("DVD")){
            return "开仓";
        }else if(getName().equals("风扇")){
            return "开关";
        }
        return null;
    }

    @Override
    protected int getIconResourceId() {
        // Only a positive server id selects a name-based icon; a null, zero or negative id always
        // gets the custom icon in the current theme's variant.
        Long serverId = getServerId();
        if(serverId != null && serverId > 0) {
            return getResourceId();
        }

        // The black variant is used only when the shared static theme equals LISTTOUCHFORMTHEME_1.
        if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
            return R.drawable.icon_custom_black;
        } else {
            return R.drawable.icon_custom;
        }
    }

    /**
     * Requires a non-null name, since equals is called on it. Unmatched names fall through to the
     * custom icon, so every name yields a drawable.
     */
    public int getResourceId() {
        if (name.equals("电视")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_tv_black;
            } else {
                return R.drawable.icon_tv;
            }
        } else if (name.equals("机顶盒")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_stb_black;
            } else {
                return R.drawable.icon_stb;
            }
        } else if (name.equals("DVD")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_dvd_black;
            } else {
                return R.drawable.icon_dvd;
            }
        } else if (name.equals("风扇")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_fan_black;
            } else {
                return R.drawable.icon_fan;
            }
        } else if (name.equals("空调")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_air_condition_black;
            } else {
                return R.drawable.icon_air_condition;
            }
        } else if (name.equals("投影仪")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_lamp_black;
            } else {
                return R.drawable.icon_lamp;
            }
        } else if (name.equals("无障碍产品")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_blind_black;
            } else {
                return R.drawable.icon_blind;
            }
        } else if (name.equals("音箱")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_sound_black;
            } else {
                return R.drawable.icon_sound;
            }
        } else if (name.equals("照相机单反")) {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_camera_black;
            } else {
                return R.drawable.icon_camera;
            }
        } else {
            if (ListTouchFormActivity.LISTTOUCHFORMTHEME == ListTouchFormActivity.LISTTOUCHFORMTHEME_1) {
                return R.drawable.icon_custom_black;
            } else {
                return R.drawable.icon_custom;
            }
        }
    }

    @Override
    public String getItem() {
        // Returns the product name, or null when it is unset.
        return getName();
    }

}

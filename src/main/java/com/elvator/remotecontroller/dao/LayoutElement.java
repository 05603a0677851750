/*
 * Holds one element of a product's remote layout: name, key function code, action, row and column
 * values with sizes, levels, loop flag, suffix and note, plus a lazily resolved Product. delete,
 * refresh and update work only after __setDaoSession attaches the entity to a DaoSession, and
 * before that they throw DaoException. Static inLayout helpers check whether a list already
 * contains a key function or a Key, and getDisplayText and getSpeakString build the element's
 * text.
 */
package com.elvator.remotecontroller.dao;

import android.graphics.Rect;

import com.elvator.support.RCFusion;

import de.greenrobot.dao.DaoException;

import java.util.List;

public class LayoutElement extends DaoItem {

	private static final long serialVersionUID = -4775812083740007811L;
	private Long id;
    private String name;
    private Integer keyFunction;	// 按键功能
    private Integer action;
    private Integer row;
    private Integer rowSize;
    private Integer column;
    private Integer columnSize;
    private Integer level;
    private Integer dstLevel;
    private Boolean loop;
    private String suffix;
    private Long productId;
    /**
     * Starts empty rather than null and neither constructor sets it; getSpeakString appends it.
     */
    private String note = "";
    private Rect mRect;

    /** Used to resolve relations */
    private transient DaoSession daoSession;

    /** Used for active entity operations. */
    private transient LayoutElementDao myDao;

    /**
     * Cached Product and the productId it was loaded for; getProduct reloads when the two no
     * longer match.
     */
    private Product product;
    private Long product__resolvedKey;

    public LayoutElement() {
    }

    /**
     * Each element needs a non-null keyFunction because == against the int code unboxes it; e.g.
     * keyFunction 19 matches vol_up.
     */
    public static boolean inLayout(List<LayoutElement> layoutElements, KeyFunction kt) {
        if (RCFusion.isEmpty(layoutElements)) {
            return false;
        }

        int v = kt.value();
        for (LayoutElement e : layoutElements) {
            if (e.getKeyFunction() == v) {
                return true;
            }
        }

        return false;
    }

    /**
     * An element with action 0 matches when its name equals the key's name or its keyFunction
     * equals the key's type; elements with another action are skipped, and checked elements need
     * non-null action, name and keyFunction.
     */
    public static boolean inLayout(List<LayoutElement> layoutElements, Key key) {
        if (RCFusion.isEmpty(layoutElements)
                || (key == null || key.getName() == null)) {
            return false;
        }

        // A null key type becomes -1, a code no KeyFunction constant uses, so such a key matches
        // only by name.
        int keyFunc = (key.getType() == null) ? -1 : key.getType();
        for (LayoutElement e : layoutElements) {
            if (e.getAction() != 0) {
                continue;
            }

            if (e.getName().equals(key.getName())) {
                return true;
            }

            if (e.getKeyFunction() == keyFunc) {
                return true;
            }
        }

        return false;
    }

    public LayoutElement(Long id) {
        this.id = id;
    }

    public LayoutElement(Long id, String name, Integer keyFunction, Integer action, Integer row, Integer rowSize, Integer column, Integer columnSize,
            Integer level, Integer dstLevel, Boolean loop, String suffix, Long productId) {
        this.id = id;
        this.name = name;
        this.keyFunction = keyFunction;
        this.action = action;
        this.row = row;
        this.rowSize = rowSize;
        this.column = column;
        this.columnSize = columnSize;
        this.level = level;
        this.dstLevel = dstLevel;
        this.loop = loop;
        this.suffix = suffix;
        this.productId = productId;
    }

    /** called by internal mechanisms, do not call yourself. */
    public void __setDaoSession(DaoSession daoSession) {
        // myDao is derived from the session, so passing null detaches the entity.
        this.daoSession = daoSession;
        myDao = daoSession != null ? daoSession.getLayoutElementDao() : null;
    }

    /** Convenient call for AbstractDao#delete(Object). Entity must be attached to an entity context. */
    public void delete() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.delete(this);
    }

    
    public Integer getAction() {
        return action;
    }

    
    public Integer getColumn() {
        return column;
    }

    
    public Integer getColumnSize() {
        return columnSize;
    }
    
	/**
	 * A null suffix becomes one space, e.g. name "Power" with no suffix gives "Power ".
	 */
	public String getDisplayText() {
		return name + ((suffix == null) ? " " : suffix);
	}

    
    public Integer getDstLevel() {
        return dstLevel;
    }

    
    public Long getId() {
        return id;
    }

    
    public Integer getKeyFunction() {
        return keyFunction;
    }

    
    public Integer getLevel() {
        return level;
    }

    
    public Boolean getLoop() {
        return loop;
    }

    
    public String getName() {
        return name;
    }

    
    public String getNote() {
		return note;
	}

    /** To-one relationship, resolved on first access. */
    public Product getProduct() {
        Long __key = this.productId;
        // Loads only when the cache was resolved for another productId; the lookup runs outside
        // the lock and the two assignments are synchronized so they change together.
        if (product__resolvedKey == null || !product__resolvedKey.equals(__key)) {
            // A session is needed only for a reload; an already resolved product is returned even
            // when detached.
            if (daoSession == null) {
                throw new DaoException("Entity is detached from DAO context");
            }
            Product productNew = daoSession.getProductDao().load(__key);
            synchronized (this) {
                product = productNew;
            	product__resolvedKey = __key;
            }
        }
        return product;
    }

    public void setProduct(Product product) {
        synchronized (this) {
            this.product = product;
            // Also sets productId and the resolved key to the product's id, so the next getProduct
            // returns this object without a load; null clears all three.
            productId = product == null ? null : product.getId();
            product__resolvedKey = productId;
        }
    }

    
    public Long getProductId() {
        return productId;
    }
    
    

    
    public Rect getRect() {
		return mRect;
	}
    
    
    public Integer getRow() {
        return row;
    }

    
    public Integer getRowSize() {
        return rowSize;
    }

	@Override
	public String getSpeakString() {
		// The name _STATE_ speaks only the note; otherwise display text is followed by ", " and
		// the note, or by a space when RCFusion.isEmpty reports the note empty, e.g. "Power " with
		// note "on" gives "Power , on".
		return "_STATE_".equals(getName()) ? note : (getDisplayText() + (RCFusion.isEmpty(note) ? " " : ", " + note));
	}

    
    @Override
	public String getSuffix() {
		return suffix;
	}
    
    /** Convenient call for AbstractDao#refresh(Object). Entity must be attached to an entity context. */
    public void refresh() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.refresh(this);
    }

    
    public void setAction(Integer action) {
        this.action = action;
    }

    
    public void setColumn(Integer column) {
        this.column = column;
    }

    
    public void setColumnSize(Integer columnSize) {
        this.columnSize = columnSize;
    }

    
    public void setDstLevel(Integer dstLevel) {
        this.dstLevel = dstLevel;
    }

    
    public void setId(Long id) {
        this.id = id;
    }

    
    public void setKeyFunction(Integer keyFunction) {
        this.keyFunction = keyFunction;
    }

    
    public void setLevel(Integer level) {
        this.level = level;
    }

    
    public void setLoop(Boolean loop) {
        this.loop = loop;
    }

    
    public void setName(String name) {
        this.name = name;
    }

    
    public void setNote(String note) {
		this.note = note;
	}
    
    
    public void setProductId(Long productId) {
        this.productId = productId;
    }
    

    
    public void setRect(Rect rect) {
		mRect = rect;
	}
    
    
    public void setRow(Integer row) {
        this.row = row;
    }

    
    public void setRowSize(Integer rowSize) {
        this.rowSize = rowSize;
    }
    
    

    
    @Override
	public void setSuffix(String suffix) {
		this.suffix = suffix;
	}

	@Override
	public String toString() {
		return "KooLayoutElement [id=" + id + ", name=" + name + ", action=" + action + ", row=" + row + ", rowSize=" + rowSize + ", column=" + column
				+ ", columnSize=" + columnSize + ", level=" + level + ", dstLevel=" + dstLevel + ", loop=" + loop + ", suffix=" + suffix + ", productId="
				+ productId + "]";
	}

	/** Convenient call for AbstractDao#update(Object). Entity must be attached to an entity context. */
    public void update() {
        if (myDao == null) {
            throw new DaoException("Entity is detached from DAO context");
        }
        myDao.update(this);
    }

}

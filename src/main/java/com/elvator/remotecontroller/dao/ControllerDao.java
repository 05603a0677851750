/*
 * Maps Controller objects to rows of the CONTROLLER SQLite table for greenDAO and back. The column
 * order is shared by Properties, createTable, bindValues and both readEntity methods, and all four
 * must agree. Column index i in Properties binds at statement position i+1 and is read at cursor
 * offset+i. The deep-load methods build one SELECT that LEFT JOINs VENDOR, so a controller and its
 * vendor come back in a single cursor row. They reach the vendor DAO through the session set by
 * the two-argument constructor.
 */
package com.elvator.remotecontroller.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** 
 * DAO for table "CONTROLLER".
*/
public class ControllerDao extends AbstractDao<Controller, Long> {

    public static final String TABLENAME = "CONTROLLER";

    /**
     * Properties of entity Controller.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0 to 14 are the cursor offsets that readEntity uses; Id is the primary key and
         * maps to the "_id" column.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        /**
         * A primitive long matches the NOT NULL column, so it is always bound and is read without
         * a null check.
         */
        public final static Property VendorId = new Property(1, long.class, "vendorId", false, "VENDOR_ID");
        public final static Property ServerId = new Property(2, Long.class, "serverId", false, "SERVER_ID");
        public final static Property Name = new Property(3, String.class, "name", false, "NAME");
        public final static Property Note = new Property(4, String.class, "note", false, "NOTE");
        /**
         * Boolean columns are stored as INTEGER 1 or 0.
         */
        public final static Property Favourite = new Property(5, Boolean.class, "favourite", false, "FAVOURITE");
        public final static Property Model = new Property(6, String.class, "model", false, "MODEL");
        public final static Property Author = new Property(7, String.class, "author", false, "AUTHOR");
        /**
         * Stored as epoch milliseconds in an INTEGER column.
         */
        public final static Property LastUpdateDate = new Property(8, Date.class, "lastUpdateDate", false, "LAST_UPDATE_DATE");
        public final static Property Air = new Property(9, Boolean.class, "air", false, "AIR");
        public final static Property TypeCode = new Property(10, Integer.class, "typeCode", false, "TYPE_CODE");
        public final static Property NoiseBase = new Property(11, Integer.class, "noiseBase", false, "NOISE_BASE");
        public final static Property SilentZero = new Property(12, Integer.class, "silentZero", false, "SILENT_ZERO");
        public final static Property SilentOne = new Property(13, Integer.class, "silentOne", false, "SILENT_ONE");
        public final static Property AirLastStatus = new Property(14, String.class, "airLastStatus", false, "AIR_LAST_STATUS");
    };

    /**
     * Set only by the two-argument constructor. attachEntity, getSelectDeep and loadCurrentDeep
     * rely on it.
     */
    private DaoSession daoSession;

    /**
     * Cached SELECT...FROM...JOIN prefix, built on first use by getSelectDeep.
     */
    private String selectDeep;

    public ControllerDao(DaoConfig config) {
        super(config);
    }
    
    public ControllerDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists the statement does nothing when the table already exists, instead of
        // failing.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'CONTROLLER' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'VENDOR_ID' INTEGER NOT NULL ," + // 1: vendorId
                "'SERVER_ID' INTEGER," + // 2: serverId
                "'NAME' TEXT NOT NULL ," + // 3: name
                "'NOTE' TEXT," + // 4: note
                "'FAVOURITE' INTEGER," + // 5: favourite
                "'MODEL' TEXT," + // 6: model
                "'AUTHOR' TEXT," + // 7: author
                "'LAST_UPDATE_DATE' INTEGER," + // 8: lastUpdateDate
                "'AIR' INTEGER," + // 9: air
                "'TYPE_CODE' INTEGER," + // 10: typeCode
                "'NOISE_BASE' INTEGER," + // 11: noiseBase
                "'SILENT_ZERO' INTEGER," + // 12: silentZero
                "'SILENT_ONE' INTEGER," + // 13: silentOne
                "'AIR_LAST_STATUS' TEXT);"); // 14: airLastStatus
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'CONTROLLER'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Controller entity) {
        // The statement is reused across entities, and null fields below skip their bind. Clearing
        // first makes those slots NULL rather than keeping the previous entity's values.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves slot 1 as NULL, so SQLite assigns a new rowid for the INTEGER PRIMARY
        // KEY column.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        stmt.bindLong(2, entity.getVendorId());
 
        Long serverId = entity.getServerId();
        if (serverId != null) {
            stmt.bindLong(3, serverId);
        }
        // Name is bound without a null check, matching the NOT NULL column, so entities must carry
        // a name.
        stmt.bindString(4, entity.getName());
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(5, note);
        }
 
        Boolean favourite = entity.getFavourite();
        if (favourite != null) {
            // true becomes 1 and false becomes 0; readEntity turns it back with getShort != 0.
            stmt.bindLong(6, favourite ? 1L: 0L);
        }
 
        String model = entity.getModel();
        if (model != null) {
            stmt.bindString(7, model);
        }
 
        String author = entity.getAuthor();
        if (author != null) {
            stmt.bindString(8, author);
        }
 
        Date lastUpdateDate = entity.getLastUpdateDate();
        if (lastUpdateDate != null) {
            // Stored as milliseconds since the epoch; readEntity rebuilds it with new Date(long).
            stmt.bindLong(9, lastUpdateDate.getTime());
        }
 
        Boolean air = entity.getAir();
        if (air != null) {
            stmt.bindLong(10, air ? 1L: 0L);
        }
 
        Integer typeCode = entity.getTypeCode();
        if (typeCode != null) {
            stmt.bindLong(11, typeCode);
        }
 
        Integer noiseBase = entity.getNoiseBase();
        if (noiseBase != null) {
            stmt.bindLong(12, noiseBase);
        }
 
        Integer silentZero = entity.getSilentZero();
        if (silentZero != null) {
            stmt.bindLong(13, silentZero);
        }
 
        Integer silentOne = entity.getSilentOne();
        if (silentOne != null) {
            stmt.bindLong(14, silentOne);
        }
 
        String airLastStatus = entity.getAirLastStatus();
        if (airLastStatus != null) {
            stmt.bindString(15, airLastStatus);
        }
    }

    @Override
    protected void attachEntity(Controller entity) {
        super.attachEntity(entity);
        // Gives the entity the session so it can reach other DAOs for its relations.
        entity.__setDaoSession(daoSession);
    }

    @Override
	public Long getKey(Controller entity) {
		// A null entity yields a null key instead of throwing.
		if (entity != null) {
			return entity.getId();
		} else {
			return null;
		}
	}

	/** @inheritdoc */
    @Override
    public Controller readEntity(Cursor cursor, int offset) {
        // Columns are read from offset on, so the same reader works when Controller columns start
        // past column 0. Every nullable column checks isNull first so that NULL stays null rather
        // than becoming 0 or false.
        Controller entity = new Controller(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getLong(offset + 1), // vendorId
            cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2), // serverId
            cursor.getString(offset + 3), // name
            cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4), // note
            cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0, // favourite
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // model
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // author
            cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)), // lastUpdateDate
            cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0, // air
            cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10), // typeCode
            cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11), // noiseBase
            cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12), // silentZero
            cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13), // silentOne
            cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14) // airLastStatus
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Controller entity, int offset) {
        // Same column mapping as the constructor-based reader, but it overwrites every field of an
        // existing instance in place.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setVendorId(cursor.getLong(offset + 1));
        entity.setServerId(cursor.isNull(offset + 2) ? null : cursor.getLong(offset + 2));
        entity.setName(cursor.getString(offset + 3));
        entity.setNote(cursor.isNull(offset + 4) ? null : cursor.getString(offset + 4));
        entity.setFavourite(cursor.isNull(offset + 5) ? null : cursor.getShort(offset + 5) != 0);
        entity.setModel(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setAuthor(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setLastUpdateDate(cursor.isNull(offset + 8) ? null : new java.util.Date(cursor.getLong(offset + 8)));
        entity.setAir(cursor.isNull(offset + 9) ? null : cursor.getShort(offset + 9) != 0);
        entity.setTypeCode(cursor.isNull(offset + 10) ? null : cursor.getInt(offset + 10));
        entity.setNoiseBase(cursor.isNull(offset + 11) ? null : cursor.getInt(offset + 11));
        entity.setSilentZero(cursor.isNull(offset + 12) ? null : cursor.getInt(offset + 12));
        entity.setSilentOne(cursor.isNull(offset + 13) ? null : cursor.getInt(offset + 13));
        entity.setAirLastStatus(cursor.isNull(offset + 14) ? null : cursor.getString(offset + 14));
     }
    
    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        // The key is the first column of this entity's block, at offset + 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Controller entity, long rowId) {
        // The insert's row id becomes the entity id; for an INTEGER PRIMARY KEY the two are the
        // same value.
        entity.setId(rowId);
        return rowId;
    }

    /** @inheritdoc */
    @Override
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    protected String getSelectDeep() {
		if (selectDeep == null) {
			// Controller columns (alias T) come first, then Vendor columns (alias T0).
			// loadCurrentDeep depends on this order: with 15 Controller columns, the vendor block
			// starts at cursor index 15.
			StringBuilder builder = new StringBuilder("SELECT ");
			SqlUtils.appendColumns(builder, "T", getAllColumns());
			builder.append(',');
			SqlUtils.appendColumns(builder, "T0", daoSession.getVendorDao().getAllColumns());
			builder.append(" FROM CONTROLLER T");
			// A LEFT JOIN keeps controllers whose VENDOR_ID has no matching vendor row; their T0
			// columns come back NULL.
			builder.append(" LEFT JOIN VENDOR T0 ON T.'VENDOR_ID'=T0.'_id'");
			// The trailing space separates the prefix from the WHERE text that loadDeep and
			// queryDeep append.
			builder.append(' ');
			selectDeep = builder.toString();
		}
		return selectDeep;
	}

	protected Controller loadCurrentDeep(Cursor cursor, boolean lock) {
		Controller entity = loadCurrent(cursor, 0, lock);
		// Vendor columns begin right after this DAO's own columns, for example at offset 15.
		int offset = getAllColumns().length;

		Vendor vendor = loadCurrentOther(daoSession.getVendorDao(), cursor, offset);
		// When no vendor object is produced, the entity's vendor field is left as is.
		if (vendor != null) {
			entity.setVendor(vendor);
		}

		return entity;    
	}

	public Controller loadDeep(Long key) {
		// loadDeep builds "WHERE T._id=?", which works only for a single-column primary key.
		assertSinglePk();
		if (key == null) {
			return null;
		}

		StringBuilder builder = new StringBuilder(getSelectDeep());
		builder.append("WHERE ");
		SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
		String sql = builder.toString();
		
		// The key goes in as a query argument for the ? placeholder, not spliced into the SQL.
		String[] keyArray = new String[] { key.toString() };
		Cursor cursor = db.rawQuery(sql, keyArray);
		
		try {
			boolean available = cursor.moveToFirst();
			if (!available) {
				return null;
			} else if (!cursor.isLast()) {
				throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
			}
			return loadCurrentDeep(cursor, true);
		} finally {
			// The cursor is closed on every path, including the early null return and the
			// exception.
			cursor.close();
		}
	}
	

	/** Reads all available rows from the given cursor and returns a list of new Controller objects. */
	public List<Controller> loadAllDeepFromCursor(Cursor cursor) {
		int count = cursor.getCount();
		List<Controller> list = new ArrayList<Controller>(count);
		
		if (cursor.moveToFirst()) {
			// The identity scope is locked once for the whole batch and room is reserved for count
			// entries. Each row is then loaded with lock=false because the lock is already held.
			if (identityScope != null) {
				identityScope.lock();
				identityScope.reserveRoom(count);
			}
			try {
				do {
					list.add(loadCurrentDeep(cursor, false));
				} while (cursor.moveToNext());
			} finally {
				if (identityScope != null) {
					// Unlocking in finally keeps the scope usable even if reading a row throws.
					identityScope.unlock();
				}
			}
		}
		return list;
	}
	
	protected List<Controller> loadDeepAllAndCloseCursor(Cursor cursor) {
		try {
			return loadAllDeepFromCursor(cursor);
		} finally {
			cursor.close();
		}
	}
	

	/** A raw-style query where you can pass any WHERE clause and arguments. */
	public List<Controller> queryDeep(String where, String... selectionArg) {
		// The where text is appended right after the trailing space of the prefix. It must supply
		// its own keyword, for example "WHERE T0._id=?", and may use the T and T0 aliases;
		// selectionArg fills its ? placeholders.
		Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
		return loadDeepAllAndCloseCursor(cursor);
	}
 
    /** Internal query to resolve the "controllers" to-many relationship of Vendor. */
    public List<Controller> _queryVendor_Controllers(long vendorId) {
        // The shared query template is built only once, under this lock, even when several threads
        // call at the same time.
        synchronized (this) {
            if (vendor_ControllersQuery == null) {
                QueryBuilder<Controller> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; setParameter fills in the vendor id on each
                // call.
                queryBuilder.where(Properties.VendorId.eq(null));
                queryBuilder.orderRaw("NAME ASC");
                vendor_ControllersQuery = queryBuilder.build();
            }
        }
        // forCurrentThread returns a per-thread instance, so setting the parameter does not race
        // with other threads using the shared template.
        Query<Controller> query = vendor_ControllersQuery.forCurrentThread();
        query.setParameter(0, vendorId);
        return query.list();
    }

    /**
     * Lazily built template for _queryVendor_Controllers; it is guarded by synchronized(this) when
     * first created.
     */
    private Query<Controller> vendor_ControllersQuery;

}

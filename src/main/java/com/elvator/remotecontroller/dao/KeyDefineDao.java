/*
 * Maps KeyDefine entities to rows of the KEY_DEFINE table through greenDAO's AbstractDao,
 * converting between entity fields and statement bindings or cursor columns by fixed positions.
 * The column order in Properties, createTable, bindValues and both readEntity methods must stay
 * the same. The DaoSession passed in is handed to entities as they are attached, and it is used to
 * join PRODUCT rows, so deep loads return key defines with their Product already set.
 */
package com.elvator.remotecontroller.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;

import java.util.ArrayList;
import java.util.List;

import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.internal.SqlUtils;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

/** 
 * DAO for table "KEY_DEFINE".
*/
public class KeyDefineDao extends AbstractDao<KeyDefine, Long> {

    public static final String TABLENAME = "KEY_DEFINE";

    /**
     * Properties of entity KeyDefine.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        /**
         * Ordinals 0-4 are the cursor column indexes used by readEntity and, plus one, the bind
         * positions in bindValues; ProductId is a primitive long because its column is NOT NULL.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Remark = new Property(2, String.class, "remark", false, "REMARK");
        public final static Property Frequency = new Property(3, Integer.class, "frequency", false, "FREQUENCY");
        public final static Property ProductId = new Property(4, long.class, "productId", false, "PRODUCT_ID");
    }

    /**
     * Set only by the two-argument constructor; attachEntity, getSelectDeep and loadCurrentDeep
     * all read it, so a DAO built from the config alone has no session for relations or deep
     * queries.
     */
    private DaoSession daoSession;

    private Query<KeyDefine> product_KeyDefinesQuery;

    public KeyDefineDao(DaoConfig config) {
        super(config);
    }
    
    public KeyDefineDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // NAME and PRODUCT_ID are NOT NULL, which bindValues mirrors by binding both without a
        // null check.
        db.execSQL("CREATE TABLE " + constraint + "'KEY_DEFINE' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT NOT NULL ," + // 1: name
                "'REMARK' TEXT," + // 2: remark
                "'FREQUENCY' INTEGER," + // 3: frequency
                "'PRODUCT_ID' INTEGER NOT NULL );"); // 4: productId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'KEY_DEFINE'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, KeyDefine entity) {
        // Clearing first makes every field skipped below bind as NULL instead of keeping a value
        // left from the previous entity on this reused statement.
        stmt.clearBindings();
 
        Long id = entity.getId();
        // A null id leaves position 1 NULL, so SQLite assigns the INTEGER PRIMARY KEY;
        // updateKeyAfterInsert then copies that row id into the entity.
        if (id != null) {
            stmt.bindLong(1, id);
        }
        // Bound without a check, so name must be non-null; Android's bindString rejects null.
        stmt.bindString(2, entity.getName());
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(3, remark);
        }
 
        Integer frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindLong(4, frequency);
        }
        stmt.bindLong(5, entity.getProductId());
    }

    @Override
    protected void attachEntity(KeyDefine entity) {
        super.attachEntity(entity);
        // Gives the entity the session it needs to resolve its Product and to delete, refresh or
        // update itself.
        entity.__setDaoSession(daoSession);
    }

    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public KeyDefine readEntity(Cursor cursor, int offset) {
        // Columns are read at offset plus ordinal, so the same code reads plain rows at offset 0
        // and joined rows; nullable columns go through isNull so NULL stays null.
        KeyDefine entity = new KeyDefine(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // remark
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // frequency
            cursor.getLong(offset + 4) // productId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, KeyDefine entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setRemark(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFrequency(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setProductId(cursor.getLong(offset + 4));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(KeyDefine entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(KeyDefine entity) {
        if(entity != null) {
            return entity.getId();
        } else {
            return null;
        }
    }

    /** @inheritdoc */
    @Override    
    protected boolean isEntityUpdateable() {
        return true;
    }
    
    /** Internal query to resolve the key defines of a product. */
    public List<KeyDefine> _queryProduct_KeyDefines(long productId) {
        // The lock only guards the one-time build, so two threads cannot both create the shared
        // query.
        synchronized (this) {
            if (product_KeyDefinesQuery == null) {
                QueryBuilder<KeyDefine> queryBuilder = queryBuilder();
                // eq(null) only reserves parameter 0; the real product id is set on each call.
                queryBuilder.where(Properties.ProductId.eq(null));
                product_KeyDefinesQuery = queryBuilder.build();
            }
        }
        // forCurrentThread gives this thread its own instance, so setting the parameter cannot
        // disturb the same query on another thread; e.g. passing 7 lists every row whose
        // PRODUCT_ID is 7.
        Query<KeyDefine> query = product_KeyDefinesQuery.forCurrentThread();
        query.setParameter(0, productId);
        return query.list();
    }

    private String selectDeep;

    /**
     * Builds and caches a SELECT of all KEY_DEFINE columns under alias T followed by all PRODUCT
     * columns under T0; the LEFT JOIN keeps key defines with no matching product, and the trailing
     * space lets callers append a clause directly.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getProductDao().getAllColumns());
            builder.append(" FROM KEY_DEFINE T");
            builder.append(" LEFT JOIN PRODUCT T0 ON T.'PRODUCT_ID'=T0.'_id'");
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }
    
    protected KeyDefine loadCurrentDeep(Cursor cursor, boolean lock) {
        KeyDefine entity = loadCurrent(cursor, 0, lock);
        // KeyDefine fills the first getAllColumns().length positions (five here), so Product
        // columns start at that index, e.g. index 5.
        int offset = getAllColumns().length;

        Product product = loadCurrentOther(daoSession.getProductDao(), cursor, offset);
        if(product != null) {
            entity.setProduct(product);
        }

        return entity;    
    }

    public KeyDefine loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();
        
        String[] keyArray = new String[] { key.toString() };
        Cursor cursor = db.rawQuery(sql, keyArray);
        
        try {
            boolean available = cursor.moveToFirst();
            // No row yields null; more than one row for a primary key is treated as an error that
            // reports the row count.
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // true lets loadCurrent take the identity-scope lock itself, since only one row is
            // read here.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }    
    
    /** Reads all available rows from the given cursor and returns a list of new KeyDefine objects. */
    public List<KeyDefine> loadAllDeepFromCursor(Cursor cursor) {
        int count = cursor.getCount();
        List<KeyDefine> list = new ArrayList<KeyDefine>(count);
        
        // An empty cursor returns an empty list without touching the identity scope; otherwise the
        // scope is locked once for the whole loop with room reserved for count entries, rows load
        // with lock false so they do not lock again, and the finally unlocks even if a read
        // throws.
        if (cursor.moveToFirst()) {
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
                    identityScope.unlock();
                }
            }
        }
        return list;
    }
    
    protected List<KeyDefine> loadDeepAllAndCloseCursor(Cursor cursor) {
        // Closes the cursor whether reading succeeds or throws; the caller gives up ownership of
        // it.
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }
    

    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<KeyDefine> queryDeep(String where, String... selectionArgs) {
        // where is appended right after the deep SELECT, so it must start with its own keyword and
        // name columns through aliases T and T0, e.g. queryDeep("WHERE T.PRODUCT_ID=?", "3").
        Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArgs);
        return loadDeepAllAndCloseCursor(cursor);
    }
 
}

/*
 * Maps LayoutElement entities to the LAYOUT_ELEMENT table through greenDAO. The Properties
 * ordinals fix one column order, which createTable, bindValues and both readEntity methods share;
 * each bind index is one more than its property's ordinal. Deep loads fetch each element and its
 * product in one SQL statement. getSelectDeep builds that joined SELECT, and loadCurrentDeep reads
 * the element's columns first and then the product's columns from the same row. daoSession is set
 * only by the two-argument constructor, and deep loads and attachEntity depend on it.
 * _queryProduct_Layouts backs Product's lazily loaded layouts list with one cached, parameterized
 * query.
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
import java.util.List;

public class LayoutElementDao extends AbstractDao<LayoutElement, Long> {

    public static final String TABLENAME = "LAYOUT_ELEMENT";

    /**
     * Properties of entity LayoutElement.<br/>
     * Can be used for QueryBuilder and for referencing column names.
     */
    public static class Properties {
        /**
         * Each ordinal is the cursor column index used by readEntity and one less than the bind
         * index used in bindValues, so reordering these entries breaks both.
         */
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property KeyFunction = new Property(2, Integer.class, "keyFunction", false, "KEY_FUNCTION");
        public final static Property Action = new Property(3, Integer.class, "action", false, "ACTION");
        public final static Property Row = new Property(4, Integer.class, "row", false, "ROW");
        public final static Property RowSize = new Property(5, Integer.class, "rowSize", false, "ROW_SIZE");
        public final static Property Column = new Property(6, Integer.class, "column", false, "COLUMN");
        public final static Property ColumnSize = new Property(7, Integer.class, "columnSize", false, "COLUMN_SIZE");
        public final static Property Level = new Property(8, Integer.class, "level", false, "LEVEL");
        public final static Property DstLevel = new Property(9, Integer.class, "dstLevel", false, "DST_LEVEL");
        public final static Property Loop = new Property(10, Boolean.class, "loop", false, "LOOP");
        public final static Property Suffix = new Property(11, String.class, "suffix", false, "SUFFIX");
        public final static Property ProductId = new Property(12, Long.class, "productId", false, "PRODUCT_ID");
    };

    /**
     * Set only by the two-argument constructor. getSelectDeep, loadCurrentDeep and attachEntity
     * all read it, so deep loads need a DAO built with a session.
     */
    private DaoSession daoSession;

    /**
     * Built once by _queryProduct_Layouts and then reused; it is created while holding this DAO's
     * monitor.
     */
    private Query<LayoutElement> product_LayoutsQuery;
    /**
     * Cached text of the joined SELECT; null until getSelectDeep first runs.
     */
    private String selectDeep;

    /**
     * Builds the column list once: every LAYOUT_ELEMENT column aliased T, then every PRODUCT
     * column aliased T0. The product columns therefore start at index getAllColumns().length.
     */
    protected String getSelectDeep() {
        if (selectDeep == null) {
            StringBuilder builder = new StringBuilder("SELECT ");
            SqlUtils.appendColumns(builder, "T", getAllColumns());
            builder.append(',');
            SqlUtils.appendColumns(builder, "T0", daoSession.getProductDao().getAllColumns());
            builder.append(" FROM LAYOUT_ELEMENT T");
            // The LEFT JOIN keeps elements whose PRODUCT_ID is null or matches no product; for
            // those rows the product columns come back as NULL.
            builder.append(" LEFT JOIN PRODUCT T0 ON T.'PRODUCT_ID'=T0.'_id'");
            // The trailing space lets callers append WHERE or other clauses directly.
            builder.append(' ');
            selectDeep = builder.toString();
        }
        return selectDeep;
    }

    /**
     * Reads one joined row. The element comes from column 0 onward, and the product starts at the
     * element's column count, which is 13 with the Properties above.
     */
    protected LayoutElement loadCurrentDeep(android.database.Cursor cursor, boolean lock) {
        LayoutElement entity = loadCurrent(cursor, 0, lock);
        int offset = getAllColumns().length;

        Product product = loadCurrentOther(daoSession.getProductDao(), cursor, offset);
        entity.setProduct(product);

        return entity;
    }

    /**
     * Loads one element and its product by primary key in a single query. A null key returns null
     * without touching the database, a missing row returns null, and more than one row throws
     * IllegalStateException.
     */
    public LayoutElement loadDeep(Long key) {
        assertSinglePk();
        if (key == null) {
            return null;
        }

        StringBuilder builder = new StringBuilder(getSelectDeep());
        builder.append("WHERE ");
        // Appends the primary-key equality with a ? placeholder, which keyArray fills below.
        SqlUtils.appendColumnsEqValue(builder, "T", getPkColumns());
        String sql = builder.toString();

        String[] keyArray = new String[] { key.toString() };
        android.database.Cursor cursor = db.rawQuery(sql, keyArray);

        try {
            boolean available = cursor.moveToFirst();
            if (!available) {
                return null;
            } else if (!cursor.isLast()) {
                throw new IllegalStateException("Expected unique result, but count was " + cursor.getCount());
            }
            // Uses lock=true because no identity-scope lock is held around this single read.
            return loadCurrentDeep(cursor, true);
        } finally {
            cursor.close();
        }
    }

    /** Reads all available rows from the given cursor and returns a list of new LayoutElement objects. */
    public List<LayoutElement> loadAllDeepFromCursor(android.database.Cursor cursor) {
        // The list is sized to the cursor's row count. An empty cursor returns an empty list and
        // never locks the identity scope.
        int count = cursor.getCount();
        List<LayoutElement> list = new ArrayList<LayoutElement>(count);

        if (cursor.moveToFirst()) {
            // Locks the identity scope once for the whole batch and reserves room for count
            // entries. Rows are then read with lock=false, and the finally block unlocks even if a
            // row read throws.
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

    /**
     * Closes the cursor even when reading fails, so the caller must not use it afterwards.
     */
    protected List<LayoutElement> loadDeepAllAndCloseCursor(android.database.Cursor cursor) {
        try {
            return loadAllDeepFromCursor(cursor);
        } finally {
            cursor.close();
        }
    }


    /** A raw-style query where you can pass any WHERE clause and arguments. */
    public List<LayoutElement> queryDeep(String where, String... selectionArg) {
        // where is appended verbatim after the select text, so it must start with its own keyword.
        // selectionArg fills its ? placeholders in order, e.g. queryDeep("WHERE T.'LEVEL'=?",
        // "2").
        android.database.Cursor cursor = db.rawQuery(getSelectDeep() + where, selectionArg);
        return loadDeepAllAndCloseCursor(cursor);
    }

    /** Internal query to resolve the "layouts" to-many relationship of Product. */
    public List<LayoutElement> _queryProduct_Layouts(Long productId) {
        // Builds the query once, with eq(null) standing for parameter 0; the lock stops two
        // threads from building it at the same time.
        synchronized (this) {
            if (product_LayoutsQuery == null) {
                QueryBuilder<LayoutElement> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ProductId.eq(null));
                product_LayoutsQuery = queryBuilder.build();
            }
        }
        // forCurrentThread hands back a per-thread query instance, so setParameter below does not
        // change the parameters another thread is using.
        Query<LayoutElement> query = product_LayoutsQuery.forCurrentThread();
        query.setParameter(0, productId);
        return query.list();
    }

    public LayoutElementDao(DaoConfig config) {
        super(config);
    }

    public LayoutElementDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        // With ifNotExists true, the statement does nothing when the table already exists.
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        // Column order must match Properties. NAME is declared NOT NULL, and '_id' INTEGER PRIMARY
        // KEY makes the key SQLite's row id.
        db.execSQL("CREATE TABLE " + constraint + "'LAYOUT_ELEMENT' (" + //
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT NOT NULL ," + // 1: name
                "'KEY_FUNCTION' INTEGER," + // 2: keyFunction
                "'ACTION' INTEGER," + // 3: action
                "'ROW' INTEGER," + // 4: row
                "'ROW_SIZE' INTEGER," + // 5: rowSize
                "'COLUMN' INTEGER," + // 6: column
                "'COLUMN_SIZE' INTEGER," + // 7: columnSize
                "'LEVEL' INTEGER," + // 8: level
                "'DST_LEVEL' INTEGER," + // 9: dstLevel
                "'LOOP' INTEGER," + // 10: loop
                "'SUFFIX' TEXT," + // 11: suffix
                "'PRODUCT_ID' INTEGER);"); // 12: productId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'LAYOUT_ELEMENT'";
        db.execSQL(sql);
    }

    @Override
    protected void bindValues(SQLiteStatement stmt, LayoutElement entity) {
        // The statement is reused across entities, so clearing first makes each skipped null field
        // bind as NULL instead of keeping the previous entity's value.
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            // A null id is left unbound, so SQLite assigns the next row id on insert.
            stmt.bindLong(1, id);
        }
        // The name is bound without a null check, matching its NOT NULL column; Android's
        // bindString rejects a null value with IllegalArgumentException.
        stmt.bindString(2, entity.getName());
 
        Integer keyFunction = entity.getKeyFunction();
        if (keyFunction != null) {
            stmt.bindLong(3, keyFunction);
        }
 
        Integer action = entity.getAction();
        if (action != null) {
            stmt.bindLong(4, action);
        }
 
        Integer row = entity.getRow();
        if (row != null) {
            stmt.bindLong(5, row);
        }
 
        Integer rowSize = entity.getRowSize();
        if (rowSize != null) {
            stmt.bindLong(6, rowSize);
        }
 
        Integer column = entity.getColumn();
        if (column != null) {
            stmt.bindLong(7, column);
        }
 
        Integer columnSize = entity.getColumnSize();
        if (columnSize != null) {
            stmt.bindLong(8, columnSize);
        }
 
        Integer level = entity.getLevel();
        if (level != null) {
            stmt.bindLong(9, level);
        }
 
        Integer dstLevel = entity.getDstLevel();
        if (dstLevel != null) {
            stmt.bindLong(10, dstLevel);
        }
 
        Boolean loop = entity.getLoop();
        if (loop != null) {
            // Stored as 1 or 0 in an INTEGER column; readEntity treats any nonzero value as true.
            stmt.bindLong(11, loop ? 1l: 0l);
        }
 
        String suffix = entity.getSuffix();
        if (suffix != null) {
            stmt.bindString(12, suffix);
        }
 
        Long productId = entity.getProductId();
        if (productId != null) {
            // Bind index 13 is ProductId's ordinal 12 plus one, the same rule every field here
            // follows.
            stmt.bindLong(13, productId);
        }
    }

    @Override
    protected void attachEntity(LayoutElement entity) {
        super.attachEntity(entity);
        // Passes the session from the two-argument constructor to each entity this DAO attaches.
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long getKey(LayoutElement entity) {
        // A null entity yields null, and so does an entity whose id has not been assigned yet.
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
    
    @Override
    protected Long updateKeyAfterInsert(LayoutElement entity, long rowId) {
        // Copies the SQLite row id into the entity; because '_id' is an INTEGER PRIMARY KEY, the
        // row id is the key value itself.
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long readKey(android.database.Cursor cursor, int offset) {
        // offset is where this entity's columns begin in the cursor; in the deep-load layout the
        // element starts at 0.
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    
    
    /** @inheritdoc */
    @Override
    public LayoutElement readEntity(android.database.Cursor cursor, int offset) {
        // Builds a new entity from 13 consecutive columns starting at offset. Every nullable
        // column is checked with isNull first, while name is read directly because its column is
        // NOT NULL.
        LayoutElement entity = new LayoutElement( //
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2), // keyFunction
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // action
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // row
            cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5), // rowSize
            cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6), // column
            cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7), // columnSize
            cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8), // level
            cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9), // dstLevel
            cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0, // loop
            cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11), // suffix
            cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12) // productId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(android.database.Cursor cursor, LayoutElement entity, int offset) {
        // Overwrites every field of an existing entity in place, using the same column mapping as
        // the readEntity above.
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.getString(offset + 1));
        entity.setKeyFunction(cursor.isNull(offset + 2) ? null : cursor.getInt(offset + 2));
        entity.setAction(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setRow(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setRowSize(cursor.isNull(offset + 5) ? null : cursor.getInt(offset + 5));
        entity.setColumn(cursor.isNull(offset + 6) ? null : cursor.getInt(offset + 6));
        entity.setColumnSize(cursor.isNull(offset + 7) ? null : cursor.getInt(offset + 7));
        entity.setLevel(cursor.isNull(offset + 8) ? null : cursor.getInt(offset + 8));
        entity.setDstLevel(cursor.isNull(offset + 9) ? null : cursor.getInt(offset + 9));
        entity.setLoop(cursor.isNull(offset + 10) ? null : cursor.getShort(offset + 10) != 0);
        entity.setSuffix(cursor.isNull(offset + 11) ? null : cursor.getString(offset + 11));
        entity.setProductId(cursor.isNull(offset + 12) ? null : cursor.getLong(offset + 12));
     }
    
}

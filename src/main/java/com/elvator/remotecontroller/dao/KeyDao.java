package com.elvator.remotecontroller.dao;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import de.greenrobot.dao.AbstractDao;
import de.greenrobot.dao.Property;
import de.greenrobot.dao.internal.DaoConfig;
import de.greenrobot.dao.query.Query;
import de.greenrobot.dao.query.QueryBuilder;

import java.util.List;

/** 
 * DAO for table "KEY".
*/
public class KeyDao extends AbstractDao<Key, Long> {

    public static final String TABLENAME = "KEY";

    /**
     * Properties of entity Key.<br/>
     * Can be used for QueryBuilder and for referencing column names.
    */
    public static class Properties {
        public final static Property Id = new Property(0, Long.class, "id", true, "_id");
        public final static Property Name = new Property(1, String.class, "name", false, "NAME");
        public final static Property Remark = new Property(2, String.class, "remark", false, "REMARK");
        public final static Property Frequency = new Property(3, Integer.class, "frequency", false, "FREQUENCY");
        public final static Property Type = new Property(4, Integer.class, "type", false, "TYPE");
        public final static Property InfraredValue = new Property(5, String.class, "infraredValue", false, "INFRARED_VALUE");
        public final static Property InfraredWav = new Property(6, String.class, "infraredWav", false, "INFRARED_WAV");
        public final static Property Note = new Property(7, String.class, "note", false, "NOTE");
        public final static Property ControllerId = new Property(8, long.class, "controllerId", false, "CONTROLLER_ID");
    };

    private DaoSession daoSession;

    public KeyDao(DaoConfig config) {
        super(config);
    }
    
    public KeyDao(DaoConfig config, DaoSession daoSession) {
        super(config, daoSession);
        this.daoSession = daoSession;
    }

    /** Creates the underlying database table. */
    public static void createTable(SQLiteDatabase db, boolean ifNotExists) {
        String constraint = ifNotExists? "IF NOT EXISTS ": "";
        db.execSQL("CREATE TABLE " + constraint + "'KEY' (" +
                "'_id' INTEGER PRIMARY KEY ," + // 0: id
                "'NAME' TEXT," + // 1: name
                "'REMARK' TEXT," + // 2: remark
                "'FREQUENCY' INTEGER," + // 3: frequency
                "'TYPE' INTEGER," + // 4: type
                "'INFRARED_VALUE' TEXT," + // 5: infraredValue
                "'INFRARED_WAV' TEXT," + // 6: infraredWav
                "'NOTE' TEXT," + // 7: note
                "'CONTROLLER_ID' INTEGER NOT NULL );"); // 8: controllerId
    }

    /** Drops the underlying database table. */
    public static void dropTable(SQLiteDatabase db, boolean ifExists) {
        String sql = "DROP TABLE " + (ifExists ? "IF EXISTS " : "") + "'KEY'";
        db.execSQL(sql);
    }

    /** @inheritdoc */
    @Override
    protected void bindValues(SQLiteStatement stmt, Key entity) {
        stmt.clearBindings();
 
        Long id = entity.getId();
        if (id != null) {
            stmt.bindLong(1, id);
        }
 
        String name = entity.getName();
        if (name != null) {
            stmt.bindString(2, name);
        }
 
        String remark = entity.getRemark();
        if (remark != null) {
            stmt.bindString(3, remark);
        }
 
        Integer frequency = entity.getFrequency();
        if (frequency != null) {
            stmt.bindLong(4, frequency);
        }
 
        Integer type = entity.getType();
        if (type != null) {
            stmt.bindLong(5, type);
        }
 
        String infraredValue = entity.getInfraredValue();
        if (infraredValue != null) {
            stmt.bindString(6, infraredValue);
        }
 
        String infraredWav = entity.getInfraredWav();
        if (infraredWav != null) {
            stmt.bindString(7, infraredWav);
        }
 
        String note = entity.getNote();
        if (note != null) {
            stmt.bindString(8, note);
        }
        stmt.bindLong(9, entity.getControllerId());
    }

    @Override
    protected void attachEntity(Key entity) {
        super.attachEntity(entity);
        entity.__setDaoSession(daoSession);
    }

    /** @inheritdoc */
    @Override
    public Long readKey(Cursor cursor, int offset) {
        return cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0);
    }    

    /** @inheritdoc */
    @Override
    public Key readEntity(Cursor cursor, int offset) {
        Key entity = new Key(
            cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0), // id
            cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1), // name
            cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2), // remark
            cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3), // frequency
            cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4), // type
            cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5), // infraredValue
            cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6), // infraredWav
            cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7), // note
            cursor.getLong(offset + 8) // controllerId
        );
        return entity;
    }
     
    /** @inheritdoc */
    @Override
    public void readEntity(Cursor cursor, Key entity, int offset) {
        entity.setId(cursor.isNull(offset + 0) ? null : cursor.getLong(offset + 0));
        entity.setName(cursor.isNull(offset + 1) ? null : cursor.getString(offset + 1));
        entity.setRemark(cursor.isNull(offset + 2) ? null : cursor.getString(offset + 2));
        entity.setFrequency(cursor.isNull(offset + 3) ? null : cursor.getInt(offset + 3));
        entity.setType(cursor.isNull(offset + 4) ? null : cursor.getInt(offset + 4));
        entity.setInfraredValue(cursor.isNull(offset + 5) ? null : cursor.getString(offset + 5));
        entity.setInfraredWav(cursor.isNull(offset + 6) ? null : cursor.getString(offset + 6));
        entity.setNote(cursor.isNull(offset + 7) ? null : cursor.getString(offset + 7));
        entity.setControllerId(cursor.getLong(offset + 8));
     }
    
    /** @inheritdoc */
    @Override
    protected Long updateKeyAfterInsert(Key entity, long rowId) {
        entity.setId(rowId);
        return rowId;
    }
    
    /** @inheritdoc */
    @Override
    public Long getKey(Key entity) {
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
    
    /** Internal query to resolve the "keys" to-many relationship of Controller. */
    public List<Key> _queryController_Keys(long controllerId) {
        synchronized (this) {
            if (controller_KeysQuery == null) {
                QueryBuilder<Key> queryBuilder = queryBuilder();
                queryBuilder.where(Properties.ControllerId.eq(null));
                controller_KeysQuery = queryBuilder.build();
            }
        }
        Query<Key> query = controller_KeysQuery.forCurrentThread();
        query.setParameter(0, controllerId);
        return query.list();
    }

    private Query<Key> controller_KeysQuery;

}

/*
 * Runs the database declared by TelroLixDatabase on Room's runtime. The open helper from
 * createOpenHelper creates the single TelroLix table on first open and drops it for destructive
 * migration. On every open it compares the stored columns with the expected ones and refuses a
 * mismatch. onOpen keeps the connection and starts the invalidation tracker, which watches only
 * TelroLix, before notifying callbacks. The DAO is built once on demand and then shared, and
 * clearAllTables empties the table and compacts the file.
 */
package com.elvator.telrolix.db;

import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import app.telrolix.data.TelroLixDao;
import app.telrolix.data.TelroLixDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TelroLixDatabase_Impl extends TelroLixDatabase {
    /**
     * Written once under the lock in getTelroLixDao; volatile so a thread reading it without the
     * lock sees a fully built DAO.
     */
    private volatile TelroLixDao _telroLixDao;

    /**
     * Deletes every row in one transaction and may not run on the main thread, which the first
     * call asserts.
     */
    @Override
    public void clearAllTables() {
        super.assertNotMainThread();
        final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
        try {
            super.beginTransaction();
            _db.execSQL("DELETE FROM `TelroLix`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // Runs even if the delete failed: a full WAL checkpoint copies logged pages into the
            // main file, and VACUUM shrinks the file only when no enclosing transaction is still
            // open, since SQLite refuses VACUUM inside one.
            _db.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!_db.inTransaction()) {
                _db.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps are empty and only the one table
        // name below is observed.
        HashMap<String, String> shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> viewTables = new HashMap(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"TelroLix"});
    }

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
        // The 1 is the schema version and must match @Database; the two strings after the delegate
        // are the identity hash and legacy hash that Room compares with the value kept in
        // room_master_table to detect a changed schema.
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(SupportSQLiteDatabase _db) {
                // id is the AUTOINCREMENT primary key, so inserted rows get rising ids; progress
                // is NOT NULL and starts at 0, while status may be null and defaults to 0.
                _db.execSQL("CREATE TABLE IF NOT EXISTS `TelroLix` (`content` TEXT, `textpath` TEXT, `audiopath` TEXT, `audiooutputformat` TEXT, `progress` INTEGER NOT NULL DEFAULT 0, `status` INTEGER DEFAULT 0, `remark` TEXT, `invoice` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c6c4b24fca8ff89c682ab6c5c2d87332')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase _db) {
                // Used by destructive migration: the table is dropped, then each registered
                // callback is told, in registration order.
                _db.execSQL("DROP TABLE IF EXISTS `TelroLix`");
                if (TelroLixDatabase_Impl.this.mCallbacks != null) {
                    int _size = TelroLixDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) TelroLixDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }

            }

            @Override
            public void onCreate(SupportSQLiteDatabase _db) {
                if (TelroLixDatabase_Impl.this.mCallbacks != null) {
                    int _size = TelroLixDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) TelroLixDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }

            }

            @Override
            public void onOpen(SupportSQLiteDatabase _db) {
                // Connection and tracker are set before callbacks run, so a callback's onOpen can
                // already query and observe through this database.
                TelroLixDatabase_Impl.this.mDatabase = _db;
                TelroLixDatabase_Impl.this.internalInitInvalidationTracker(_db);
                if (TelroLixDatabase_Impl.this.mCallbacks != null) {
                    int _size = TelroLixDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) TelroLixDatabase_Impl.this.mCallbacks.get(_i)).onOpen(_db);
                    }
                }

            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase _db) {
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase _db) {
                DBUtil.dropFtsSyncTriggers(_db);
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
                // Each entry gives type, NOT NULL, primary-key position (0 for none) and default;
                // for example progress is INTEGER, not null, default "0", and id is the only key,
                // at position 1.
                HashMap<String, TableInfo.Column> _columnsTelroLix = new HashMap(9);
                _columnsTelroLix.put("content", new TableInfo.Column("content", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("textpath", new TableInfo.Column("textpath", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("audiopath", new TableInfo.Column("audiopath", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("audiooutputformat", new TableInfo.Column("audiooutputformat", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("progress", new TableInfo.Column("progress", "INTEGER", true, 0, "0", 1));
                _columnsTelroLix.put("status", new TableInfo.Column("status", "INTEGER", false, 0, "0", 1));
                _columnsTelroLix.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("invoice", new TableInfo.Column("invoice", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
                HashSet<TableInfo.ForeignKey> _foreignKeysTelroLix = new HashSet(0);
                HashSet<TableInfo.Index> _indicesTelroLix = new HashSet(0);
                TableInfo _infoTelroLix = new TableInfo("TelroLix", _columnsTelroLix, _foreignKeysTelroLix, _indicesTelroLix);
                TableInfo _existingTelroLix = TableInfo.read(_db, "TelroLix");
                // Any difference in columns, foreign keys or indices fails; the message shows the
                // expected and found layouts, and Room treats a false result as a failed open.
                if (!_infoTelroLix.equals(_existingTelroLix)) {
                    return new RoomOpenHelper.ValidationResult(false, "TelroLix(com.elvator.telrolix.db.TelroLixEntity).\n Expected:\n" + _infoTelroLix + "\n Found:\n" + _existingTelroLix);
                } else {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
            }
        }, "c6c4b24fca8ff89c682ab6c5c2d87332", "77442a4d3e731e5c64ebc72a7585cce5");
        SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openCallback).build();
        return configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap();
        _typeConvertersMap.put(TelroLixDao.class, TelroLixDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public TelroLixDao getTelroLixDao() {
        // Double-checked locking: the fast path skips the lock once the DAO exists, and the second
        // null test stops two threads that both saw null from building two DAOs.
        if (this._telroLixDao != null) {
            return this._telroLixDao;
        } else {
            synchronized(this) {
                if (this._telroLixDao == null) {
                    this._telroLixDao = new TelroLixDaoImpl(this);
                }

                return this._telroLixDao;
            }
        }
    }
}

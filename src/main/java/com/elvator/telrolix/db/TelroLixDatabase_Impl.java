package com.elvator.telrolix.db;

import a0.g_2;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;

import app.telrolix.data.TelroLixDao;
import app.telrolix.data.TelroLixDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class TelroLixDatabase_Impl extends TelroLixDatabase {
    private volatile TelroLixDao _telroLixDao;

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        HashMap<String, String> shadowTablesMap = new HashMap(0);
        HashMap<String, Set<String>> viewTables = new HashMap(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, new String[]{"TelroLix"});
    }

    @Override
    protected b0.c_2 createOpenHelper(DatabaseConfiguration configuration) {
        RoomOpenHelper _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
            @Override
            public void createAllTables(b0.b_2 _db) {
                _db.y("CREATE TABLE IF NOT EXISTS `TelroLix` (`content` TEXT, `textpath` TEXT, `audiopath` TEXT, `audiooutputformat` TEXT, `progress` INTEGER NOT NULL DEFAULT 0, `status` INTEGER DEFAULT 0, `remark` TEXT, `invoice` TEXT, `id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
                _db.y("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                _db.y("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'c6c4b24fca8ff89c682ab6c5c2d87332')");
            }

            @Override
            public void dropAllTables(b0.b_2 _db) {
                _db.y("DROP TABLE IF EXISTS `TelroLix`");
                if (TelroLixDatabase_Impl.this.mCallbacks != null) {
                    int _size = TelroLixDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) TelroLixDatabase_Impl.this.mCallbacks.get(_i)).onDestructiveMigration(_db);
                    }
                }

            }

            @Override
            protected void onCreate(b0.b_2 _db) {
                if (TelroLixDatabase_Impl.this.mCallbacks != null) {
                    int _size = TelroLixDatabase_Impl.this.mCallbacks.size();

                    for (int _i = 0; _i < _size; ++_i) {
                        ((RoomDatabase.Callback) TelroLixDatabase_Impl.this.mCallbacks.get(_i)).onCreate(_db);
                    }
                }

            }

            @Override
            public void onOpen(b0.b_2 _db) {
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
            public void onPreMigrate(b0.b_2 _db) {
            }

            @Override
            public void onPostMigrate(b0.b_2 _db) {
                a0.c_2.a(_db);
            }

            @Override
            protected RoomOpenHelper.ValidationResult onValidateSchema(b0.b_2 _db) {
                HashMap<String, g_2.a_2> _columnsTelroLix = new HashMap(9);
                _columnsTelroLix.put("content", new g_2.a_2("content", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("textpath", new g_2.a_2("textpath", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("audiopath", new g_2.a_2("audiopath", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("audiooutputformat", new g_2.a_2("audiooutputformat", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("progress", new g_2.a_2("progress", "INTEGER", true, 0, "0", 1));
                _columnsTelroLix.put("status", new g_2.a_2("status", "INTEGER", false, 0, "0", 1));
                _columnsTelroLix.put("remark", new g_2.a_2("remark", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("invoice", new g_2.a_2("invoice", "TEXT", false, 0, null, 1));
                _columnsTelroLix.put("id", new g_2.a_2("id", "INTEGER", true, 1, null, 1));
                HashSet<g_2.b_2> _foreignKeysTelroLix = new HashSet(0);
                HashSet<g_2.d_2> _indicesTelroLix = new HashSet(0);
                g_2 _infoTelroLix = new g_2("TelroLix", _columnsTelroLix, _foreignKeysTelroLix, _indicesTelroLix);
                g_2 _existingTelroLix = g_2.a(_db, "TelroLix");
                if (!_infoTelroLix.equals(_existingTelroLix)) {
                    return new RoomOpenHelper.ValidationResult(false, "TelroLix(com.elvator.telrolix.db.TelroLixEntity).\n Expected:\n" + _infoTelroLix + "\n Found:\n" + _existingTelroLix);
                } else {
                    return new RoomOpenHelper.ValidationResult(true, null);
                }
            }
        }, "c6c4b24fca8ff89c682ab6c5c2d87332", "77442a4d3e731e5c64ebc72a7585cce5");
        b0.c_2.b_2 _sqliteConfig = b0.c_2.b_2.a(configuration.context).c(configuration.name).b(_openCallback).a();
        return configuration.sqliteOpenHelperFactory.a(_sqliteConfig);
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap();
        _typeConvertersMap.put(TelroLixDao.class, TelroLixDaoImpl.getRequiredConverters());
        return _typeConvertersMap;
    }

    @Override
    public TelroLixDao getTelroLixDao() {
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

/*
 * Supplies the concrete LegadoDatabase that Room opens. Its parts are an open helper whose
 * delegate creates, drops and validates the book_source and book_cache tables at schema version 1;
 * an invalidation tracker over those two tables; the type converters its DAO needs; a bulk row
 * wipe; and a lazily created BookSourceDao. On open, the delegate stores the database handle and
 * starts invalidation tracking before user callbacks run. Validation compares the expected column
 * layout with what SQLite reports and fails on any difference.
 */
package com.elvator.legado.db;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import data.source.BookSourceDao;
import data.source.BookSourceDaoImpl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Room 编译时生成的 LegadoDatabase 实现。
 */
public final class LegadoDatabase_Impl extends LegadoDatabase {
  private volatile BookSourceDao _bookSourceDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // Delegate version 1 must equal the @Database version, and the two hash strings passed after
    // the delegate are what Room compares with the hash stored in room_master_table when an
    // existing database is opened.
    final RoomOpenHelper _openHelper=new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(1) {
      @Override
      public void createAllTables(SupportSQLiteDatabase db) {
        // book_source takes its id from the entity (there is no AUTOINCREMENT), and only id is NOT
        // NULL, so every other column may hold null.
        db.execSQL("CREATE TABLE IF NOT EXISTS `book_source` (`id` INTEGER NOT NULL, `name` TEXT, `remark` TEXT, `sortOrder` INTEGER, `officialUrl` TEXT, `enabled` INTEGER, `sourceJson` TEXT, `cdate` INTEGER, `vs` INTEGER, `page` INTEGER, PRIMARY KEY(`id`))");
        // book_cache ids come from SQLite through AUTOINCREMENT; source_id, cate_id, chapter_num,
        // is_download and both timestamps are NOT NULL, so inserts must supply them.
        db.execSQL("CREATE TABLE IF NOT EXISTS `book_cache` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `source_id` INTEGER NOT NULL, `source_name` TEXT, `source_remark` TEXT, `cate_id` INTEGER NOT NULL, `cate_title` TEXT, `cate_url` TEXT, `source_json` TEXT, `source_official_url` TEXT, `book_name` TEXT, `book_url` TEXT, `book_author` TEXT, `chapter_title` TEXT, `chapter_link` TEXT, `chapter_num` INTEGER NOT NULL, `is_download` INTEGER NOT NULL, `create_time` INTEGER NOT NULL, `update_time` INTEGER NOT NULL)");
        db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE keeps a single row under a fixed key, rewriting the stored identity
        // hash each time the tables are created.
        db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'f2697425e8c724aeaf194c688eaff969')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS `book_source`");
        db.execSQL("DROP TABLE IF EXISTS `book_cache`");
        // Callbacks learn of the destructive migration only after both tables are dropped.
        if(LegadoDatabase_Impl.this.mCallbacks!=null) {
          final int size=LegadoDatabase_Impl.this.mCallbacks.size();
          for(int i=0;i<size;i++) {
            LegadoDatabase_Impl.this.mCallbacks.get(i).onDestructiveMigration(db);
          }
        }
      }

      @Override
      public void onCreate(SupportSQLiteDatabase db) {
        if(LegadoDatabase_Impl.this.mCallbacks!=null) {
          final int size=LegadoDatabase_Impl.this.mCallbacks.size();
          for(int i=0;i<size;i++) {
            LegadoDatabase_Impl.this.mCallbacks.get(i).onCreate(db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase db) {
        // The handle is stored and invalidation tracking is set up before any user onOpen
        // callback, so tracking is in place when those callbacks run.
        LegadoDatabase_Impl.this.mDatabase=db;
        LegadoDatabase_Impl.this.internalInitInvalidationTracker(db);
        if(LegadoDatabase_Impl.this.mCallbacks!=null) {
          final int size=LegadoDatabase_Impl.this.mCallbacks.size();
          for(int i=0;i<size;i++) {
            LegadoDatabase_Impl.this.mCallbacks.get(i).onOpen(db);
          }
        }
      }

      @Override
      public void onPostMigrate(SupportSQLiteDatabase db) {
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase db) {
        // Clears FTS sync triggers ahead of any migration; onPostMigrate has no matching step.
        DBUtil.dropFtsSyncTriggers(db);
      }

      @Override
      public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
        final HashMap<String, TableInfo.Column> _columnsBookSource=new HashMap<String, TableInfo.Column>(10);
        // The arguments after the type are the NOT NULL flag, the position in the primary key (1
        // for id, 0 for the rest), the default value (none) and the source of the column info; the
        // map capacity of 10 matches the ten columns.
        _columnsBookSource.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsBookSource.put("name", new TableInfo.Column("name", "TEXT", false, 0, null, 1));
        _columnsBookSource.put("remark", new TableInfo.Column("remark", "TEXT", false, 0, null, 1));
        _columnsBookSource.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", false, 0, null, 1));
        _columnsBookSource.put("officialUrl", new TableInfo.Column("officialUrl", "TEXT", false, 0, null, 1));
        _columnsBookSource.put("enabled", new TableInfo.Column("enabled", "INTEGER", false, 0, null, 1));
        _columnsBookSource.put("sourceJson", new TableInfo.Column("sourceJson", "TEXT", false, 0, null, 1));
        _columnsBookSource.put("cdate", new TableInfo.Column("cdate", "INTEGER", false, 0, null, 1));
        _columnsBookSource.put("vs", new TableInfo.Column("vs", "INTEGER", false, 0, null, 1));
        _columnsBookSource.put("page", new TableInfo.Column("page", "INTEGER", false, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeys3=new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices3=new HashSet<TableInfo.Index>(0);
        final TableInfo _info3=new TableInfo("book_source", _columnsBookSource, _foreignKeys3, _indices3);
        final TableInfo _existing3=TableInfo.read(db, "book_source");
        // Reads the live table layout from SQLite. Any difference in columns, keys or indices
        // fails validation with both layouts in the message, and in that case book_cache is never
        // checked.
        if(!_info3.equals(_existing3)) {
          return new RoomOpenHelper.ValidationResult(false, "book_source(com.elvator.legado.entity.BookSourceEntity).\n"
                  + " Expected:\n" + _info3 + "\n"
                  + " Found:\n" + _existing3);
        }
        // Eighteen columns to match the CREATE statement, and the seven NOT NULL columns are
        // flagged true here as well.
        final HashMap<String, TableInfo.Column> _columnsBookCache=new HashMap<String, TableInfo.Column>(18);
        _columnsBookCache.put("id", new TableInfo.Column("id", "INTEGER", true, 1, null, 1));
        _columnsBookCache.put("source_id", new TableInfo.Column("source_id", "INTEGER", true, 0, null, 1));
        _columnsBookCache.put("source_name", new TableInfo.Column("source_name", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("source_remark", new TableInfo.Column("source_remark", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("cate_id", new TableInfo.Column("cate_id", "INTEGER", true, 0, null, 1));
        _columnsBookCache.put("cate_title", new TableInfo.Column("cate_title", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("cate_url", new TableInfo.Column("cate_url", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("source_json", new TableInfo.Column("source_json", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("source_official_url", new TableInfo.Column("source_official_url", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("book_name", new TableInfo.Column("book_name", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("book_url", new TableInfo.Column("book_url", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("book_author", new TableInfo.Column("book_author", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("chapter_title", new TableInfo.Column("chapter_title", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("chapter_link", new TableInfo.Column("chapter_link", "TEXT", false, 0, null, 1));
        _columnsBookCache.put("chapter_num", new TableInfo.Column("chapter_num", "INTEGER", true, 0, null, 1));
        _columnsBookCache.put("is_download", new TableInfo.Column("is_download", "INTEGER", true, 0, null, 1));
        _columnsBookCache.put("create_time", new TableInfo.Column("create_time", "INTEGER", true, 0, null, 1));
        _columnsBookCache.put("update_time", new TableInfo.Column("update_time", "INTEGER", true, 0, null, 1));
        final HashSet<TableInfo.ForeignKey> _foreignKeys8=new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indices8=new HashSet<TableInfo.Index>(0);
        final TableInfo _info8=new TableInfo("book_cache", _columnsBookCache, _foreignKeys8, _indices8);
        final TableInfo _existing8=TableInfo.read(db, "book_cache");
        if(!_info8.equals(_existing8)) {
          return new RoomOpenHelper.ValidationResult(false, "book_cache(com.elvator.legado.entity.BookCacheEntity).\n"
                  + " Expected:\n" + _info8 + "\n"
                  + " Found:\n" + _existing8);
        }
        // Reached only when both tables match exactly.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "f2697425e8c724aeaf194c688eaff969", "bf83752bb90037d1fae16626c690d123");
    // The open helper is wrapped by the SQLite helper factory carried in the configuration, under
    // the database name given to the builder.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig=SupportSQLiteOpenHelper.Configuration.builder(configuration.context).name(configuration.name).callback(_openHelper).build();
    final SupportSQLiteOpenHelper _helper=configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    final HashMap<String, String> _shadowTablesMap=new HashMap<String, String>(0);
    final HashMap<String, Set<String>> _viewTables=new HashMap<String, Set<String>>(0);
    // With no shadow tables or views, only these two tables are tracked, and a write to either
    // notifies observers registered through Room.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "book_source","book_cache");
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap=new HashMap<Class<?>, List<Class<?>>>();
    // Keyed by DAO class, so Room can look up the converter classes this DAO reports needing.
    _typeConvertersMap.put(BookSourceDao.class, BookSourceDaoImpl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public void clearAllTables() {
    // Rows are deleted but the tables remain. If either DELETE throws, endTransaction in finally
    // runs without setTransactionSuccessful, so the transaction rolls back and neither table is
    // emptied.
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `book_source`");
      _db.execSQL("DELETE FROM `book_cache`");
      super.setTransactionSuccessful();
    } finally {
      super.endTransaction();
    }
  }

  @Override
  public BookSourceDao getDao() {
    // Lazy double-checked creation on the volatile field: once the DAO is set, the fast path skips
    // locking, and the second null check under the lock stops two threads from each building a
    // BookSourceDaoImpl.
    if(_bookSourceDao!=null) {
      return _bookSourceDao;
    } else {
      synchronized(this) {
        if(_bookSourceDao==null) {
          _bookSourceDao=new BookSourceDaoImpl(this);
        }
        return _bookSourceDao;
      }
    }
  }
}

/*
 * Implements SettlementCateDao on top of a RoomDatabase: three statement adapters, built once in
 * the constructor, turn a SettlementCateEntity into bound SQL for insert, delete and update. Each
 * of those writes runs in its own transaction. The read methods map SettlementCate rows back into
 * entities column by column, and dates pass through DateConverters in both directions. The list
 * methods query synchronously on the calling thread, while the two LiveData methods re-run their
 * query whenever Room reports the settlementcate table as changed. Every adapter and query shares
 * the one database handle in __db.
 */
package com.elvator.financial.db;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class SettlementCateDao_Impl implements SettlementCateDao {
  // Database every adapter and query runs against; the adapters are bound to it in the
  // constructor.
  private final RoomDatabase __db;

  // Built once and reused by every insert call.
  private final EntityInsertionAdapter<SettlementCateEntity> __insertAdapterOfSettlementCateEntity;

  // Matches rows on id only, so delete needs nothing but a correct id on the entity.
  private final EntityDeletionOrUpdateAdapter<SettlementCateEntity> __deletionAdapterOfSettlementCateEntity;

  // Rewrites every column of the row whose id equals the entity's id.
  private final EntityDeletionOrUpdateAdapter<SettlementCateEntity> __updateAdapterOfSettlementCateEntity;

  public SettlementCateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSettlementCateEntity = new EntityInsertionAdapter<SettlementCateEntity>(__db) {
      @Override
      public String createQuery() {
        // The id goes through nullif(?, 0): an entity whose id is still 0 binds NULL, so SQLite
        // assigns a fresh key, while a nonzero id is inserted as given. OR ABORT makes an id that
        // already exists fail the statement with an exception instead of replacing the row.
        return "INSERT OR ABORT INTO `SettlementCate` (`name`,`money`,`countdownminutes`,`countdownsyncdate`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementCateEntity value) {
        // A null name is bound as SQL NULL rather than passed to `bindString`, matching how the read
        // side maps NULL back to null.
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        // money is a float field but is bound as a double; the readers fetch it back with
        // getFloat.
        stmt.bindDouble(2, value.money);
        stmt.bindLong(3, value.countdownMinutes);
        final Long _tmp;
        // The Date is stored as a Long. A null result is bound as NULL and read back through
        // `DateConverters.longToDate`.
        _tmp = DateConverters.dateToLong(value.countdownSyncDate);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        stmt.bindLong(5, value.id);
      }
    };
    this.__deletionAdapterOfSettlementCateEntity = new EntityDeletionOrUpdateAdapter<SettlementCateEntity>(__db) {
      @Override
      public String createQuery() {
        // The other fields of the passed entity are ignored, and an id with no matching row
        // deletes nothing.
        return "DELETE FROM `SettlementCate` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementCateEntity value) {
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfSettlementCateEntity = new EntityDeletionOrUpdateAdapter<SettlementCateEntity>(__db) {
      @Override
      public String createQuery() {
        // id appears twice: SET writes it back unchanged and WHERE picks the row, so an update
        // never moves a row to another id.
        return "UPDATE OR ABORT `SettlementCate` SET `name` = ?,`money` = ?,`countdownminutes` = ?,`countdownsyncdate` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, SettlementCateEntity value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        stmt.bindDouble(2, value.money);
        stmt.bindLong(3, value.countdownMinutes);
        final Long _tmp;
        _tmp = DateConverters.dateToLong(value.countdownSyncDate);
        if (_tmp == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindLong(4, _tmp);
        }
        // Slots 5 and 6 both get value.id. For example, id 7 gives SET ... id = 7 WHERE id = 7.
        stmt.bindLong(5, value.id);
        stmt.bindLong(6, value.id);
      }
    };
  }

  @Override
  public long insert(final SettlementCateEntity entity) {
    // Throws if the thread is inside a suspending (coroutine) transaction, where this blocking
    // call is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id SQLite used, which for an entity with id 0 is the key it just assigned.
      long _result = __insertAdapterOfSettlementCateEntity.insertAndReturnId(entity);
      // `setTransactionSuccessful` is reached only when the adapter call returns normally. A thrown
      // exception skips it and goes straight to `endTransaction` in the finally block.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void delete(final SettlementCateEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle returns the number of rows deleted; this void method drops it, so a missing id goes
      // unnoticed.
      __deletionAdapterOfSettlementCateEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final SettlementCateEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // As with delete, the changed-row count is dropped, so updating an id that has no row
      // silently does nothing.
      __updateAdapterOfSettlementCateEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<SettlementCateEntity> getCountdownList() {
    // Rows with countdownminutes 0, and any negative value, are left out, matching the entity's
    // rule that 0 means not shown.
    final String _sql = "SELECT * FROM settlementcate WHERE countdownminutes > 0";
    // No arguments, hence 0 bind slots; the statement comes from a pool and must be released,
    // which the finally block does.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final List<SettlementCateEntity> _result;
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up once by name before the loop; a missing column throws
      // instead of reading the wrong field.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfCountdownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownminutes");
      final int _cursorIndexOfCountdownSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownsyncdate");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // Sized to the row count; an empty result gives an empty list, not null.
      _result = new ArrayList<SettlementCateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SettlementCateEntity _item;
        _item = new SettlementCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.money = _cursor.getFloat(_cursorIndexOfMoney);
        _item.countdownMinutes = _cursor.getInt(_cursorIndexOfCountdownMinutes);
        final Long _tmp;
        // A NULL sync date becomes a null Long, which is passed to longToDate as it is.
        if (_cursor.isNull(_cursorIndexOfCountdownSyncDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCountdownSyncDate);
        }
        _item.countdownSyncDate = DateConverters.longToDate(_tmp);
        // id is read as an int, the field's type.
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
    } finally {
      // Both the cursor and the pooled statement are freed even if mapping a row throws.
      _cursor.close();
      _statement.release();
    }
    return _result;
  }

  @Override
  public LiveData<List<SettlementCateEntity>> getCountdownLive() {
    final String _sql = "SELECT * FROM settlementcate WHERE countdownminutes > 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Watches the settlementcate table: each change Room records for it re-runs call() and
    // delivers the new list to active observers. The false argument means call() is not wrapped in
    // a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"settlementcate"}, false, new Callable<List<SettlementCateEntity>>() {
      @Override
      public List<SettlementCateEntity> call() throws Exception {
        // Each re-run opens a fresh cursor on the statement acquired above and closes it before
        // returning.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
          final int _cursorIndexOfCountdownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownminutes");
          final int _cursorIndexOfCountdownSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownsyncdate");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<SettlementCateEntity> _result = new ArrayList<SettlementCateEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SettlementCateEntity _item;
            _item = new SettlementCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            _item.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item.countdownMinutes = _cursor.getInt(_cursorIndexOfCountdownMinutes);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCountdownSyncDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCountdownSyncDate);
            }
            _item.countdownSyncDate = DateConverters.longToDate(_tmp);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement is shared by every re-run, so it is released only when this Callable is
        // garbage-collected, not after each query.
        _statement.release();
      }
    });
  }

  @Override
  public int countCountdownPresets() {
    // Counts rows whose countdown is exactly 30, 60, 90 or 120 minutes; any other positive value,
    // such as 45, is not counted.
    final String _sql = "SELECT count(*) FROM settlementcate WHERE countdownminutes in (30, 60, 90, 120)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _result;
      // count(*) returns one row even on an empty table, giving 0; the else branch only covers a
      // cursor with no rows.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<SettlementCateEntity> getAllList() {
    // Unlike getCountdownList, this also returns rows whose countdownminutes is 0.
    final String _sql = "SELECT * FROM settlementcate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final List<SettlementCateEntity> _result;
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfCountdownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownminutes");
      final int _cursorIndexOfCountdownSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownsyncdate");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      _result = new ArrayList<SettlementCateEntity>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final SettlementCateEntity _item;
        _item = new SettlementCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.money = _cursor.getFloat(_cursorIndexOfMoney);
        _item.countdownMinutes = _cursor.getInt(_cursorIndexOfCountdownMinutes);
        final Long _tmp;
        if (_cursor.isNull(_cursorIndexOfCountdownSyncDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfCountdownSyncDate);
        }
        _item.countdownSyncDate = DateConverters.longToDate(_tmp);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
    } finally {
      _cursor.close();
      _statement.release();
    }
    return _result;
  }

  @Override
  public LiveData<List<SettlementCateEntity>> getAllLive() {
    final String _sql = "SELECT * FROM settlementcate";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Same observation scheme as getCountdownLive, but over every row.
    return __db.getInvalidationTracker().createLiveData(new String[]{"settlementcate"}, false, new Callable<List<SettlementCateEntity>>() {
      @Override
      public List<SettlementCateEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
          final int _cursorIndexOfCountdownMinutes = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownminutes");
          final int _cursorIndexOfCountdownSyncDate = CursorUtil.getColumnIndexOrThrow(_cursor, "countdownsyncdate");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<SettlementCateEntity> _result = new ArrayList<SettlementCateEntity>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final SettlementCateEntity _item;
            _item = new SettlementCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            _item.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item.countdownMinutes = _cursor.getInt(_cursorIndexOfCountdownMinutes);
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfCountdownSyncDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfCountdownSyncDate);
            }
            _item.countdownSyncDate = DateConverters.longToDate(_tmp);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  // Empty because DateConverters is called statically in this class and is not supplied as a
  // converter instance.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

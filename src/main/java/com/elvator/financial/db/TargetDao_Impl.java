/*
 * Implements TargetDao on one RoomDatabase. Insert and update go through adapters and markDeleted
 * through a shared statement, each inside a transaction that is marked successful only after the
 * write returns. Reads bind a pooled query, map every cursor row to a new TargetEntity, then close
 * the cursor and release the query in finally. observeAll instead hands its query to the
 * invalidation tracker, which re-runs it after writes to Target.
 */
package com.elvator.financial.db;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class TargetDao_Impl implements TargetDao {
  /**
   * Every adapter, statement and query in this class runs against this one database.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<TargetEntity> __insertionAdapterOfTargetEntity;

  private final EntityDeletionOrUpdateAdapter<TargetEntity> __updateAdapterOfTargetEntity;

  /**
   * Kept for the object's lifetime; acquire and release let repeated markDeleted calls reuse one
   * compiled statement.
   */
  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  public TargetDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfTargetEntity = new EntityInsertionAdapter<TargetEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns an id of 0 into NULL, so SQLite picks a new rowid; any other id is stored
        // as given, and a clash with an existing key aborts the insert with an exception.
        return "INSERT OR ABORT INTO `Target` (`name`,`del`,`pId`,`id`) VALUES (?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TargetEntity value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        // The boolean is stored as 1 or 0, matching the del = 0 and del = 1 tests in the queries.
        final int _tmp = value.del ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.parentId);
        stmt.bindLong(4, value.id);
      }
    };
    this.__updateAdapterOfTargetEntity = new EntityDeletionOrUpdateAdapter<TargetEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column, id included, is overwritten on the row with that id, so the entity must
        // carry all current values; an id with no row changes nothing.
        return "UPDATE OR ABORT `Target` SET `name` = ?,`del` = ?,`pId` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, TargetEntity value) {
        if (value.name == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.name);
        }
        final int _tmp = value.del ? 1 : 0;
        stmt.bindLong(2, _tmp);
        stmt.bindLong(3, value.parentId);
        // Slot 4 sets id to itself and slot 5 selects the row, both from value.id, so an update
        // never moves a row to another key.
        stmt.bindLong(4, value.id);
        stmt.bindLong(5, value.id);
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Target set del = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  /**
   * Empty because every Target column is a string, integer or boolean.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void markDeleted(final int id) {
    __db.assertNotSuspendingTransaction();
    // Borrows the shared compiled statement; the finally block hands it back so later calls can
    // acquire it again.
    final SupportSQLiteStatement _stmt = __preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    __db.beginTransaction();
    // The finally block runs even when the update throws; setTransactionSuccessful() is reached
    // only when the update returns normally.
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  @Override
  public void restoreByIds(final List<Integer> ids) {
    __db.assertNotSuspendingTransaction();
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built per call with one placeholder per element; for example, ids [3, 5] give
    // "id in (?,?)", bound to 3 and then 5.
    _stringBuilder.append("UPDATE Target SET del = 0 WHERE del = 1 AND id in (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = __db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null element binds NULL, and id IN (NULL) matches no row, so null ids restore nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // All listed rows change in one statement inside one transaction, so a failure leaves every
    // row as it was.
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final TargetEntity targetEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handle binds the entity through the update adapter and runs it; its changed-row count is
      // not returned, so the caller cannot tell whether a row matched.
      __updateAdapterOfTargetEntity.handle(targetEntity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Returns undeleted rows with the given pId; passing -1 gives the same rows as getTopLevel.
   */
  @Override
  public List<TargetEntity> getByParentId(final int pId) {
    final String _sql = "SELECT * FROM Target WHERE pId = ? AND del = 0";
    // Takes a pooled query sized for one argument; the finally block releases it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, pId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // getColumnIndexOrThrow throws if the result lacks any of these four columns, so the table
      // must keep them under these names.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // The capacity is the row count, so the list never grows while filling; no rows give an
      // empty list, not null.
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDel);
        // Any nonzero value reads as true, but the WHERE clause keeps only del = 0, so every
        // result has del false.
        _item.del = _tmp != 0;
        _item.parentId = _cursor.getInt(_cursorIndexOfPId);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TargetEntity> searchByName(final String keyword) {
    // The keyword is wrapped in % on both sides, so "ab" matches any name containing ab; SQLite
    // LIKE ignores ASCII case by default, and a % or _ inside the keyword also acts as a wildcard.
    final String _sql = "SELECT * FROM Target WHERE del = 0 AND pId <> -2 AND name like '%' || ? || '%'";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // A null keyword makes the whole pattern NULL and LIKE never true, so no rows return; an empty
    // keyword matches every non-null name.
    if (keyword == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, keyword);
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDel);
        _item.del = _tmp != 0;
        _item.parentId = _cursor.getInt(_cursorIndexOfPId);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<TargetEntity> getTopLevel() {
    // Selects rows whose pId is -1, the value that both TargetEntity and the schema give parentId
    // by default.
    final String _sql = "SELECT * FROM Target WHERE del = 0 AND pId = -1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDel);
        _item.del = _tmp != 0;
        _item.parentId = _cursor.getInt(_cursorIndexOfPId);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public long insert(final TargetEntity targetEntity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new row's id; the entity's own id field is left as it was, so callers needing
      // the key must use this value.
      long _result = __insertionAdapterOfTargetEntity.insertAndReturnId(targetEntity);
      // Reached only if the insert returns, so an aborted insert leaves endTransaction to roll
      // back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<TargetEntity> getHidden() {
    // Only pId -2 rows, the same set that searchByName excludes.
    final String _sql = "SELECT * FROM Target WHERE del = 0 AND pId = -2";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final TargetEntity _item;
        _item = new TargetEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfDel);
        _item.del = _tmp != 0;
        _item.parentId = _cursor.getInt(_cursorIndexOfPId);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public LiveData<List<TargetEntity>> observeAll() {
    final String _sql = "SELECT * FROM Target WHERE del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // No query runs now; the tracker watches Target, and after a write to it the Callable runs on
    // Room's query executor while the LiveData has active observers, and then the LiveData emits
    // the new list. false means the query does not run inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Target"}, false, new Callable<List<TargetEntity>>() {
      @Override
      public List<TargetEntity> call() throws Exception {
        // Each run closes only its own cursor; the query object stays alive for the next run.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
          final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<TargetEntity> _result = new ArrayList<TargetEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final TargetEntity _item;
            _item = new TargetEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDel);
            _item.del = _tmp != 0;
            _item.parentId = _cursor.getInt(_cursorIndexOfPId);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // The query is released when this Callable is garbage collected, not after each run, because
      // every invalidation reuses it.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }
}

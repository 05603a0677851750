/*
 * Implements the category DAO on a Room database. Writes go through an insertion adapter, an
 * update adapter or one of two reusable UPDATE statements, each run in its own transaction. Reads
 * bind arguments to a pooled RoomSQLiteQuery, walk the cursor and map each row onto a fresh
 * entity. Deletion is soft: rows get del = 1 and restoreByIds sets it back to 0, so three of the
 * five reads keep only del = 0 rows, one lets the caller choose, and getConstants ignores the
 * flag. Booleans are written as 0/1 and read back with nonzero meaning true.
 */
package com.elvator.financial.db;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

public final class RevenueExpenditureCateDao_Impl implements RevenueExpenditureCateDao {
  /**
   * Shared by every method: opens the transactions, runs the queries and supplies the invalidation
   * tracker behind the LiveData read.
   */
  private final RoomDatabase database;

  /**
   * Writes all six columns of a new row. The id passes through nullif, so an id of 0 becomes NULL.
   */
  private final EntityInsertionAdapter<RevenueExpenditureCateEntity> insertAdapter;

  /**
   * Rewrites every column of the row whose id matches the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<RevenueExpenditureCateEntity> updateAdapter;

  /**
   * Reusable statements: each call acquires one, binds it and releases it in a finally block so
   * the next caller can use it again.
   */
  private final SharedSQLiteStatement softDeleteByParentStatement;

  private final SharedSQLiteStatement softDeleteStatement;

  public RevenueExpenditureCateDao_Impl(RoomDatabase __db) {
    this.database = __db;
    this.insertAdapter = new EntityInsertionAdapter<RevenueExpenditureCateEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) lets an unsaved entity with id 0 get a new id from SQLite. For example, id
        // 0 is bound as NULL and receives the next rowid, while id 7 is inserted as 7 and the
        // insert aborts if 7 already exists.
        return "INSERT OR ABORT INTO `RevenueExpenditureCate` (`name`,`pId`,`revenue`,`constant`,`del`,`id`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RevenueExpenditureCateEntity entity) {
        // A null name is bound explicitly as SQL NULL rather than passed to bindString.
        if (entity.name == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.name);
        }
        statement.bindLong(2, entity.parentId);
        // SQLite has no boolean type, so each flag is stored as 1 for true and 0 for false.
        final int _tmp = entity.revenue ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.constant ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        final int _tmp_2 = entity.del ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        statement.bindLong(6, entity.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<RevenueExpenditureCateEntity>(__db) {
      @Override
      public String createQuery() {
        // The id appears both in SET and in WHERE, so the key is rewritten with its own value and
        // cannot move the row to another id.
        return "UPDATE OR ABORT `RevenueExpenditureCate` SET `name` = ?,`pId` = ?,`revenue` = ?,`constant` = ?,`del` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RevenueExpenditureCateEntity entity) {
        if (entity.name == null) {
          statement.bindNull(1);
        } else {
          statement.bindString(1, entity.name);
        }
        statement.bindLong(2, entity.parentId);
        final int _tmp = entity.revenue ? 1 : 0;
        statement.bindLong(3, _tmp);
        final int _tmp_1 = entity.constant ? 1 : 0;
        statement.bindLong(4, _tmp_1);
        final int _tmp_2 = entity.del ? 1 : 0;
        statement.bindLong(5, _tmp_2);
        statement.bindLong(6, entity.id);
        // Parameter 7 feeds the WHERE clause. An entity whose id matches no row changes nothing.
        statement.bindLong(7, entity.id);
      }
    };
    // Soft-deletes a category together with its sub-categories
    this.softDeleteByParentStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Reaches only one level: the row itself through id and its direct children through pId.
        // For example, deleting 5 flags 5 and its children 8 and 9, but not a row whose pId is 8.
        // The del = 0 guard leaves rows that are already flagged untouched.
        String query = "UPDATE RevenueExpenditureCate SET del = 1 WHERE (id = ? OR pId = ?) AND del = 0";
        return query;
      }
    };
    this.softDeleteStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Flags only the row with this id. Its children keep their current del value.
        String query = "UPDATE RevenueExpenditureCate SET del = 1 WHERE id = ?";
        return query;
      }
    };
  }

  @Override
  public long insert(RevenueExpenditureCateEntity entry) {
    // Each blocking write checks this guard first and then runs inside its own transaction.
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // Returns the rowid SQLite assigned. For an entity with id 0, this is the newly generated
      // id.
      final long _result = this.insertAdapter.insertAndReturnId(entry);
      // Marking success before returning lets endTransaction in the finally block commit. If an
      // exception skips this line, the transaction rolls back instead.
      this.database.setTransactionSuccessful();
      return _result;
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void update(RevenueExpenditureCateEntity entry) {
    this.database.assertNotSuspendingTransaction();
    this.database.beginTransaction();
    try {
      // handle binds the entity and runs the UPDATE. Its count of changed rows is discarded.
      this.updateAdapter.handle(entry);
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public void deleteById(int id) {
    this.database.assertNotSuspendingTransaction();
    // Arguments are bound before the transaction begins. The statement goes back to the shared
    // pool only after endTransaction, in the finally block.
    final SupportSQLiteStatement _stmt = this.softDeleteStatement.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.softDeleteStatement.release(_stmt);
    }
  }

  @Override
  public void deleteWithChildren(int id) {
    this.database.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.softDeleteByParentStatement.acquire();
    int _argIndex = 1;
    // The same id is bound twice: once to match the row itself and once to match its children
    // through pId.
    _stmt.bindLong(_argIndex, id);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
      this.softDeleteByParentStatement.release(_stmt);
    }
  }

  @Override
  public void restoreByIds(List<Integer> ids) {
    this.database.assertNotSuspendingTransaction();
    // The SQL is built at runtime because the number of placeholders depends on the list. For
    // example, ids [3, 4] produce "id in (?,?)". The list must not be null, since size() is called
    // on it.
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The del = 1 condition makes restoring a row that is already active a no-op. Children come
    // back only if their own ids are in the list.
    _stringBuilder.append("UPDATE RevenueExpenditureCate SET del = 0 WHERE del = 1 AND id in (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // This statement is compiled for each call instead of being pooled, because its SQL text
    // varies with the list size.
    final SupportSQLiteStatement _stmt = this.database.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null element is bound as NULL. It never matches, because comparing with NULL in an IN
      // list is not true.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    this.database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.database.setTransactionSuccessful();
    } finally {
      this.database.endTransaction();
    }
  }

  @Override
  public List<RevenueExpenditureCateEntity> getByRevenue(boolean revenue) {
    // Returns the active categories of one kind: revenue when true, expenditure when false.
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE revenue = ? AND del = 0";
    // Takes a query object from Room's pool, sized for one argument. It is returned to the pool in
    // the finally block, after the cursor closes.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = revenue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Columns are looked up by name once, before the loop, so the row mapping does not depend on
      // the column order of SELECT *. A missing column throws here.
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      // The list is presized to the cursor's row count. No matching rows gives an empty list,
      // never null.
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        // A NULL name is kept as null instead of being read as a string.
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRevenue);
        // Any nonzero stored value reads as true, mirroring the 0/1 written by the adapters.
        _item.revenue = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.del = _tmp_3 != 0;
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
  public List<RevenueExpenditureCateEntity> getByRevenueParentAndDel(int parentId, boolean revenue,
      Boolean del) {
    // A null del matches rows whatever their flag. Otherwise only rows with that flag match. For
    // example, del = null binds NULL twice and "? IS NULL" is true for every row, while del = true
    // binds 1 twice and keeps only deleted rows.
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE revenue = ? AND pId = ? AND (? IS NULL OR del = ?)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    final int _tmp = revenue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    int _argIndex_1 = 2;
    _statement.bindLong(_argIndex_1, parentId);
    int _argIndex_2 = 3;
    final Integer _tmp_1;
    // The nullable Boolean becomes 1, 0 or null. It is bound to both placeholders 3 and 4 so that
    // the two halves of the OR test the same value.
    if (del == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = del ? 1 : 0;
    }
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex_2);
    } else {
      _statement.bindLong(_argIndex_2, _tmp_1);
    }
    int _argIndex_3 = 4;
    final Integer _tmp_2;
    if (del == null) {
      _tmp_2 = null;
    } else {
      _tmp_2 = del ? 1 : 0;
    }
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex_3);
    } else {
      _statement.bindLong(_argIndex_3, _tmp_2);
    }
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfRevenue);
        _item.revenue = _tmp_3 != 0;
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_4 != 0;
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.del = _tmp_5 != 0;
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
  public LiveData<List<RevenueExpenditureCateEntity>> getActiveLiveData() {
    // Emits every active category of both kinds and re-emits whenever the RevenueExpenditureCate
    // table is invalidated by a write.
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The query object outlives this method because call() reruns it on each invalidation. For
    // that reason it is released in finalize rather than after a single read. The false argument
    // means the query does not run inside a transaction.
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditureCate"}, false, new Callable<List<RevenueExpenditureCateEntity>>() {
      @Override
      public List<RevenueExpenditureCateEntity> call() throws Exception {
        // Only the cursor is closed per run. The query object stays bound and is reused on the
        // next run.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
          final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
          final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
          final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final RevenueExpenditureCateEntity _item;
            _item = new RevenueExpenditureCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.name = null;
            } else {
              _item.name = _cursor.getString(_cursorIndexOfName);
            }
            _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRevenue);
            _item.revenue = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfConstant);
            _item.constant = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
            _item.del = _tmp_2 != 0;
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

  @Override
  public List<RevenueExpenditureCateEntity> getByRevenueAndParent(int parentId, boolean revenue) {
    // Same as getByRevenue but limited to one parent id. Passing -1 matches rows that kept the
    // column's default pId.
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE revenue = ? AND pId = ? AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final int _tmp = revenue ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    int _argIndex_1 = 2;
    _statement.bindLong(_argIndex_1, parentId);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfRevenue);
        _item.revenue = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_2 != 0;
        final int _tmp_3;
        _tmp_3 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.del = _tmp_3 != 0;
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
  public List<RevenueExpenditureCateEntity> getConstants() {
    // There is no del filter, so soft-deleted constant categories are returned as well.
    final String _sql = "SELECT * FROM RevenueExpenditureCate WHERE constant = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    this.database.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<RevenueExpenditureCateEntity> _result = new ArrayList<RevenueExpenditureCateEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final RevenueExpenditureCateEntity _item;
        _item = new RevenueExpenditureCateEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.name = null;
        } else {
          _item.name = _cursor.getString(_cursorIndexOfName);
        }
        _item.parentId = _cursor.getInt(_cursorIndexOfParentId);
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfRevenue);
        _item.revenue = _tmp != 0;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfConstant);
        _item.constant = _tmp_1 != 0;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfDeleted);
        _item.del = _tmp_2 != 0;
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * The entity holds only primitives and a String, so no type converters are needed.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

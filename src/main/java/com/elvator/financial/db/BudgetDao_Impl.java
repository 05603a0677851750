/*
 * Reads and writes budget rows through Room's SupportSQLite layer. The constructor prepares insert
 * and update adapters and two reusable single-table statements. Each write method checks that it
 * is off the main thread, then runs inside a transaction that ends in a finally block.
 * observeTotalBudget returns LiveData that reruns its query whenever the Budget table changes.
 * queryBudgetInfos walks its cursor twice: first it collects category ids, then fillCateMap loads
 * those categories in batches, and then it builds BudgetInfo rows that pair each budget with its
 * category or with null.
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

import com.elvator.financial.enums.BudgetType;

import androidx.sqlite.db.SupportSQLiteStatement;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class BudgetDao_Impl implements BudgetDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<BudgetEntity> __insertionAdapterOfBudgetEntity;

  private final EntityDeletionOrUpdateAdapter<BudgetEntity> __updateAdapterOfBudgetEntity;

  private final SharedSQLiteStatement __preparedStmtOfUpdateBudgetMoney;

  private final SharedSQLiteStatement __preparedStmtOfDeleteByCateId;

  public BudgetDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    // Binds six values in column order, and the last goes through nullif(?, 0). An entity whose id
    // is 0 therefore stores NULL and SQLite assigns a new rowid, while an entity with id 7 is
    // inserted as 7 and, through OR ABORT, fails if 7 already exists.
    this.__insertionAdapterOfBudgetEntity = new EntityInsertionAdapter<BudgetEntity>(__db) {
      @Override
      public String createQuery() {
        return "INSERT OR ABORT INTO `budget` (`dateStart`,`dateEnd`,`money`,`cateId`,`type`,`id`) VALUES (?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final BudgetEntity entity) {
        final Long _tmp;
        _tmp = DateConverters.dateToLong(entity.getDateStart());
        // When the converter yields null, the column gets SQL NULL rather than a number; the same
        // holds for dateEnd below.
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverters.dateToLong(entity.getDateEnd());
        if (_tmp_1 == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp_1);
        }
        statement.bindDouble(3, entity.getMoney());
        statement.bindLong(4, entity.getCateId());
        // The enum is stored as an int, and queryBudgetInfos selects rows by this int with type =
        // 0.
        statement.bindLong(5, DateConverters.budgetTypeToInt(entity.getType()));
        statement.bindLong(6, entity.getId());
      }
    };
    // Matches the row by id. The id is bound twice, at 6 for the SET and at 7 for the WHERE, so
    // the key is rewritten to the same value and every other column is overwritten from the
    // entity.
    this.__updateAdapterOfBudgetEntity = new EntityDeletionOrUpdateAdapter<BudgetEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `budget` SET `dateStart` = ?,`dateEnd` = ?,`money` = ?,`cateId` = ?,`type` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement statement, final BudgetEntity entity) {
        final Long _tmp;
        _tmp = DateConverters.dateToLong(entity.getDateStart());
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = DateConverters.dateToLong(entity.getDateEnd());
        if (_tmp_1 == null) {
          statement.bindNull(2);
        } else {
          statement.bindLong(2, _tmp_1);
        }
        statement.bindDouble(3, entity.getMoney());
        statement.bindLong(4, entity.getCateId());
        statement.bindLong(5, DateConverters.budgetTypeToInt(entity.getType()));
        statement.bindLong(6, entity.getId());
        statement.bindLong(7, entity.getId());
      }
    };
    // Changes money on every budget row with the given cateId, whatever its type or dates.
    this.__preparedStmtOfUpdateBudgetMoney = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Budget SET money = ? WHERE cateId = ?";
        return _query;
      }
    };
    // Removes every budget row with the given cateId, including the cateId -1 rows that
    // observeTotalBudget reads.
    this.__preparedStmtOfDeleteByCateId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM Budget WHERE cateId = ?";
        return _query;
      }
    };
  }

  @Override
  public long insert(final BudgetEntity entity) {
    // Room throws here when called on the main thread, unless the database was built to allow
    // main-thread queries.
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Returns the new row id; when the entity's id was 0, this is the key SQLite picked.
      final long _result = __insertionAdapterOfBudgetEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void update(final BudgetEntity entity) {
    __db.assertNotMainThread();
    __db.beginTransaction();
    try {
      // Writes nothing and raises no error when no row has the entity's id.
      __updateAdapterOfBudgetEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int updateBudgetMoney(final int cateId, final float money) {
    __db.assertNotMainThread();
    // The shared statement is reused across calls, so it is released in the finally block, after
    // the transaction ends, even when the update throws.
    final SupportSQLiteStatement _stmt = __preparedStmtOfUpdateBudgetMoney.acquire();
    int _argIndex = 1;
    // Parameters bind by position in the SQL, money first and cateId second; the float widens to
    // double for binding.
    _stmt.bindDouble(_argIndex, money);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, cateId);
    __db.beginTransaction();
    try {
      // Returns the count of changed rows, which is 0 when no budget has this cateId.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      __preparedStmtOfUpdateBudgetMoney.release(_stmt);
    }
  }

  @Override
  public void deleteByCateId(final int cateId) {
    __db.assertNotMainThread();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByCateId.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, cateId);
    __db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByCateId.release(_stmt);
    }
  }

  @Override
  public LiveData<Float> observeTotalBudget() {
    // Only the first matching row counts: with several cateId -1 rows the rest are ignored, and
    // with none the LiveData holds null.
    final String _sql = "SELECT money FROM Budget WHERE cateId = -1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Any change to the Budget table reruns call(), and the false flag means each rerun happens
    // outside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Budget"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst()) {
            // A NULL money also yields null instead of 0.
            if (_cursor.isNull(0)) {
              _result = null;
            } else {
              _result = _cursor.getFloat(0);
            }
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      // Every rerun reuses the acquired query, so it is released only when the callable itself is
      // collected.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public List<BudgetInfo> queryBudgetInfos() {
    final String _sql = "SELECT * FROM Budget WHERE type = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotMainThread();
    // The transaction keeps the budget read and the category lookup in fillCateMap on the same
    // database state.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDateStart = CursorUtil.getColumnIndexOrThrow(_cursor, "dateStart");
        final int _cursorIndexOfDateEnd = CursorUtil.getColumnIndexOrThrow(_cursor, "dateEnd");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfBudgetType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfBudgetId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        // Keys are the distinct category ids seen; values start as null, and fillCateMap fills in
        // the ones it finds.
        final HashMap<Long, RevenueExpenditureCateEntity> _collectionRevenueExpenditureCateEntity = new HashMap<Long, RevenueExpenditureCateEntity>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionRevenueExpenditureCateEntity.put(_tmpKey, null);
          }
        }
        // Rewinds to before the first row; without this, the second loop would find the cursor
        // already exhausted and return an empty list.
        _cursor.moveToPosition(-1);
        fillCateMap(_collectionRevenueExpenditureCateEntity);
        final List<BudgetInfo> _result = new ArrayList<BudgetInfo>(_cursor.getCount());
        while(_cursor.moveToNext()) {
          final BudgetInfo _item;
          final BudgetEntity _tmpBudgetEntity;
          // The entity is null only when all six columns are NULL; a row with some NULLs still
          // builds an entity.
          if (_cursor.isNull(_cursorIndexOfDateStart) && _cursor.isNull(_cursorIndexOfDateEnd) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfBudgetType) && _cursor.isNull(_cursorIndexOfBudgetId)) {
            _tmpBudgetEntity = null;
          } else {
            _tmpBudgetEntity = new BudgetEntity();
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDateStart)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDateStart);
            }
            final Date _tmpDateStart;
            _tmpDateStart = DateConverters.longToDate(_tmp);
            _tmpBudgetEntity.dateStart = _tmpDateStart;
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDateEnd)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDateEnd);
            }
            final Date _tmpDateEnd;
            _tmpDateEnd = DateConverters.longToDate(_tmp_1);
            _tmpBudgetEntity.dateEnd = _tmpDateEnd;
            final float _tmpMoney;
            _tmpMoney = _cursor.getFloat(_cursorIndexOfMoney);
            _tmpBudgetEntity.money = _tmpMoney;
            final int _tmpCateId;
            _tmpCateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpBudgetEntity.cateId = _tmpCateId;
            final BudgetType _tmpBudgetType;
            _tmpBudgetType = DateConverters.intToBudgetType(_cursor.getInt(_cursorIndexOfBudgetType));
            _tmpBudgetEntity.type = _tmpBudgetType;
            final int _tmpBudgetId;
            _tmpBudgetId = _cursor.getInt(_cursorIndexOfBudgetId);
            _tmpBudgetEntity.id = _tmpBudgetId;
          }
          final RevenueExpenditureCateEntity _tmpRevenueExpenditureCateEntity;
          // Ids that fillCateMap found no row for stay mapped to null, so the BudgetInfo then
          // carries a null category.
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfCateId);
            _tmpRevenueExpenditureCateEntity = _collectionRevenueExpenditureCateEntity.get(_tmpKey_1);
          } else {
            _tmpRevenueExpenditureCateEntity = null;
          }
          _item = new BudgetInfo();
          _item.budgetEntity = _tmpBudgetEntity;
          _item.revenueExpenditureCateEntity = _tmpRevenueExpenditureCateEntity;
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // The query object goes back to the pool after the cursor closes and before the
        // transaction ends.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Replaces each key's null value in place with the category whose id matches, and leaves keys
   * with no match mapped to null. An empty map returns at once without a query.
   */
  private void fillCateMap(
      final HashMap<Long, RevenueExpenditureCateEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Too many keys for one query: fetch in batches of 999
    if (_map.size() > 999) {
      // With 2500 keys, this makes three recursive calls of 999, 999 and 502 keys, each small
      // enough for the single-query path. Each filled batch is copied back into the caller's map.
      HashMap<Long, RevenueExpenditureCateEntity> _tmpInnerMap = new HashMap<Long, RevenueExpenditureCateEntity>(999);
      int _tmpIndex = 0;
      for (Long _mapKey : __mapKeySet) {
        _tmpInnerMap.put(_mapKey, null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          fillCateMap(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, RevenueExpenditureCateEntity>(999);
          _tmpIndex = 0;
        }
      }
      // Handles the final partial batch; it is skipped when the key count is an exact multiple of
      // 999.
      if (_tmpIndex > 0) {
        fillCateMap(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT `name`,`pId`,`revenue`,`constant`,`del`,`id` FROM `RevenueExpenditureCate` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Adds one comma-separated ? per key, so 3 keys give (?,?,?) and the bind loop below fills
    // them in key-set order.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      // A null key binds NULL, which an IN list never matches.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // With no id column there is nothing to match on, so every value stays null.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDeleted = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (_cursor.isNull(_itemKeyIndex)) {
          continue;
        }
        final long _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Rows whose id was not requested are ignored, and a repeated id simply overwrites the
        // same entry.
        if (_map.containsKey(_tmpKey)) {
          final RevenueExpenditureCateEntity _item_1;
          _item_1 = new RevenueExpenditureCateEntity();
          final String _tmpName;
          if (_cursor.isNull(_cursorIndexOfName)) {
            _tmpName = null;
          } else {
            _tmpName = _cursor.getString(_cursorIndexOfName);
          }
          _item_1.name = _tmpName;
          final int _tmpParentId;
          _tmpParentId = _cursor.getInt(_cursorIndexOfParentId);
          _item_1.parentId = _tmpParentId;
          final boolean _tmpRevenue;
          // Booleans are stored as ints, and any nonzero value reads as true; the same holds for
          // constant and del.
          _tmpRevenue = _cursor.getInt(_cursorIndexOfRevenue) != 0;
          _item_1.revenue = _tmpRevenue;
          final boolean _tmpConstant;
          _tmpConstant = _cursor.getInt(_cursorIndexOfConstant) != 0;
          _item_1.constant = _tmpConstant;
          final boolean _tmpDeleted;
          _tmpDeleted = _cursor.getInt(_cursorIndexOfDeleted) != 0;
          _item_1.del = _tmpDeleted;
          final int _tmpId;
          _tmpId = _cursor.getInt(_cursorIndexOfId);
          _item_1.id = _tmpId;
          _map.put(_tmpKey, _item_1);
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Lists no converter classes; the DateConverters methods above are called directly as static
   * methods.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

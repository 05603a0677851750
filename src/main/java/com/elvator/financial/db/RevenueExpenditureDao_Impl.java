/*
 * Reads and writes money entries in the RevenueExpenditure table through the given Room database:
 * inserts, updates, soft deletes that set del to 1, hard deletes, signed sums, grouped summaries
 * and detail lists. Blocking methods run their statement on the calling thread, while LiveData
 * methods bind their arguments once and re-run the query whenever the invalidation tracker reports
 * a write to the tables they name. Detail lists load the entries, then fetch the related category,
 * target and account rows by id through the _fillMap helpers and pair them up. Every entry read
 * except queryFiltered keeps only del = 0 rows, and every sum drops refund = 1 rows.
 */
package com.elvator.financial.db;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.elvator.financial.enums.StatementType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

public final class RevenueExpenditureDao_Impl implements RevenueExpenditureDao {
  /**
   * Shared by every method. Statements, pooled queries and transactions all go through it, and the
   * LiveData methods also use its invalidation tracker.
   */
  private final RoomDatabase database;

  /**
   * Writes one entity per call with INSERT OR ABORT. Its bind order must match the column list in
   * its createQuery.
   */
  private final EntityInsertionAdapter<RevenueExpenditureEntity> insertionAdapter;

  /**
   * Rewrites every column of the row whose id equals the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<RevenueExpenditureEntity> updateAdapter;

  /**
   * Soft delete of one row by id. It has no del = 0 guard, so it sets del to 1 whether or not the
   * row was already marked.
   */
  private final SharedSQLiteStatement deleteByIdStatement;

  /**
   * Soft delete of the live rows of one category. Rows already marked are not touched again.
   */
  private final SharedSQLiteStatement deleteByCateIdStatement;

  /**
   * Soft delete of the live rows whose category has the given parent, found through a subquery on
   * RevenueExpenditureCate.
   */
  private final SharedSQLiteStatement deleteByCateParentStatement;

  /**
   * Soft delete of the live rows booked on one account.
   */
  private final SharedSQLiteStatement deleteByAccountIdStatement;

  /**
   * Soft delete of the live rows that point at one target.
   */
  private final SharedSQLiteStatement deleteByTargetIdStatement;

  /**
   * Unlike the other shared statements, this one removes rows for good with DELETE, including rows
   * already marked del = 1.
   */
  private final SharedSQLiteStatement deleteByBorrowIdStatement;

  /**
   * Builds the adapters and shared statements once per DAO. Each SharedSQLiteStatement compiles
   * its SQL only when it is first acquired, then hands the same compiled statement back whenever
   * it is not in use.
   */
  public RevenueExpenditureDao_Impl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<RevenueExpenditureEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound id of 0 into NULL, so an entity whose id is still 0 is inserted
        // without an explicit id, while any other id is written as given. OR ABORT makes a
        // constraint conflict throw instead of replacing an existing row.
        return "INSERT OR ABORT INTO `RevenueExpenditure` (`date`,`cateId`,`borrowId`,`type`,`targetId`,`accountId`,`money`,`remark`,`refund`,`del`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      // Positions 1 to 11 follow the column order in the INSERT. Nullable values (date, type,
      // remark) bind NULL when the converter or field gives null, and booleans are stored as 1 or
      // 0.
      @Override
      public void bind(SupportSQLiteStatement statement, RevenueExpenditureEntity entity) {
        // The date goes through DateConverters to a long, and the range filters below compare
        // these stored longs. A null date is stored as NULL, which never matches a date range,
        // because NULL >= ? is not true.
        final Long _tmp = DateConverters.dateToLong(entity.date);
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _tmp);
        }
        statement.bindLong(2, entity.cateId);
        statement.bindLong(3, entity.borrowId);
        // The StatementType is stored as the integer DateConverters gives for it. The type = 1 and
        // type = 7 filters in the queries below compare against that integer.
        final Integer _tmp_1 = DateConverters.statementTypeToInteger(entity.type);
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        statement.bindLong(5, entity.targetId);
        statement.bindLong(6, entity.accountId);
        // money is stored signed. The sums below treat positive values as revenue and negative
        // values as expenditure, so a value of 0 counts as neither.
        statement.bindDouble(7, entity.money);
        if (entity.remark == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.remark);
        }
        // Stored as 1 or 0 because every query tests refund = 0 and del = 0.
        final int _tmp_2 = entity.refund ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        final int _tmp_3 = entity.del ? 1 : 0;
        statement.bindLong(10, _tmp_3);
        statement.bindLong(11, entity.id);
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<RevenueExpenditureEntity>(__db) {
      @Override
      public String createQuery() {
        // The id appears twice: once in SET, bound at position 11, and once in WHERE, bound at
        // position 12. If no row has that id, nothing changes and no error is raised.
        return "UPDATE OR ABORT `RevenueExpenditure` SET `date` = ?,`cateId` = ?,`borrowId` = ?,`type` = ?,`targetId` = ?,`accountId` = ?,`money` = ?,`remark` = ?,`refund` = ?,`del` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, RevenueExpenditureEntity entity) {
        final Long _tmp = DateConverters.dateToLong(entity.date);
        if (_tmp == null) {
          statement.bindNull(1);
        } else {
          statement.bindLong(1, _tmp);
        }
        statement.bindLong(2, entity.cateId);
        statement.bindLong(3, entity.borrowId);
        final Integer _tmp_1 = DateConverters.statementTypeToInteger(entity.type);
        if (_tmp_1 == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, _tmp_1);
        }
        statement.bindLong(5, entity.targetId);
        statement.bindLong(6, entity.accountId);
        statement.bindDouble(7, entity.money);
        if (entity.remark == null) {
          statement.bindNull(8);
        } else {
          statement.bindString(8, entity.remark);
        }
        final int _tmp_2 = entity.refund ? 1 : 0;
        statement.bindLong(9, _tmp_2);
        final int _tmp_3 = entity.del ? 1 : 0;
        statement.bindLong(10, _tmp_3);
        statement.bindLong(11, entity.id);
        // The WHERE key. The entity's id both picks the row and is written back unchanged at
        // position 11.
        statement.bindLong(12, entity.id);
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Calling this on a row that is already deleted just writes del = 1 again.
        final String _query = "UPDATE RevenueExpenditure set del = 1 WHERE id = ?";
        return _query;
      }
    };
    this.deleteByCateIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE RevenueExpenditure set del = 1 WHERE cateId = ? AND del = 0";
        return _query;
      }
    };
    this.deleteByCateParentStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Only entries filed under a category whose pId equals the bound value are matched. The
        // parent id is compared against pId, never against cateId directly.
        final String _query = "UPDATE RevenueExpenditure set del = 1 WHERE cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?) AND del = 0";
        return _query;
      }
    };
    this.deleteByAccountIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE RevenueExpenditure set del = 1 WHERE accountId = ? AND del = 0";
        return _query;
      }
    };
    this.deleteByTargetIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE RevenueExpenditure set del = 1 WHERE targetId = ? AND del = 0";
        return _query;
      }
    };
    this.deleteByBorrowIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Physical delete. The removed rows cannot come back through queryFiltered with del =
        // true.
        final String _query = "DELETE FROM RevenueExpenditure WHERE borrowId = ?";
        return _query;
      }
    };
  }

  /**
   * Runs the insert in its own transaction. If the insert throws, setTransactionSuccessful is
   * skipped and endTransaction rolls it back. The result is the row id of the new row.
   */
  @Override
  public long insert(final RevenueExpenditureEntity entity) {
    // Room rejects this call on the main thread unless the database was built to allow main-thread
    // queries. The other blocking methods start with the same check.
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      long _result = insertionAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Uses the same transaction pattern as insert. The count of changed rows returned by handle is
   * not passed on, so an id with no row leaves the table as it was without any signal.
   */
  @Override
  public void update(final RevenueExpenditureEntity entity) {
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      updateAdapter.handle(entity);
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Acquires, binds, runs in a transaction, then releases. The bind happens before the transaction
   * starts, which only touches the statement object and not the database.
   */
  @Override
  public void markDeletedById(final int id) {
    database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteByIdStatement.acquire();
    _stmt.bindLong(1, id);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      // Runs in the finally block, after endTransaction. If the statement were not released, it
      // would stay marked as in use, and each later acquire would compile a new statement instead
      // of reusing it.
      deleteByIdStatement.release(_stmt);
    }
  }

  /**
   * Bulk soft delete of one category's live entries, using the same acquire, transaction and
   * release steps as markDeletedById.
   */
  @Override
  public void markDeletedByCateId(final int cateId) {
    database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteByCateIdStatement.acquire();
    _stmt.bindLong(1, cateId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByCateIdStatement.release(_stmt);
    }
  }

  /**
   * parentCateId is matched against pId in RevenueExpenditureCate through the subquery. Entries in
   * the child categories are marked, in one statement and one transaction.
   */
  @Override
  public void markDeletedByParentCate(final int parentCateId) {
    database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteByCateParentStatement.acquire();
    _stmt.bindLong(1, parentCateId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByCateParentStatement.release(_stmt);
    }
  }

  /**
   * Marks every live entry of the account. Zero matching rows is not an error.
   */
  @Override
  public void markDeletedByAccountId(final int accountId) {
    database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteByAccountIdStatement.acquire();
    _stmt.bindLong(1, accountId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByAccountIdStatement.release(_stmt);
    }
  }

  /**
   * Marks every live entry that points at the target.
   */
  @Override
  public void markDeletedByTargetId(final int targetId) {
    database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteByTargetIdStatement.acquire();
    _stmt.bindLong(1, targetId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByTargetIdStatement.release(_stmt);
    }
  }

  /**
   * Hard delete. executeUpdateDelete removes all rows with this borrowId, soft-deleted ones
   * included, and zero matches is not an error.
   */
  @Override
  public void deleteByBorrowId(final int borrowId) {
    database.assertNotMainThread();
    final SupportSQLiteStatement _stmt = deleteByBorrowIdStatement.acquire();
    _stmt.bindLong(1, borrowId);
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
      deleteByBorrowIdStatement.release(_stmt);
    }
  }

  /**
   * Returns the signed total of one account's live, non-refunded entries with startDate <= date <
   * endDate. Example: entries of +200 at 1000 and -50 at 1500, with start 1000 and end 2000, give
   * 150. An entry at exactly 2000 would be left out.
   */
  @Override
  public float sumByAccount(final int accountId, final long startDate, final long endDate) {
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    // acquire takes a pooled query object sized for three arguments, and release in the finally
    // block returns it to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    database.assertNotMainThread();
    // No transaction is needed here, because a single SELECT already reads one consistent state.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final float _result;
      // An aggregate without GROUP BY yields one row, so moveToFirst succeeds even when nothing
      // matches. In that case sum is NULL and Android's cursor reads it as 0, so the caller gets 0
      // rather than an error.
      if (_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
      } else {
        _result = 0.0f;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Net sum of one account using two windows. Rows whose type is not 7 count in [startDate,
   * endDate). Rows of type 7 count in [rdateStart, rdateEnd).
   */
  @Override
  public float sumAccountBalance(final int accountId, final long startDate, final long endDate,
      final long rdateStart, final long rdateEnd) {
    // Both windows test the same date column and may overlap. Example: with startDate 0, endDate
    // 100, rdateStart 50 and rdateEnd 150, an entry of another type at 120 is left out, a type 7
    // entry at 120 counts, and a type 7 entry at 20 is left out. Entries with a NULL type match
    // neither branch, so they never count.
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE accountId = ? AND ((date >= ? AND date < ? AND type <> 7) OR (date >= ? AND date < ? AND type = 7)) AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    _argIndex = 4;
    _statement.bindLong(_argIndex, rdateStart);
    _argIndex = 5;
    _statement.bindLong(_argIndex, rdateEnd);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final float _result;
      if (_cursor.moveToFirst()) {
        _result = _cursor.getFloat(0);
      } else {
        _result = 0.0f;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same SQL and binding as sumAccountBalance but emits through LiveData. The query runs
   * again each time RevenueExpenditure is invalidated, and when no entries match it emits null
   * instead of 0.
   */
  @Override
  public LiveData<Float> sumAccountBalanceLive(final int accountId, final long startDate,
      final long endDate, final long rdateStart, final long rdateEnd) {
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE accountId = ? AND ((date >= ? AND date < ? AND type <> 7) OR (date >= ? AND date < ? AND type = 7)) AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    _argIndex = 4;
    _statement.bindLong(_argIndex, rdateStart);
    _argIndex = 5;
    _statement.bindLong(_argIndex, rdateEnd);
    // The table list tells the invalidation tracker which writes re-run the Callable. false means
    // the Callable runs on the query executor without a wrapping transaction, so this method does
    // no main-thread check itself.
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditure"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Float _result;
          // isNull separates an empty match from a real zero. SUM over no rows is NULL and becomes
          // a null value, while entries that add up to 0 give 0.
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getFloat(0);
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The bound statement is reused on every re-run, so it cannot be released after one query.
        // It goes back to the pool only when the Callable is garbage-collected.
        _statement.release();
      }
    });
  }

  /**
   * money < 0 keeps only outgoing entries, so any non-null result is negative. Example: -30 and
   * -20 in range give -50, and entries with money 0 fall into neither this sum nor the revenue
   * sum.
   */
  @Override
  public LiveData<Float> sumExpenditureByAccountLive(final int accountId, final long startDate,
      final long endDate) {
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditure"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        // Runs on each invalidation of RevenueExpenditure with the arguments bound when the
        // LiveData was created. A different account or range needs a new call.
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getFloat(0);
          } else {
            _result = null;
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

  /**
   * Mirror of the expenditure sum with money > 0, so any non-null result is positive. No match
   * gives null.
   */
  @Override
  public LiveData<Float> sumRevenueByAccountLive(final int accountId, final long startDate,
      final long endDate) {
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditure"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getFloat(0);
          } else {
            _result = null;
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

  /**
   * Same as sumExpenditureByAccountLive across all accounts. Only the two dates are bound, so the
   * two ? markers are filled in order.
   */
  @Override
  public LiveData<Float> sumExpenditureLive(final long startDate, final long endDate) {
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money < 0 AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditure"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getFloat(0);
          } else {
            _result = null;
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

  /**
   * All accounts, money > 0 only, over startDate <= date < endDate.
   */
  @Override
  public LiveData<Float> sumRevenueLive(final long startDate, final long endDate) {
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE money > 0 AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditure"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getFloat(0);
          } else {
            _result = null;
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

  /**
   * Filters by stored type 1 instead of by sign, so it adds positive and negative entries of that
   * type alike. Example: -80 and +10 of type 1 in range give -70.
   */
  @Override
  public LiveData<Float> sumBudgetExpenditureLive(final long startDate, final long endDate) {
    final String _sql = "SELECT sum(money) FROM RevenueExpenditure WHERE type = 1 AND date >= ? AND date < ? AND refund = 0 AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditure"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst() && !_cursor.isNull(0)) {
            _result = _cursor.getFloat(0);
          } else {
            _result = null;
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

  /**
   * Returns the account's live, non-refunded, negative entries in the date range, each paired with
   * its category, target and account. The work is done in two cursor passes inside one
   * transaction, so the related rows loaded between the passes come from the same database state
   * as the entries.
   */
  @Override
  public List<RevenueExpenditureInfo> listExpendituresByAccount(final int accountId,
      final long startDate, final long endDate, final int sort) {
    // The ORDER BY uses sort twice. Sort 0 makes the first key date and the second key NULL, so
    // the newest entry comes first. Sort 1 makes the first key NULL for every row and the second
    // key date, so the oldest comes first. Any other value leaves both keys NULL, and the order is
    // whatever SQLite returns.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE money < 0 AND accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    _argIndex = 4;
    // sort is bound at both 4 and 5 because each positional ? needs its own binding.
    _statement.bindLong(_argIndex, sort);
    _argIndex = 5;
    _statement.bindLong(_argIndex, sort);
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      // The cursor is read twice, so its position is reset between the passes.
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "borrowId");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfRefund = CursorUtil.getColumnIndexOrThrow(_cursor, "refund");
        final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        // The maps start with null values and act as sets of wanted ids until the _fillMap calls
        // replace the values with loaded rows.
        final HashMap<Long, RevenueExpenditureCateEntity> _collectionCate = new HashMap<>();
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<>();
        // First pass: gathers each distinct category, target and account id. Duplicate ids
        // collapse in the map, so an id used by many entries is looked up only once.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionCate.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey_1, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_2, null);
          }
        }
        // Rewinds to before the first row, so the second moveToNext loop starts again at row 0.
        _cursor.moveToPosition(-1);
        // Runs three batched IN queries, one per related table. Ids with no matching row keep a
        // null value.
        _fillMapRevenueExpenditureCateEntity(_collectionCate);
        _fillMapTargetEntity(_collectionTarget);
        _fillMapAccountEntity(_collectionAccount);
        // getCount sizes the list to the number of entries, so it does not need to grow.
        final List<RevenueExpenditureInfo> _result = new ArrayList<RevenueExpenditureInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final RevenueExpenditureEntity _tmpRevenueExpenditure;
          // The entity is left null only when all eleven columns are NULL. Otherwise it is built,
          // and getInt reads any NULL numeric column as 0.
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfBorrowId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfRefund) && _cursor.isNull(_cursorIndexOfDel) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpRevenueExpenditure = new RevenueExpenditureEntity();
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
            }
            // DateConverters turns the stored long back into the entity's date type, and a NULL
            // column passes null through.
            _tmpRevenueExpenditure.date = DateConverters.longToDate(_tmp_3);
            _tmpRevenueExpenditure.cateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpRevenueExpenditure.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpRevenueExpenditure.type = DateConverters.intToStatementType(_tmp_4);
            _tmpRevenueExpenditure.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpRevenueExpenditure.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpRevenueExpenditure.money = _cursor.getFloat(_cursorIndexOfMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpRevenueExpenditure.remark = null;
            } else {
              _tmpRevenueExpenditure.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfRefund);
            // Any non-zero stored value counts as true.
            _tmpRevenueExpenditure.refund = _tmp_5 != 0;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfDel);
            _tmpRevenueExpenditure.del = _tmp_6 != 0;
            _tmpRevenueExpenditure.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpRevenueExpenditure = null;
          }
          final RevenueExpenditureCateEntity _tmpCate;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfCateId);
            // A category id with no row in RevenueExpenditureCate gives null here. An item can
            // therefore hold a null category even when its entry has a cateId.
            _tmpCate = _collectionCate.get(_tmpKey_3);
          } else {
            _tmpCate = null;
          }
          final TargetEntity _tmpTarget;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTarget = _collectionTarget.get(_tmpKey_4);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_5);
          } else {
            _tmpAccount = null;
          }
          // One Info object is made per entry, in cursor order, so the list keeps the ORDER BY
          // order.
          final RevenueExpenditureInfo _item = new RevenueExpenditureInfo();
          _item.revenueExpenditureEntity = _tmpRevenueExpenditure;
          _item.revenueExpenditureCateEntity = _tmpCate;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        // The transaction is marked successful only after every row is built. An exception along
        // the way ends the transaction without success and returns no list.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        // The cursor is closed and the query returned to the pool before endTransaction runs in
        // the outer finally.
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Uses the same two-pass build as listExpendituresByAccount, with money > 0 instead of money <
   * 0. The result holds only incoming, non-refunded, live entries.
   */
  @Override
  public List<RevenueExpenditureInfo> listRevenuesByAccount(final int accountId,
      final long startDate, final long endDate, final int sort) {
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE money > 0 AND accountId = ? AND date >= ? AND date < ? AND refund = 0 AND del = 0  order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 5;
    _statement.bindLong(_argIndex, sort);
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "borrowId");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfRefund = CursorUtil.getColumnIndexOrThrow(_cursor, "refund");
        final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, RevenueExpenditureCateEntity> _collectionCate = new HashMap<>();
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<>();
        // The first pass only collects ids. No Info object is built until the related rows are in
        // the maps.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionCate.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey_1, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_2, null);
          }
        }
        // Without this rewind the cursor would stay after the last row, the second loop would add
        // nothing, and the list would come back empty.
        _cursor.moveToPosition(-1);
        _fillMapRevenueExpenditureCateEntity(_collectionCate);
        _fillMapTargetEntity(_collectionTarget);
        _fillMapAccountEntity(_collectionAccount);
        final List<RevenueExpenditureInfo> _result = new ArrayList<RevenueExpenditureInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final RevenueExpenditureEntity _tmpRevenueExpenditure;
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfBorrowId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfRefund) && _cursor.isNull(_cursorIndexOfDel) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpRevenueExpenditure = new RevenueExpenditureEntity();
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpRevenueExpenditure.date = DateConverters.longToDate(_tmp_3);
            _tmpRevenueExpenditure.cateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpRevenueExpenditure.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpRevenueExpenditure.type = DateConverters.intToStatementType(_tmp_4);
            _tmpRevenueExpenditure.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpRevenueExpenditure.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpRevenueExpenditure.money = _cursor.getFloat(_cursorIndexOfMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpRevenueExpenditure.remark = null;
            } else {
              _tmpRevenueExpenditure.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfRefund);
            _tmpRevenueExpenditure.refund = _tmp_5 != 0;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfDel);
            _tmpRevenueExpenditure.del = _tmp_6 != 0;
            _tmpRevenueExpenditure.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpRevenueExpenditure = null;
          }
          final RevenueExpenditureCateEntity _tmpCate;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfCateId);
            // If the entry's category was hard-deleted, the lookup misses and the item keeps a
            // null category.
            _tmpCate = _collectionCate.get(_tmpKey_3);
          } else {
            _tmpCate = null;
          }
          final TargetEntity _tmpTarget;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTarget = _collectionTarget.get(_tmpKey_4);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_5);
          } else {
            _tmpAccount = null;
          }
          final RevenueExpenditureInfo _item = new RevenueExpenditureInfo();
          _item.revenueExpenditureEntity = _tmpRevenueExpenditure;
          _item.revenueExpenditureCateEntity = _tmpCate;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        // For a read, success only means the transaction ends normally. Nothing is written here.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Covers all accounts and both signs. Unlike the per-account expenditure and revenue lists it
   * has no refund filter, so refunded entries appear here even though every sum leaves them out.
   */
  @Override
  public List<RevenueExpenditureInfo> listByDateRange(final long startDate, final long endDate,
      final int sort) {
    // The date range is half-open, startDate <= date < endDate. Sort 0 gives newest first and sort
    // 1 oldest first, as in the per-account lists.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE date >= ? AND date < ? AND del = 0 order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sort);
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "borrowId");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfRefund = CursorUtil.getColumnIndexOrThrow(_cursor, "refund");
        final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, RevenueExpenditureCateEntity> _collectionCate = new HashMap<>();
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<>();
        // Collects related ids for every entry in the range. For a wide range the maps can pass
        // 999 keys, and then the _fillMap helpers split the lookup into chunks.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionCate.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey_1, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_2, null);
          }
        }
        _cursor.moveToPosition(-1);
        _fillMapRevenueExpenditureCateEntity(_collectionCate);
        _fillMapTargetEntity(_collectionTarget);
        _fillMapAccountEntity(_collectionAccount);
        final List<RevenueExpenditureInfo> _result = new ArrayList<RevenueExpenditureInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final RevenueExpenditureEntity _tmpRevenueExpenditure;
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfBorrowId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfRefund) && _cursor.isNull(_cursorIndexOfDel) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpRevenueExpenditure = new RevenueExpenditureEntity();
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpRevenueExpenditure.date = DateConverters.longToDate(_tmp_3);
            _tmpRevenueExpenditure.cateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpRevenueExpenditure.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpRevenueExpenditure.type = DateConverters.intToStatementType(_tmp_4);
            _tmpRevenueExpenditure.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpRevenueExpenditure.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpRevenueExpenditure.money = _cursor.getFloat(_cursorIndexOfMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpRevenueExpenditure.remark = null;
            } else {
              _tmpRevenueExpenditure.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfRefund);
            _tmpRevenueExpenditure.refund = _tmp_5 != 0;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfDel);
            _tmpRevenueExpenditure.del = _tmp_6 != 0;
            _tmpRevenueExpenditure.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpRevenueExpenditure = null;
          }
          final RevenueExpenditureCateEntity _tmpCate;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfCateId);
            _tmpCate = _collectionCate.get(_tmpKey_3);
          } else {
            _tmpCate = null;
          }
          final TargetEntity _tmpTarget;
          // A NULL targetId column skips the lookup, so the target is null, while the entity's
          // targetId field was still set to 0 by getInt above.
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTarget = _collectionTarget.get(_tmpKey_4);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_5);
          } else {
            _tmpAccount = null;
          }
          final RevenueExpenditureInfo _item = new RevenueExpenditureInfo();
          _item.revenueExpenditureEntity = _tmpRevenueExpenditure;
          _item.revenueExpenditureCateEntity = _tmpCate;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * LiveData form of listByDateRange. It watches RevenueExpenditureCate, Target and Account as
   * well as RevenueExpenditure, so renaming a category or an account also re-runs the query and
   * refreshes the paired rows.
   */
  @Override
  public LiveData<List<RevenueExpenditureInfo>> listByDateRangeLive(final long startDate,
      final long endDate, final int sort) {
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE date >= ? AND date < ? AND del = 0 order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sort);
    // true makes the tracker run the Callable on the transaction executor, and the Callable also
    // opens its own transaction, so each run reads the entries and the three related tables from
    // one state.
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditureCate","Target","Account","RevenueExpenditure"}, true, new Callable<List<RevenueExpenditureInfo>>() {
      @Override
      public List<RevenueExpenditureInfo> call() throws Exception {
        // Each invalidation starts a fresh transaction and a full rebuild of the list, with maps
        // that are not kept between runs.
        database.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(database, _statement, true, null);
          try {
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
            final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "borrowId");
            final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
            final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
            final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
            final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
            final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
            final int _cursorIndexOfRefund = CursorUtil.getColumnIndexOrThrow(_cursor, "refund");
            final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            final HashMap<Long, RevenueExpenditureCateEntity> _collectionCate = new HashMap<>();
            final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<>();
            final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfCateId)) {
                final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
                _collectionCate.put(_tmpKey, null);
              }
              if (!_cursor.isNull(_cursorIndexOfTargetId)) {
                final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
                _collectionTarget.put(_tmpKey_1, null);
              }
              if (!_cursor.isNull(_cursorIndexOfAccountId)) {
                final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfAccountId);
                _collectionAccount.put(_tmpKey_2, null);
              }
            }
            _cursor.moveToPosition(-1);
            _fillMapRevenueExpenditureCateEntity(_collectionCate);
            _fillMapTargetEntity(_collectionTarget);
            _fillMapAccountEntity(_collectionAccount);
            final List<RevenueExpenditureInfo> _result = new ArrayList<RevenueExpenditureInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final RevenueExpenditureEntity _tmpRevenueExpenditure;
              if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfBorrowId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfRefund) && _cursor.isNull(_cursorIndexOfDel) && _cursor.isNull(_cursorIndexOfId))) {
                _tmpRevenueExpenditure = new RevenueExpenditureEntity();
                final Long _tmp_3;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                  _tmp_3 = null;
                } else {
                  _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
                }
                _tmpRevenueExpenditure.date = DateConverters.longToDate(_tmp_3);
                _tmpRevenueExpenditure.cateId = _cursor.getInt(_cursorIndexOfCateId);
                _tmpRevenueExpenditure.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
                final Integer _tmp_4;
                if (_cursor.isNull(_cursorIndexOfType)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getInt(_cursorIndexOfType);
                }
                _tmpRevenueExpenditure.type = DateConverters.intToStatementType(_tmp_4);
                _tmpRevenueExpenditure.targetId = _cursor.getInt(_cursorIndexOfTargetId);
                _tmpRevenueExpenditure.accountId = _cursor.getInt(_cursorIndexOfAccountId);
                _tmpRevenueExpenditure.money = _cursor.getFloat(_cursorIndexOfMoney);
                if (_cursor.isNull(_cursorIndexOfRemark)) {
                  _tmpRevenueExpenditure.remark = null;
                } else {
                  _tmpRevenueExpenditure.remark = _cursor.getString(_cursorIndexOfRemark);
                }
                final int _tmp_5;
                _tmp_5 = _cursor.getInt(_cursorIndexOfRefund);
                _tmpRevenueExpenditure.refund = _tmp_5 != 0;
                final int _tmp_6;
                _tmp_6 = _cursor.getInt(_cursorIndexOfDel);
                _tmpRevenueExpenditure.del = _tmp_6 != 0;
                _tmpRevenueExpenditure.id = _cursor.getInt(_cursorIndexOfId);
              } else {
                _tmpRevenueExpenditure = null;
              }
              final RevenueExpenditureCateEntity _tmpCate;
              if (!_cursor.isNull(_cursorIndexOfCateId)) {
                final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfCateId);
                _tmpCate = _collectionCate.get(_tmpKey_3);
              } else {
                _tmpCate = null;
              }
              final TargetEntity _tmpTarget;
              if (!_cursor.isNull(_cursorIndexOfTargetId)) {
                final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfTargetId);
                _tmpTarget = _collectionTarget.get(_tmpKey_4);
              } else {
                _tmpTarget = null;
              }
              final AccountEntity _tmpAccount;
              if (!_cursor.isNull(_cursorIndexOfAccountId)) {
                final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfAccountId);
                _tmpAccount = _collectionAccount.get(_tmpKey_5);
              } else {
                _tmpAccount = null;
              }
              final RevenueExpenditureInfo _item = new RevenueExpenditureInfo();
              _item.revenueExpenditureEntity = _tmpRevenueExpenditure;
              _item.revenueExpenditureCateEntity = _tmpCate;
              _item.targetEntity = _tmpTarget;
              _item.accountEntity = _tmpAccount;
              _result.add(_item);
            }
            database.setTransactionSuccessful();
            return _result;
          } finally {
            // Only the cursor is closed here. The statement must stay bound for the next re-run
            // and is released in finalize.
            _cursor.close();
          }
        } finally {
          database.endTransaction();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Returns one account's live entries in the date range, both signs and refunded ones included,
   * paired with their related rows. The account map holds a single key, so every item shares the
   * one account entity loaded for it.
   */
  @Override
  public List<RevenueExpenditureInfo> listByAccountAndDate(final int accountId,
      final long startDate, final long endDate, final int sort) {
    // The same half-open date range and two-key sort as the other lists. Sort 0 gives descending
    // date and sort 1 ascending.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE accountId = ? AND date >= ? AND date < ? AND del = 0 order by  case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 5);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 3;
    _statement.bindLong(_argIndex, endDate);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 5;
    _statement.bindLong(_argIndex, sort);
    database.assertNotMainThread();
    database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "borrowId");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfRefund = CursorUtil.getColumnIndexOrThrow(_cursor, "refund");
        final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, RevenueExpenditureCateEntity> _collectionCate = new HashMap<>();
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionCate.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey_1, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_2, null);
          }
        }
        // Resets the cursor for the building pass after the three id maps are complete.
        _cursor.moveToPosition(-1);
        _fillMapRevenueExpenditureCateEntity(_collectionCate);
        _fillMapTargetEntity(_collectionTarget);
        _fillMapAccountEntity(_collectionAccount);
        final List<RevenueExpenditureInfo> _result = new ArrayList<RevenueExpenditureInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final RevenueExpenditureEntity _tmpRevenueExpenditure;
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfBorrowId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfRefund) && _cursor.isNull(_cursorIndexOfDel) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpRevenueExpenditure = new RevenueExpenditureEntity();
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpRevenueExpenditure.date = DateConverters.longToDate(_tmp_3);
            _tmpRevenueExpenditure.cateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpRevenueExpenditure.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpRevenueExpenditure.type = DateConverters.intToStatementType(_tmp_4);
            _tmpRevenueExpenditure.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpRevenueExpenditure.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpRevenueExpenditure.money = _cursor.getFloat(_cursorIndexOfMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpRevenueExpenditure.remark = null;
            } else {
              _tmpRevenueExpenditure.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfRefund);
            _tmpRevenueExpenditure.refund = _tmp_5 != 0;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfDel);
            _tmpRevenueExpenditure.del = _tmp_6 != 0;
            _tmpRevenueExpenditure.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpRevenueExpenditure = null;
          }
          final RevenueExpenditureCateEntity _tmpCate;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfCateId);
            // Items whose entries share a cateId hold the very same category object taken from the
            // map.
            _tmpCate = _collectionCate.get(_tmpKey_3);
          } else {
            _tmpCate = null;
          }
          final TargetEntity _tmpTarget;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTarget = _collectionTarget.get(_tmpKey_4);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_5);
          } else {
            _tmpAccount = null;
          }
          final RevenueExpenditureInfo _item = new RevenueExpenditureInfo();
          _item.revenueExpenditureEntity = _tmpRevenueExpenditure;
          _item.revenueExpenditureCateEntity = _tmpCate;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        // Success is marked before the cursor closes in the inner finally and the transaction ends
        // in the outer one.
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns one row per month label with three sums: revenue adds only positive money, expenditure
   * only negative money, and budgetExpenditure every type 1 entry of either sign. Groups are
   * sorted by label and paged with LIMIT and OFFSET, which count months, not entries.
   */
  @Override
  public List<CountMonthMoneyEntity> listMonthlySummaries(final int offset, final int size,
      final int sort) {
    // date is in milliseconds, so date / 1000 gives epoch seconds. Adding 28800 seconds moves each
    // timestamp eight hours forward before strftime formats it as 'unixepoch', so an entry at
    // 17:00 UTC on a month's last day is counted in the next month. Labels are a zero-padded year
    // and month with 年 and 月 after them, so string order matches time order.
    final String _sql = "SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, sum(case when type = 1 then money else 0 end) as budgetExpenditure, strftime('%Y年%m月', date / 1000 + 28800, 'unixepoch') as month FROM RevenueExpenditure WHERE refund = 0 AND del = 0 GROUP BY month order by case when ? = 0 then month end DESC, case when ? = 1 then month end ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // sort drives both CASE keys on the label. Sort 0 gives the newest month first and sort 1 the
    // oldest first.
    _statement.bindLong(_argIndex, sort);
    _argIndex = 2;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 3;
    // size is bound before offset because LIMIT comes before OFFSET in the SQL. A negative size
    // means no upper bound in SQLite, so -1 with offset 0 returns every month.
    _statement.bindLong(_argIndex, size);
    _argIndex = 4;
    _statement.bindLong(_argIndex, offset);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfExpenditure = CursorUtil.getColumnIndexOrThrow(_cursor, "expenditure");
      final int _cursorIndexOfBudgetExpenditure = CursorUtil.getColumnIndexOrThrow(_cursor, "budgetExpenditure");
      final int _cursorIndexOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "month");
      final List<CountMonthMoneyEntity> _result = new ArrayList<CountMonthMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountMonthMoneyEntity _item;
        _item = new CountMonthMoneyEntity();
        // Each sum has an else 0 branch, so it is never NULL within a group. A month with no
        // positive entries reads 0 revenue.
        _item.revenue = _cursor.getFloat(_cursorIndexOfRevenue);
        _item.expenditure = _cursor.getFloat(_cursorIndexOfExpenditure);
        _item.budgetExpenditure = _cursor.getFloat(_cursorIndexOfBudgetExpenditure);
        if (_cursor.isNull(_cursorIndexOfMonth)) {
          _item.month = null;
        } else {
          _item.month = _cursor.getString(_cursorIndexOfMonth);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns revenue and expenditure per date label, where the caller's dateFormat decides the
   * bucket. A format with day fields groups by day, and one with only year and month fields groups
   * by month. Every filter argument may be null to switch that filter off.
   */
  @Override
  public List<CountDateMoneyEntity> listDailySummaries(final String dateFormat, final Long startDate,
      final Long endDate, final Float min, final Float max, final Integer accountId,
      final Integer targetId, final StatementType type, final Integer cateId,
      final Integer cateParentId, final int sort) {
    // Each optional filter uses '? IS NULL OR condition', so its guard value and its compared
    // values are bound separately. The amount filter is guarded by max alone: with max null it is
    // off whatever min is, and with max set, min must be set too, because money >= NULL is never
    // true. The date filter works the same way, with endDate as its guard and startDate as the
    // other bound.
    final String _sql = "SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, strftime(?, date / 1000 + 28800, 'unixepoch') as day FROM RevenueExpenditure WHERE refund = 0 AND del = 0 AND (? IS NULL OR (money >= ? AND money <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR accountId = ?) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR type = ?) AND (? IS NULL OR cateId = ?) AND (? IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?))  GROUP BY day order by case when ? = 0 then day end DESC, case when ? = 1 then day end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 19);
    int _argIndex = 1;
    // A null format makes strftime return NULL, so all matching entries fall into one group whose
    // dateStr is null.
    if (dateFormat == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, dateFormat);
    }
    // Bind positions follow the ? markers in order: 2 is the amount guard (max), 3 and 4 are the
    // bounds, 5 is the date guard (endDate), and 6 and 7 are its bounds. Example: min -100 and max
    // 0 keep entries with -100 <= money <= 0.
    _argIndex = 2;
    if (max == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, max);
    }
    _argIndex = 3;
    if (min == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, min);
    }
    _argIndex = 4;
    if (max == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, max);
    }
    _argIndex = 5;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDate);
    }
    _argIndex = 6;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, startDate);
    }
    _argIndex = 7;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDate);
    }
    _argIndex = 8;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, accountId);
    }
    _argIndex = 9;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, accountId);
    }
    _argIndex = 10;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 11;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 12;
    // type is converted twice, once for the guard and once for the comparison. A null type, or one
    // the converter maps to null, switches the type filter off.
    final Integer _tmp;
    _tmp = DateConverters.statementTypeToInteger(type);
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 13;
    final Integer _tmp_1;
    _tmp_1 = DateConverters.statementTypeToInteger(type);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 14;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    _argIndex = 15;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    // cateParentId matches entries whose category has that pId, through the same subquery as
    // markDeletedByParentCate. It can be combined with cateId, and then both conditions must hold.
    _argIndex = 16;
    if (cateParentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateParentId);
    }
    _argIndex = 17;
    if (cateParentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateParentId);
    }
    _argIndex = 18;
    // sort at 18 and 19 orders the groups by label: 0 descending, 1 ascending.
    _statement.bindLong(_argIndex, sort);
    _argIndex = 19;
    _statement.bindLong(_argIndex, sort);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfExpenditure = CursorUtil.getColumnIndexOrThrow(_cursor, "expenditure");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final List<CountDateMoneyEntity> _result = new ArrayList<CountDateMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountDateMoneyEntity _item;
        _item = new CountDateMoneyEntity();
        // As in the monthly query, the CASE else 0 keeps each sum non-null, so expenditure is 0 or
        // negative and revenue is 0 or positive.
        _item.revenue = _cursor.getFloat(_cursorIndexOfRevenue);
        _item.expenditure = _cursor.getFloat(_cursorIndexOfExpenditure);
        if (_cursor.isNull(_cursorIndexOfDay)) {
          _item.dateStr = null;
        } else {
          _item.dateStr = _cursor.getString(_cursorIndexOfDay);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns per-day revenue and expenditure over all accounts, optionally from a start date on,
   * sorted and paged by day label. Days use the same eight-hour shift as listMonthlySummaries. The
   * label holds a zero-padded year, month and day followed by 年, 月 and 日, so string order is date
   * order.
   */
  @Override
  public List<CountDateMoneyEntity> listDateSummaries(final Long start, final int offset,
      final int size, final int sort) {
    final String _sql = "SELECT sum(case when money > 0 then money else 0 end) as revenue, sum(case when money < 0 then money else 0 end) as expenditure, strftime('%Y年%m月%d日', date / 1000 + 28800, 'unixepoch') as day FROM RevenueExpenditure WHERE refund = 0 AND del = 0 AND (? IS NULL OR date >= ?) GROUP BY day order by case when ? = 0 then day end DESC, case when ? = 1 then day end ASC LIMIT ? OFFSET ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 6);
    int _argIndex = 1;
    // start is bound twice, first as the null guard and then as the lower bound. A null start
    // lists every day.
    if (start == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, start);
    }
    _argIndex = 2;
    if (start == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, start);
    }
    _argIndex = 3;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sort);
    // size and offset count day groups. Example: size 10 with offset 20 gives the third page of
    // ten days.
    _argIndex = 5;
    _statement.bindLong(_argIndex, size);
    _argIndex = 6;
    _statement.bindLong(_argIndex, offset);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfExpenditure = CursorUtil.getColumnIndexOrThrow(_cursor, "expenditure");
      final int _cursorIndexOfDay = CursorUtil.getColumnIndexOrThrow(_cursor, "day");
      final List<CountDateMoneyEntity> _result = new ArrayList<CountDateMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountDateMoneyEntity _item;
        _item = new CountDateMoneyEntity();
        _item.revenue = _cursor.getFloat(_cursorIndexOfRevenue);
        _item.expenditure = _cursor.getFloat(_cursorIndexOfExpenditure);
        if (_cursor.isNull(_cursorIndexOfDay)) {
          _item.dateStr = null;
        } else {
          _item.dateStr = _cursor.getString(_cursorIndexOfDay);
        }
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Groups one account's live, non-refunded entries into statement months. An entry whose day of
   * the month is on or after statementDay belongs to the next month's statement, and earlier days
   * belong to the current month's. Each group carries the signed total.
   */
  @Override
  public LiveData<List<CreditStatementEntity>> getMonthlyStatements(final int accountId,
      final int statementDay, final int sort) {
    // Labels are the year digits followed by two month digits. With statementDay 15: day 10 of
    // month 05 in year Y gives Y then 05, day 20 of month 05 gives Y then 06, and day 20 of month
    // 12 gives Y+1 then 01, because December wraps to January of the next year. Days are read from
    // date / 1000 without the 28800-second shift the summary queries add, so they are UTC days.
    final String _sql = "SELECT (case when cast(strftime('%d', date / 1000, 'unixepoch') as int) >= ? then (case when cast(strftime('%m', date / 1000, 'unixepoch') as int) = 12 then printf('%d%02d', cast(strftime('%Y', date / 1000, 'unixepoch') as int) + 1, 1) else printf('%s%02d', strftime('%Y', date / 1000, 'unixepoch'), cast(strftime('%m', date / 1000, 'unixepoch') as int) + 1) end) else strftime('%Y%m', date / 1000, 'unixepoch') end) as month, SUM(money) as totalMoney FROM RevenueExpenditure WHERE accountId = ? AND refund = 0 AND del = 0 GROUP BY month order by case when ? = 0 then month end DESC, case when ? = 1 then month end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    // statementDay is bound first because its ? sits in the SELECT list, before accountId in
    // WHERE. A statementDay above 31 keeps every entry in its own month, and 1 or less moves every
    // entry to the next month.
    _statement.bindLong(_argIndex, statementDay);
    _argIndex = 2;
    _statement.bindLong(_argIndex, accountId);
    _argIndex = 3;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 4;
    _statement.bindLong(_argIndex, sort);
    // Re-runs on every change to RevenueExpenditure. Sorting by label is chronological because the
    // labels are fixed-width digit strings.
    return database.getInvalidationTracker().createLiveData(new String[] {"RevenueExpenditure"}, false, new Callable<List<CreditStatementEntity>>() {
      @Override
      public List<CreditStatementEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(database, _statement, false, null);
        try {
          final int _cursorIndexOfMonth = CursorUtil.getColumnIndexOrThrow(_cursor, "month");
          final int _cursorIndexOfTotalMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMoney");
          final List<CreditStatementEntity> _result = new ArrayList<CreditStatementEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final CreditStatementEntity _item;
            _item = new CreditStatementEntity();
            if (_cursor.isNull(_cursorIndexOfMonth)) {
              _item.month = null;
            } else {
              _item.month = _cursor.getString(_cursorIndexOfMonth);
            }
            // totalMoney is the signed sum, so a statement month with only spending is negative.
            _item.totalMoney = _cursor.getFloat(_cursorIndexOfTotalMoney);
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

  /**
   * Splits the target's live, non-refunded total by account, with one CountMoneyEntity per account
   * id that has such entries. Example: target entries of -20 and -30 on account 1 and +5 on
   * account 2 give (1, -50) and (2, 5).
   */
  @Override
  public List<CountMoneyEntity> countMoneyByTarget(final int targetId) {
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE targetId = ? AND refund = 0 AND del = 0 GROUP BY accountId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, targetId);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfTotalMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMoney");
      final List<CountMoneyEntity> _result = new ArrayList<CountMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountMoneyEntity _item;
        _item = new CountMoneyEntity();
        // An entry with a NULL accountId forms its own group, which getInt reads back here as
        // account 0.
        _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.totalMoney = _cursor.getFloat(_cursorIndexOfTotalMoney);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Uses the same split by account, over all entries whose category is a direct child of
   * cateParentId.
   */
  @Override
  public List<CountMoneyEntity> countMoneyByParentCate(final int cateParentId) {
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?) AND refund = 0 AND del = 0 GROUP BY accountId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cateParentId);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfTotalMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMoney");
      final List<CountMoneyEntity> _result = new ArrayList<CountMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountMoneyEntity _item;
        _item = new CountMoneyEntity();
        _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.totalMoney = _cursor.getFloat(_cursorIndexOfTotalMoney);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Splits one category id by account. Entries in its child categories are not included.
   */
  @Override
  public List<CountMoneyEntity> countMoneyByCate(final int cateId) {
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE cateId = ? AND refund = 0 AND del = 0 GROUP BY accountId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, cateId);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfTotalMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMoney");
      final List<CountMoneyEntity> _result = new ArrayList<CountMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountMoneyEntity _item;
        _item = new CountMoneyEntity();
        _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.totalMoney = _cursor.getFloat(_cursorIndexOfTotalMoney);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Splits one borrowId by account. deleteByBorrowId removes every row with that borrowId,
   * including refunded and soft-deleted rows that this sum leaves out.
   */
  @Override
  public List<CountMoneyEntity> countMoneyByBorrow(final int borrowId) {
    final String _sql = "SELECT accountId, sum(money) as totalMoney FROM RevenueExpenditure WHERE borrowId = ? AND refund = 0 AND del = 0 GROUP BY accountId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, borrowId);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
      final int _cursorIndexOfTotalMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "totalMoney");
      final List<CountMoneyEntity> _result = new ArrayList<CountMoneyEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final CountMoneyEntity _item;
        _item = new CountMoneyEntity();
        _item.accountId = _cursor.getInt(_cursorIndexOfAccountId);
        _item.totalMoney = _cursor.getFloat(_cursorIndexOfTotalMoney);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Hard-deletes the listed ids in one statement built with one ? per id. An empty array gives IN
   * (), which SQLite accepts and which matches no row. Ids with no row are ignored, and duplicate
   * ids are harmless.
   */
  @Override
  public void deleteByIds(final int[] ids) {
    database.assertNotMainThread();
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    _stringBuilder.append("DELETE FROM RevenueExpenditure WHERE id IN (");
    final int _inputSize = ids.length;
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Compiled fresh on each call because the placeholder count changes with the array length.
    final SupportSQLiteStatement _stmt = database.compileStatement(_sql);
    int _argIndex = 1;
    for (int _item : ids) {
      _stmt.bindLong(_argIndex, _item);
      _argIndex++;
    }
    database.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      database.setTransactionSuccessful();
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns a detail list with every filter optional, and can return soft-deleted rows: del true
   * returns only rows with del = 1, false only live rows. Refunded entries are not filtered out.
   * Rows are paired with their category, target and account in the same two passes as
   * listExpendituresByAccount.
   */
  @Override
  public List<RevenueExpenditureInfo> queryFiltered(final Long startDate, final Long endDate,
      final Float min, final Float max, final Integer accountId, final Integer targetId,
      final StatementType type, final Integer cateId, final Integer cateParentId, final boolean del,
      final int sort) {
    // Uses the same guard scheme as listDailySummaries, shifted by one position because del is
    // bound first. max guards the amount bounds and endDate guards the date bounds. Example:
    // startDate 1000, endDate 2000, everything else null, del false and sort 1 give every live
    // entry with 1000 <= date < 2000, oldest first.
    final String _sql = "SELECT * FROM RevenueExpenditure WHERE del = ? AND (? IS NULL OR (money >= ? AND money <= ?)) AND (? IS NULL OR (date >= ? AND date < ?)) AND (? IS NULL OR accountId = ?) AND (? IS NULL OR targetId = ?) AND (? IS NULL OR type = ?) AND (? IS NULL OR cateId = ?) AND (? IS NULL OR cateId IN (SELECT id FROM RevenueExpenditureCate WHERE pId = ?)) order by  case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 19);
    int _argIndex = 1;
    final int _tmp;
    // The boolean becomes 1 or 0 to match how the insertion adapter stores del.
    _tmp = del ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    if (max == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, max);
    }
    _argIndex = 3;
    if (min == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, min);
    }
    _argIndex = 4;
    if (max == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindDouble(_argIndex, max);
    }
    _argIndex = 5;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDate);
    }
    _argIndex = 6;
    if (startDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, startDate);
    }
    _argIndex = 7;
    if (endDate == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, endDate);
    }
    _argIndex = 8;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, accountId);
    }
    _argIndex = 9;
    if (accountId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, accountId);
    }
    _argIndex = 10;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 11;
    if (targetId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, targetId);
    }
    _argIndex = 12;
    final Integer _tmp_1;
    _tmp_1 = DateConverters.statementTypeToInteger(type);
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    _argIndex = 13;
    final Integer _tmp_2;
    _tmp_2 = DateConverters.statementTypeToInteger(type);
    if (_tmp_2 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_2);
    }
    _argIndex = 14;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    _argIndex = 15;
    if (cateId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateId);
    }
    _argIndex = 16;
    if (cateParentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateParentId);
    }
    _argIndex = 17;
    if (cateParentId == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, cateParentId);
    }
    _argIndex = 18;
    _statement.bindLong(_argIndex, sort);
    _argIndex = 19;
    _statement.bindLong(_argIndex, sort);
    database.assertNotMainThread();
    // The transaction spans the entries query and the three related-row queries.
    database.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(database, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
        final int _cursorIndexOfBorrowId = CursorUtil.getColumnIndexOrThrow(_cursor, "borrowId");
        final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfRefund = CursorUtil.getColumnIndexOrThrow(_cursor, "refund");
        final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, RevenueExpenditureCateEntity> _collectionCate = new HashMap<>();
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<>();
        // Soft-deleted entries returned with del true still collect their related ids, so their
        // category, target and account are attached like any other row's.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey = _cursor.getLong(_cursorIndexOfCateId);
            _collectionCate.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey_1, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_2, null);
          }
        }
        _cursor.moveToPosition(-1);
        _fillMapRevenueExpenditureCateEntity(_collectionCate);
        _fillMapTargetEntity(_collectionTarget);
        _fillMapAccountEntity(_collectionAccount);
        final List<RevenueExpenditureInfo> _result = new ArrayList<RevenueExpenditureInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final RevenueExpenditureEntity _tmpRevenueExpenditure;
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfCateId) && _cursor.isNull(_cursorIndexOfBorrowId) && _cursor.isNull(_cursorIndexOfType) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfRefund) && _cursor.isNull(_cursorIndexOfDel) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpRevenueExpenditure = new RevenueExpenditureEntity();
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpRevenueExpenditure.date = DateConverters.longToDate(_tmp_3);
            _tmpRevenueExpenditure.cateId = _cursor.getInt(_cursorIndexOfCateId);
            _tmpRevenueExpenditure.borrowId = _cursor.getInt(_cursorIndexOfBorrowId);
            final Integer _tmp_4;
            if (_cursor.isNull(_cursorIndexOfType)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getInt(_cursorIndexOfType);
            }
            _tmpRevenueExpenditure.type = DateConverters.intToStatementType(_tmp_4);
            _tmpRevenueExpenditure.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpRevenueExpenditure.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpRevenueExpenditure.money = _cursor.getFloat(_cursorIndexOfMoney);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpRevenueExpenditure.remark = null;
            } else {
              _tmpRevenueExpenditure.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_5;
            _tmp_5 = _cursor.getInt(_cursorIndexOfRefund);
            _tmpRevenueExpenditure.refund = _tmp_5 != 0;
            final int _tmp_6;
            _tmp_6 = _cursor.getInt(_cursorIndexOfDel);
            _tmpRevenueExpenditure.del = _tmp_6 != 0;
            _tmpRevenueExpenditure.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpRevenueExpenditure = null;
          }
          final RevenueExpenditureCateEntity _tmpCate;
          if (!_cursor.isNull(_cursorIndexOfCateId)) {
            final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfCateId);
            // A category that was itself soft-deleted is still loaded, because the related-row
            // query does not check its del column.
            _tmpCate = _collectionCate.get(_tmpKey_3);
          } else {
            _tmpCate = null;
          }
          final TargetEntity _tmpTarget;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTarget = _collectionTarget.get(_tmpKey_4);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_5);
          } else {
            _tmpAccount = null;
          }
          final RevenueExpenditureInfo _item = new RevenueExpenditureInfo();
          _item.revenueExpenditureEntity = _tmpRevenueExpenditure;
          _item.revenueExpenditureCateEntity = _tmpCate;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        database.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      database.endTransaction();
    }
  }

  /**
   * Returns spending per category in the date range, as one BudgetConsumed per cateId holding the
   * negative total of its live, non-refunded entries. Categories with no spending in the range
   * have no row, so a missing cateId means nothing was spent.
   */
  @Override
  public List<BudgetConsumed> sumConsumedByCate(final long startDate, final long endDate) {
    final String _sql = "SELECT cateId, sum(money) as consumed FROM RevenueExpenditure WHERE money < 0 AND date >= ? AND date < ? AND refund = 0 AND del = 0 GROUP BY cateId";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, startDate);
    _argIndex = 2;
    _statement.bindLong(_argIndex, endDate);
    database.assertNotMainThread();
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      final int _cursorIndexOfCateId = CursorUtil.getColumnIndexOrThrow(_cursor, "cateId");
      final int _cursorIndexOfConsumed = CursorUtil.getColumnIndexOrThrow(_cursor, "consumed");
      final List<BudgetConsumed> _result = new ArrayList<BudgetConsumed>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final BudgetConsumed _item;
        _item = new BudgetConsumed();
        // Entries with a NULL cateId form one group, which getInt reads as category 0.
        _item.cateId = _cursor.getInt(_cursorIndexOfCateId);
        _item.consumed = _cursor.getFloat(_cursorIndexOfConsumed);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Fills the values of parametersMap in place. Each key is a category id, and after the call it
   * maps to the loaded RevenueExpenditureCateEntity, or stays null when no row has that id. Only
   * values change, never the key set.
   */
  private void _fillMapRevenueExpenditureCateEntity(
      final HashMap<Long, RevenueExpenditureCateEntity> parametersMap) {
    final Set<Long> __mapKeySet = parametersMap.keySet();
    // With no keys there is no query; the SQL would otherwise end in an empty IN list.
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are loaded in chunks of 999 bound arguments.
    if (parametersMap.size() > 999) {
      // Example: 2100 keys are split into chunks of 999, 999 and 102. Each chunk is loaded by a
      // recursive call that takes the direct path, then copied back with putAll.
      final HashMap<Long, RevenueExpenditureCateEntity> __tmpMap = new HashMap<Long, RevenueExpenditureCateEntity>(999);
      int __tmpMapIndex = 0;
      for (Long __mapKey : __mapKeySet) {
        __tmpMap.put(__mapKey, null);
        __tmpMapIndex++;
        if (__tmpMapIndex == 999) {
          _fillMapRevenueExpenditureCateEntity(__tmpMap);
          // putAll only replaces values of keys parametersMap already has. That is not a
          // structural change, so the iteration over its key set can continue.
          parametersMap.putAll(__tmpMap);
          // The same temporary map is reused for the next chunk.
          __tmpMap.clear();
          __tmpMapIndex = 0;
        }
      }
      // Loads the last, partial chunk. This step is skipped when the key count is an exact
      // multiple of 999.
      if (__tmpMapIndex > 0) {
        _fillMapRevenueExpenditureCateEntity(__tmpMap);
        parametersMap.putAll(__tmpMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    // The listed columns feed RevenueExpenditureCateEntity's fields, and the reads below look each
    // column up by name.
    _stringBuilder.append("SELECT `name`,`pId`,`revenue`,`constant`,`del`,`id` FROM `RevenueExpenditureCate` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      // Keys in this file come from getLong and are never null. The NULL branch keeps the binding
      // correct for any key set.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      // The SELECT names id itself, so the column is found. If it were missing, every value would
      // stay null.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfCateParentId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfRevenue = CursorUtil.getColumnIndexOrThrow(_cursor, "revenue");
      final int _cursorIndexOfConstant = CursorUtil.getColumnIndexOrThrow(_cursor, "constant");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Skips any row whose id was not requested, so only keys already in the map receive an
          // entity.
          if (parametersMap.containsKey(_tmpKey)) {
            final RevenueExpenditureCateEntity _item_1;
            _item_1 = new RevenueExpenditureCateEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            // pId is stored into parentId, the column that markDeletedByParentCate and the
            // parent-category filters match against.
            _item_1.parentId = _cursor.getInt(_cursorIndexOfCateParentId);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfRevenue);
            _item_1.revenue = _tmp != 0;
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfConstant);
            _item_1.constant = _tmp_1 != 0;
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDel);
            _item_1.del = _tmp_2 != 0;
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            parametersMap.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Uses the same chunked, in-place fill as the category helper, for Target rows. There is no del
   * filter, so soft-deleted targets still attach to their entries.
   */
  private void _fillMapTargetEntity(final HashMap<Long, TargetEntity> parametersMap) {
    final Set<Long> __mapKeySet = parametersMap.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are loaded in chunks of 999 bound arguments.
    if (parametersMap.size() > 999) {
      // Chunks of 999 keys, each loaded by a recursive call and merged back without changing the
      // key set.
      final HashMap<Long, TargetEntity> __tmpMap = new HashMap<Long, TargetEntity>(999);
      int __tmpMapIndex = 0;
      for (Long __mapKey : __mapKeySet) {
        __tmpMap.put(__mapKey, null);
        __tmpMapIndex++;
        if (__tmpMapIndex == 999) {
          _fillMapTargetEntity(__tmpMap);
          parametersMap.putAll(__tmpMap);
          __tmpMap.clear();
          __tmpMapIndex = 0;
        }
      }
      if (__tmpMapIndex > 0) {
        _fillMapTargetEntity(__tmpMap);
        parametersMap.putAll(__tmpMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    // Loads only the four Target columns that TargetEntity is filled from below.
    _stringBuilder.append("SELECT `name`,`del`,`pId`,`id` FROM `Target` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (parametersMap.containsKey(_tmpKey)) {
            final TargetEntity _item_1;
            _item_1 = new TargetEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.name = null;
            } else {
              _item_1.name = _cursor.getString(_cursorIndexOfName);
            }
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfDel);
            _item_1.del = _tmp != 0;
            // pId goes into parentId, as in the category helper.
            _item_1.parentId = _cursor.getInt(_cursorIndexOfPId);
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            parametersMap.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Uses the same chunked fill for Account rows, again with no del filter, so an entry still shows
   * its account after that account is marked deleted.
   */
  private void _fillMapAccountEntity(final HashMap<Long, AccountEntity> parametersMap) {
    final Set<Long> __mapKeySet = parametersMap.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // Large key sets are loaded in chunks of 999 bound arguments.
    if (parametersMap.size() > 999) {
      // Works like the other helpers: 999 keys per recursive call, with results copied back by
      // putAll.
      final HashMap<Long, AccountEntity> __tmpMap = new HashMap<Long, AccountEntity>(999);
      int __tmpMapIndex = 0;
      for (Long __mapKey : __mapKeySet) {
        __tmpMap.put(__mapKey, null);
        __tmpMapIndex++;
        if (__tmpMapIndex == 999) {
          _fillMapAccountEntity(__tmpMap);
          parametersMap.putAll(__tmpMap);
          __tmpMap.clear();
          __tmpMapIndex = 0;
        }
      }
      if (__tmpMapIndex > 0) {
        _fillMapAccountEntity(__tmpMap);
        parametersMap.putAll(__tmpMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = androidx.room.util.StringUtil.newStringBuilder();
    // Some column names here are lower case (creditlimit, paymentdate, repaymentdate) while the
    // entity fields are camel case. The index lookups below use the column names.
    _stringBuilder.append("SELECT `name`,`money`,`creditlimit`,`assets`,`type`,`paymentdate`,`repaymentdate`,`remark`,`repaymentRemind`,`repaymentRemindId`,`del`,`id` FROM `Account` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    androidx.room.util.StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    final Cursor _cursor = DBUtil.query(database, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfCreditLimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditlimit");
      final int _cursorIndexOfAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "assets");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentdate");
      final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfRepaymentRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemind");
      final int _cursorIndexOfRepaymentRemindId = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemindId");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final long _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (parametersMap.containsKey(_tmpKey)) {
            final AccountEntity _item_1;
            _item_1 = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.accountName = null;
            } else {
              _item_1.accountName = _cursor.getString(_cursorIndexOfName);
            }
            _item_1.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item_1.creditLimit = _cursor.getFloat(_cursorIndexOfCreditLimit);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAssets);
            _item_1.assets = _tmp != 0;
            // type goes through DateConverters.intToAccountType. Unlike the entry's type, it is
            // read with getInt directly, so a NULL column is passed to the converter as 0.
            _item_1.accountType = DateConverters.intToAccountType(_cursor.getInt(_cursorIndexOfType));
            _item_1.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
            _item_1.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_1.remark = null;
            } else {
              _item_1.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
            _item_1.repaymentRemind = _tmp_2 != 0;
            // repaymentRemindId is a string that keeps NULL as null, while repaymentRemind itself
            // is a 1 or 0 flag.
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item_1.repaymentRemindId = null;
            } else {
              _item_1.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDel);
            _item_1.del = _tmp_3 != 0;
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            parametersMap.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Returns an empty list: this class needs no converter instance from the database, since it
   * calls DateConverters statically.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

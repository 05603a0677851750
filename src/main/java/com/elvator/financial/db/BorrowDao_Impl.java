/*
 * Reads and writes rows of the `borrow` table, each holding a date, an `in` flag, amounts, a rate,
 * repayment and close dates, a closed flag and links to one Target row and one Account row. The
 * constructor builds the statements once, and the write methods reuse them against the same
 * RoomDatabase. Every list query makes two passes over one cursor. The first pass collects
 * targetId and accountId keys into maps, and loadTargets and loadAccounts then fill those maps
 * with batched IN queries. The second pass turns each row into a BorrowInfo holding the entity and
 * its looked-up Target and Account. The LiveData methods bind their arguments once and rerun the
 * same query whenever the listed tables change.
 */
package com.elvator.financial.db;

import androidx.sqlite.db.SupportSQLiteStatement;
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

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Implements BorrowDao over the `borrow` table. Every write method has the same shape:
 * beginTransaction() before the work, setTransactionSuccessful() only once the work has returned
 * normally, and endTransaction() in finally on every path, so a thrown error skips
 * setTransactionSuccessful().
 */
public final class BorrowDao_Impl implements BorrowDao {
  /**
   * Shared by all methods: transactions, cursors, shared statements and LiveData invalidation all
   * go through this one database, so the nested load queries see the same connection as the list
   * query that calls them.
   */
  private final RoomDatabase __db;

  /**
   * Writes one BorrowEntity per call through insertAndReturnId(); the slot order of its bind()
   * must match the column list in its createQuery(), or values land in the wrong columns without
   * any error.
   */
  private final EntityInsertionAdapter<BorrowEntity> __insertionAdapterOfBorrowEntity;

  /**
   * Deletes by primary key only; bind() reads nothing but the entity's id.
   */
  private final EntityDeletionOrUpdateAdapter<BorrowEntity> __deletionAdapterOfBorrowEntity;

  /**
   * Rewrites every column of the row whose id matches; its bind() fills thirteen slots, twelve for
   * SET and one for WHERE.
   */
  private final EntityDeletionOrUpdateAdapter<BorrowEntity> __updateAdapterOfBorrowEntity;

  /**
   * One statement object reused across calls: each call takes it with acquire() and hands it back
   * with release(), and rebinds slot 1 every time.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByAccountId;

  /**
   * Same acquire, bind, release cycle as the accountId statement, keyed on targetId instead.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteByTargetId;

  /**
   * Only builds the adapters and shared statements and ties each to __db; no query runs here, so
   * constructing the DAO does not touch the table.
   */
  public BorrowDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfBorrowEntity = new EntityInsertionAdapter<BorrowEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict fail this statement with an error instead of
        // replacing the row. nullif(?, 0) turns an id of 0 into NULL, so an entity whose id was
        // never set does not insert a literal 0; any nonzero id, for example 42, is written as
        // given.
        return "INSERT OR ABORT INTO `borrow` (`date`,`in`,`targetId`,`accountId`,`money`,`repayment`,`remark`,`close`,`rate`,`repaymentdate`,`closedate`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BorrowEntity value) {
        // dateToLong can return null, which is bound as SQL NULL. For that reason the Long is
        // checked before bindLong is called, since unboxing a null would throw.
        final Long _tmp = DateConverters.dateToLong(value.date);
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        // borrowedIn is bound as 1 or 0; reads treat any nonzero value as true.
        final int _tmp_1 = value.borrowedIn ? 1 : 0;
        stmt.bindLong(2, _tmp_1);
        stmt.bindLong(3, value.targetId);
        stmt.bindLong(4, value.accountId);
        // Both amounts are bound as doubles, but the readers below fetch them with getFloat. A
        // value therefore keeps only float precision after one write and read.
        stmt.bindDouble(5, value.money);
        stmt.bindDouble(6, value.repaymentMoney);
        // A null remark is stored as SQL NULL, and the readers turn NULL back into a null remark,
        // so the absence survives the round trip.
        if (value.remark == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.remark);
        }
        // Stored as 1 or 0, the same encoding that the close = 0 filter in the two sum queries
        // relies on.
        final int _tmp_2 = value.close ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        stmt.bindDouble(9, value.rate);
        final Long _tmp_3 = DateConverters.dateToLong(value.repaymentDate);
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        final Long _tmp_4 = DateConverters.dateToLong(value.closeDate);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        // With nullif in the SQL, an id of 0 reaches the table as NULL.
        stmt.bindLong(12, value.id);
      }
    };
    this.__deletionAdapterOfBorrowEntity = new EntityDeletionOrUpdateAdapter<BorrowEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `borrow` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BorrowEntity value) {
        // Since the rest of the entity is ignored, an entity whose other fields are out of date
        // still deletes the stored row that has the same id.
        stmt.bindLong(1, value.id);
      }
    };
    this.__updateAdapterOfBorrowEntity = new EntityDeletionOrUpdateAdapter<BorrowEntity>(__db) {
      @Override
      public String createQuery() {
        // OR ABORT fails the statement on a constraint conflict. The row is found by the WHERE id,
        // and `id` also appears in SET, so the key is rewritten along with the other columns.
        return "UPDATE OR ABORT `borrow` SET `date` = ?,`in` = ?,`targetId` = ?,`accountId` = ?,`money` = ?,`repayment` = ?,`remark` = ?,`close` = ?,`rate` = ?,`repaymentdate` = ?,`closedate` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, BorrowEntity value) {
        final Long _tmp = DateConverters.dateToLong(value.date);
        if (_tmp == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindLong(1, _tmp);
        }
        final int _tmp_1 = value.borrowedIn ? 1 : 0;
        stmt.bindLong(2, _tmp_1);
        stmt.bindLong(3, value.targetId);
        stmt.bindLong(4, value.accountId);
        stmt.bindDouble(5, value.money);
        stmt.bindDouble(6, value.repaymentMoney);
        if (value.remark == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.remark);
        }
        final int _tmp_2 = value.close ? 1 : 0;
        stmt.bindLong(8, _tmp_2);
        stmt.bindDouble(9, value.rate);
        final Long _tmp_3 = DateConverters.dateToLong(value.repaymentDate);
        if (_tmp_3 == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindLong(10, _tmp_3);
        }
        final Long _tmp_4 = DateConverters.dateToLong(value.closeDate);
        if (_tmp_4 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindLong(11, _tmp_4);
        }
        // Slot 12 (SET id) and slot 13 (WHERE id) both get value.id. The row is therefore
        // rewritten in place, and its key ends up with the value it already had.
        stmt.bindLong(12, value.id);
        stmt.bindLong(13, value.id);
      }
    };
    this.__preparedStmtOfDeleteByAccountId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row whose accountId matches, not just one. `Borrow` and the adapters'
        // `borrow` refer to one table, because SQLite table names ignore case.
        final String _query = "DELETE FROM Borrow WHERE accountId = ?";
        return _query;
      }
    };
    this.__preparedStmtOfDeleteByTargetId = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // Removes every row linked to this target. As with the accountId statement, `Borrow` and
        // `borrow` are the same table.
        final String _query = "DELETE FROM Borrow WHERE targetId = ?";
        return _query;
      }
    };
  }

  /**
   * Returns the rowid reported by insertAndReturnId(). assertNotSuspendingTransaction() stops this
   * blocking call from running inside a suspending transaction on the same database.
   */
  @Override
  public long insert(final BorrowEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // setTransactionSuccessful() is reached only if insertAndReturnId() returns normally. On an
      // exception, endTransaction() still runs and the result is not returned.
      final long _result = __insertionAdapterOfBorrowEntity.insertAndReturnId(entity);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * handle() reports how many rows it deleted, but that count is dropped here. An entity whose id
   * matches no row therefore returns normally and changes nothing.
   */
  @Override
  public void delete(final BorrowEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __deletionAdapterOfBorrowEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * An entity whose id matches no row updates nothing and raises no error. A uniqueness conflict
   * on the new values makes OR ABORT throw, and the transaction is then not marked successful.
   */
  @Override
  public void update(final BorrowEntity entity) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      __updateAdapterOfBorrowEntity.handle(entity);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public void deleteByAccountId(final int accountId) {
    __db.assertNotSuspendingTransaction();
    // The shared statement is bound before beginTransaction(), and it is handed back with release()
    // only after endTransaction() in finally, so it is returned even when the delete throws. Slot 1
    // is rebound on each call, so an earlier accountId never carries over.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByAccountId.acquire();
    _stmt.bindLong(1, accountId);
    __db.beginTransaction();
    try {
      // The count of removed rows is discarded, so zero matches and many matches look the same to
      // the caller.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByAccountId.release(_stmt);
    }
  }

  @Override
  public void deleteByTargetId(final int targetId) {
    __db.assertNotSuspendingTransaction();
    // Same ordering as deleteByAccountId: bind first, run between beginTransaction() and
    // setTransactionSuccessful(), then endTransaction() followed by release() in finally.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteByTargetId.acquire();
    _stmt.bindLong(1, targetId);
    __db.beginTransaction();
    try {
      // Every row whose targetId equals the argument is removed in this one statement.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      __preparedStmtOfDeleteByTargetId.release(_stmt);
    }
  }

  /**
   * The three arguments are bound once, here. Every refresh of the returned LiveData reruns the
   * query with these same values, so a different in or orderType needs a new call. For orderType
   * 0, the first CASE yields date and the second yields NULL for every row, giving newest first.
   * For 1, the order is reversed. Any other value makes both CASE terms NULL, and the order is
   * then left to SQLite.
   */
  @Override
  public LiveData<List<BorrowInfo>> observeBorrowInfos(final boolean in, final int orderType) {
    final String _sql = "SELECT * FROM Borrow WHERE `in` = ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Slot 1 is compared with `in` as 1 or 0. Slots 2 and 3 both get orderType because the ORDER
    // BY reads that value twice.
    final int _tmp = in ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, orderType);
    _argIndex = 3;
    _statement.bindLong(_argIndex, orderType);
    // The list is rebuilt when Target or Account changes as well as Borrow, because each item
    // carries copies of those rows. The true flag runs the callable inside a transaction, so the
    // list query and both load queries read one consistent state.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Target","Account","Borrow"}, true, new Callable<List<BorrowInfo>>() {
      @Override
      public List<BorrowInfo> call() throws Exception {
        __db.beginTransaction();
        try {
          // The cursor is opened after beginTransaction(), so a write from another connection
          // cannot fall between this query and the load queries below.
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // Each column position is looked up once by name, so the loops below index by number.
            // A column missing from SELECT * makes this throw before any row is read.
            final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
            final int _cursorIndexOfIn = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
            final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
            final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
            final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
            final int _cursorIndexOfRepayment = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
            final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
            final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
            final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
            final int _cursorIndexOfRepaymentdate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
            final int _cursorIndexOfClosedate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // The maps start with every referenced key mapped to null. Duplicate keys collapse, so
            // rows with targetIds 3, 3 and 7 leave the keys {3, 7}, and each target is fetched
            // once.
            final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<Long, TargetEntity>();
            final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<Long, AccountEntity>();
            while (_cursor.moveToNext()) {
              if (!_cursor.isNull(_cursorIndexOfTargetId)) {
                final Long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
                _collectionTarget.put(_tmpKey, null);
              }
              if (!_cursor.isNull(_cursorIndexOfAccountId)) {
                final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
                _collectionAccount.put(_tmpKey_1, null);
              }
            }
            // The key-collection pass left the cursor after the last row. Rewinding to -1 lets the
            // next moveToNext() land on the first row again.
            _cursor.moveToPosition(-1);
            // Must run after the first pass and before the second: the second pass only reads
            // these maps, so any key filled later would be missed.
            loadTargets(_collectionTarget);
            loadAccounts(_collectionAccount);
            final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final BorrowEntity _tmpBorrowEntity;
              // borrowEntity is left null only when all twelve columns are NULL. If even one is
              // set, an entity is built, and the numeric and flag columns are read with getInt or
              // getFloat without a null check.
              if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIn) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepayment) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose) && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentdate) && _cursor.isNull(_cursorIndexOfClosedate) && _cursor.isNull(_cursorIndexOfId))) {
                _tmpBorrowEntity = new BorrowEntity();
                final Long _tmp_1;
                if (_cursor.isNull(_cursorIndexOfDate)) {
                  _tmp_1 = null;
                } else {
                  _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
                }
                _tmpBorrowEntity.date = DateConverters.longToDate(_tmp_1);
                final int _tmp_2;
                _tmp_2 = _cursor.getInt(_cursorIndexOfIn);
                // Any nonzero stored value counts as true; a stored 2, for example, reads as true.
                _tmpBorrowEntity.borrowedIn = _tmp_2 != 0;
                _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
                _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
                _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
                _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepayment);
                if (_cursor.isNull(_cursorIndexOfRemark)) {
                  _tmpBorrowEntity.remark = null;
                } else {
                  _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
                }
                final int _tmp_3;
                _tmp_3 = _cursor.getInt(_cursorIndexOfClose);
                _tmpBorrowEntity.close = _tmp_3 != 0;
                _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
                final Long _tmp_4;
                if (_cursor.isNull(_cursorIndexOfRepaymentdate)) {
                  _tmp_4 = null;
                } else {
                  _tmp_4 = _cursor.getLong(_cursorIndexOfRepaymentdate);
                }
                _tmpBorrowEntity.repaymentDate = DateConverters.longToDate(_tmp_4);
                final Long _tmp_5;
                if (_cursor.isNull(_cursorIndexOfClosedate)) {
                  _tmp_5 = null;
                } else {
                  _tmp_5 = _cursor.getLong(_cursorIndexOfClosedate);
                }
                _tmpBorrowEntity.closeDate = DateConverters.longToDate(_tmp_5);
                _tmpBorrowEntity.id = _cursor.getInt(_cursorIndexOfId);
              } else {
                _tmpBorrowEntity = null;
              }
              final TargetEntity _tmpTarget;
              // A targetId that no Target row has keeps its null map value, so that item's
              // targetEntity is null while its borrowEntity is still filled in.
              if (!_cursor.isNull(_cursorIndexOfTargetId)) {
                final Long _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
                _tmpTarget = _collectionTarget.get(_tmpKey_2);
              } else {
                _tmpTarget = null;
              }
              final AccountEntity _tmpAccount;
              if (!_cursor.isNull(_cursorIndexOfAccountId)) {
                final Long _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
                _tmpAccount = _collectionAccount.get(_tmpKey_3);
              } else {
                _tmpAccount = null;
              }
              final BorrowInfo _item;
              _item = new BorrowInfo();
              _item.borrowEntity = _tmpBorrowEntity;
              _item.targetEntity = _tmpTarget;
              _item.accountEntity = _tmpAccount;
              _result.add(_item);
            }
            // Reached only when every row mapped without throwing. The read transaction is then
            // marked successful before the cursor is closed in the finally block below.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // The LiveData reruns this same statement on every invalidation, so release() is left until
      // the callable itself is collected rather than called after each run.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * The one-shot form of observeBorrowInfos, with the same SQL, bindings and mapping. It runs on
   * the calling thread and does not follow later changes to Borrow, Target or Account.
   */
  @Override
  public List<BorrowInfo> queryBorrowInfos(final boolean in, final int orderType) {
    final String _sql = "SELECT * FROM Borrow WHERE `in` = ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // Slot 1 is compared with `in`; slots 2 and 3 repeat orderType for the two CASE terms, so 0
    // gives newest first and 1 gives oldest first.
    final int _tmp = in ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    _argIndex = 2;
    _statement.bindLong(_argIndex, orderType);
    _argIndex = 3;
    _statement.bindLong(_argIndex, orderType);
    __db.assertNotSuspendingTransaction();
    // The transaction spans the list query and both load calls, so the Target and Account rows
    // attached to each item match the Borrow rows read in the same call.
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfIn = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRepayment = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
        final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
        final int _cursorIndexOfRepaymentdate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
        final int _cursorIndexOfClosedate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<Long, TargetEntity>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<Long, AccountEntity>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final Long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_1, null);
          }
        }
        // Rewinds after the key pass so the building loop below starts again at the first row.
        _cursor.moveToPosition(-1);
        loadTargets(_collectionTarget);
        loadAccounts(_collectionAccount);
        // Sized to the row count, because each row adds exactly one BorrowInfo, even when its
        // entity or lookups are null.
        final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final BorrowEntity _tmpBorrowEntity;
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIn) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepayment) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose) && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentdate) && _cursor.isNull(_cursorIndexOfClosedate) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpBorrowEntity = new BorrowEntity();
            final Long _tmp_1;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp_1 = null;
            } else {
              _tmp_1 = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpBorrowEntity.date = DateConverters.longToDate(_tmp_1);
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfIn);
            _tmpBorrowEntity.borrowedIn = _tmp_2 != 0;
            _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepayment);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpBorrowEntity.remark = null;
            } else {
              _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfClose);
            _tmpBorrowEntity.close = _tmp_3 != 0;
            _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfRepaymentdate)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfRepaymentdate);
            }
            _tmpBorrowEntity.repaymentDate = DateConverters.longToDate(_tmp_4);
            final Long _tmp_5;
            if (_cursor.isNull(_cursorIndexOfClosedate)) {
              _tmp_5 = null;
            } else {
              _tmp_5 = _cursor.getLong(_cursorIndexOfClosedate);
            }
            _tmpBorrowEntity.closeDate = DateConverters.longToDate(_tmp_5);
            _tmpBorrowEntity.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpBorrowEntity = null;
          }
          final TargetEntity _tmpTarget;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final Long _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
            // The same lookup as in observeBorrowInfos: a key missing from Target leaves
            // targetEntity null.
            _tmpTarget = _collectionTarget.get(_tmpKey_2);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final Long _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_3);
          } else {
            _tmpAccount = null;
          }
          final BorrowInfo _item;
          _item = new BorrowInfo();
          _item.borrowEntity = _tmpBorrowEntity;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        // Hands the query object back to RoomSQLiteQuery's shared pool after the cursor is closed.
        // _statement must not be used after this, which is why it sits in finally and not after
        // the return.
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<BorrowInfo> queryBorrowInfosByDateRange(final long start, final long end,
      final int orderType) {
    // The range is half-open: start is included and end is excluded. For example, [100, 200) and
    // [200, 300) never both count a row dated 200. Both bounds are compared with date as stored by
    // DateConverters.dateToLong, so they must be in the same unit. Unlike the other list
    // queries, there is no filter on `in` here.
    final String _sql = "SELECT * FROM Borrow WHERE date >= ? AND date < ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    // Four slots: the two range bounds, then orderType twice for the two CASE terms.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 4);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, start);
    _argIndex = 2;
    _statement.bindLong(_argIndex, end);
    _argIndex = 3;
    _statement.bindLong(_argIndex, orderType);
    _argIndex = 4;
    _statement.bindLong(_argIndex, orderType);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfIn = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRepayment = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
        final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
        final int _cursorIndexOfRepaymentdate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
        final int _cursorIndexOfClosedate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<Long, TargetEntity>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<Long, AccountEntity>();
        // A row whose date is NULL fails both the >= and the < comparison, so it never appears in
        // this list, whatever range is given.
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final Long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_1, null);
          }
        }
        _cursor.moveToPosition(-1);
        loadTargets(_collectionTarget);
        loadAccounts(_collectionAccount);
        final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final BorrowEntity _tmpBorrowEntity;
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIn) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepayment) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose) && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentdate) && _cursor.isNull(_cursorIndexOfClosedate) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpBorrowEntity = new BorrowEntity();
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpBorrowEntity.date = DateConverters.longToDate(_tmp);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIn);
            _tmpBorrowEntity.borrowedIn = _tmp_1 != 0;
            _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepayment);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpBorrowEntity.remark = null;
            } else {
              _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfClose);
            _tmpBorrowEntity.close = _tmp_2 != 0;
            _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfRepaymentdate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfRepaymentdate);
            }
            _tmpBorrowEntity.repaymentDate = DateConverters.longToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfClosedate)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfClosedate);
            }
            _tmpBorrowEntity.closeDate = DateConverters.longToDate(_tmp_4);
            _tmpBorrowEntity.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpBorrowEntity = null;
          }
          final TargetEntity _tmpTarget;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final Long _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
            // The map holds only targetIds that occur inside the date range, so rows outside the
            // range are never fetched from Target.
            _tmpTarget = _collectionTarget.get(_tmpKey_2);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final Long _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_3);
          } else {
            _tmpAccount = null;
          }
          final BorrowInfo _item;
          _item = new BorrowInfo();
          _item.borrowEntity = _tmpBorrowEntity;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Every returned row has the same targetId, so the target map ends up with at most one key, and
   * loadTargets runs a single-placeholder IN query. Each item then shares the same TargetEntity
   * instance.
   */
  @Override
  public List<BorrowInfo> queryBorrowInfosByTargetId(final int targetId, final int orderType) {
    // Rows of one target only. orderType in slots 2 and 3 picks newest first (0) or oldest first
    // (1), as in observeBorrowInfos.
    final String _sql = "SELECT * FROM Borrow WHERE targetId = ? order by case when ? = 0 then date end DESC, case when ? = 1 then date end ASC";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, targetId);
    _argIndex = 2;
    _statement.bindLong(_argIndex, orderType);
    _argIndex = 3;
    _statement.bindLong(_argIndex, orderType);
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
      try {
        final int _cursorIndexOfDate = CursorUtil.getColumnIndexOrThrow(_cursor, "date");
        final int _cursorIndexOfIn = CursorUtil.getColumnIndexOrThrow(_cursor, "in");
        final int _cursorIndexOfTargetId = CursorUtil.getColumnIndexOrThrow(_cursor, "targetId");
        final int _cursorIndexOfAccountId = CursorUtil.getColumnIndexOrThrow(_cursor, "accountId");
        final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
        final int _cursorIndexOfRepayment = CursorUtil.getColumnIndexOrThrow(_cursor, "repayment");
        final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
        final int _cursorIndexOfClose = CursorUtil.getColumnIndexOrThrow(_cursor, "close");
        final int _cursorIndexOfRate = CursorUtil.getColumnIndexOrThrow(_cursor, "rate");
        final int _cursorIndexOfRepaymentdate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
        final int _cursorIndexOfClosedate = CursorUtil.getColumnIndexOrThrow(_cursor, "closedate");
        final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
        final HashMap<Long, TargetEntity> _collectionTarget = new HashMap<Long, TargetEntity>();
        final HashMap<Long, AccountEntity> _collectionAccount = new HashMap<Long, AccountEntity>();
        while (_cursor.moveToNext()) {
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final Long _tmpKey = _cursor.getLong(_cursorIndexOfTargetId);
            _collectionTarget.put(_tmpKey, null);
          }
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final Long _tmpKey_1 = _cursor.getLong(_cursorIndexOfAccountId);
            _collectionAccount.put(_tmpKey_1, null);
          }
        }
        _cursor.moveToPosition(-1);
        // With one key, loadTargets skips chunking and builds "IN (?)".
        loadTargets(_collectionTarget);
        loadAccounts(_collectionAccount);
        final List<BorrowInfo> _result = new ArrayList<BorrowInfo>(_cursor.getCount());
        while (_cursor.moveToNext()) {
          final BorrowEntity _tmpBorrowEntity;
          if (!(_cursor.isNull(_cursorIndexOfDate) && _cursor.isNull(_cursorIndexOfIn) && _cursor.isNull(_cursorIndexOfTargetId) && _cursor.isNull(_cursorIndexOfAccountId) && _cursor.isNull(_cursorIndexOfMoney) && _cursor.isNull(_cursorIndexOfRepayment) && _cursor.isNull(_cursorIndexOfRemark) && _cursor.isNull(_cursorIndexOfClose) && _cursor.isNull(_cursorIndexOfRate) && _cursor.isNull(_cursorIndexOfRepaymentdate) && _cursor.isNull(_cursorIndexOfClosedate) && _cursor.isNull(_cursorIndexOfId))) {
            _tmpBorrowEntity = new BorrowEntity();
            final Long _tmp;
            if (_cursor.isNull(_cursorIndexOfDate)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getLong(_cursorIndexOfDate);
            }
            _tmpBorrowEntity.date = DateConverters.longToDate(_tmp);
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfIn);
            _tmpBorrowEntity.borrowedIn = _tmp_1 != 0;
            _tmpBorrowEntity.targetId = _cursor.getInt(_cursorIndexOfTargetId);
            _tmpBorrowEntity.accountId = _cursor.getInt(_cursorIndexOfAccountId);
            _tmpBorrowEntity.money = _cursor.getFloat(_cursorIndexOfMoney);
            _tmpBorrowEntity.repaymentMoney = _cursor.getFloat(_cursorIndexOfRepayment);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _tmpBorrowEntity.remark = null;
            } else {
              _tmpBorrowEntity.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfClose);
            _tmpBorrowEntity.close = _tmp_2 != 0;
            _tmpBorrowEntity.rate = _cursor.getFloat(_cursorIndexOfRate);
            final Long _tmp_3;
            if (_cursor.isNull(_cursorIndexOfRepaymentdate)) {
              _tmp_3 = null;
            } else {
              _tmp_3 = _cursor.getLong(_cursorIndexOfRepaymentdate);
            }
            _tmpBorrowEntity.repaymentDate = DateConverters.longToDate(_tmp_3);
            final Long _tmp_4;
            if (_cursor.isNull(_cursorIndexOfClosedate)) {
              _tmp_4 = null;
            } else {
              _tmp_4 = _cursor.getLong(_cursorIndexOfClosedate);
            }
            _tmpBorrowEntity.closeDate = DateConverters.longToDate(_tmp_4);
            _tmpBorrowEntity.id = _cursor.getInt(_cursorIndexOfId);
          } else {
            _tmpBorrowEntity = null;
          }
          final TargetEntity _tmpTarget;
          if (!_cursor.isNull(_cursorIndexOfTargetId)) {
            final Long _tmpKey_2 = _cursor.getLong(_cursorIndexOfTargetId);
            _tmpTarget = _collectionTarget.get(_tmpKey_2);
          } else {
            _tmpTarget = null;
          }
          final AccountEntity _tmpAccount;
          if (!_cursor.isNull(_cursorIndexOfAccountId)) {
            final Long _tmpKey_3 = _cursor.getLong(_cursorIndexOfAccountId);
            _tmpAccount = _collectionAccount.get(_tmpKey_3);
          } else {
            _tmpAccount = null;
          }
          final BorrowInfo _item;
          _item = new BorrowInfo();
          _item.borrowEntity = _tmpBorrowEntity;
          _item.targetEntity = _tmpTarget;
          _item.accountEntity = _tmpAccount;
          _result.add(_item);
        }
        __db.setTransactionSuccessful();
        return _result;
      } finally {
        _cursor.close();
        _statement.release();
      }
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Adds up money over rows not yet closed for one value of `in`. Two open rows of 10.5 and 4.5
   * give 15.0. When no row matches, SQLite's SUM gives NULL, and this LiveData then carries null
   * rather than 0, so observers must handle null.
   */
  @Override
  public LiveData<Float> observeUnclosedMoneySum(final boolean in) {
    final String _sql = "SELECT SUM(money) FROM Borrow WHERE close = 0 AND `in` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // in is bound as 1 or 0 to match how `in` is stored.
    final int _tmp = in ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    // Only Borrow is watched, and the false flag skips a wrapping transaction, because a single
    // aggregate statement is already consistent on its own.
    return __db.getInvalidationTracker().createLiveData(new String[] {"Borrow"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          // An aggregate without GROUP BY returns one row, so the no-match case reaches the isNull
          // branch. The else branch covers a cursor that has no rows at all.
          if (_cursor.moveToFirst()) {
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * The same aggregate as observeUnclosedMoneySum, summing the repayment column. It also yields
   * null rather than 0 when no open row matches the given `in`.
   */
  @Override
  public LiveData<Float> observeUnclosedRepaymentSum(final boolean in) {
    final String _sql = "SELECT SUM(repayment) FROM Borrow WHERE close = 0 AND `in` = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    final int _tmp = in ? 1 : 0;
    _statement.bindLong(_argIndex, _tmp);
    return __db.getInvalidationTracker().createLiveData(new String[] {"Borrow"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst()) {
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

      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Fills the values of a map whose keys are Target ids. A key without a Target row, or with a
   * null id, keeps its null value. Every caller in this class calls it inside an open transaction,
   * and this method opens none of its own.
   */
  private void loadTargets(final HashMap<Long, TargetEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // SQLite limits the number of bound parameters, so large key sets are loaded in chunks
    if (_map.size() > 999) {
      // Chunking example: 2,500 keys are loaded as 999, 999 and 502. Each chunk recurses into the
      // short path below, and putAll copies its filled values back into _map.
      HashMap<Long, TargetEntity> _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
      int _tmpIndex = 0;
      for (Long _key : __mapKeySet) {
        _tmpInnerMap.put(_key, null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          loadTargets(_tmpInnerMap);
          // putAll only replaces values for keys that _map already has. That is not a structural
          // change to the HashMap, so the loop over its key set can go on without a
          // ConcurrentModificationException.
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, TargetEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        loadTargets(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Reads Target rows whatever their del flag, so a row marked deleted is still attached to the
    // items that reference it.
    _stringBuilder.append("SELECT `name`,`del`,`pId`,`id` FROM `Target` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    // Appends one "?" per key, separated by commas, so three keys build "IN (?,?,?)", and
    // _argCount below equals the key count.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Long _item : __mapKeySet) {
      // A null key is bound as NULL. NULL never matches in an IN list, so that key's value stays
      // null.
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
      // Without an id column, no row could be matched to a key. The method then returns early, the
      // cursor is still closed in finally, and all values stay null.
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfPId = CursorUtil.getColumnIndexOrThrow(_cursor, "pId");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final Long _tmpKey = _cursor.getLong(_itemKeyIndex);
          // Only keys that were asked for get a value, so the map never grows here, and its keys
          // still match the rows that referenced them.
          if (_map.containsKey(_tmpKey)) {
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
            // The pId column fills parentId, and del follows the nonzero-is-true rule used for the
            // other flags.
            _item_1.parentId = _cursor.getInt(_cursorIndexOfPId);
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * The same contract and chunking as loadTargets, applied to Account rows: keys come in mapped to
   * null, matched ids are filled, and unmatched ones stay null.
   */
  private void loadAccounts(final HashMap<Long, AccountEntity> _map) {
    final Set<Long> __mapKeySet = _map.keySet();
    if (__mapKeySet.isEmpty()) {
      return;
    }
    // SQLite limits the number of bound parameters, so large key sets are loaded in chunks
    if (_map.size() > 999) {
      HashMap<Long, AccountEntity> _tmpInnerMap = new HashMap<Long, AccountEntity>(999);
      int _tmpIndex = 0;
      for (Long _key : __mapKeySet) {
        _tmpInnerMap.put(_key, null);
        _tmpIndex++;
        if (_tmpIndex == 999) {
          loadAccounts(_tmpInnerMap);
          _map.putAll(_tmpInnerMap);
          _tmpInnerMap = new HashMap<Long, AccountEntity>(999);
          _tmpIndex = 0;
        }
      }
      if (_tmpIndex > 0) {
        loadAccounts(_tmpInnerMap);
        _map.putAll(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Lists every Account column explicitly, and like the Target query it has no filter on del.
    _stringBuilder.append("SELECT `name`,`money`,`creditlimit`,`assets`,`type`,`paymentdate`,`repaymentdate`,`remark`,`repaymentRemind`,`repaymentRemindId`,`del`,`id` FROM `Account` WHERE `id` IN (");
    final int _inputSize = __mapKeySet.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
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
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfCreditlimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditlimit");
      final int _cursorIndexOfAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "assets");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPaymentdate = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentdate");
      final int _cursorIndexOfRepaymentdate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfRepaymentRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemind");
      final int _cursorIndexOfRepaymentRemindId = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemindId");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      while (_cursor.moveToNext()) {
        if (!_cursor.isNull(_itemKeyIndex)) {
          final Long _tmpKey = _cursor.getLong(_itemKeyIndex);
          if (_map.containsKey(_tmpKey)) {
            final AccountEntity _item_1;
            _item_1 = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item_1.accountName = null;
            } else {
              _item_1.accountName = _cursor.getString(_cursorIndexOfName);
            }
            _item_1.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item_1.creditLimit = _cursor.getFloat(_cursorIndexOfCreditlimit);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAssets);
            _item_1.assets = _tmp != 0;
            // The stored int goes through DateConverters.intToAccountType, the only converter call
            // in the Account mapping.
            _item_1.accountType = DateConverters.intToAccountType(_cursor.getInt(_cursorIndexOfType));
            // paymentdate and repaymentdate are read here as plain ints, not through
            // DateConverters as Borrow's date columns are.
            _item_1.paymentDate = _cursor.getInt(_cursorIndexOfPaymentdate);
            _item_1.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentdate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item_1.remark = null;
            } else {
              _item_1.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_1;
            _tmp_1 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
            _item_1.repaymentRemind = _tmp_1 != 0;
            // repaymentRemindId is the one nullable text column besides name and remark; NULL maps
            // to null.
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item_1.repaymentRemindId = null;
            } else {
              _item_1.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfDel);
            _item_1.del = _tmp_2 != 0;
            _item_1.id = _cursor.getInt(_cursorIndexOfId);
            _map.put(_tmpKey, _item_1);
          }
        }
      }
    } finally {
      _cursor.close();
    }
  }

  /**
   * Returns an empty list, so this DAO asks the database for no converter instances;
   * DateConverters is reached only through static calls.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

/*
 * Implements AccountDao on a RoomDatabase by binding SQL statements for the Account table. Each
 * write method asserts it is not inside a suspending transaction, then runs its statement between
 * beginTransaction and endTransaction and marks success only after it executes, so a failure rolls
 * back. getByDel reads once on the caller's thread. The other reads return LiveData whose Callable
 * reruns the query when the invalidation tracker sees the Account table change. Boolean columns
 * are stored as 1/0 and the account type passes through DateConverters in both directions.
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

public final class AccountDao_Impl implements AccountDao {
  /**
   * Every statement, transaction and invalidation tracker below comes from this one database.
   */
  private final RoomDatabase __db;

  /**
   * Builds and binds the INSERT used by insert; the column order in its SQL fixes the bind
   * indexes.
   */
  private final EntityInsertionAdapter<AccountEntity> __insertionAdapterOfAccountEntity;

  /**
   * Builds and binds the full-row UPDATE used by update, keyed on the entity id.
   */
  private final EntityDeletionOrUpdateAdapter<AccountEntity> __updateAdapterOfAccountEntity;

  /**
   * Shared statements are compiled once and reused, and each acquire must be paired with a
   * release; the write methods release in their finally blocks.
   */
  private final SharedSQLiteStatement __preparedStmtOfAddMoney;

  private final SharedSQLiteStatement __preparedStmtOfMarkDeleted;

  public AccountDao_Impl(final RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAccountEntity = new EntityInsertionAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns an id of 0 into NULL, so an entity with no id yet is inserted without
        // one and insertAndReturnId reports the row id the database assigns.
        return "INSERT OR ABORT INTO `Account` (`name`,`money`,`creditlimit`,`assets`,`type`,`paymentdate`,`repaymentdate`,`remark`,`repaymentRemind`,`repaymentRemindId`,`del`,`id`) VALUES (?,?,?,?,?,?,?,?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final AccountEntity entity) {
        // Nullable strings are bound as SQL NULL explicitly; the numeric fields are bound
        // directly.
        if (entity.accountName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, entity.accountName);
        }
        stmt.bindDouble(2, entity.money);
        stmt.bindDouble(3, entity.creditLimit);
        // Booleans become 1 or 0, which the getInt(...) != 0 reads in the query methods turn back
        // into true or false.
        final int _tmp = entity.assets ? 1 : 0;
        stmt.bindLong(4, _tmp);
        // Type is stored as the integer from DateConverters.accountTypeToInt, which is the value
        // the totals queries in AccountDao compare against.
        stmt.bindLong(5, DateConverters.accountTypeToInt(entity.accountType));
        stmt.bindLong(6, entity.paymentDate);
        stmt.bindLong(7, entity.repaymentDate);
        if (entity.remark == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.remark);
        }
        final int _tmp_2 = entity.repaymentRemind ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (entity.repaymentRemindId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.repaymentRemindId);
        }
        final int _tmp_3 = entity.del ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        stmt.bindLong(12, entity.id);
      }
    };
    this.__updateAdapterOfAccountEntity = new EntityDeletionOrUpdateAdapter<AccountEntity>(__db) {
      @Override
      public String createQuery() {
        // Every column is overwritten, id included; the trailing WHERE id = ? picks the row, so
        // only a row whose stored id equals entity.id changes.
        return "UPDATE OR ABORT `Account` SET `name` = ?,`money` = ?,`creditlimit` = ?,`assets` = ?,`type` = ?,`paymentdate` = ?,`repaymentdate` = ?,`remark` = ?,`repaymentRemind` = ?,`repaymentRemindId` = ?,`del` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(final SupportSQLiteStatement stmt, final AccountEntity entity) {
        if (entity.accountName == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, entity.accountName);
        }
        stmt.bindDouble(2, entity.money);
        stmt.bindDouble(3, entity.creditLimit);
        final int _tmp = entity.assets ? 1 : 0;
        stmt.bindLong(4, _tmp);
        stmt.bindLong(5, DateConverters.accountTypeToInt(entity.accountType));
        stmt.bindLong(6, entity.paymentDate);
        stmt.bindLong(7, entity.repaymentDate);
        if (entity.remark == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, entity.remark);
        }
        final int _tmp_2 = entity.repaymentRemind ? 1 : 0;
        stmt.bindLong(9, _tmp_2);
        if (entity.repaymentRemindId == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, entity.repaymentRemindId);
        }
        final int _tmp_3 = entity.del ? 1 : 0;
        stmt.bindLong(11, _tmp_3);
        stmt.bindLong(12, entity.id);
        // Index 13 feeds the WHERE clause with the same id as the SET at index 12, so the key
        // itself never changes.
        stmt.bindLong(13, entity.id);
      }
    };
    this.__preparedStmtOfAddMoney = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        // money is adjusted from its stored value inside SQL, so the caller never has to read the
        // balance first.
        final String _query = "UPDATE Account SET money = money + ? WHERE id = ?";
        return _query;
      }
    };
    this.__preparedStmtOfMarkDeleted = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE Account SET del = 1 WHERE id = ?";
        return _query;
      }
    };
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public void markDeleted(final int id) {
    // Room's check that the call is not made from inside a suspending transaction.
    this.__db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfMarkDeleted.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, id);
    // setTransactionSuccessful is reached only if executeUpdateDelete returns, so an exception
    // leaves endTransaction to roll back.
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      // Releasing in finally returns the shared statement even when the update throws, so the next
      // markDeleted can acquire it.
      this.__preparedStmtOfMarkDeleted.release(_stmt);
    }
  }

  @Override
  public void restoreByIds(final List<Integer> ids) {
    this.__db.assertNotSuspendingTransaction();
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list gets one placeholder per element, so ids [4, 7, 9] give "id in (?,?,?)" bound to
    // 4, 7 and 9. Because the count varies, the statement is compiled on every call instead of
    // being shared.
    _stringBuilder.append("UPDATE Account SET money = 0, del = 0 WHERE del = 1 AND id in (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final SupportSQLiteStatement _stmt = this.__db.compileStatement(_sql);
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null element is bound as NULL, which never equals an id, so it restores nothing.
      if (_item == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    this.__db.beginTransaction();
    try {
      // Only rows still marked deleted match, so listing a live account here does not zero its
      // money.
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public void update(final AccountEntity account) {
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      // handle binds the entity through the update adapter and runs it; an id with no stored row
      // updates nothing.
      __updateAdapterOfAccountEntity.handle(account);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
  }

  @Override
  public LiveData<Float> getDebtTotal() {
    final String _sql = "SELECT SUM(money) FROM Account WHERE assets = 1 AND (type = 3 OR type = 2) AND money < 0 AND del = 0";
    // A pooled query with no arguments, held for the LiveData's lifetime and released only in
    // finalize below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The LiveData watches the Account table, and while it is active the Callable reruns on each
    // invalidation; false means the query is not wrapped in a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst()) {
            // SUM over no matching rows yields NULL, which becomes a null Float, so observers see
            // null rather than 0 when there is no debt.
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

      // The pooled query goes back only when this Callable is garbage collected, because the
      // LiveData may rerun it at any time until then.
      @Override
      protected void finalize() {
        _statement.release();
      }
    });
  }

  @Override
  public long insert(final AccountEntity account) {
    // Starts at 0 but is returned only after insertAndReturnId succeeds; an exception propagates
    // instead.
    long _result = 0;
    this.__db.assertNotSuspendingTransaction();
    this.__db.beginTransaction();
    try {
      _result = __insertionAdapterOfAccountEntity.insertAndReturnId(account);
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
    }
    return _result;
  }

  @Override
  public void addMoney(final int id, final float deltaMoney) {
    this.__db.assertNotSuspendingTransaction();
    // Placeholders are bound in SQL order: the delta at 1 as a double, the id at 2. For example,
    // stored money of 100 with deltaMoney -30 leaves 70.
    final SupportSQLiteStatement _stmt = this.__preparedStmtOfAddMoney.acquire();
    int _argIndex = 1;
    _stmt.bindDouble(_argIndex, deltaMoney);
    _argIndex = 2;
    _stmt.bindLong(_argIndex, id);
    this.__db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      this.__db.setTransactionSuccessful();
    } finally {
      this.__db.endTransaction();
      this.__preparedStmtOfAddMoney.release(_stmt);
    }
  }

  @Override
  public LiveData<List<AccountEntity>> getAll() {
    final String _sql = "SELECT * FROM Account WHERE del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // Each rerun builds new AccountEntity objects, so observers get a fresh list rather than
    // entities changed in place.
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<List<AccountEntity>>() {
      @Override
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          // Column positions are looked up by name once per run; getColumnIndexOrThrow throws if a
          // column is missing rather than reading the wrong one.
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
          final int _cursorIndexOfCreditlimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditlimit");
          final int _cursorIndexOfAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "assets");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentdate");
          final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfRepaymentRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemind");
          final int _cursorIndexOfRepaymentRemindId = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemindId");
          final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          // The list is presized to the cursor's row count; no live rows give an empty list, not
          // null.
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AccountEntity _item;
            _item = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.accountName = null;
            } else {
              _item.accountName = _cursor.getString(_cursorIndexOfName);
            }
            _item.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item.creditLimit = _cursor.getFloat(_cursorIndexOfCreditlimit);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAssets);
            // Any nonzero stored value reads back as true.
            _item.assets = _tmp != 0;
            // type is mapped back through DateConverters.intToAccountType, the counterpart of
            // accountTypeToInt used on write.
            _item.accountType = DateConverters.intToAccountType(_cursor.getInt(_cursorIndexOfType));
            _item.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
            _item.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
            _item.repaymentRemind = _tmp_2 != 0;
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item.repaymentRemindId = null;
            } else {
              _item.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDel);
            _item.del = _tmp_3 != 0;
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
  public LiveData<Float> getBalanceSum(final int id) {
    final String _sql = "SELECT SUM(money) FROM Account WHERE id = ?";
    // The id is bound once here, so every rerun of this LiveData reads the same account.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<Float>() {
      @Override
      public Float call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final Float _result;
          if (_cursor.moveToFirst()) {
            // Null when no row has this id, because SUM over no rows is NULL.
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

  @Override
  public List<AccountEntity> getByDel(final Boolean del) {
    // Both placeholders get the same value. NULL makes "? is NULL" true and returns every row,
    // while true or false bind 1 or 0 and select deleted or live accounts.
    final String _sql = "SELECT * FROM Account WHERE ? is NULL OR del = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    final Integer _tmp;
    if(del == null) {
      _tmp = null;
    } else {
      _tmp = del ? 1 : 0;
    }
    if (_tmp == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp);
    }
    _argIndex = 2;
    final Integer _tmp_1;
    if(del == null) {
      _tmp_1 = null;
    } else {
      _tmp_1 = del ? 1 : 0;
    }
    if (_tmp_1 == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindLong(_argIndex, _tmp_1);
    }
    // Unlike the LiveData methods, this query runs once, synchronously, on the calling thread.
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
      final int _cursorIndexOfCreditlimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditlimit");
      final int _cursorIndexOfAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "assets");
      final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
      final int _cursorIndexOfPaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentdate");
      final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfRepaymentRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemind");
      final int _cursorIndexOfRepaymentRemindId = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemindId");
      final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final AccountEntity _item;
        _item = new AccountEntity();
        if (_cursor.isNull(_cursorIndexOfName)) {
          _item.accountName = null;
        } else {
          _item.accountName = _cursor.getString(_cursorIndexOfName);
        }
        _item.money = _cursor.getFloat(_cursorIndexOfMoney);
        _item.creditLimit = _cursor.getFloat(_cursorIndexOfCreditlimit);
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfAssets);
        _item.assets = _tmp_2 != 0;
        _item.accountType = DateConverters.intToAccountType(_cursor.getInt(_cursorIndexOfType));
        _item.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
        _item.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _item.remark = null;
        } else {
          _item.remark = _cursor.getString(_cursorIndexOfRemark);
        }
        final int _tmp_4;
        _tmp_4 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
        _item.repaymentRemind = _tmp_4 != 0;
        if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
          _item.repaymentRemindId = null;
        } else {
          _item.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
        }
        final int _tmp_5;
        _tmp_5 = _cursor.getInt(_cursorIndexOfDel);
        _item.del = _tmp_5 != 0;
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      // The query object is released right after this single run, since no LiveData keeps it.
      _statement.release();
    }
  }

  @Override
  public LiveData<List<AccountEntity>> getRepaymentRemindAccounts() {
    // Uses the same row mapping as getAll, limited to live accounts whose repaymentRemind flag is
    // 1.
    final String _sql = "SELECT * FROM Account WHERE del = 0 AND repaymentRemind = 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<List<AccountEntity>>() {
      @Override
      public List<AccountEntity> call() throws Exception {
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
          final int _cursorIndexOfMoney = CursorUtil.getColumnIndexOrThrow(_cursor, "money");
          final int _cursorIndexOfCreditlimit = CursorUtil.getColumnIndexOrThrow(_cursor, "creditlimit");
          final int _cursorIndexOfAssets = CursorUtil.getColumnIndexOrThrow(_cursor, "assets");
          final int _cursorIndexOfType = CursorUtil.getColumnIndexOrThrow(_cursor, "type");
          final int _cursorIndexOfPaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "paymentdate");
          final int _cursorIndexOfRepaymentDate = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentdate");
          final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
          final int _cursorIndexOfRepaymentRemind = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemind");
          final int _cursorIndexOfRepaymentRemindId = CursorUtil.getColumnIndexOrThrow(_cursor, "repaymentRemindId");
          final int _cursorIndexOfDel = CursorUtil.getColumnIndexOrThrow(_cursor, "del");
          final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
          final List<AccountEntity> _result = new ArrayList<AccountEntity>(_cursor.getCount());
          while (_cursor.moveToNext()) {
            final AccountEntity _item;
            _item = new AccountEntity();
            if (_cursor.isNull(_cursorIndexOfName)) {
              _item.accountName = null;
            } else {
              _item.accountName = _cursor.getString(_cursorIndexOfName);
            }
            _item.money = _cursor.getFloat(_cursorIndexOfMoney);
            _item.creditLimit = _cursor.getFloat(_cursorIndexOfCreditlimit);
            final int _tmp;
            _tmp = _cursor.getInt(_cursorIndexOfAssets);
            _item.assets = _tmp != 0;
            _item.accountType = DateConverters.intToAccountType(_cursor.getInt(_cursorIndexOfType));
            _item.paymentDate = _cursor.getInt(_cursorIndexOfPaymentDate);
            _item.repaymentDate = _cursor.getInt(_cursorIndexOfRepaymentDate);
            if (_cursor.isNull(_cursorIndexOfRemark)) {
              _item.remark = null;
            } else {
              _item.remark = _cursor.getString(_cursorIndexOfRemark);
            }
            final int _tmp_2;
            _tmp_2 = _cursor.getInt(_cursorIndexOfRepaymentRemind);
            _item.repaymentRemind = _tmp_2 != 0;
            if (_cursor.isNull(_cursorIndexOfRepaymentRemindId)) {
              _item.repaymentRemindId = null;
            } else {
              _item.repaymentRemindId = _cursor.getString(_cursorIndexOfRepaymentRemindId);
            }
            final int _tmp_3;
            _tmp_3 = _cursor.getInt(_cursorIndexOfDel);
            _item.del = _tmp_3 != 0;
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
  public LiveData<Float> getAssetTotal() {
    // A type 2 account adds only while its money is positive. With live asset accounts at 500 of
    // another type, type 2 at 200 and type 2 at -80, the total is 700, and the -80 goes to
    // getDebtTotal.
    final String _sql = "SELECT SUM(money) FROM Account WHERE assets = 1 AND type != 3 AND (type != 2 OR money > 0) AND del = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    return __db.getInvalidationTracker().createLiveData(new String[]{"Account"}, false, new Callable<Float>() {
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
}

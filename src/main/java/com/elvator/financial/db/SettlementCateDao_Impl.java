package com.elvator.financial.db;

import a0.b_2;
import a0.c_2;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.RoomDatabase;
import androidx.room.e0_2;
import androidx.room.r_2;
import androidx.room.s_2;

import b0.f_2;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Room-style DAO for the `SettlementCate` table. Each write runs inside try/finally so the closing
 * call on `__db` runs even when the statement throws.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class SettlementCateDao_Impl implements SettlementCateDao {
  private final RoomDatabase __db;

  private final s_2<SettlementCateEntity> __insertAdapterOfSettlementCateEntity;

  private final r_2<SettlementCateEntity> __deletionAdapterOfSettlementCateEntity;

  private final r_2<SettlementCateEntity> __updateAdapterOfSettlementCateEntity;

  public SettlementCateDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertAdapterOfSettlementCateEntity = new s_2<SettlementCateEntity>(__db) {
      @Override
      public String d() {
        // `nullif(?, 0)` turns an id of 0 into NULL, so SQLite assigns a new id. A non-zero id is
        // inserted as given, and a duplicate aborts the insert.
        return "INSERT OR ABORT INTO `SettlementCate` (`name`,`money`,`countdownminutes`,`countdownsyncdate`,`id`) VALUES (?,?,?,?,nullif(?, 0))";
      }

      @Override
      public void g(f_2 stmt, SettlementCateEntity value) {
        // A null name is bound as SQL NULL rather than passed to `l`, matching how the read side
        // maps NULL back to null.
        if (value.name == null) {
          stmt.u(1);
        } else {
          stmt.l(1, value.name);
        }
        stmt.A(2, value.money);
        stmt.m(3, value.countdownMinutes);
        final Long _tmp;
        // The Date is stored as a Long. A null result is bound as NULL and read back through
        // `DateConverters.d`.
        _tmp = DateConverters.c(value.countdownSyncDate);
        if (_tmp == null) {
          stmt.u(4);
        } else {
          stmt.m(4, _tmp);
        }
        // Position 5 is the `nullif` argument, so an unsaved entity with id 0 ends up with a
        // generated id.
        stmt.m(5, value.id);
      }
    };
    this.__deletionAdapterOfSettlementCateEntity = new r_2<SettlementCateEntity>(__db) {
      @Override
      public String d() {
        return "DELETE FROM `SettlementCate` WHERE `id` = ?";
      }

      @Override
      public void g(f_2 stmt, SettlementCateEntity value) {
        stmt.m(1, value.id);
      }
    };
    this.__updateAdapterOfSettlementCateEntity = new r_2<SettlementCateEntity>(__db) {
      @Override
      public String d() {
        // `id` is set to itself: positions 5 and 6 both bind `value.id`, so an update never moves
        // a row. An id with no row updates nothing.
        return "UPDATE OR ABORT `SettlementCate` SET `name` = ?,`money` = ?,`countdownminutes` = ?,`countdownsyncdate` = ?,`id` = ? WHERE `id` = ?";
      }

      @Override
      public void g(f_2 stmt, SettlementCateEntity value) {
        if (value.name == null) {
          stmt.u(1);
        } else {
          stmt.l(1, value.name);
        }
        stmt.A(2, value.money);
        stmt.m(3, value.countdownMinutes);
        final Long _tmp;
        _tmp = DateConverters.c(value.countdownSyncDate);
        if (_tmp == null) {
          stmt.u(4);
        } else {
          stmt.m(4, _tmp);
        }
        stmt.m(5, value.id);
        stmt.m(6, value.id);
      }
    };
  }

  @Override
  public long insert(final SettlementCateEntity entity) {
    __db.d();
    __db.e();
    try {
      long _result = __insertAdapterOfSettlementCateEntity.h(entity);
      // `C` is reached only when the adapter call returns normally. A thrown exception skips it
      // and goes straight to `j` in the finally block.
      __db.C();
      return _result;
    } finally {
      __db.j();
    }
  }

  @Override
  public void delete(final SettlementCateEntity entity) {
    __db.d();
    __db.e();
    try {
      __deletionAdapterOfSettlementCateEntity.h(entity);
      __db.C();
    } finally {
      __db.j();
    }
  }

  @Override
  public void update(final SettlementCateEntity entity) {
    __db.d();
    __db.e();
    try {
      __updateAdapterOfSettlementCateEntity.h(entity);
      __db.C();
    } finally {
      __db.j();
    }
  }

  @Override
  public List<SettlementCateEntity> getCountdownList() {
    // Rows with 0 minutes are excluded, since 0 means the row is not shown. Negative values are
    // excluded too.
    final String _sql = "SELECT * FROM settlementcate WHERE countdownminutes > 0";
    final e0_2 _statement = e0_2.e(_sql, 0);
    __db.d();
    final List<SettlementCateEntity> _result;
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = b_2.e(_cursor, "name");
      final int _cursorIndexOfMoney = b_2.e(_cursor, "money");
      final int _cursorIndexOfCountdownMinutes = b_2.e(_cursor, "countdownminutes");
      final int _cursorIndexOfCountdownSyncDate = b_2.e(_cursor, "countdownsyncdate");
      final int _cursorIndexOfId = b_2.e(_cursor, "id");
      // The list is presized to the row count. An empty table yields an empty list, never null.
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
        _item.countdownSyncDate = DateConverters.d(_tmp);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
    } finally {
      // The cursor is closed before the statement is released, on both normal and exceptional
      // exit.
      _cursor.close();
      _statement.j();
    }
    return _result;
  }

  @Override
  public LiveData<List<SettlementCateEntity>> getCountdownLive() {
    final String _sql = "SELECT * FROM settlementcate WHERE countdownminutes > 0";
    final e0_2 _statement = e0_2.e(_sql, 0);
    // The statement is built once, outside the callable, and reused on every `call`. It therefore
    // cannot be released in `call`'s finally block.
    return __db.l().e(new String[]{"settlementcate"}, false, new Callable<List<SettlementCateEntity>>() {
      @Override
      public List<SettlementCateEntity> call() throws Exception {
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = b_2.e(_cursor, "name");
          final int _cursorIndexOfMoney = b_2.e(_cursor, "money");
          final int _cursorIndexOfCountdownMinutes = b_2.e(_cursor, "countdownminutes");
          final int _cursorIndexOfCountdownSyncDate = b_2.e(_cursor, "countdownsyncdate");
          final int _cursorIndexOfId = b_2.e(_cursor, "id");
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
            _item.countdownSyncDate = DateConverters.d(_tmp);
            _item.id = _cursor.getInt(_cursorIndexOfId);
            _result.add(_item);
          }
          return _result;
        } finally {
          // Only the cursor is closed here. The shared statement must survive for later calls.
          _cursor.close();
        }
      }

      // The statement is released only when the callable itself is finalized, so it lives as long
      // as the returned LiveData holds the callable.
      @Override
      protected void finalize() {
        _statement.j();
      }
    });
  }

  @Override
  public int countCountdownPresets() {
    // Only rows whose minutes are exactly 30, 60, 90 or 120 are counted. A row with, say, 45 is
    // not counted.
    final String _sql = "SELECT count(*) FROM settlementcate WHERE countdownminutes in (30, 60, 90, 120)";
    final e0_2 _statement = e0_2.e(_sql, 0);
    __db.d();
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
    try {
      final int _result;
      // `count(*)` yields one row even on an empty table. The fallback of 0 covers a cursor that
      // has no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.j();
    }
  }

  @Override
  public List<SettlementCateEntity> getAllList() {
    // This returns every row, including those with 0 minutes that the countdown queries leave out.
    final String _sql = "SELECT * FROM settlementcate";
    final e0_2 _statement = e0_2.e(_sql, 0);
    __db.d();
    final List<SettlementCateEntity> _result;
    final Cursor _cursor = c_2.b(__db, _statement, false, null);
    try {
      final int _cursorIndexOfName = b_2.e(_cursor, "name");
      final int _cursorIndexOfMoney = b_2.e(_cursor, "money");
      final int _cursorIndexOfCountdownMinutes = b_2.e(_cursor, "countdownminutes");
      final int _cursorIndexOfCountdownSyncDate = b_2.e(_cursor, "countdownsyncdate");
      final int _cursorIndexOfId = b_2.e(_cursor, "id");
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
        _item.countdownSyncDate = DateConverters.d(_tmp);
        _item.id = _cursor.getInt(_cursorIndexOfId);
        _result.add(_item);
      }
    } finally {
      _cursor.close();
      _statement.j();
    }
    return _result;
  }

  @Override
  public LiveData<List<SettlementCateEntity>> getAllLive() {
    final String _sql = "SELECT * FROM settlementcate";
    final e0_2 _statement = e0_2.e(_sql, 0);
    return __db.l().e(new String[]{"settlementcate"}, false, new Callable<List<SettlementCateEntity>>() {
      @Override
      public List<SettlementCateEntity> call() throws Exception {
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
          final int _cursorIndexOfName = b_2.e(_cursor, "name");
          final int _cursorIndexOfMoney = b_2.e(_cursor, "money");
          final int _cursorIndexOfCountdownMinutes = b_2.e(_cursor, "countdownminutes");
          final int _cursorIndexOfCountdownSyncDate = b_2.e(_cursor, "countdownsyncdate");
          final int _cursorIndexOfId = b_2.e(_cursor, "id");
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
            _item.countdownSyncDate = DateConverters.d(_tmp);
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
        _statement.j();
      }
    });
  }

  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}

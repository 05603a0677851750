/*
 * Implements the BookSourceDao interface on top of a RoomDatabase for the book_source table. The
 * constructor builds every statement object once, and the methods reuse them. insert and insertAll
 * each run the shared insertion adapter inside their own transaction, and it binds an entity's ten
 * fields into an INSERT OR REPLACE. findById binds one id into a pooled query, then copies the
 * first cursor row field by field into a new BookSourceEntity, keeping SQL NULLs as null. Every
 * method first checks that it is not being called from inside a suspending transaction.
 */
package data.source;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import app.novel.db.BookSourceEntity;

import java.util.Collections;
import java.util.List;

public final class BookSourceDaoImpl implements BookSourceDao {
  /**
   * All adapters and statements are created against this database, and insert and insertAll begin
   * and end their transactions on it.
   */
  private final RoomDatabase database;

  /**
   * Built once and shared by insert and insertAll. Its bind fills the ten placeholders in the same
   * order as the column list in its query.
   */
  private final EntityInsertionAdapter<BookSourceEntity> insertionAdapter;

  private final EntityDeletionOrUpdateAdapter<BookSourceEntity> deletionAdapter;

  private final EntityDeletionOrUpdateAdapter<BookSourceEntity> updateAdapter;

  private final SharedSQLiteStatement deleteByIdStatement;

  private final SharedSQLiteStatement updateEnabledStatement;

  private final SharedSQLiteStatement updateSortOrderStatement;

  private final SharedSQLiteStatement deleteAllStatement;

  public BookSourceDaoImpl(RoomDatabase __db) {
    this.database = __db;
    this.insertionAdapter = new EntityInsertionAdapter<BookSourceEntity>(__db) {
      @Override
      public String createQuery() {
        // OR REPLACE means a new row that clashes with an existing row on a unique key deletes the
        // old row instead of failing, so every one of the ten columns is overwritten.
        return "INSERT OR REPLACE INTO `book_source` (`id`,`name`,`remark`,`sortOrder`,`officialUrl`,`enabled`,`sourceJson`,`cdate`,`vs`,`page`) VALUES (?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BookSourceEntity entity) {
        // Placeholders are numbered from 1 in column-list order. The id is bound directly with no
        // null check, while each field after it is bound as SQL NULL when its getter returns null.
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRemark());
        }
        // For example, an entity with remark null and sortOrder 3 binds NULL at position 3 and 3
        // at position 4.
        if (entity.getSortOrder() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getSortOrder());
        }
        if (entity.getOfficialUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOfficialUrl());
        }
        if (entity.getEnabled() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getEnabled());
        }
        if (entity.getSourceJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSourceJson());
        }
        if (entity.getCdate() == null) {
          statement.bindNull(8);
        } else {
          // cdate is the only numeric column that findById reads back with getLong. The other
          // numeric columns are read with getInt.
          statement.bindLong(8, entity.getCdate());
        }
        if (entity.getVs() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getVs());
        }
        if (entity.getPage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getPage());
        }
      }
    };
    this.deletionAdapter = new EntityDeletionOrUpdateAdapter<BookSourceEntity>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `book_source` WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BookSourceEntity entity) {
        statement.bindLong(1, entity.getId());
      }
    };
    this.updateAdapter = new EntityDeletionOrUpdateAdapter<BookSourceEntity>(__db) {
      @Override
      public String createQuery() {
        return "UPDATE OR ABORT `book_source` SET `id` = ?,`name` = ?,`remark` = ?,`sortOrder` = ?,`officialUrl` = ?,`enabled` = ?,`sourceJson` = ?,`cdate` = ?,`vs` = ?,`page` = ? WHERE `id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement statement, BookSourceEntity entity) {
        statement.bindLong(1, entity.getId());
        if (entity.getName() == null) {
          statement.bindNull(2);
        } else {
          statement.bindString(2, entity.getName());
        }
        if (entity.getRemark() == null) {
          statement.bindNull(3);
        } else {
          statement.bindString(3, entity.getRemark());
        }
        if (entity.getSortOrder() == null) {
          statement.bindNull(4);
        } else {
          statement.bindLong(4, entity.getSortOrder());
        }
        if (entity.getOfficialUrl() == null) {
          statement.bindNull(5);
        } else {
          statement.bindString(5, entity.getOfficialUrl());
        }
        if (entity.getEnabled() == null) {
          statement.bindNull(6);
        } else {
          statement.bindLong(6, entity.getEnabled());
        }
        if (entity.getSourceJson() == null) {
          statement.bindNull(7);
        } else {
          statement.bindString(7, entity.getSourceJson());
        }
        if (entity.getCdate() == null) {
          statement.bindNull(8);
        } else {
          statement.bindLong(8, entity.getCdate());
        }
        if (entity.getVs() == null) {
          statement.bindNull(9);
        } else {
          statement.bindLong(9, entity.getVs());
        }
        if (entity.getPage() == null) {
          statement.bindNull(10);
        } else {
          statement.bindLong(10, entity.getPage());
        }
        statement.bindLong(11, entity.getId());
      }
    };
    this.deleteByIdStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM book_source WHERE id = ?";
        return _query;
      }
    };
    this.updateEnabledStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE book_source SET enabled = ? WHERE id = ?";
        return _query;
      }
    };
    this.updateSortOrderStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "UPDATE book_source SET sortOrder = ? WHERE id = ?";
        return _query;
      }
    };
    this.deleteAllStatement = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM book_source";
        return _query;
      }
    };
  }

  /**
   * Returns an empty list because no type converter classes are needed: every column is bound and
   * read as a plain string or integer.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public BookSourceEntity findById(final int id) {
    final String _sql = "SELECT * FROM book_source WHERE id = ? LIMIT 1";
    // Takes a pooled query sized for one argument. The finally block releases it back to the pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    // Room rejects this blocking read when it is made from inside a suspending transaction.
    database.assertNotSuspendingTransaction();
    // The cursor is opened directly, with no copy and no cancellation signal.
    final Cursor _cursor = DBUtil.query(database, _statement, false, null);
    try {
      // Each column index is looked up by name once, before any row is read. A column missing from
      // the result makes this throw.
      final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
      final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
      final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
      final int _cursorIndexOfSortOrder = CursorUtil.getColumnIndexOrThrow(_cursor, "sortOrder");
      final int _cursorIndexOfOfficialUrl = CursorUtil.getColumnIndexOrThrow(_cursor, "officialUrl");
      final int _cursorIndexOfEnabled = CursorUtil.getColumnIndexOrThrow(_cursor, "enabled");
      final int _cursorIndexOfSourceJson = CursorUtil.getColumnIndexOrThrow(_cursor, "sourceJson");
      final int _cursorIndexOfCdate = CursorUtil.getColumnIndexOrThrow(_cursor, "cdate");
      final int _cursorIndexOfVs = CursorUtil.getColumnIndexOrThrow(_cursor, "vs");
      final int _cursorIndexOfPage = CursorUtil.getColumnIndexOrThrow(_cursor, "page");
      final BookSourceEntity _result;
      // LIMIT 1 leaves at most one row. When no row has the id, moveToFirst is false and the
      // method returns null instead of throwing.
      if (_cursor.moveToFirst()) {
        _result = new BookSourceEntity();
        _result.setId(_cursor.getInt(_cursorIndexOfId));
        if (_cursor.isNull(_cursorIndexOfName)) {
          _result.setName(null);
        } else {
          _result.setName(_cursor.getString(_cursorIndexOfName));
        }
        if (_cursor.isNull(_cursorIndexOfRemark)) {
          _result.setRemark(null);
        } else {
          _result.setRemark(_cursor.getString(_cursorIndexOfRemark));
        }
        // Each nullable column is checked with isNull before it is read, so a stored NULL comes
        // back as null rather than as a number such as 0.
        if (_cursor.isNull(_cursorIndexOfSortOrder)) {
          _result.setSortOrder(null);
        } else {
          _result.setSortOrder(_cursor.getInt(_cursorIndexOfSortOrder));
        }
        if (_cursor.isNull(_cursorIndexOfOfficialUrl)) {
          _result.setOfficialUrl(null);
        } else {
          _result.setOfficialUrl(_cursor.getString(_cursorIndexOfOfficialUrl));
        }
        if (_cursor.isNull(_cursorIndexOfEnabled)) {
          _result.setEnabled(null);
        } else {
          _result.setEnabled(_cursor.getInt(_cursorIndexOfEnabled));
        }
        if (_cursor.isNull(_cursorIndexOfSourceJson)) {
          _result.setSourceJson(null);
        } else {
          _result.setSourceJson(_cursor.getString(_cursorIndexOfSourceJson));
        }
        if (_cursor.isNull(_cursorIndexOfCdate)) {
          _result.setCdate(null);
        } else {
          _result.setCdate(_cursor.getLong(_cursorIndexOfCdate));
        }
        if (_cursor.isNull(_cursorIndexOfVs)) {
          _result.setVs(null);
        } else {
          _result.setVs(_cursor.getInt(_cursorIndexOfVs));
        }
        if (_cursor.isNull(_cursorIndexOfPage)) {
          _result.setPage(null);
        } else {
          _result.setPage(_cursor.getInt(_cursorIndexOfPage));
        }
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // Closing the cursor and releasing the query sit in finally, so both happen even when
      // mapping a row throws.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<Long> insertAll(final List<BookSourceEntity> entities) {
    // The transaction makes the batch all-or-nothing. If the third of five entities fails,
    // setTransactionSuccessful is never reached and endTransaction rolls back the first two.
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns one row id for each entity, in input order.
      final List<Long> _result = insertionAdapter.insertAndReturnIdsList(entities);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }

  @Override
  public long insert(final BookSourceEntity entity) {
    database.assertNotSuspendingTransaction();
    database.beginTransaction();
    try {
      // Returns the row id that SQLite assigned to the inserted row.
      final long _result = insertionAdapter.insertAndReturnId(entity);
      database.setTransactionSuccessful();
      return _result;
    } finally {
      database.endTransaction();
    }
  }
}

/*
 * Implements TelroLixDao by hand against Room's statement helpers. Each write runs in its own
 * transaction that commits only if setTransactionSuccessful is reached, so an exception from the
 * statement rolls the write back. The insert and update adapters bind entity fields to numbered
 * placeholders in column order, converting AudioOutputFormat to its name and TelroLixStatus to its
 * ordinal through TelroLixStatusConverter. getFinishedTasks reverses these conversions while
 * reading a cursor. The clear statement is built once and shared between calls.
 */
package app.telrolix.data;

import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;

import androidx.sqlite.db.SupportSQLiteStatement;

import com.elvator.telrolix.enums.AudioOutputFormat;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Maps TelroLixEntity to the TelroLix table with hand-bound statements. Every placeholder
 * index must follow the column order in its SQL string.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class TelroLixDaoImpl implements TelroLixDao {
    // The database that every adapter, statement and query in this class runs against.
    private final RoomDatabase __db;

    private final EntityInsertionAdapter<TelroLixEntity> __insertionAdapterOfTelroLixEntity;

    private final EntityDeletionOrUpdateAdapter<TelroLixEntity> __deletionAdapterOfTelroLixEntity;

    private final EntityDeletionOrUpdateAdapter<TelroLixEntity> __updateAdapterOfTelroLixEntity;

    private final SharedSQLiteStatement __preparedStmtOfClear;

    public TelroLixDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        // The adapters and the shared clear statement take their SQL from createQuery and prepare
        // it through the database passed in here, so the instance is tied to that one database.
        this.__insertionAdapterOfTelroLixEntity = new EntityInsertionAdapter<TelroLixEntity>(__db) {
            @Override
            protected String createQuery() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns the next row id; any
                // other id is inserted as given. OR ABORT makes a conflicting id, such as one
                // already in the table, fail the statement with an exception.
                return "INSERT OR ABORT INTO `TelroLix` (`content`,`textpath`,`audiopath`,`audiooutputformat`,`progress`,`status`,`remark`,`invoice`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, TelroLixEntity value) {
                // Each nullable text field binds SQL NULL when its getter returns null, and its
                // text otherwise.
                if (value.getContent() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getContent());
                }
                if(value.getTextPath()==null){
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTextPath());
                }
                if (value.getAudioPath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAudioPath());
                }
                if (value.getAudioOutputFormat() == null) {
                    stmt.bindNull(4);
                } else {
                    // Stores the enum as its name; an unmapped constant throws here and aborts the
                    // insert.
                    stmt.bindString(4, __AudioOutputFormat_enumToString(value.getAudioOutputFormat()));
                }
                stmt.bindLong(5, value.getProgress());
                // The status is stored as its ordinal; statusToInt calls ordinal() on it, so a
                // null status throws.
                stmt.bindLong(6, TelroLixStatusConverter.statusToInt(value.getStatus()));
                if(value.getRemark()==null){
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getRemark());
                }
                if(value.getInVoice()==null){
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getInVoice());
                }
                // Placeholder 9 carries the id that nullif checks; keeping it last leaves indexes
                // 1-8 matching the column list.
                stmt.bindLong(9, value.getId());
            }
        };
        this.__deletionAdapterOfTelroLixEntity = new EntityDeletionOrUpdateAdapter<TelroLixEntity>(__db) {
            @Override
            protected String createQuery() {
                // Deletes by primary key only; the entity's other fields are ignored.
                return "DELETE FROM `TelroLix` WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, TelroLixEntity value) {
                stmt.bindLong(1, value.getId());
            }
        };
        this.__updateAdapterOfTelroLixEntity = new EntityDeletionOrUpdateAdapter<TelroLixEntity>(__db) {
            @Override
            protected String createQuery() {
                // The id is both set and matched, so the row keeps its id; if no row has that id,
                // nothing is written.
                return "UPDATE OR ABORT `TelroLix` SET `content` = ?,`textpath` = ?,`audiopath` = ?,`audiooutputformat` = ?,`progress` = ?,`status` = ?,`remark` = ?,`invoice` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            protected void bind(SupportSQLiteStatement stmt, TelroLixEntity value) {
                if (value.getContent() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getContent());
                }
                if(value.getTextPath()==null){
                    stmt.bindNull(2);
                } else {
                    stmt.bindString(2, value.getTextPath());
                }
                if (value.getAudioPath() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getAudioPath());
                }
                if (value.getAudioOutputFormat() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, __AudioOutputFormat_enumToString(value.getAudioOutputFormat()));
                }
                stmt.bindLong(5, value.getProgress());
                stmt.bindLong(6, TelroLixStatusConverter.statusToInt(value.getStatus()));
                if(value.getRemark()==null){
                    stmt.bindNull(7);
                } else {
                    stmt.bindString(7, value.getRemark());
                }
                if(value.getInVoice()==null){
                    stmt.bindNull(8);
                } else {
                    stmt.bindString(8, value.getInVoice());
                }
                stmt.bindLong(9, value.getId());
                // Placeholder 10 is the WHERE id, and it repeats the id bound at 9.
                stmt.bindLong(10, value.getId());
            }
        };
        // WHERE 1=1 matches every row, so clear empties the table.
        this.__preparedStmtOfClear = new SharedSQLiteStatement(__db) {
            @Override
            protected String createQuery() {
                final String _query = "DELETE FROM TelroLix WHERE 1=1";
                return _query;
            }
        };
    }

    // Maps each of WAV, MP3 and M4A to its name; null stays null and any other constant throws
    // IllegalArgumentException.
    private String __AudioOutputFormat_enumToString(AudioOutputFormat _value) {
        if (_value == null) {
            return null;
        } else {
            switch (_value) {
                case WAV:
                    return "WAV";
                case MP3:
                    return "MP3";
                case M4A:
                    return "M4A";
                default:
                    throw new IllegalArgumentException("Can't convert enum to string, unknown enum value: " + _value);
            }
        }
    }

    // Reverses the enum-to-string mapping; any text other than "WAV", "MP3" or "M4A" throws, which
    // makes getFinishedTasks fail on such a row.
    private AudioOutputFormat __AudioOutputFormat_stringToEnum(String _value) {
        if (_value == null) {
            return null;
        } else {
            switch (_value) {
                case "WAV":
                    return AudioOutputFormat.WAV;
                case "MP3":
                    return AudioOutputFormat.MP3;
                case "M4A":
                    return AudioOutputFormat.M4A;
                default:
                    throw new IllegalArgumentException("Can't convert value to enum, unknown value: " + _value);
            }
        }
    }
    // Lists no converter classes; status conversion calls TelroLixStatusConverter's static methods
    // directly.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void delete(TelroLixEntity task) {
        // Room check that the call is not made from inside a suspending transaction.
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds the id and runs the DELETE; if no row matches, nothing is deleted.
            __deletionAdapterOfTelroLixEntity.handle(task);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public long insert(TelroLixEntity task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // Returns the new row id, which for an entity id of 0 is the one SQLite assigned.
            long _result = __insertionAdapterOfTelroLixEntity.insertAndReturnId(task);
            __db.setTransactionSuccessful();
            return _result;
        } finally {
            __db.endTransaction();
        }
    }

    @Override
    public List<TelroLixEntity> getFinishedTasks() {
        // Matches rows whose stored status ordinal is 2, in descending id order, so the highest id
        // comes first.
        final String _sql = "SELECT * FROM TelroLix WHERE status = 2 ORDER BY id DESC";
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        __db.assertNotSuspendingTransaction();
        // Runs outside a transaction; the false and null arguments ask for no cursor copy and no
        // cancellation signal.
        final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
        try {
            // Column indexes are looked up by name once, before the loop; a missing column throws
            // instead of reading the wrong field.
            final int _cursorIndexOfContent = CursorUtil.getColumnIndexOrThrow(_cursor, "content");
            final int _cursorIndexOfTextPath = CursorUtil.getColumnIndexOrThrow(_cursor, "textpath");
            final int _cursorIndexOfAudioPath = CursorUtil.getColumnIndexOrThrow(_cursor, "audiopath");
            final int _cursorIndexOfAudioOutputFormat = CursorUtil.getColumnIndexOrThrow(_cursor, "audiooutputformat");
            final int _cursorIndexOfProgress = CursorUtil.getColumnIndexOrThrow(_cursor, "progress");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
            final int _cursorIndexOfRemark = CursorUtil.getColumnIndexOrThrow(_cursor, "remark");
            final int _cursorIndexOfInvoice = CursorUtil.getColumnIndexOrThrow(_cursor, "invoice");
            final int _cursorIndexOfId = CursorUtil.getColumnIndexOrThrow(_cursor, "id");
            // Sized to the row count so the list does not grow while it fills.
            final List<TelroLixEntity> _result = new ArrayList<TelroLixEntity>(_cursor.getCount());
            while (_cursor.moveToNext()) {
                final TelroLixEntity _item;
                _item = new TelroLixEntity();
                if (_cursor.isNull(_cursorIndexOfContent)) {
                    _item.setContent(null);
                } else {
                    _item.setContent(_cursor.getString(_cursorIndexOfContent));
                }
                if (_cursor.isNull(_cursorIndexOfTextPath)) {
                    _item.setTextPath(null);
                } else {
                    _item.setTextPath(_cursor.getString(_cursorIndexOfTextPath));
                }
                if (_cursor.isNull(_cursorIndexOfAudioPath)) {
                    _item.setAudioPath(null);
                } else {
                    _item.setAudioPath(_cursor.getString(_cursorIndexOfAudioPath));
                }
                // The mapping turns the stored name back into the enum, and a null string yields
                // null.
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAudioOutputFormat);
                _item.setAudioOutputFormat(__AudioOutputFormat_stringToEnum(_tmp));
                _item.setProgress(_cursor.getInt(_cursorIndexOfProgress));
                // intToStatus indexes TelroLixStatus.values() by the stored int, so a value
                // outside the constant count throws.
                _item.setStatus(TelroLixStatusConverter.intToStatus(_cursor.getInt(_cursorIndexOfStatus)));
                if (_cursor.isNull(_cursorIndexOfRemark)) {
                    _item.setRemark(null);
                } else {
                    _item.setRemark(_cursor.getString(_cursorIndexOfRemark));
                }
                if (_cursor.isNull(_cursorIndexOfInvoice)) {
                    _item.setInVoice(null);
                } else {
                    _item.setInVoice(_cursor.getString(_cursorIndexOfInvoice));
                }
                // Ids are read with getInt, matching the int field on the entity.
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            _cursor.close();
            // Releasing returns the query object to Room's shared pool for reuse.
            _statement.release();
        }
    }

    @Override
    public void clear() {
        __db.assertNotSuspendingTransaction();
        // The shared statement is acquired before the transaction and released after it ends, so
        // the next clear can reuse it.
        final SupportSQLiteStatement _stmt = __preparedStmtOfClear.acquire();
        __db.beginTransaction();
        try {
            // Deletes every row; the affected count is not returned.
            _stmt.executeUpdateDelete();
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
            __preparedStmtOfClear.release(_stmt);
        }
    }

    @Override
    public void update(TelroLixEntity task) {
        __db.assertNotSuspendingTransaction();
        __db.beginTransaction();
        try {
            // handle binds the entity's fields and runs the UPDATE keyed on its id.
            __updateAdapterOfTelroLixEntity.handle(task);
            __db.setTransactionSuccessful();
        } finally {
            __db.endTransaction();
        }
    }
}

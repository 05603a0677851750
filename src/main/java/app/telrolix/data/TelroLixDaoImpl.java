package app.telrolix.data;

import a0.b_2;
import a0.c_2;

import android.database.Cursor;

import androidx.room.RoomDatabase;
import androidx.room.e0_2;
import androidx.room.i0_2;
import androidx.room.r_2;
import androidx.room.s_2;

import b0.f_2;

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
    private final RoomDatabase __db;

    private final s_2<TelroLixEntity> __insertionAdapterOfTelroLixEntity;

    private final r_2<TelroLixEntity> __deletionAdapterOfTelroLixEntity;

    private final r_2<TelroLixEntity> __updateAdapterOfTelroLixEntity;

    private final i0_2 __preparedStmtOfClear;

    public TelroLixDaoImpl(RoomDatabase __db) {
        this.__db = __db;
        this.__insertionAdapterOfTelroLixEntity = new s_2<TelroLixEntity>(__db) {
            @Override
            public String d() {
                // nullif(?, 0) turns an id of 0 into NULL so SQLite assigns a new key. A nonzero
                // id is inserted as given, and a duplicate aborts the insert.
                return "INSERT OR ABORT INTO `TelroLix` (`content`,`textpath`,`audiopath`,`audiooutputformat`,`progress`,`status`,`remark`,`invoice`,`id`) VALUES (?,?,?,?,?,?,?,?,nullif(?, 0))";
            }

            @Override
            public void g(f_2 stmt, TelroLixEntity value) {
                // Nullable strings bind NULL explicitly. Progress, status and id are always bound
                // as numbers.
                if (value.getContent() == null) {
                    stmt.u(1);
                } else {
                    stmt.l(1, value.getContent());
                }
                if(value.getTextPath()==null){
                    stmt.u(2);
                } else {
                    stmt.l(2, value.getTextPath());
                }
                if (value.getAudioPath() == null) {
                    stmt.u(3);
                } else {
                    stmt.l(3, value.getAudioPath());
                }
                if (value.getAudioOutputFormat() == null) {
                    stmt.u(4);
                } else {
                    stmt.l(4, __AudioOutputFormat_enumToString(value.getAudioOutputFormat()));
                }
                stmt.m(5, value.getProgress());
                // Status is stored as its enum ordinal, which is what the status = 2 filter in
                // getFinishedTasks compares against.
                stmt.m(6, TelroLixStatusConverter.statusToInt(value.getStatus()));
                if(value.getRemark()==null){
                    stmt.u(7);
                } else {
                    stmt.l(7, value.getRemark());
                }
                if(value.getInVoice()==null){
                    stmt.u(8);
                } else {
                    stmt.l(8, value.getInVoice());
                }
                // Must stay the ninth bind to line up with `id`, the last column in the list.
                stmt.m(9, value.getId());
            }
        };
        this.__deletionAdapterOfTelroLixEntity = new r_2<TelroLixEntity>(__db) {
            @Override
            public String d() {
                return "DELETE FROM `TelroLix` WHERE `id` = ?";
            }

            @Override
            public void g(f_2 stmt, TelroLixEntity value) {
                stmt.m(1, value.getId());
            }
        };
        this.__updateAdapterOfTelroLixEntity = new r_2<TelroLixEntity>(__db) {
            @Override
            public String d() {
                // The id appears twice: parameter 9 rewrites it and parameter 10 selects the row.
                // Both get the same value, so the key never changes.
                return "UPDATE OR ABORT `TelroLix` SET `content` = ?,`textpath` = ?,`audiopath` = ?,`audiooutputformat` = ?,`progress` = ?,`status` = ?,`remark` = ?,`invoice` = ?,`id` = ? WHERE `id` = ?";
            }

            @Override
            public void g(f_2 stmt, TelroLixEntity value) {
                if (value.getContent() == null) {
                    stmt.u(1);
                } else {
                    stmt.l(1, value.getContent());
                }
                if(value.getTextPath()==null){
                    stmt.u(2);
                } else {
                    stmt.l(2, value.getTextPath());
                }
                if (value.getAudioPath() == null) {
                    stmt.u(3);
                } else {
                    stmt.l(3, value.getAudioPath());
                }
                if (value.getAudioOutputFormat() == null) {
                    stmt.u(4);
                } else {
                    stmt.l(4, __AudioOutputFormat_enumToString(value.getAudioOutputFormat()));
                }
                stmt.m(5, value.getProgress());
                stmt.m(6, TelroLixStatusConverter.statusToInt(value.getStatus()));
                if(value.getRemark()==null){
                    stmt.u(7);
                } else {
                    stmt.l(7, value.getRemark());
                }
                if(value.getInVoice()==null){
                    stmt.u(8);
                } else {
                    stmt.l(8, value.getInVoice());
                }
                stmt.m(9, value.getId());
                // Same value as parameter 9. If no row has this id, the update changes nothing.
                stmt.m(10, value.getId());
            }
        };
        this.__preparedStmtOfClear = new i0_2(__db) {
            @Override
            public String d() {
                final String _query = "DELETE FROM TelroLix WHERE 1=1";
                return _query;
            }
        };
    }

    // Formats are stored by name. A constant not listed here throws, so a new AudioOutputFormat
    // value needs a case in both converters.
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

    // A stored string other than WAV, MP3 or M4A throws while reading and fails the whole query.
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
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public void delete(TelroLixEntity task) {
        __db.d();
        __db.e();
        // The call in finally runs whether or not the write throws.
        try {
            __deletionAdapterOfTelroLixEntity.h(task);
            __db.C();
        } finally {
            __db.j();
        }
    }

    @Override
    public long insert(TelroLixEntity task) {
        __db.d();
        __db.e();
        try {
            long _result = __insertionAdapterOfTelroLixEntity.h(task);
            __db.C();
            return _result;
        } finally {
            __db.j();
        }
    }

    @Override
    public List<TelroLixEntity> getFinishedTasks() {
        final String _sql = "SELECT * FROM TelroLix WHERE status = 2 ORDER BY id DESC";
        final e0_2 _statement = e0_2.e(_sql, 0);
        __db.d();
        final Cursor _cursor = c_2.b(__db, _statement, false, null);
        try {
            // Columns are looked up by name, so the column order of SELECT * does not matter.
            final int _cursorIndexOfContent = b_2.e(_cursor, "content");
            final int _cursorIndexOfTextPath = b_2.e(_cursor, "textpath");
            final int _cursorIndexOfAudioPath = b_2.e(_cursor, "audiopath");
            final int _cursorIndexOfAudioOutputFormat = b_2.e(_cursor, "audiooutputformat");
            final int _cursorIndexOfProgress = b_2.e(_cursor, "progress");
            final int _cursorIndexOfStatus = b_2.e(_cursor, "status");
            final int _cursorIndexOfRemark = b_2.e(_cursor, "remark");
            final int _cursorIndexOfInvoice = b_2.e(_cursor, "invoice");
            final int _cursorIndexOfId = b_2.e(_cursor, "id");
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
                // No isNull check here. A NULL format relies on getString returning null, which
                // the converter maps to a null format.
                final String _tmp;
                _tmp = _cursor.getString(_cursorIndexOfAudioOutputFormat);
                _item.setAudioOutputFormat(__AudioOutputFormat_stringToEnum(_tmp));
                _item.setProgress(_cursor.getInt(_cursorIndexOfProgress));
                // A stored number outside the enum's range throws ArrayIndexOutOfBoundsException
                // and fails the query.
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
                _item.setId(_cursor.getInt(_cursorIndexOfId));
                _result.add(_item);
            }
            return _result;
        } finally {
            // Closing in finally keeps the cursor from leaking when a converter throws mid-row.
            _cursor.close();
            _statement.j();
        }
    }

    // Removes every row in the table. Audio files on disk are left in place.
    @Override
    public void clear() {
        __db.d();
        final f_2 _stmt = __preparedStmtOfClear.a();
        __db.e();
        try {
            _stmt.p();
            __db.C();
        } finally {
            __db.j();
            __preparedStmtOfClear.f(_stmt);
        }
    }

    @Override
    public void update(TelroLixEntity task) {
        __db.d();
        __db.e();
        try {
            __updateAdapterOfTelroLixEntity.h(task);
            __db.C();
        } finally {
            __db.j();
        }
    }
}

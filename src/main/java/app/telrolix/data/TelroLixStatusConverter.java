package app.telrolix.data;

import androidx.room.TypeConverter;

import com.elvator.telrolix.enums.TelroLixStatus;

public class TelroLixStatusConverter {
    /**
     * Stored as the ordinal, so reordering or inserting TelroLixStatus constants changes the
     * meaning of existing rows.
     */
    @TypeConverter
    public static int statusToInt(TelroLixStatus status) {
        return status.ordinal();
    }

    @TypeConverter
    public static TelroLixStatus intToStatus(int status) {
        // A value outside 0 to values().length - 1 throws ArrayIndexOutOfBoundsException.
        return TelroLixStatus.values()[status];
    }
}

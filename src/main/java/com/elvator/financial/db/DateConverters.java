/*
 * Room type converters that store dates as epoch milliseconds and three enum types as their
 * ordinal positions, passing nulls through for dates and statement types.
 */
package com.elvator.financial.db;

import androidx.room.TypeConverter;

import com.elvator.financial.enums.AccountType;
import com.elvator.financial.enums.BudgetType;
import com.elvator.financial.enums.StatementType;

import java.util.Date;

public class DateConverters {
    @TypeConverter
    public static Date longToDate(Long value) {
        return value == null ? null : new Date(value);
    }

    @TypeConverter
    public static Long dateToLong(Date date) {
        return date == null ? null : date.getTime();
    }

    /**
     * Stored values are ordinals, so reordering or inserting enum constants changes which constant
     * existing rows decode to, and an out-of-range value throws.
     */
    @TypeConverter
    public static BudgetType intToBudgetType(int type) {
        return BudgetType.values()[type];
    }

    @TypeConverter
    public static int budgetTypeToInt(BudgetType budgetType) {
        return budgetType.ordinal();
    }

    @TypeConverter
    public static AccountType intToAccountType(int type) {
        return AccountType.values()[type];
    }

    @TypeConverter
    public static int accountTypeToInt(AccountType accountType) {
        return accountType.ordinal();
    }

    /**
     * The boxed Integer lets a null column map to a null type, which the primitive budget and
     * account converters cannot do.
     */
    @TypeConverter
    public static StatementType intToStatementType(Integer ordinal) {
        return ordinal == null ? null : StatementType.values()[ordinal];
    }

    @TypeConverter
    public static Integer statementTypeToInteger(StatementType rcType) {
        return rcType == null ? null : rcType.ordinal();
    }
}

/*
 * Room database over eight entity tables that uses DateConverters for its date and enum columns
 * and exposes a DAO getter for each table. An older database file reaches schema version 3 through
 * the two migrations below, which run in version order. Each migration adds one column with a NOT
 * NULL default, so rows that already exist receive a value.
 */
package com.elvator.financial.db;

import androidx.annotation.NonNull;
import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;
import androidx.room.migration.Migration;
import androidx.sqlite.db.SupportSQLiteDatabase;

@TypeConverters(DateConverters.class)
@Database(entities = {AccountEntity.class,
        BorrowEntity.class,
        BudgetEntity.class,
        RevenueExpenditureCateEntity.class,
        RevenueExpenditureEntity.class,
        TargetEntity.class,
        SettlementCateEntity.class,
        SettlementEntity.class
}, version = 3)
public abstract class FinancialDatabase extends RoomDatabase {
    // Adds num to Settlement, and the default of 1 fills rows created before the column existed.
    static final Migration MIGRATION_1_2 = new Migration(1, 2) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE Settlement ADD COLUMN num FLOAT NOT NULL DEFAULT 1");
        }
    };

    // Adds pId to Target and sets it to -1 on every existing row.
    static final Migration MIGRATION_2_3 = new Migration(2, 3) {
        @Override
        public void migrate(@NonNull SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE Target ADD COLUMN pId INT NOT NULL DEFAULT -1");
        }
    };

    public abstract AccountDao getAccountDao();

    public abstract BorrowDao getBorrowDao();

    public abstract BudgetDao getBudgetDao();

    public abstract RevenueExpenditureCateDao getRevenueExpenditureCateDao();

    public abstract RevenueExpenditureDao getRevenueExpenditureDao();

    public abstract TargetDao getTargetDao();

    public abstract SettlementCateDao getSettlementCateDao();

    public abstract SettlementDao getSettlementDao();
}

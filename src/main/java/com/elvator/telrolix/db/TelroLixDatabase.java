/*
 * Declares the Room database for TelroLixEntity rows at schema version 1, applies
 * TelroLixStatusConverter to its columns, and exposes one DAO for them.
 */
package com.elvator.telrolix.db;

import androidx.room.Database;
import androidx.room.RoomDatabase;
import androidx.room.TypeConverters;

import app.telrolix.data.TelroLixDao;
import app.telrolix.data.TelroLixEntity;
import app.telrolix.data.TelroLixStatusConverter;

/**
 * 数据库
 */
@Database(entities = {TelroLixEntity.class}, version = 1)
@TypeConverters(TelroLixStatusConverter.class)
public abstract class TelroLixDatabase extends RoomDatabase {
    public abstract TelroLixDao getTelroLixDao();
}

package com.elvator.legado.db;

import android.content.Context;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import data.source.BookSourceDao;
import app.novel.db.BookCacheEntity;
import app.novel.db.BookSourceEntity;

@Database(entities = {BookSourceEntity.class, BookCacheEntity.class}, version = 1, exportSchema = false)
public abstract class LegadoDatabase extends RoomDatabase {

    // volatile together with the second null check inside the lock gives one shared instance
    // across threads.
    private static volatile LegadoDatabase instance;

    public static LegadoDatabase getInstance(Context context) {
        if (instance == null) {
            synchronized (LegadoDatabase.class) {
                if (instance == null) {
                    // The application context is used, so the singleton holds no reference to an
                    // activity.
                    instance = Room.databaseBuilder(
                            context.getApplicationContext(),
                            LegadoDatabase.class,
                            "legado.db"
                    ).c().d();
                }
            }
        }
        return instance;
    }

    public abstract BookSourceDao getDao();
}

package db;

import android.content.Context;

import androidx.room.Room;
import androidx.room.RoomDatabase;

import db.dao.CacheDao;
import db.dao.ServerRecordDao;

/**
 * The app's Room database: cached server lists (swan_cache2) and per-server connect records
 * (swan_record2). The implementation, AppDatabase_Impl, is written by hand since no annotation
 * processor runs in this build.
 */
public abstract class AppDatabase extends RoomDatabase {
    private static AppDatabase instance;

    public static synchronized AppDatabase getInstance(Context context) {
        if (instance == null) {
            instance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, "swan.db")
                    .allowMainThreadQueries()
                    .build();
        }
        return instance;
    }

    public abstract CacheDao cacheDao();

    public abstract ServerRecordDao serverRecordDao();
}

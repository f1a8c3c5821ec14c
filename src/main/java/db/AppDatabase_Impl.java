/*
 * Builds the Room database behind the cache and server-record DAOs. Room calls createOpenDelegate
 * for the schema hooks: createAllTables runs on a fresh file, and onOpen starts the invalidation
 * tracker. That tracker watches the same two tables that clearAllTables empties. Each DAO accessor
 * builds its implementation on first use, passing this database, and returns that instance
 * afterwards.
 */
package db;

import androidx.annotation.NonNull;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenDelegate;
import androidx.sqlite.SQLite;
import androidx.sqlite.SQLiteConnection;

import db.dao.CacheDao;
import db.dao.CacheDaoImpl;
import db.dao.ServerRecordDao;
import db.dao.ServerRecordDaoImpl;

/**
 * What Room's processor would generate for AppDatabase: the tables with the column names that the
 * DAO implementations read and write.
 */
public final class AppDatabase_Impl extends AppDatabase {
    /**
     * Set on the first cacheDao() call; null until then.
     */
    private volatile CacheDao cacheDao;
    private volatile ServerRecordDao serverRecordDao;

    @NonNull
    @Override
    protected RoomOpenDelegate createOpenDelegate() {
        // Version 1 is the schema version Room compares with the one recorded in the database
        // file.
        return new RoomOpenDelegate(1, "swan-db-1", "swan-db-1") {
            @Override
            public void createAllTables(@NonNull SQLiteConnection connection) {
                // Cache rows: time is required, while type, data and key may be null. SQLite
                // assigns id when a row is inserted without one.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `swan_cache2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `time` INTEGER NOT NULL, `type` TEXT, `data` TEXT, `key` TEXT)");
                // One row per server record: serverIp as text, with required success and fail
                // times.
                SQLite.execSQL(connection, "CREATE TABLE IF NOT EXISTS `swan_record2` (`id` INTEGER PRIMARY KEY AUTOINCREMENT, `serverIp` TEXT, `successTime` INTEGER NOT NULL, `failTime` INTEGER NOT NULL)");
            }

            @Override
            public void dropAllTables(@NonNull SQLiteConnection connection) {
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `swan_cache2`");
                SQLite.execSQL(connection, "DROP TABLE IF EXISTS `swan_record2`");
            }

            @Override
            public void onCreate(@NonNull SQLiteConnection connection) {
            }

            @Override
            public void onOpen(@NonNull SQLiteConnection connection) {
                // Starts Room's change tracking on this connection, so observers of the two
                // tracked tables get notified.
                internalInitInvalidationTracker(connection);
            }

            @Override
            public void onPreMigrate(@NonNull SQLiteConnection connection) {
            }

            @Override
            public void onPostMigrate(@NonNull SQLiteConnection connection) {
            }

            @NonNull
            @Override
            public RoomOpenDelegate.ValidationResult onValidateSchema(@NonNull SQLiteConnection connection) {
                // Accepts the existing schema without checking its columns.
                return new RoomOpenDelegate.ValidationResult(true, null);
            }
        };
    }

    @NonNull
    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // These names must match the created tables; a table left out here would not notify its
        // observers.
        return new InvalidationTracker(this, "swan_cache2", "swan_record2");
    }

    @Override
    public void clearAllTables() {
        // Empties both tables that createAllTables makes.
        performClear(false, "swan_cache2", "swan_record2");
    }

    @Override
    public CacheDao cacheDao() {
        // Built on the first call and reused afterwards.
        if (cacheDao == null) {
            cacheDao = new CacheDaoImpl(this);
        }
        return cacheDao;
    }

    @Override
    public ServerRecordDao serverRecordDao() {
        if (serverRecordDao == null) {
            serverRecordDao = new ServerRecordDaoImpl(this);
        }
        return serverRecordDao;
    }
}

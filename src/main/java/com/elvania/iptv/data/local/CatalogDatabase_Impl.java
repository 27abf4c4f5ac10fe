/*
 * Builds and manages the SQLite database that holds catalog categories, catalog items and movie
 * and series watch history at schema version 5, on top of Room's RoomDatabase base class.
 * createOpenHelper wraps a delegate in a RoomOpenHelper: the delegate creates or drops the four
 * tables, forwards create, open and destructive-migration events to registered callbacks, and
 * checks that each table's columns match the expected layout. createInvalidationTracker lists the
 * same four tables so observers learn of writes to them. clearAllTables empties them in one
 * transaction, and catalogDao lazily builds one shared CatalogDao_Impl bound to this database.
 */
package com.elvania.iptv.data.local;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomDatabase;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class CatalogDatabase_Impl extends CatalogDatabase {
    /**
     * Cached DAO, volatile so the unlocked read in catalogDao sees an instance that another thread
     * has fully published.
     */
    private volatile CatalogDao _catalogDao;

    @Override
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Version 5 is the schema version. The two hash strings after the delegate are the
        // identity hash and a second, legacy hash, which RoomOpenHelper compares with the one
        // stored in room_master_table to decide whether the stored schema matches.
        SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
            @Override
            public void createAllTables(SupportSQLiteDatabase db) {
                // The composite primary key lets a category id appear once per sectionKey, so the
                // same id under two sections gives two rows.
                db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`sectionKey` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`sectionKey`, `categoryId`))");
                // The primary key includes categoryId, so an item listed in two categories of one
                // section is stored as two rows. Every column is NOT NULL, so absent text fields
                // must be written as values, not null.
                db.execSQL("CREATE TABLE IF NOT EXISTS `items` (`sectionKey` TEXT NOT NULL, `itemId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `plot` TEXT NOT NULL, `cast` TEXT NOT NULL, `director` TEXT NOT NULL, `genre` TEXT NOT NULL, `year` TEXT NOT NULL, `backdropUrl` TEXT NOT NULL, `durationMinutes` INTEGER NOT NULL, PRIMARY KEY(`sectionKey`, `itemId`, `categoryId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `movie_history` (`movieId` TEXT NOT NULL, `name` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `watchedAt` INTEGER NOT NULL, PRIMARY KEY(`movieId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `series_history` (`seriesId` TEXT NOT NULL, `name` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `watchedAt` INTEGER NOT NULL, PRIMARY KEY(`seriesId`))");
                // Keeps the identity hash in a single row with fixed id 42. INSERT OR REPLACE
                // overwrites that row rather than adding another, and the value equals the first
                // hash passed to RoomOpenHelper below.
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bfeb6d015e77a109a4a211ea4de0cc01')");
            }

            @Override
            public void dropAllTables(SupportSQLiteDatabase db) {
                // Drops only the four entity tables and then tells each registered callback that
                // the data was destroyed. mCallbacks may be null when no callbacks were
                // registered, hence the check.
                db.execSQL("DROP TABLE IF EXISTS `categories`");
                db.execSQL("DROP TABLE IF EXISTS `items`");
                db.execSQL("DROP TABLE IF EXISTS `movie_history`");
                db.execSQL("DROP TABLE IF EXISTS `series_history`");
                List<? extends RoomDatabase.Callback> list = CatalogDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override
            public void onCreate(SupportSQLiteDatabase db) {
                List<? extends RoomDatabase.Callback> list = CatalogDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override
            public void onOpen(SupportSQLiteDatabase db) {
                // The open database is stored before the invalidation tracker is initialised,
                // because the tracker works on it. Callbacks run last so they see a fully set up
                // database.
                CatalogDatabase_Impl.this.mDatabase = db;
                CatalogDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> list = CatalogDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override
            public void onPreMigrate(SupportSQLiteDatabase db) {
                // Removes full-text-search sync triggers before migrations run. None of the CREATE
                // statements above declare FTS tables.
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                // Each Column gives the name, SQL type, NOT NULL flag, position in the primary key
                // (0 means not in the key, while 1 and 2 order the composite key), default value
                // (none) and an origin flag. The expected TableInfo has no foreign keys and no
                // indices.
                HashMap columnsCategories = new HashMap(5);
                columnsCategories.put("sectionKey", new TableInfo.Column("sectionKey", "TEXT", true, 1, null, 1));
                columnsCategories.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 2, null, 1));
                columnsCategories.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsCategories.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", true, 0, null, 1));
                columnsCategories.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, 1));
                TableInfo infoCategories = new TableInfo("categories", columnsCategories, new HashSet(0), new HashSet(0));
                TableInfo existingCategories = TableInfo.read(db, "categories");
                // Validation stops at the first table that differs. The message shows the expected
                // and found layouts so a failed open can be diagnosed.
                if (!infoCategories.equals(existingCategories)) {
                    return new RoomOpenHelper.ValidationResult(false, "categories(com.elvania.iptv.data.local.CategoryEntity).\n Expected:\n" + infoCategories + "\n Found:\n" + existingCategories);
                }
                // Key positions 1, 2 and 3 must follow the order sectionKey, itemId, categoryId
                // used in the PRIMARY KEY clause of the CREATE statement.
                HashMap columnsItems = new HashMap(16);
                columnsItems.put("sectionKey", new TableInfo.Column("sectionKey", "TEXT", true, 1, null, 1));
                columnsItems.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 2, null, 1));
                columnsItems.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 3, null, 1));
                columnsItems.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsItems.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
                columnsItems.put("containerExtension", new TableInfo.Column("containerExtension", "TEXT", true, 0, null, 1));
                columnsItems.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", true, 0, null, 1));
                columnsItems.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, 1));
                columnsItems.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, 1));
                columnsItems.put("plot", new TableInfo.Column("plot", "TEXT", true, 0, null, 1));
                columnsItems.put("cast", new TableInfo.Column("cast", "TEXT", true, 0, null, 1));
                columnsItems.put("director", new TableInfo.Column("director", "TEXT", true, 0, null, 1));
                columnsItems.put("genre", new TableInfo.Column("genre", "TEXT", true, 0, null, 1));
                columnsItems.put("year", new TableInfo.Column("year", "TEXT", true, 0, null, 1));
                columnsItems.put("backdropUrl", new TableInfo.Column("backdropUrl", "TEXT", true, 0, null, 1));
                columnsItems.put("durationMinutes", new TableInfo.Column("durationMinutes", "INTEGER", true, 0, null, 1));
                TableInfo infoItems = new TableInfo("items", columnsItems, new HashSet(0), new HashSet(0));
                TableInfo existingItems = TableInfo.read(db, "items");
                if (!infoItems.equals(existingItems)) {
                    return new RoomOpenHelper.ValidationResult(false, "items(com.elvania.iptv.data.local.ItemEntity).\n Expected:\n" + infoItems + "\n Found:\n" + existingItems);
                }
                HashMap columnsMovieHistory = new HashMap(5);
                columnsMovieHistory.put("movieId", new TableInfo.Column("movieId", "TEXT", true, 1, null, 1));
                columnsMovieHistory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsMovieHistory.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
                columnsMovieHistory.put("containerExtension", new TableInfo.Column("containerExtension", "TEXT", true, 0, null, 1));
                columnsMovieHistory.put("watchedAt", new TableInfo.Column("watchedAt", "INTEGER", true, 0, null, 1));
                TableInfo infoMovieHistory = new TableInfo("movie_history", columnsMovieHistory, new HashSet(0), new HashSet(0));
                TableInfo existingMovieHistory = TableInfo.read(db, "movie_history");
                if (!infoMovieHistory.equals(existingMovieHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "movie_history(com.elvania.iptv.data.local.MovieHistoryEntity).\n Expected:\n" + infoMovieHistory + "\n Found:\n" + existingMovieHistory);
                }
                HashMap columnsSeriesHistory = new HashMap(4);
                columnsSeriesHistory.put("seriesId", new TableInfo.Column("seriesId", "TEXT", true, 1, null, 1));
                columnsSeriesHistory.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                columnsSeriesHistory.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
                columnsSeriesHistory.put("watchedAt", new TableInfo.Column("watchedAt", "INTEGER", true, 0, null, 1));
                TableInfo infoSeriesHistory = new TableInfo("series_history", columnsSeriesHistory, new HashSet(0), new HashSet(0));
                TableInfo existingSeriesHistory = TableInfo.read(db, "series_history");
                if (!infoSeriesHistory.equals(existingSeriesHistory)) {
                    return new RoomOpenHelper.ValidationResult(false, "series_history(com.elvania.iptv.data.local.SeriesHistoryEntity).\n Expected:\n" + infoSeriesHistory + "\n Found:\n" + existingSeriesHistory);
                }
                // Reached only when all four tables match their expected layouts.
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "bfeb6d015e77a109a4a211ea4de0cc01", "8c9c20a228e19cb7de4cbdec212cb9eb");
        // The configured factory creates the actual helper, using the database name from config
        // and the RoomOpenHelper callback built above.
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build();
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override
    protected InvalidationTracker createInvalidationTracker() {
        // There are no FTS shadow tables or views, so both maps are empty and the tracker observes
        // exactly the four entity tables.
        HashMap shadowTablesMap = new HashMap(0);
        HashMap viewTables = new HashMap(0);
        return new InvalidationTracker(this, shadowTablesMap, viewTables, "categories", "items", "movie_history", "series_history");
    }

    @Override
    public void clearAllTables() {
        // Must not run on the main thread, because the deletes, checkpoint and VACUUM all block on
        // disk I/O.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // The four deletes commit together or not at all. If one throws,
            // setTransactionSuccessful is never reached, so endTransaction in the finally block
            // rolls everything back.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `categories`");
            writableDatabase.execSQL("DELETE FROM `items`");
            writableDatabase.execSQL("DELETE FROM `movie_history`");
            writableDatabase.execSQL("DELETE FROM `series_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // After the transaction ends, a full WAL checkpoint copies logged changes into the
            // main database file, and VACUUM then reclaims the freed pages. VACUUM cannot run
            // inside a transaction, so it is skipped while an outer transaction is still open.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap typeConverters = new HashMap();
        // Reports the type converters that CatalogDao_Impl needs, keyed by the DAO class, so the
        // database can check that they were supplied.
        typeConverters.put(CatalogDao.class, CatalogDao_Impl.getRequiredConverters());
        return typeConverters;
    }

    /**
     * No auto-migrations are declared, so this method and getAutoMigrations both return empty
     * collections.
     */
    @Override
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList();
    }

    @Override
    public CatalogDao catalogDao() {
        // Double-checked locking. The fast path skips the lock once the DAO exists, and the second
        // null check inside the lock stops two racing threads from each building their own
        // instance.
        if (this._catalogDao != null) {
            return this._catalogDao;
        }
        synchronized (this) {
            if (this._catalogDao == null) {
                this._catalogDao = new CatalogDao_Impl(this);
            }
            return this._catalogDao;
        }
    }
}

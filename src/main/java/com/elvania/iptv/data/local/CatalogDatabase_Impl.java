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
    private volatile CatalogDao _catalogDao;

    @Override // androidx.room.RoomDatabase
    protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration config) {
        // Schema version 5. Changing any table below requires a new version and a way to upgrade
        // existing files, since no auto-migrations are registered.
        SupportSQLiteOpenHelper.Callback callback = new RoomOpenHelper(config, new RoomOpenHelper.Delegate(5) {
            @Override // androidx.room.RoomOpenHelper.Delegate
            public void createAllTables(SupportSQLiteDatabase db) {
                db.execSQL("CREATE TABLE IF NOT EXISTS `categories` (`sectionKey` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, PRIMARY KEY(`sectionKey`, `categoryId`))");
                // The key includes categoryId, so the same itemId within a section is stored once
                // per category it belongs to. Inserting a second row with the same three key
                // values conflicts.
                db.execSQL("CREATE TABLE IF NOT EXISTS `items` (`sectionKey` TEXT NOT NULL, `itemId` TEXT NOT NULL, `categoryId` TEXT NOT NULL, `name` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `syncedAt` INTEGER NOT NULL, `addedAt` INTEGER NOT NULL, `sortOrder` INTEGER NOT NULL, `plot` TEXT NOT NULL, `cast` TEXT NOT NULL, `director` TEXT NOT NULL, `genre` TEXT NOT NULL, `year` TEXT NOT NULL, `backdropUrl` TEXT NOT NULL, `durationMinutes` INTEGER NOT NULL, PRIMARY KEY(`sectionKey`, `itemId`, `categoryId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `movie_history` (`movieId` TEXT NOT NULL, `name` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `containerExtension` TEXT NOT NULL, `watchedAt` INTEGER NOT NULL, PRIMARY KEY(`movieId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS `series_history` (`seriesId` TEXT NOT NULL, `name` TEXT NOT NULL, `posterUrl` TEXT NOT NULL, `watchedAt` INTEGER NOT NULL, PRIMARY KEY(`seriesId`))");
                db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
                // This hash must equal the identity hash passed to RoomOpenHelper below. On open,
                // Room compares the stored value with that argument and refuses to open the
                // database on a mismatch. Any schema change here therefore needs the version and
                // both hashes changed together.
                db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'bfeb6d015e77a109a4a211ea4de0cc01')");
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void dropAllTables(SupportSQLiteDatabase db) {
                db.execSQL("DROP TABLE IF EXISTS `categories`");
                db.execSQL("DROP TABLE IF EXISTS `items`");
                db.execSQL("DROP TABLE IF EXISTS `movie_history`");
                db.execSQL("DROP TABLE IF EXISTS `series_history`");
                // Destructive recreation drops the watch-history tables along with the catalog.
                // Registered callbacks are told so they can react.
                List<? extends RoomDatabase.Callback> list = CatalogDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onDestructiveMigration(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onCreate(SupportSQLiteDatabase db) {
                List<? extends RoomDatabase.Callback> list = CatalogDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onCreate(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onOpen(SupportSQLiteDatabase db) {
                // mDatabase is assigned before the invalidation tracker is initialised, because
                // the tracker works on this connection.
                CatalogDatabase_Impl.this.mDatabase = db;
                CatalogDatabase_Impl.this.internalInitInvalidationTracker(db);
                List<? extends RoomDatabase.Callback> list = CatalogDatabase_Impl.this.mCallbacks;
                if (list != null) {
                    for (RoomDatabase.Callback callback : list) {
                        callback.onOpen(db);
                    }
                }
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPreMigrate(SupportSQLiteDatabase db) {
                DBUtil.dropFtsSyncTriggers(db);
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public void onPostMigrate(SupportSQLiteDatabase db) {
            }

            @Override // androidx.room.RoomOpenHelper.Delegate
            public RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase db) {
                HashMap hashMap = new HashMap(5);
                // The fourth argument is the column's position in the primary key, with 0 meaning
                // not part of it. Reordering the key in CREATE TABLE without matching these
                // numbers makes validation fail.
                hashMap.put("sectionKey", new TableInfo.Column("sectionKey", "TEXT", true, 1, null, 1));
                hashMap.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 2, null, 1));
                hashMap.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", true, 0, null, 1));
                hashMap.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, 1));
                // The empty sets declare no foreign keys and no indices. An index added to the
                // table but not declared here breaks the equality check.
                TableInfo tableInfo = new TableInfo("categories", hashMap, new HashSet(0), new HashSet(0));
                TableInfo read = TableInfo.read(db, "categories");
                // A false result makes Room refuse to open the database and report the expected
                // and found schemas. Validation stops at the first table that differs.
                if (!tableInfo.equals(read)) {
                    return new RoomOpenHelper.ValidationResult(false, "categories(com.elvania.iptv.data.local.CategoryEntity).\n Expected:\n" + tableInfo + "\n Found:\n" + read);
                }
                HashMap hashMap2 = new HashMap(16);
                hashMap2.put("sectionKey", new TableInfo.Column("sectionKey", "TEXT", true, 1, null, 1));
                hashMap2.put("itemId", new TableInfo.Column("itemId", "TEXT", true, 2, null, 1));
                hashMap2.put("categoryId", new TableInfo.Column("categoryId", "TEXT", true, 3, null, 1));
                hashMap2.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap2.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
                hashMap2.put("containerExtension", new TableInfo.Column("containerExtension", "TEXT", true, 0, null, 1));
                hashMap2.put("syncedAt", new TableInfo.Column("syncedAt", "INTEGER", true, 0, null, 1));
                hashMap2.put("addedAt", new TableInfo.Column("addedAt", "INTEGER", true, 0, null, 1));
                hashMap2.put("sortOrder", new TableInfo.Column("sortOrder", "INTEGER", true, 0, null, 1));
                hashMap2.put("plot", new TableInfo.Column("plot", "TEXT", true, 0, null, 1));
                hashMap2.put("cast", new TableInfo.Column("cast", "TEXT", true, 0, null, 1));
                hashMap2.put("director", new TableInfo.Column("director", "TEXT", true, 0, null, 1));
                hashMap2.put("genre", new TableInfo.Column("genre", "TEXT", true, 0, null, 1));
                hashMap2.put("year", new TableInfo.Column("year", "TEXT", true, 0, null, 1));
                hashMap2.put("backdropUrl", new TableInfo.Column("backdropUrl", "TEXT", true, 0, null, 1));
                hashMap2.put("durationMinutes", new TableInfo.Column("durationMinutes", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo2 = new TableInfo("items", hashMap2, new HashSet(0), new HashSet(0));
                TableInfo read2 = TableInfo.read(db, "items");
                if (!tableInfo2.equals(read2)) {
                    return new RoomOpenHelper.ValidationResult(false, "items(com.elvania.iptv.data.local.ItemEntity).\n Expected:\n" + tableInfo2 + "\n Found:\n" + read2);
                }
                HashMap hashMap3 = new HashMap(5);
                hashMap3.put("movieId", new TableInfo.Column("movieId", "TEXT", true, 1, null, 1));
                hashMap3.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap3.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
                hashMap3.put("containerExtension", new TableInfo.Column("containerExtension", "TEXT", true, 0, null, 1));
                hashMap3.put("watchedAt", new TableInfo.Column("watchedAt", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo3 = new TableInfo("movie_history", hashMap3, new HashSet(0), new HashSet(0));
                TableInfo read3 = TableInfo.read(db, "movie_history");
                if (!tableInfo3.equals(read3)) {
                    return new RoomOpenHelper.ValidationResult(false, "movie_history(com.elvania.iptv.data.local.MovieHistoryEntity).\n Expected:\n" + tableInfo3 + "\n Found:\n" + read3);
                }
                HashMap hashMap4 = new HashMap(4);
                hashMap4.put("seriesId", new TableInfo.Column("seriesId", "TEXT", true, 1, null, 1));
                hashMap4.put("name", new TableInfo.Column("name", "TEXT", true, 0, null, 1));
                hashMap4.put("posterUrl", new TableInfo.Column("posterUrl", "TEXT", true, 0, null, 1));
                hashMap4.put("watchedAt", new TableInfo.Column("watchedAt", "INTEGER", true, 0, null, 1));
                TableInfo tableInfo4 = new TableInfo("series_history", hashMap4, new HashSet(0), new HashSet(0));
                TableInfo read4 = TableInfo.read(db, "series_history");
                if (!tableInfo4.equals(read4)) {
                    return new RoomOpenHelper.ValidationResult(false, "series_history(com.elvania.iptv.data.local.SeriesHistoryEntity).\n Expected:\n" + tableInfo4 + "\n Found:\n" + read4);
                }
                return new RoomOpenHelper.ValidationResult(true, null);
            }
        }, "bfeb6d015e77a109a4a211ea4de0cc01", "8c9c20a228e19cb7de4cbdec212cb9eb");
        // A null config.name yields an in-memory database, whose contents are lost when it closes.
        SupportSQLiteOpenHelper.Configuration configuration = SupportSQLiteOpenHelper.Configuration.builder(config.context).name(config.name).callback(callback).build();
        return config.sqliteOpenHelperFactory.create(configuration);
    }

    @Override // androidx.room.RoomDatabase
    protected InvalidationTracker createInvalidationTracker() {
        HashMap hashMap = new HashMap(0);
        HashMap hashMap2 = new HashMap(0);
        // Writes to any of these four tables notify observers registered on them. The empty maps
        // mean no shadow tables or views are tracked.
        return new InvalidationTracker(this, hashMap, hashMap2, "categories", "items", "movie_history", "series_history");
    }

    @Override // androidx.room.RoomDatabase
    public void clearAllTables() {
        // Runs a blocking delete and VACUUM, so calling it on the main thread throws.
        super.assertNotMainThread();
        SupportSQLiteDatabase writableDatabase = super.getOpenHelper().getWritableDatabase();
        try {
            // All four tables are cleared in one transaction, so either every table is emptied or
            // none is.
            super.beginTransaction();
            writableDatabase.execSQL("DELETE FROM `categories`");
            writableDatabase.execSQL("DELETE FROM `items`");
            writableDatabase.execSQL("DELETE FROM `movie_history`");
            writableDatabase.execSQL("DELETE FROM `series_history`");
            super.setTransactionSuccessful();
        } finally {
            super.endTransaction();
            // The WAL checkpoint runs after the transaction has ended so that the deleted pages
            // are written back to the main file. VACUUM is then attempted only when no outer
            // transaction is still open, because SQLite rejects VACUUM inside a transaction. If a
            // caller invoked this while already holding a transaction, endTransaction leaves that
            // transaction open and the file is not compacted.
            writableDatabase.query("PRAGMA wal_checkpoint(FULL)").close();
            if (!writableDatabase.inTransaction()) {
                writableDatabase.execSQL("VACUUM");
            }
        }
    }

    @Override // androidx.room.RoomDatabase
    protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
        HashMap hashMap = new HashMap();
        hashMap.put(CatalogDao.class, CatalogDao_Impl.getRequiredConverters());
        return hashMap;
    }

    @Override // androidx.room.RoomDatabase
    public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
        return new HashSet();
    }

    @Override // androidx.room.RoomDatabase
    public List<Migration> getAutoMigrations(Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecs) {
        return new ArrayList();
    }

    @Override // com.elvania.iptv.data.local.CatalogDatabase
    public CatalogDao catalogDao() {
        CatalogDao catalogDao;
        // Double-checked lazy creation keeps only one CatalogDao_Impl per database. The field is
        // volatile, so the unsynchronized first read sees a fully built instance. Without that,
        // another thread could observe a partly constructed DAO.
        if (this._catalogDao != null) {
            return this._catalogDao;
        }
        synchronized (this) {
            if (this._catalogDao == null) {
                this._catalogDao = new CatalogDao_Impl(this);
            }
            catalogDao = this._catalogDao;
        }
        return catalogDao;
    }
}

/*
 * Declares the Room database over the four catalog and history tables. It hands out one shared
 * instance per process, built lazily from the application context.
 */
package com.elvania.iptv.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [CategoryEntity::class, ItemEntity::class, MovieHistoryEntity::class, SeriesHistoryEntity::class],
    version = 5,
    exportSchema = false
)
abstract class CatalogDatabase : RoomDatabase() {
    abstract fun catalogDao(): CatalogDao

    companion object {
        /**
         * Volatile so a thread that skips the lock still sees a fully published instance.
         */
        @Volatile
        private var instance: CatalogDatabase? = null

        fun getInstance(context: Context): CatalogDatabase {
            // Checked again inside the lock so two threads racing on the first call build only one
            // database.
            return instance ?: synchronized(this) {
                // With no migrations, a version change drops and recreates the tables, losing
                // cached catalog and history.
                instance ?: Room.databaseBuilder(
                    context.applicationContext,
                    CatalogDatabase::class.java,
                    "catalog.db"
                )
                    .fallbackToDestructiveMigration()
                    .build()
                    .also { instance = it }
            }
        }
    }
}

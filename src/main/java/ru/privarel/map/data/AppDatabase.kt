/*
 * Room database over track and track point entities, handing trackDao callers one lazily built
 * shared instance.
 */
package ru.privarel.map.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(
    entities = [TrackEntity::class, TrackPointEntity::class],
    version = 1,
    exportSchema = false,
)
abstract class AppDatabase : RoomDatabase() {
    abstract fun trackDao(): TrackDao

    companion object {
        @Volatile private var INSTANCE: AppDatabase? = null

        fun get(context: Context): AppDatabase {
            // The re-check under the lock stops racing first callers from building two databases;
            // applicationContext avoids retaining a caller's Activity.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: Room.databaseBuilder(
                    context.applicationContext,
                    AppDatabase::class.java,
                    "ai-kop-map.db",
                ).build().also { INSTANCE = it }
            }
        }
    }
}

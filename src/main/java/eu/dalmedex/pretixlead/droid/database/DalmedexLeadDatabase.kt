package eu.dalmedex.pretixlead.droid.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters

/**
 * Each version bump needs a Migration ending at the new number. MIGRATION_5_6 ends at 6.
 */
@Database(entities = [QueuedScan::class], version = 6)
@TypeConverters(Converters::class)
abstract class DalmedexLeadDatabase : RoomDatabase() {

    abstract fun queuedScanDao(): QueuedScanDao
}

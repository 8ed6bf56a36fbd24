/*
 * Defines the Room database that holds the queue of scans, at schema version 6, with Converters
 * storing list columns as JSON text. The mapper and reader below are shared with Converters for
 * that. Each migration adds one nullable TEXT column to queued_scan, so Room can step a database
 * from versions 1 to 5 up to 6 without losing queued rows.
 */
package eu.dalmedex.pretixlead.droid.database

import androidx.room.Database
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.fasterxml.jackson.core.type.TypeReference
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.databind.ObjectReader
import com.fasterxml.jackson.module.kotlin.KotlinModule

@Database(entities = [QueuedScan::class], version = 6)
@TypeConverters(Converters::class)
abstract class DalmedexLeadDatabase : RoomDatabase() {

    abstract fun queuedScanDao(): QueuedScanDao
}

/**
 * Serializes lists for storage, and writes a null list as the text null.
 */
internal val mapper = ObjectMapper().registerModule(KotlinModule())

/**
 * Typed reader that parses stored JSON back into a List<String>.
 */
internal var reader: ObjectReader = ObjectMapper().readerFor(object : TypeReference<List<String>>() {})

val MIGRATION_1_2 = object : Migration(1, 2) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE queued_scan ADD COLUMN scanned TEXT;")
    }
}

val MIGRATION_2_3 = object : Migration(2, 3) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE queued_scan ADD COLUMN scan_type TEXT;")
    }
}

val MIGRATION_3_4 = object : Migration(3, 4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE queued_scan ADD COLUMN tags TEXT;")
    }
}

val MIGRATION_4_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE queued_scan ADD COLUMN device_name TEXT;")
    }
}

val MIGRATION_5_6 = object : Migration(5, 6) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE queued_scan ADD COLUMN device_uuid TEXT;")
    }
}

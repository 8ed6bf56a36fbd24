/*
 * Room entity for one queued scan row; an id of 0 lets Room generate the key on insert, and tags
 * is stored as JSON text through Converters.
 */
package eu.dalmedex.pretixlead.droid.database

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity(tableName = "queued_scan")
data class QueuedScan(
    @PrimaryKey(autoGenerate = true) var id: Int = 0,
    val code: String,
    val notes: String = "",
    val rating: Int? = null,
    val scanned: String? = null,
    val scan_type: String? = null,
    val tags: List<String>? = null,
    val device_name: String? = null,
    val device_uuid: String? = null,
)

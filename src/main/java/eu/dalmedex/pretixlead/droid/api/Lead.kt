/*
 * Holds the lead data model, serialized to and from JSON strings with the shared Jackson mapper.
 * fromQueuedScan builds a lead locally from a queued scan. Only notes is a required field; every
 * other field may be null.
 */
package eu.dalmedex.pretixlead.droid.api

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.readValue
import eu.dalmedex.pretixlead.droid.database.mapper
import eu.dalmedex.pretixlead.droid.database.QueuedScan

data class Lead(
        val attendee: Attendee?,
        val rating: Int?,
        val notes: String,
        val tags: List<String>?,
        val device_name: String?
) {
    fun toJSON(): String {
        return mapper.writeValueAsString(this)
    }

    companion object {
        @Throws(JsonParseException::class, JsonMappingException::class)
        fun fromJSON(data: String): Lead {
            return mapper.readValue(data)
        }

        fun fromQueuedScan(scan: QueuedScan): Lead {
            // The attendee stays null because a QueuedScan only supplies rating, notes, tags and
            // device name.
            return Lead(null, scan.rating, scan.notes, scan.tags, scan.device_name)
        }
    }
}

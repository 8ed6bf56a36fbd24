/*
 * Holds the exhibitor profile returned by the profile endpoint, round-tripped through JSON strings
 * with the shared mapper.
 */
package eu.dalmedex.pretixlead.droid.api

import com.fasterxml.jackson.core.JsonParseException
import com.fasterxml.jackson.databind.JsonMappingException
import com.fasterxml.jackson.module.kotlin.readValue
import eu.dalmedex.pretixlead.droid.database.mapper

data class Profile(
        val name: String,
        val booth: String?,
        val event: Event,
        val notes: Boolean?,
        val tags: List<String>?
) {
    fun toJSON(): String {
        return mapper.writeValueAsString(this)
    }

    companion object {
        @Throws(JsonParseException::class, JsonMappingException::class)
        fun fromJSON(data: String): Profile {
            return mapper.readValue(data)
        }

    }
}

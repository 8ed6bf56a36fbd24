package eu.dalmedex.pretixlead.droid.database

import androidx.room.TypeConverter

/**
 * Room stores the tag list as JSON text in one column. Jackson writes a null list as the text
 * null.
 */
class Converters {

    /**
     * List<String> to JSON-String in DB
     */
    @TypeConverter
    fun listToJsonString(value: List<String>?): String = mapper.writeValueAsString(value)

    /**
     * JSON-String from DB to List<String>
     */
    @TypeConverter
    fun jsonStringToList(value: String?): List<String>? = value?.let { reader.readValue(it) }

}

/*
 * Keeps the device's setup in the private SharedPreferences file "config". The seven string
 * settings share one delegate keyed by the property's name, while useCamera, allowNotes and tags
 * use fixed keys that default to true, false and an empty list. Every setter writes with apply(),
 * which updates the in-memory values at once, so a read right after a write sees the new value.
 */
package eu.dalmedex.pretixlead.droid

import android.content.Context
import eu.dalmedex.pretixlead.droid.database.mapper
import eu.dalmedex.pretixlead.droid.database.reader
import kotlin.properties.ReadWriteProperty
import kotlin.reflect.KProperty

/**
 * The device's setup, kept in SharedPreferences under each property's name.
 */
class AppConfig(context: Context) {
    private val prefs = context.getSharedPreferences("config", Context.MODE_PRIVATE)

    /**
     * A missing key reads as null, and writing null removes the key. Because the key is the
     * property's name, renaming a property below loses its stored value.
     */
    private val string = object : ReadWriteProperty<AppConfig, String?> {
        override fun getValue(thisRef: AppConfig, property: KProperty<*>) = prefs.getString(property.name, null)
        override fun setValue(thisRef: AppConfig, property: KProperty<*>, value: String?) =
            prefs.edit().putString(property.name, value).apply()
    }

    var apiUrl by string
    var apiKey by string
    var deviceName by string
    var legalNoticeUrl by string
    var privacyUrl by string
    var helpUrl by string
    var termsUrl by string

    var useCamera: Boolean
        get() = prefs.getBoolean("useCamera", true)
        set(value) = prefs.edit().putBoolean("useCamera", value).apply()

    /** Whether the exhibitor's profile allows notes on a lead. */
    var allowNotes: Boolean
        get() = prefs.getBoolean("allowNotes", false)
        set(value) = prefs.edit().putBoolean("allowNotes", value).apply()

    /** The tags that the exhibitor's profile offers. */
    var tags: List<String>
        get() = prefs.getString("tags", null)?.let { reader.readValue<List<String>>(it) } ?: emptyList()
        set(value) = prefs.edit().putString("tags", mapper.writeValueAsString(value)).apply()

    /**
     * Afterwards apiUrl and apiKey read null, so MainActivity treats the device as not set up.
     */
    fun wipe() {
        prefs.edit().clear().apply()
    }
}

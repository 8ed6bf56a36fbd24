/*
 * An attendee as the server returns it; the name may be absent.
 */
package eu.dalmedex.pretixlead.droid.api

data class Attendee(
        val name: String?
)

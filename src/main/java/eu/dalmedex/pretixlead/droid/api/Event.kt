/*
 * The event part of the exhibitor profile; any link may be null.
 */
package eu.dalmedex.pretixlead.droid.api

data class Event(
        val name: String,
        val legal_notice_url: String?,
        val privacy_url: String?,
        val help_url: String?,
        val terms_url: String?
)

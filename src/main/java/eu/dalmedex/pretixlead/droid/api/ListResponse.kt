/*
 * Generic envelope for list payloads, holding a count, nullable next and previous strings, and
 * typed results.
 */
package eu.dalmedex.pretixlead.droid.api

data class ListResponse<T>(
        val count: kotlin.Long,
        val next: kotlin.String?,
        val previous: kotlin.String?,
        val results: List<T>
)

/*
 * The exhibitor API calls this once per instance, with a flag derived from its base URL.
 */
package eu.dalmedex.pretixlead.droid.api

import okhttp3.OkHttpClient

interface HttpClientFactory {
    fun buildClient(ignore_ssl: Boolean): OkHttpClient
}

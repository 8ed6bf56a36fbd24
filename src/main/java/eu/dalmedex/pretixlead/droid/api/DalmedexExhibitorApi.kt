/*
 * Wraps the exhibitor HTTP API around one OkHttp client built per instance from the override URL
 * or the configured URL. getProfile and postLead build requests and send them through apiCall.
 * apiCall adds the auth and language headers, runs the call synchronously and maps HTTP status
 * codes to temporary, authentication or permanent exceptions. Successful bodies are parsed into
 * Profile or Lead with the shared Jackson mapper.
 */
package eu.dalmedex.pretixlead.droid.api

import com.fasterxml.jackson.module.kotlin.readValue
import eu.dalmedex.pretixlead.droid.database.mapper
import eu.dalmedex.pretixlead.droid.AppConfig
import eu.dalmedex.pretixlead.droid.database.QueuedScan
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONException
import java.util.Locale

class DalmedexExhibitorApi(
        val conf: AppConfig,
        val http_factory: HttpClientFactory,
        val apiUrlOverride: String? = null
) {
    /**
     * The client is built once, when the instance is created, and the SSL flag is derived from the
     * override URL whenever one is given.
     */
    val client = http_factory.buildClient(NetUtils.ignoreSSLforURL(apiUrlOverride ?: conf.apiUrl))

    /**
     * Status mapping: 500 and above is temporary, 401 or 403 is authentication, and 400, 404 or
     * 405 is permanent. Any other 4xx, such as 409 or 429, is temporary, and everything else
     * returns the raw body.
     */
    @Throws(TemporaryApiException::class, AuthenticationApiException::class, PermanentApiException::class)
    fun apiCall(req: Request.Builder, key: String? = null): String {
        val request = req
            .addHeader("Authorization", "Exhibitor " + (key ?: conf.apiKey))
            .addHeader("Accept-Language", Locale.getDefault().language)
            .build()
        val response = client.newCall(request).execute()
        // The body and code are read before close, because the body cannot be read after the
        // response is closed.
        var body = response.body?.string()
        val code = response.code
        response.close()
        if (code >= 500) {
            throw TemporaryApiException(body)
        } else if (code == 403 || code == 401) {
            throw AuthenticationApiException(body)
        } else if (code == 400 || code == 405 || code == 404) {
            // Error responses given as a JSON list carry the message in the first entry
            if (body?.startsWith("[\"") ?: false) {
                // For example, the body ["Invalid code"] becomes Invalid code, which is then used
                // as the exception message.
                body = JSONArray(body).getString(0)
            }
            throw PermanentApiException(body)
        } else if (code >= 400) {
            throw TemporaryApiException(body)
        } else {
            try {
                return body!!
            } catch (e: JSONException) {
                e.printStackTrace()
                throw TemporaryApiException(body)
            }
        }
    }

    @Throws(Exception::class)
    fun getProfile(apiKey: String? = null): Profile {
        val resp: String = apiCall(Request.Builder()
            .url("${apiUrlOverride ?: conf.apiUrl}/exhibitors/api/v1/profile")
            .get(), apiKey ?: conf.apiKey)
        return mapper.readValue(resp)
    }

    @Throws(Exception::class)
    fun postLead(scan: QueuedScan): Lead {
        // The whole QueuedScan is serialized, so the request's JSON fields follow its properties.
        val data = mapper.writeValueAsString(scan)
        val resp: String = apiCall(Request.Builder()
            .url("${conf.apiUrl}/exhibitors/api/v1/leads/")
            .post(data.toRequestBody("application/json".toMediaType())))
        return mapper.readValue(resp)
    }
}

/*
 * Builds the OkHttp client for API calls. It uses OkHttp's defaults unless ignore_ssl is set; then
 * the TLS context's trust manager accepts any certificate chain, and the host name check passes
 * for every host.
 */
package eu.dalmedex.pretixlead.droid.api

import android.annotation.SuppressLint
import okhttp3.OkHttpClient
import java.security.cert.X509Certificate
import javax.net.ssl.SSLContext
import javax.net.ssl.X509TrustManager

class AndroidHttpClientFactory : HttpClientFactory {
    override fun buildClient(ignore_ssl: Boolean): OkHttpClient {
        val builder = OkHttpClient.Builder()
        if (ignore_ssl) {
            val trustAll = @SuppressLint("CustomX509TrustManager") object : X509TrustManager {
                override fun checkClientTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun checkServerTrusted(chain: Array<X509Certificate>, authType: String) {}
                override fun getAcceptedIssuers() = arrayOf<X509Certificate>()
            }
            val context = SSLContext.getInstance("TLS")
            context.init(null, arrayOf(trustAll), null)
            // OkHttp takes the trust manager next to the socket factory built from it.
            builder.sslSocketFactory(context.socketFactory, trustAll).hostnameVerifier { _, _ -> true }
        }
        return builder.build()
    }
}

package eu.dalmedex.pretixlead.droid.api

import java.net.MalformedURLException
import java.net.URL

object NetUtils {
    /**
     * Certificates are only left unchecked for a server on this machine.
     */
    fun ignoreSSLforURL(url: String?): Boolean {
        val host = try {
            URL(url ?: return false).host
        } catch (e: MalformedURLException) {
            return false
        }
        return host == "localhost" || host.startsWith("127.") || host == "[::1]"
    }
}

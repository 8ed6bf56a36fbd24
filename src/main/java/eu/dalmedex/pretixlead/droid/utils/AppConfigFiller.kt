/*
 * Fetches the exhibitor profile on Dispatchers.IO, by default with the stored URL and key. Only
 * after that succeeds does it copy the links, notes flag and tags into conf, so a failed call
 * leaves every stored value unchanged.
 */
package eu.dalmedex.pretixlead.droid.utils

import eu.dalmedex.pretixlead.droid.AppConfig
import eu.dalmedex.pretixlead.droid.R
import eu.dalmedex.pretixlead.droid.api.AndroidHttpClientFactory
import eu.dalmedex.pretixlead.droid.api.AuthenticationApiException
import eu.dalmedex.pretixlead.droid.api.DalmedexExhibitorApi
import eu.dalmedex.pretixlead.droid.api.PermanentApiException
import kotlin.coroutines.cancellation.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Reads the exhibitor's profile and stores what the screens need of it in conf.
 */
class AppConfigFiller(val conf: AppConfig) {
    suspend fun fill(url: String? = conf.apiUrl, key: String? = conf.apiKey) {
        val profile = try {
            withContext(Dispatchers.IO) {
                DalmedexExhibitorApi(conf, AndroidHttpClientFactory(), url).getProfile(key)
            }
        } catch (e: AuthenticationApiException) {
            throw WrappedMessageResourceException(R.string.error_code_not_accepted)
        } catch (e: PermanentApiException) {
            throw WrappedMessageException(e.message)
        } catch (e: CancellationException) {
            // Rethrown as it is, ahead of the catch-all, so cancelling the caller is not reported
            // as an unreachable server.
            throw e
        } catch (e: Exception) {
            e.printStackTrace()
            // Any other failure ends here, including TemporaryApiException and an answer that
            // cannot be read as a profile.
            throw WrappedMessageResourceException(R.string.error_server_unreachable)
        }
        // A link the profile leaves out is stored as null, which removes the old value.
        conf.legalNoticeUrl = profile.event.legal_notice_url
        conf.privacyUrl = profile.event.privacy_url
        conf.helpUrl = profile.event.help_url
        conf.termsUrl = profile.event.terms_url
        conf.allowNotes = profile.notes ?: false
        conf.tags = profile.tags ?: emptyList()
    }
}

/*
 * Base activity that uploads queued lead scans to the exhibitor API. onCreate must run before
 * postLeads, because it sets up the config and the scan DAO. postLeads then walks every queued
 * scan under the application's shared upload lock, posting each one and removing it from the
 * queue. Subclasses override showUploadStatus, which is called before, during and after the run,
 * to read the error flag and show progress.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import eu.dalmedex.pretixlead.droid.AppConfig
import eu.dalmedex.pretixlead.droid.DalmedexLead
import eu.dalmedex.pretixlead.droid.api.AndroidHttpClientFactory
import eu.dalmedex.pretixlead.droid.api.PermanentApiException
import eu.dalmedex.pretixlead.droid.api.DalmedexExhibitorApi
import eu.dalmedex.pretixlead.droid.database.QueuedScanDao
import kotlin.concurrent.withLock
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class BaseSyncActivity : AppCompatActivity() {
    lateinit var dao: QueuedScanDao
    lateinit var conf: AppConfig

    var error: Boolean = false

    open fun showUploadStatus() {
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        conf = AppConfig(this)
        dao = (application as DalmedexLead).db.queuedScanDao()
    }

    /**
     * Runs on the Default dispatcher, so showUploadStatus overrides are called off the main
     * thread.
     */
    suspend fun postLeads() = withContext(Dispatchers.Default) {
        error = false
        showUploadStatus()
        val uploadLock = (application as DalmedexLead).uploadLock
        uploadLock.withLock {
            val api = DalmedexExhibitorApi(conf, AndroidHttpClientFactory())
            for (scan in dao.getAll()) {
                try {
                    api.postLead(scan)
                    // A scan is deleted only after a successful post, so one that fails
                    // transiently stays queued for the next run.
                    dao.delete(scan)
                } catch (e: PermanentApiException) {
                    // Permanent API error, let's delete this
                    dao.delete(scan)
                } catch (e: Exception) {
                    error = true
                    e.printStackTrace()
                    showUploadStatus()
                    // Any other failure stops the whole run, and the remaining scans wait for the
                    // next call.
                    break
                }
                if (!isFinishing) {
                    showUploadStatus()
                }
            }
        }
        if (!isFinishing) {
            showUploadStatus()
        }
    }
}

/*
 * Connects the app to a server for the first time using a server URL and code pair. The pair can
 * come from a hardware scanner, a camera scan in ScannerFragment, manual entry in WelcomeFragment,
 * or a VIEW intent link. Every path ends in initialize, which fills AppConfig through
 * AppConfigFiller and then hands off to DeviceNameActivity, or shows an error dialog if that
 * fails. Fragments reach the activity only through fragment result listeners registered in
 * onCreate, which also assigns conf before any scan or link is handled. Coroutines run in uiScope
 * on the main dispatcher, and that scope is cancelled in onDestroy.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.Manifest
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat

import eu.dalmedex.pretixlead.droid.AppConfig
import eu.dalmedex.pretixlead.droid.R
import eu.dalmedex.pretixlead.droid.databinding.ActivityGenericFragmentBinding
import eu.dalmedex.pretixlead.droid.hardware.HardwareScanner
import eu.dalmedex.pretixlead.droid.hardware.ScanReceiver
import eu.dalmedex.pretixlead.droid.utils.AppConfigFiller
import eu.dalmedex.pretixlead.droid.utils.WrappedMessageException
import eu.dalmedex.pretixlead.droid.utils.WrappedMessageResourceException

import java.net.MalformedURLException
import java.net.URL

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

import splitties.alertdialog.appcompat.alertDialog
import splitties.alertdialog.appcompat.message
import splitties.alertdialog.appcompat.messageResource

class WelcomeActivity : AppCompatActivity() {

    lateinit var conf: AppConfig
    /**
     * Request code checked in onRequestPermissionsResult, so only this activity's camera request
     * starts the scan.
     */
    val REQ_PERM_CAMERA = 1
    val uiScope = CoroutineScope(Dispatchers.Main)

    /**
     * Receives scans from the hardware scanner, which is only started between onResume and
     * onPause. It records that the camera was not used before validating the scanned text as a
     * setup URI.
     */
    private val hardwareScanner = HardwareScanner(object : ScanReceiver {
        override fun scanResult(result: String) {
            conf.useCamera = false
            handleSetupURI(Uri.parse(result))
        }

    })

    private fun handleSetupURI(uri: Uri) {
        var valid = false
        try {
            val server = uri.getQueryParameter("server")
            val code = uri.getQueryParameter("code")
            if (server != null && code != null) {
                // The URL is built only for its exception; the object itself is discarded.
                URL(uri.getQueryParameter("server")) // check for valid url
                valid = true
            }
        } catch (e: UnsupportedOperationException) {
        } catch (e: MalformedURLException) {
        }

        if (!valid) {
            uiScope.launch {
                alertDialog {
                    messageResource = R.string.error_setup_qr
                }.show()
            }
            return
        }

        uiScope.launch {
            // Both parameters were checked for null above, so these assertions hold.
            initialize(uri.getQueryParameter("server")!!, uri.getQueryParameter("code")!!)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val binding = ActivityGenericFragmentBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val toolbar = binding.topAppBar
        setSupportActionBar(toolbar)
        val view = binding.content
        // Pads the content view by the combined system bar, display cutout and keyboard insets.
        // The insets are then consumed so child views do not apply them a second time.
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            val systemBars = insets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                        or WindowInsetsCompat.Type.displayCutout()
                        or WindowInsetsCompat.Type.ime()
            )
            v.setPadding(
                systemBars.left,
                systemBars.top,
                systemBars.right,
                systemBars.bottom
            )
            WindowInsetsCompat.CONSUMED
        }

        conf = AppConfig(this)

        // The welcome fragment asks for a camera QR scan. If camera permission is missing, it is
        // requested first, and the scan is started later from onRequestPermissionsResult.
        supportFragmentManager.setFragmentResultListener(WelcomeFragment.RESULT_START_QR, this) { requestKey, bundle ->
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this,
                    arrayOf(Manifest.permission.CAMERA),
                    REQ_PERM_CAMERA)
            } else {
                startSetupQRScan()
            }
        }
        // Manual entry from the welcome fragment; if either value is missing, the result is
        // ignored without any message.
        supportFragmentManager.setFragmentResultListener(WelcomeFragment.RESULT_LOGIN, this) { requestKey, bundle ->
            // We use a String here, but any type that can be put in a Bundle is supported
            val url: String? = bundle.getString(WelcomeFragment.BUNDLE_URL)
            val code: String? = bundle.getString(WelcomeFragment.BUNDLE_CODE)
            if (url != null && code != null) {
                uiScope.launch {
                    initialize(url, code)
                }
            }
        }

        supportFragmentManager.setFragmentResultListener(ScannerFragment.RESULT_KEY, this) { requestKey, bundle ->
            val result = bundle.getString(ScannerFragment.RESULT_BUNDLE_TEXT)
            // The welcome fragment is put back before the result is checked, so even a null result
            // (no scan) returns to the welcome screen.
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.content, WelcomeFragment::class.java, null, WelcomeFragment.TAG)
                .commit()
            if (result == null) {
                return@setFragmentResultListener
            }
            conf.useCamera = true
            handleSetupURI(Uri.parse(result))
        }

        // The welcome fragment is added only on a fresh start. After recreation the fragment
        // manager restores it, and replacing it would discard its state.
        if (supportFragmentManager.findFragmentByTag(WelcomeFragment.TAG) == null) {
            supportFragmentManager.beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.content, WelcomeFragment::class.java, null, WelcomeFragment.TAG)
                .commit()
        }
        // Handles a link that launched the activity; links arriving while it is running come
        // through onNewIntent.
        handleAppLinkIntent(intent)
    }

    override fun onResume() {
        super.onResume()
        hardwareScanner.start(this)
    }

    override fun onPause() {
        super.onPause()
        hardwareScanner.stop(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        uiScope.cancel()
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleAppLinkIntent(intent)
    }

    /**
     * If apiUrl and apiKey are already stored, the link does not repeat setup. It forwards to
     * MainActivity and sets APP_LINK_CHANGE_EXHIBITOR when the link's pair differs from the stored
     * one. Otherwise it starts initialize. A link lacking either parameter shows a toast, while a
     * non-VIEW intent or one without data is ignored.
     */
    fun handleAppLinkIntent(intent: Intent) {
        if (intent.action != Intent.ACTION_VIEW || intent.data == null) {
            return
        }
        val appLinkData = intent.data
        val server = appLinkData!!.getQueryParameter("server")
        val code = appLinkData.getQueryParameter("code")
        if (server != null && code != null) {
            if (conf.apiUrl != null && conf.apiKey != null) {
                val i = Intent(this@WelcomeActivity, MainActivity::class.java).apply {
                    setFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME)
                    if (server != conf.apiUrl || code != conf.apiKey) {
                        putExtra("APP_LINK_CHANGE_EXHIBITOR", true)
                    }
                }
                startActivity(i)
                finish()
                return
            }
            uiScope.launch {
                initialize(server, code)
            }
        } else {
            Toast.makeText(this, R.string.error_setup_link, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The back stack entry lets Back leave the scanner and return to the welcome screen.
     */
    fun startSetupQRScan() {
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.content, ScannerFragment::class.java, null, ScannerFragment.TAG)
            .addToBackStack(ScannerFragment.TAG)
            .commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQ_PERM_CAMERA) {
            // grantResults can be empty when the permission request is interrupted, so it is
            // checked before index 0 is read.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startSetupQRScan()
            } else {
                Toast.makeText(this, R.string.error_permission_camera, Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    /**
     * Shows a modal progress dialog that cannot be cancelled while AppConfigFiller fills the
     * configuration. Only the two wrapped exception types are caught, and their message or string
     * resource is shown in an alert dialog. Any other exception propagates out of the coroutine.
     */
    suspend fun initialize(url: String, key: String) {
        val progressDialog = ProgressDialog.show(this, "", getString(R.string.setup_progress), true)
        progressDialog.setCanceledOnTouchOutside(false)
        progressDialog.setCancelable(false)
        try {
            val filler = AppConfigFiller(conf)
            filler.fill(url, key)
            // The pair is stored only after fill returns without throwing, so a failed setup
            // leaves apiUrl and apiKey unchanged. Because of this, handleAppLinkIntent's
            // configured check only sees completed setups.
            conf.apiUrl = url
            conf.apiKey = key
            progressDialog.dismiss()
            val intent = Intent(this@WelcomeActivity, DeviceNameActivity::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_TASK_ON_HOME
            startActivity(intent)
            finish()
        } catch (e: WrappedMessageResourceException) {
            runOnUiThread {
                progressDialog.dismiss()
                alertDialog { messageResource = e.messageResource }.show()
            }
        } catch (e: WrappedMessageException) {
            runOnUiThread {
                progressDialog.dismiss()
                alertDialog { message = e.message }.show()
            }
        }
    }
}

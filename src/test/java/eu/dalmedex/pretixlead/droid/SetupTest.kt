/*
 * Robolectric tests for the ways the welcome screen sets a device up: a typed URL and code, a
 * camera QR code, a hardware scanner broadcast and an app link. Each successful path enqueues
 * PROFILE on the MockWebServer and ends in assertSetUp, which checks the next screen, the
 * Authorization header of the request and the stored URL, key and tags. The failing paths check
 * field errors, alerts or toasts, and that nothing was stored. url, link and conf are getters, so
 * each read builds them again.
 */
package eu.dalmedex.pretixlead.droid

import android.Manifest
import android.app.Activity
import android.app.ProgressDialog
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.widget.EditText
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.textfield.TextInputLayout
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import eu.dalmedex.pretixlead.droid.hardware.HardwareScanner
import eu.dalmedex.pretixlead.droid.ui.DeviceNameActivity
import eu.dalmedex.pretixlead.droid.ui.MainActivity
import eu.dalmedex.pretixlead.droid.ui.ScannerFragment
import eu.dalmedex.pretixlead.droid.ui.WelcomeActivity
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SetupTest {
    val server = MockWebServer()
    /**
     * The trailing slash of the server's root URL is dropped, so it compares equal to conf.apiUrl
     * as stored.
     */
    val url get() = server.url("/").toString().trimEnd('/')
    /**
     * A setup link that carries this server and the code "secret".
     */
    val link get() = "dalmedexlead://setup?server=$url&code=secret"
    val conf get() = AppConfig(app)

    @After
    fun tearDown() = server.shutdown()

    /**
     * A null intent starts the welcome screen as the launcher would; view passes an ACTION_VIEW
     * intent for a link.
     */
    fun welcome(intent: Intent? = null) = Robolectric.buildActivity(WelcomeActivity::class.java, intent).setup().get()

    fun view(link: String) = welcome(Intent(Intent.ACTION_VIEW, Uri.parse(link)))

    fun type(activity: Activity, url: String, code: String) {
        activity.findViewById<EditText>(R.id.te_url).setText(url)
        activity.findViewById<EditText>(R.id.te_code).setText(code)
        activity.click(R.id.btn_login)
    }

    /** Setup ended on the device-name screen, with conf filled (ApiTest has the rest). */
    fun assertSetUp(activity: Activity) {
        assertEquals(DeviceNameActivity::class.java.name, startedFrom(activity))
        // takeRequest takes the first request the server received, which must carry the code as an
        // "Exhibitor" credential.
        assertEquals("Exhibitor secret", server.takeRequest().getHeader("Authorization"))
        assertEquals(url to "secret", conf.apiUrl to conf.apiKey)
        assertEquals(listOf("hot", "cold"), conf.tags)
    }

    @Test
    fun setUpByTyping() {
        // A screen destroyed during setup (e.g. turned) drops it: no alert, no next screen.
        server.enqueue(json(PROFILE).setHeadersDelay(500, TimeUnit.MILLISECONDS))
        val gone = Robolectric.buildActivity(WelcomeActivity::class.java).setup()
        type(gone.get(), url, "secret")
        // The 500 ms header delay keeps the request pending while the progress dialog shows and
        // the screen is destroyed.
        waitFor { ShadowDialog.getLatestDialog() is ProgressDialog }
        gone.pause().stop().destroy()
        // The sleep outlasts the delay; the idle then runs any main-thread callbacks, and the
        // progress dialog staying latest shows that no alert replaced it.
        Thread.sleep(3000)
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowDialog.getLatestDialog() is ProgressDialog)
        // This is null only when neither a URL was stored nor a next screen was started.
        assertNull(conf.apiUrl ?: shadowOf(gone.get()).nextStartedActivity)

        server.enqueue(json(PROFILE))
        val activity = welcome()
        type(activity, url, "secret")
        assertSetUp(activity)
    }

    @Test
    fun typedSetupRefusesBlankFieldsAndWrongCodes() {
        val activity = welcome()
        // A blank URL is refused on the device: only the URL field shows an error and no request
        // is sent.
        type(activity, " ", "secret")
        assertEquals(app.getString(R.string.required), activity.findViewById<TextInputLayout>(R.id.ti_url).error)
        assertNull(activity.findViewById<TextInputLayout>(R.id.ti_code).error)
        assertEquals(0, server.requestCount)

        // A 401 reply must give the code-not-accepted alert and leave URL, key and next screen
        // untouched.
        server.enqueue(json("""{"detail": "Invalid"}""", 401))
        type(activity, url, "wrong")
        assertEquals(app.getString(R.string.error_code_not_accepted), alert().second)
        assertNull(conf.apiUrl ?: conf.apiKey)
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    /** The camera is a device: the decoded frame is handed to the scanner fragment that the button opened. */
    fun scanQr(activity: AppCompatActivity, text: String) {
        activity.click(R.id.btn_scan_qr)
        // The fragment is added asynchronously after the click, so the test waits for its tag
        // before handing it the frame.
        waitFor { activity.supportFragmentManager.findFragmentByTag(ScannerFragment.TAG) != null }
        (activity.supportFragmentManager.findFragmentByTag(ScannerFragment.TAG) as ScannerFragment)
            .handleResult(Result(text, null, null, BarcodeFormat.QR_CODE))
    }

    @Test
    fun setUpByCameraQr() {
        // useCamera starts false so the end of the test can show that a camera setup turns it on.
        conf.useCamera = false
        val activity = welcome()
        activity.click(R.id.btn_scan_qr)
        assertEquals(Manifest.permission.CAMERA, shadowOf(activity).lastRequestedPermission.requestedPermissions.single())
        // Clears intents started so far, so that the later startedFrom sees only the screen that
        // setup starts.
        shadowOf(activity).clearNextStartedActivities()
        activity.onRequestPermissionsResult(1, arrayOf(Manifest.permission.CAMERA), intArrayOf(PackageManager.PERMISSION_DENIED))
        assertEquals(app.getString(R.string.error_permission_camera), ShadowToast.getTextOfLatestToast())

        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        // A QR code that is not a setup link gives the setup-QR alert; no response is enqueued for
        // it.
        scanQr(activity, "https://example.org/?code=secret")
        assertEquals(app.getString(R.string.error_setup_qr), alert().second)
        server.enqueue(json(PROFILE))
        scanQr(activity, link)
        assertSetUp(activity)
        assertTrue(conf.useCamera)
    }

    @Test
    fun setUpByHardwareScanner() {
        server.enqueue(json(PROFILE))
        // A pause (e.g. a dialog) leaves the scanner on.
        val activity = Robolectric.buildActivity(WelcomeActivity::class.java).setup().pause().resume().get()
        // The hardware scanner delivers the link as a broadcast, which the welcome screen handles
        // as it would a scanned code.
        app.sendBroadcast(Intent(HardwareScanner.ACTION).putExtra(HardwareScanner.EXTRA_TEXT, link))
        assertSetUp(activity)
        // Setup by the hardware scanner leaves useCamera off.
        assertFalse(conf.useCamera)
    }

    @Test
    fun setUpByAppLink() {
        server.enqueue(json(PROFILE))
        assertSetUp(view(link))

        // Set up now: the same link opens the main screen, another exhibitor's tells so.
        val same = shadowOf(view(link)).nextStartedActivity
        assertEquals(MainActivity::class.java.name, same.component?.className)
        assertFalse(same.hasExtra("APP_LINK_CHANGE_EXHIBITOR"))
        // Appending "2" turns the code into "secret2", a different exhibitor, so the started
        // screen gets the change flag.
        assertTrue(shadowOf(view(link + "2")).nextStartedActivity.getBooleanExtra("APP_LINK_CHANGE_EXHIBITOR", false))

        // A link without a code gives the setup-link toast.
        view("dalmedexlead://setup?server=$url")
        assertEquals(app.getString(R.string.error_setup_link), ShadowToast.getTextOfLatestToast())
    }
}

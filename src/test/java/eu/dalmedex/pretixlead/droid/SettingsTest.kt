/*
 * Robolectric tests for the device-name screen, the settings screen and logout, each against a
 * MockWebServer that is shut down after every test. Each test seeds AppConfig through setUpDevice,
 * builds an activity, acts on views or menu items, and then checks the stored config, the next
 * started activity, a toast or a dialog. Network and database work runs off the main thread, so
 * the checks that depend on it go through waitFor or offMain.
 */
package eu.dalmedex.pretixlead.droid

import android.content.DialogInterface
import android.content.Intent
import android.widget.EditText
import androidx.preference.Preference
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.textfield.TextInputLayout
import eu.dalmedex.pretixlead.droid.database.QueuedScan
import eu.dalmedex.pretixlead.droid.ui.DeviceNameActivity
import eu.dalmedex.pretixlead.droid.ui.MainActivity
import eu.dalmedex.pretixlead.droid.ui.SettingsActivity
import eu.dalmedex.pretixlead.droid.ui.WelcomeActivity
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    val server = MockWebServer()

    @After
    fun tearDown() = server.shutdown()

    /**
     * Each call builds a new SettingsActivity through its whole lifecycle, so it reads the config
     * as saved at that moment.
     */
    fun settings() = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()

    /**
     * Looks a preference up by key in the activity's settingsFragment; the !! makes a missing key
     * fail the test at once.
     */
    fun SettingsActivity.pref(key: String) = settingsFragment.findPreference<Preference>(key)!!

    @Test
    fun deviceNameIsRequiredSavedAndShown() {
        // name = null leaves the device unnamed, so the save button starts disabled.
        setUpDevice(server, name = null)
        val activity = Robolectric.buildActivity(DeviceNameActivity::class.java).setup().get()
        val name = activity.findViewById<EditText>(R.id.te_device_name)
        val save = activity.findViewById<android.view.View>(R.id.btn_save)
        assertFalse(save.isEnabled)
        name.setText("Booth 7")
        // A blank entry after a valid one must show the required error and keep save disabled, so
        // input of only spaces counts as empty.
        name.setText(" ")
        assertEquals(app.getString(R.string.required), activity.findViewById<TextInputLayout>(R.id.ti_device_name).error)
        assertFalse(save.isEnabled)
        name.setText(" Booth 7 ")
        save.performClick()
        // Spaces around the name are trimmed before it is saved: " Booth 7 " is stored as "Booth
        // 7".
        assertEquals("Booth 7", AppConfig(app).deviceName)
        assertEquals(MainActivity::class.java.name, startedFrom(activity))
        assertEquals("Booth 7", settings().pref("device_name").summary)
    }

    @Test
    fun refreshMakesLinksFollowProfile() {
        // The privacy URL is set before the activity is built and the legal notice URL is not, so
        // privacy shows and legal notice is hidden at first.
        setUpDevice(server).privacyUrl = "https://example.org/old"
        val activity = settings()
        assertFalse(activity.pref("legal_notice").isVisible)
        assertTrue(activity.pref("privacy").isVisible)

        // PROFILE has a legal notice URL and a null privacy URL, so after the refresh the two
        // links swap visibility.
        server.enqueue(json(PROFILE))
        shadowOf(activity).clickMenuItem(R.id.menu_refresh)
        val swipe = activity.findViewById<SwipeRefreshLayout>(R.id.sr_layout)
        waitFor { !swipe.isRefreshing }
        assertFalse(activity.pref("privacy").isVisible)
        activity.pref("legal_notice").performClick()
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.org/legal", browser.action to browser.dataString)

        // A 502 with an empty body must end the refresh with the unreachable-server toast.
        server.enqueue(json("", 502))
        shadowOf(activity).clickMenuItem(R.id.menu_refresh)
        waitFor { !swipe.isRefreshing }
        assertEquals(app.getString(R.string.error_server_unreachable), ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun logoutWarnsOfQueuedScansThenWipesAll() {
        setUpDevice(server)
        // Two queued scans are inserted off the main thread, so the logout warning uses the plural
        // form for 2.
        offMain { repeat(2) { dao.insert(QueuedScan(code = "BADGE-$it")) } }
        var activity = settings()
        shadowOf(activity).clickMenuItem(R.id.logout)
        val (dialog, message) = alert()
        assertEquals(app.resources.getQuantityString(R.plurals.warning_pending, 2, 2), message)
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(WelcomeActivity::class.java.name, startedFrom(activity))
        assertNull(AppConfig(app).apiKey)
        // The queue is wiped asynchronously, so the test polls until the count reaches 0.
        waitFor { offMain { dao.count() } == 0L }

        // Second round with an empty queue: logout starts the welcome screen with no dialog to
        // confirm, and the server URL is cleared as well.
        setUpDevice(server)
        activity = settings()
        shadowOf(activity).clickMenuItem(R.id.logout)
        assertEquals(WelcomeActivity::class.java.name, startedFrom(activity))
        assertNull(AppConfig(app).apiUrl)
    }
}

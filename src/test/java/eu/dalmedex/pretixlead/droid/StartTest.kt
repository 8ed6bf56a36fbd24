/*
 * Checks how MainActivity routes a launch from the stored config: with no setup it starts
 * WelcomeActivity, with URL and key but no name DeviceNameActivity, and once named it stays open
 * and starts nothing. Each launch only calls create, so the routing is decided there.
 */
package eu.dalmedex.pretixlead.droid

import eu.dalmedex.pretixlead.droid.ui.DeviceNameActivity
import eu.dalmedex.pretixlead.droid.ui.MainActivity
import eu.dalmedex.pretixlead.droid.ui.WelcomeActivity
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {
    fun launch() = Robolectric.buildActivity(MainActivity::class.java).create().get()

    @Test
    fun launcherSendsDeviceThroughSetupFirst() {
        assertEquals(WelcomeActivity::class.java.name, startedFrom(launch()))
        // Only the server's URL is stored; no response is enqueued, as the launch sends no
        // request.
        setUpDevice(MockWebServer(), name = null)
        assertEquals(DeviceNameActivity::class.java.name, startedFrom(launch()))
        AppConfig(app).deviceName = "Booth 1"
        val ready = launch()
        assertFalse(ready.isFinishing)
        assertNull(shadowOf(ready).nextStartedActivity)
    }
}

package eu.dalmedex.pretixlead.droid

import android.app.Activity
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

val app: DalmedexLead get() = RuntimeEnvironment.getApplication() as DalmedexLead
val dao get() = app.db.queuedScanDao()

const val PROFILE = """{"name": "ACME", "booth": "A1", "notes": true, "tags": ["hot", "cold"],
    "event": {"name": "Expo", "legal_notice_url": "https://example.org/legal", "privacy_url": null, "help_url": null, "terms_url": null}}"""

fun json(body: String, code: Int = 200) = MockResponse().setResponseCode(code).setBody(body)

/** Runs the main looper until cond holds, while the app's IO and network threads work. */
fun waitFor(cond: () -> Boolean) {
    val end = System.currentTimeMillis() + 10000
    while (!cond()) {
        if (System.currentTimeMillis() > end) throw AssertionError("condition not reached")
        Thread.sleep(20)
        shadowOf(Looper.getMainLooper()).idle()
    }
}

/** Room refuses the main thread, which runs the tests. */
fun <T> offMain(block: () -> T): T {
    var result: Result<T>? = null
    Thread { result = runCatching(block) }.apply { start(); join() }
    return result!!.getOrThrow()
}

/** A device set up for server, with a device name. */
fun setUpDevice(server: MockWebServer, name: String? = "Booth 1", useCamera: Boolean = false) = AppConfig(app).apply {
    apiUrl = server.url("/").toString().trimEnd('/')
    apiKey = "secret"
    deviceName = name
    this.useCamera = useCamera
}

fun Activity.click(id: Int) = findViewById<View>(id).performClick()

/** The class name of the activity that activity starts. */
fun startedFrom(activity: Activity): String? {
    waitFor { shadowOf(activity).peekNextStartedActivity() != null }
    return shadowOf(activity).nextStartedActivity.component?.className
}

/** The alert that the app shows, and its message. */
fun alert(): Pair<AlertDialog, String> {
    waitFor { ShadowDialog.getLatestDialog() is AlertDialog }
    val dialog = ShadowDialog.getLatestDialog() as AlertDialog
    return dialog to dialog.findViewById<TextView>(android.R.id.message)!!.text.toString()
}

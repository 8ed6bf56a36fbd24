/*
 * Robolectric tests of MainActivity's scan and upload flow against a MockWebServer whose
 * dispatcher answers every request with the status held in answer. Scans arrive as HardwareScanner
 * broadcasts or as results handed straight to ScannerFragment. The tests then wait on the status
 * text, the posted leads and the queue count rather than on fixed delays. They cover the device
 * name sent with uploads, the camera following pause and resume, retry of a failed upload,
 * dropping of a rejected one, the lead form and the app-link dialog.
 */
package eu.dalmedex.pretixlead.droid

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import androidx.core.view.children
import com.google.zxing.BarcodeFormat
import com.google.zxing.Result
import eu.dalmedex.pretixlead.droid.database.QueuedScan
import eu.dalmedex.pretixlead.droid.hardware.HardwareScanner
import eu.dalmedex.pretixlead.droid.ui.MainActivity
import eu.dalmedex.pretixlead.droid.ui.ScannerFragment
import eu.dalmedex.pretixlead.droid.ui.SettingsActivity
import okhttp3.mockwebserver.Dispatcher
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.RecordedRequest
import me.dm7.barcodescanner.core.BarcodeScannerView
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScanTest {
    val server = MockWebServer()
    val posted = mutableListOf<JSONObject>()
    /** What the server answers a posted lead; 201 takes it. */
    var answer = 201

    init {
        server.dispatcher = object : Dispatcher() {
            // Only an accepted post is recorded, so posted counts successful uploads; any other
            // status returns an error body.
            override fun dispatch(request: RecordedRequest) = if (answer != 201) json("""["Unknown attendee code."]""", answer)
                else json("""{"attendee": {"name": "Ada"}, "rating": null, "notes": "", "tags": [], "device_name": null}""", 201)
                    .also { posted.add(JSONObject(request.body.readUtf8())) }
        }
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * Sent through the application, so it reaches the receiver that MainActivity registers only
     * while resumed.
     */
    fun scan(code: String) = app.sendBroadcast(Intent(HardwareScanner.ACTION).putExtra(HardwareScanner.EXTRA_TEXT, code))

    fun waitForStatus(activity: MainActivity, text: Int) =
        waitFor { activity.findViewById<TextView>(R.id.tv_status).text == app.getString(text) }

    /** The camera that the scanner view holds open, if any. */
    fun cameraOf(activity: MainActivity) = BarcodeScannerView::class.java.getDeclaredField("mCameraWrapper")
        .apply { isAccessible = true }.get(activity.findViewById(R.id.scanner_view))

    @Test
    fun scansAreUploadedWithDeviceName() {
        setUpDevice(server, useCamera = true)
        // Granted before setup, so onCreate starts the scanner directly instead of asking.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val activity = controller.get()
        scan("BADGE-1")
        waitFor { posted.size == 1 }
        waitForStatus(activity, R.string.result_uploaded)
        assertEquals("BADGE-1" to "Booth 1", posted[0].getString("code") to posted[0].getString("device_name"))
        // takeRequest returns the first recorded request, here the posted lead.
        assertEquals("/exhibitors/api/v1/leads/", server.takeRequest().path)

        // The camera stops while the screen is paused and comes back with it.
        waitFor { cameraOf(activity) != null }
        controller.pause()
        assertNull(cameraOf(activity))
        controller.resume()
        waitFor { cameraOf(activity) != null }
        val camera = activity.supportFragmentManager.findFragmentByTag(ScannerFragment.TAG) as ScannerFragment
        // Handing the result straight to the fragment skips the camera but still goes through
        // MainActivity's result listener.
        camera.handleResult(Result("BADGE-2", null, null, BarcodeFormat.QR_CODE))
        waitFor { posted.size == 2 }
        assertEquals("BADGE-2", posted[1].getString("code"))
        // A new scanner waits for the next badge.
        waitFor { activity.supportFragmentManager.findFragmentByTag(ScannerFragment.TAG) !== camera }
        waitForStatus(activity, R.string.result_uploaded)
        assertEquals(0L, offMain { dao.count() })
    }

    @Test
    fun failedUploadStaysQueuedAndRejectedOneIsDropped() {
        setUpDevice(server)
        // 503 is temporary, so the scan stays queued and the status shows failure.
        answer = 503
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        scan("BADGE-1")
        waitForStatus(controller.get(), R.string.result_failed)
        assertEquals(1L, offMain { dao.count() })

        answer = 201
        // Resuming calls postLeads again, which sends the queued scan.
        controller.pause().resume()
        waitForStatus(controller.get(), R.string.result_uploaded)
        assertEquals("BADGE-1", posted.single().getString("code"))

        answer = 404
        scan("NOBODY")
        // Three requests in all: the 503, the accepted retry and the 404. After the 404 the queue
        // is empty, though nothing was added to posted.
        waitFor { server.requestCount == 3 && offMain { dao.count() } == 0L }
        // A dropped scan leaves the status at uploaded rather than failed.
        waitForStatus(controller.get(), R.string.result_uploaded)
    }

    @Test
    fun leadFormIsPrefilledAndItsValuesUploaded() {
        setUpDevice(server).apply { allowNotes = true; tags = listOf("hot", "cold") }
        // 503 keeps every row queued until the form is saved.
        answer = 503
        // An earlier scan of the same code. The form must be prefilled from it, since the new scan
        // row is left out of the lookup.
        offMain { dao.insert(QueuedScan(code = "BADGE-1", rating = 4, notes = "met", tags = listOf("cold"))) }
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        scan("BADGE-1")
        waitFor { activity.findViewById<View>(R.id.lead_form).visibility == View.VISIBLE }
        val rating = activity.findViewById<RatingBar>(R.id.rb_rating)
        val notes = activity.findViewById<EditText>(R.id.te_notes)
        val tags = activity.findViewById<LinearLayout>(R.id.ll_tags).children.map { it as CheckBox }.toList()
        assertEquals(4f, rating.rating)
        assertEquals("met", notes.text.toString())
        assertEquals(listOf("hot" to false, "cold" to true), tags.map { it.text.toString() to it.isChecked })
        assertEquals(View.VISIBLE, activity.findViewById<View>(R.id.ti_notes).visibility)

        rating.rating = 5f
        notes.setText("call back")
        tags[0].isChecked = true
        answer = 201
        activity.click(R.id.btn_save)
        // Three posts: the earlier row, the row from scanning and the row from saving the form,
        // all sent once 201 is answered.
        waitFor { posted.size == 3 }
        waitForStatus(activity, R.string.result_uploaded)
        val lead = posted.last()
        // Tags come out as hot, cold: the box order from conf.tags, though hot was ticked last.
        assertEquals(listOf("BADGE-1", 5, "call back", "[\"hot\",\"cold\"]"),
            listOf(lead["code"], lead["rating"], lead["notes"], lead["tags"].toString()))
    }

    @Test
    fun appLinkOfAnotherExhibitorTellsAndOpensSettings() {
        setUpDevice(server)
        val intent = Intent(app, MainActivity::class.java).putExtra("APP_LINK_CHANGE_EXHIBITOR", true)
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val (dialog, message) = alert()
        assertEquals(app.getString(R.string.error_change_exhibitor), message)
        // The positive button is expected to open SettingsActivity from this activity.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        assertEquals(SettingsActivity::class.java.name, startedFrom(activity))
    }
}

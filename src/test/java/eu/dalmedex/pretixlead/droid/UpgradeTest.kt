/*
 * Checks the upgrade from a version-1 database. The test writes the old queued_scan table by hand
 * under the app's database name, then reads it through the app's DAO, which opens the Room
 * database at version 6 with the row kept. It then checks that MainActivity uploads that row to
 * the server and empties the queue.
 */
package eu.dalmedex.pretixlead.droid

import android.database.sqlite.SQLiteDatabase
import eu.dalmedex.pretixlead.droid.api.Lead
import eu.dalmedex.pretixlead.droid.ui.MainActivity
import okhttp3.mockwebserver.MockWebServer
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class UpgradeTest {
    @Test
    fun version1DatabaseIsMigratedAndItsScansUploaded() {
        // The parent folder is created first, as the database file is opened directly outside
        // Room.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("dalmedexlead").apply { parentFile!!.mkdirs() }, null).use {
            it.execSQL("CREATE TABLE queued_scan (id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, code TEXT NOT NULL, notes TEXT NOT NULL, rating INTEGER)")
            it.execSQL("INSERT INTO queued_scan (code, notes, rating) VALUES ('BADGE-1', 'old', 3)")
            it.version = 1
        }
        // The old row's rating 3 and notes "old" must survive as a Lead whose other fields are
        // null.
        assertEquals(Lead(null, 3, "old", null, null), Lead.fromQueuedScan(offMain { dao.getAll() }.single()))
        assertEquals(6, offMain { app.db.openHelper.readableDatabase.version })

        val server = MockWebServer()
        server.enqueue(json("""{"attendee": null, "rating": 3, "notes": "old", "tags": null, "device_name": null}""", 201))
        setUpDevice(server)
        Robolectric.buildActivity(MainActivity::class.java).setup()
        // The upload's JSON body must carry the old badge code in its code field.
        assertEquals("BADGE-1", JSONObject(server.takeRequest().body.readUtf8()).getString("code"))
        waitFor { offMain { dao.count() } == 0L }
    }
}

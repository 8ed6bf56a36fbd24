/*
 * Runs the scanning screen, or sends a device that lacks API settings or a name to WelcomeActivity
 * or DeviceNameActivity. Badge codes arrive as HardwareScanner broadcasts while the screen is
 * resumed, or as ScannerFragment results. Each code is stored as a QueuedScan before postLeads is
 * called, and it also opens the lead form, prefilled from an earlier scan of the same code. Saving
 * the form queues one more QueuedScan. Coroutines start on the main thread in uiScope and switch
 * to Dispatchers.IO for database work.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.CheckBox
import android.widget.Toast
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import androidx.core.view.children
import eu.dalmedex.pretixlead.droid.R
import eu.dalmedex.pretixlead.droid.api.Lead
import eu.dalmedex.pretixlead.droid.database.QueuedScan
import eu.dalmedex.pretixlead.droid.databinding.ActivityMainBinding
import eu.dalmedex.pretixlead.droid.hardware.HardwareScanner
import eu.dalmedex.pretixlead.droid.hardware.ScanReceiver
import java.time.OffsetDateTime
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import splitties.alertdialog.appcompat.alertDialog
import splitties.alertdialog.appcompat.messageResource
import splitties.alertdialog.appcompat.positiveButton

class MainActivity : BaseSyncActivity(), ScanReceiver {
    lateinit var binding: ActivityMainBinding
    val REQ_PERM_CAMERA = 1
    val uiScope = CoroutineScope(Dispatchers.Main)
    private val hardwareScanner = HardwareScanner(this)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A device that is not set up, or has no name yet, goes through those screens first.
        val setupScreen = when {
            // The first true branch wins. For example, apiUrl set, apiKey null and no name goes to
            // WelcomeActivity; only a device with both set and a blank name goes to
            // DeviceNameActivity.
            conf.apiUrl == null || conf.apiKey == null -> WelcomeActivity::class.java
            conf.deviceName.isNullOrBlank() -> DeviceNameActivity::class.java
            else -> null
        }
        if (setupScreen != null) {
            startActivity(Intent(this, setupScreen))
            finish()
            return
        }
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.topAppBar)

        // Tied to this activity's lifecycle, so results are handed over only while it is started.
        supportFragmentManager.setFragmentResultListener(ScannerFragment.RESULT_KEY, this) { requestKey, bundle ->
            bundle.getString(ScannerFragment.RESULT_BUNDLE_TEXT)?.let { scanResult(it) }
            // The camera stops after each result, so a new scanner reads the next badge.
            startScanner()
        }
        // With useCamera off, no scanner fragment is added and only hardware scans arrive. With it
        // on but no permission yet, the scanner starts from onRequestPermissionsResult.
        if (conf.useCamera) {
            if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.CAMERA), REQ_PERM_CAMERA)
            } else {
                startScanner()
            }
        }
        binding.btnSave.setOnClickListener {
            saveLead()
        }
        if (intent.getBooleanExtra("APP_LINK_CHANGE_EXHIBITOR", false)) {
            alertDialog {
                messageResource = R.string.error_change_exhibitor
                positiveButton(R.string.settings) {
                    startActivity(Intent(this@MainActivity, SettingsActivity::class.java))
                }
            }.show()
        }
    }

    override fun onResume() {
        super.onResume()
        // start first unregisters any earlier receiver, and onPause unregisters it, so broadcasts
        // reach scanResult only while this screen is in front.
        hardwareScanner.start(this)
        uiScope.launch {
            postLeads()
        }
    }

    override fun onPause() {
        super.onPause()
        hardwareScanner.stop(this)
    }

    private fun startScanner() {
        // replace keeps at most one ScannerFragment in R.id.scanner, under ScannerFragment.TAG.
        // Each call puts in a new instance, which is how the camera comes back after a result.
        supportFragmentManager.beginTransaction()
            .setReorderingAllowed(true)
            .replace(R.id.scanner, ScannerFragment::class.java, null, ScannerFragment.TAG)
            .commit()
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQ_PERM_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as denied.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startScanner()
            } else {
                Toast.makeText(this, R.string.error_permission_camera, Toast.LENGTH_SHORT).show()
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        }
    }

    override fun scanResult(result: String) {
        uiScope.launch {
            // The new row is inserted first, and its id is then passed to leave it out, so last is
            // an earlier scan of the same code. The first scan of BADGE-1 gets an empty form; a
            // later one is prefilled.
            val last = withContext(Dispatchers.IO) {
                val rowid = dao.insert(QueuedScan(code = result, scanned = OffsetDateTime.now().toString(), device_name = conf.deviceName))
                dao.findLastByCodeWithoutId(result, dao.getIdFromRowid(rowid))
            }
            binding.status.status = StatusView.STATUS.SAVED
            showLeadForm(result, last?.let { Lead.fromQueuedScan(it) })
            postLeads()
        }
    }

    private fun showLeadForm(code: String, lead: Lead?) {
        binding.leadForm.visibility = View.VISIBLE
        binding.tvCode.text = code
        binding.rbRating.rating = (lead?.rating ?: 0).toFloat()
        binding.tiNotes.visibility = if (conf.allowNotes) View.VISIBLE else View.GONE
        binding.teNotes.setText(lead?.notes)
        // Rebuilt from conf.tags on each scan. A tag of the earlier lead that conf.tags no longer
        // lists gets no box and is not saved again.
        binding.llTags.removeAllViews()
        for (tag in conf.tags) {
            binding.llTags.addView(CheckBox(this).apply {
                text = tag
                isChecked = lead?.tags?.contains(tag) == true
            })
        }
    }

    private fun saveLead() {
        // Always a new row with a fresh time, not an edit of the scan row. The rating is
        // truncated, e.g. 3.5 stars gives 3. Tags follow the box order, which is conf.tags' order,
        // not the order they were ticked.
        val scan = QueuedScan(
            code = binding.tvCode.text.toString(),
            notes = binding.teNotes.text.toString(),
            // No star given is no rating.
            rating = binding.rbRating.rating.toInt().takeIf { it > 0 },
            scanned = OffsetDateTime.now().toString(),
            tags = binding.llTags.children.map { it as CheckBox }.filter { it.isChecked }.map { it.text.toString() }.toList(),
            device_name = conf.deviceName
        )
        // Hidden before the write finishes, so a second tap on save cannot queue the same form
        // twice.
        binding.leadForm.visibility = View.GONE
        uiScope.launch {
            withContext(Dispatchers.IO) {
                dao.insert(scan)
            }
            binding.status.status = StatusView.STATUS.SAVED
            postLeads()
        }
    }

    override fun showUploadStatus() {
        // error takes precedence, so a rejection shows even with an empty queue. Otherwise, for
        // example, 2 queued rows show UPLOADING and 0 show UPLOADED.
        val status = when {
            error -> StatusView.STATUS.REJECTED
            dao.count() > 0 -> StatusView.STATUS.UPLOADING
            else -> StatusView.STATUS.UPLOADED
        }
        // dao.count() above runs on the calling thread; only the view update is posted to the UI
        // thread.
        runOnUiThread {
            binding.status.status = status
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_main, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == R.id.menu_settings) {
            startActivity(Intent(this, SettingsActivity::class.java))
            return true
        }
        return super.onOptionsItemSelected(item)
    }
}

/*
 * Shows the settings screen, holds its preference fragment, and handles refresh and logout. A
 * swipe gesture or the refresh menu item calls refresh, which fills the shared AppConfig and then
 * has the fragment redraw its link entries. Logout counts queued scans off the main thread and
 * asks for confirmation when any are pending. It then wipes the config, deletes the queued scans,
 * clears the image disk cache and restarts at the welcome screen. settingsFragment must be
 * assigned in onCreate before refresh can run, because refresh calls into it.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.NavUtils
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.bumptech.glide.Glide
import eu.dalmedex.pretixlead.droid.AppConfig
import eu.dalmedex.pretixlead.droid.DalmedexLead
import eu.dalmedex.pretixlead.droid.R
import eu.dalmedex.pretixlead.droid.database.QueuedScanDao
import eu.dalmedex.pretixlead.droid.databinding.ActivitySettingsBinding
import eu.dalmedex.pretixlead.droid.utils.AppConfigFiller
import eu.dalmedex.pretixlead.droid.utils.WrappedMessageException
import eu.dalmedex.pretixlead.droid.utils.WrappedMessageResourceException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class SettingsActivity : AppCompatActivity() {

    lateinit var binding: ActivitySettingsBinding
    lateinit var dao : QueuedScanDao
    lateinit var conf: AppConfig
    lateinit var settingsFragment: SettingsFragment
    /**
     * uiScope runs on the main thread, so its coroutines can show toasts and change the refresh
     * indicator; bgScope runs on the IO dispatcher for disk work.
     */
    val uiScope = CoroutineScope(Dispatchers.Main)
    val bgScope = CoroutineScope(Dispatchers.IO)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivitySettingsBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.topAppBar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.setDisplayShowHomeEnabled(true)

        ViewCompat.setOnApplyWindowInsetsListener(binding.srLayout) { v: View, windowInsets: WindowInsetsCompat ->
            val insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout())
            // Apply the insets as padding to the view. Here, left, right, and bottom insets are applied, the top inset
            // is left out.
            v.setPadding(insets.left, 0, insets.right, insets.bottom)
            // Return CONSUMED so child views don't receive the insets
            WindowInsetsCompat.CONSUMED
        }

        conf = AppConfig(this)
        dao = (application as DalmedexLead).db.queuedScanDao()

        // This branch assigns settingsFragment on both first creation and recreation, because
        // refresh reaches the fragment through this field.
        if (savedInstanceState == null) {
            settingsFragment = SettingsFragment()
            supportFragmentManager.beginTransaction().replace(R.id.settings, settingsFragment).commit()
        } else {
            // The fragment manager restores the fragment after recreation
            (supportFragmentManager.findFragmentById(R.id.settings) as? SettingsFragment)?.let {
                settingsFragment = it
            }
        }

        // A swipe turns the refresh indicator on by itself, and refresh turns it off again in its
        // finally block.
        binding.srLayout.setOnRefreshListener {
            refresh()
        }
    }

    override fun onCreateOptionsMenu(menu: Menu?): Boolean {
        menuInflater.inflate(R.menu.activity_settings, menu)
        return super.onCreateOptionsMenu(menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                NavUtils.navigateUpFromSameTask(this)
                return true
            }
            R.id.menu_refresh -> {
                // The menu path has no swipe, so it turns the indicator on here to match the swipe
                // path before refreshing.
                binding.srLayout.isRefreshing = true
                refresh()
                return true
            }
            R.id.logout -> {
                // logout is a suspend function, so it is launched here; it moves its database read
                // to the Default dispatcher itself.
                uiScope.launch {
                    logout()
                }
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    fun refresh() {
        uiScope.launch {
            try {
                // After the config is filled, prepareLinks reads the link URLs again, so entries
                // appear or disappear to match the new values.
                val filler = AppConfigFiller(conf)
                filler.fill()
                settingsFragment.prepareLinks()
            } catch (e: WrappedMessageResourceException) {
                // Only the two wrapped exception types become toasts; the resource variant passes
                // a string resource id instead of text.
                Toast.makeText(this@SettingsActivity, e.messageResource, Toast.LENGTH_SHORT).show()
            } catch (e: WrappedMessageException) {
                Toast.makeText(this@SettingsActivity, e.message, Toast.LENGTH_SHORT).show()
            } finally {
                // Runs on both success and failure, so the indicator never stays spinning after a
                // caught error.
                binding.srLayout.isRefreshing = false
            }
        }
    }

    /**
     * Must run on the UI thread because it starts an activity; both callers reach it through
     * runOnUiThread. The config is wiped right away, but the database delete and cache clear are
     * launched without waiting, so the welcome screen can open before they finish.
     */
    private fun _logout() {
        conf.wipe()
        uiScope.launch {
            deleteAll()
        }
        bgScope.launch {
            // Glide's disk cache clearing must not run on the main thread, hence the IO scope.
            Glide.get(this@SettingsActivity).clearDiskCache()
        }
        val intent = Intent(this, WelcomeActivity::class.java)
        // CLEAR_TASK together with NEW_TASK empties the back stack, so Back cannot return to this
        // screen after logout.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK or Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }

    suspend fun logout(force: Boolean = false) {
        withContext(Dispatchers.Default) {
            // The count is read off the main thread. A count of zero skips the dialog and logs out
            // at once.
            val count = dao.count()
            if (count > 0) {
                runOnUiThread {
                    val builder = AlertDialog.Builder(this@SettingsActivity)
                    // count is passed twice: once to choose the plural form and once as the format
                    // argument. For example, 3 pending scans selects the plural form for 3 and
                    // inserts the number 3.
                    builder.setMessage(
                        resources.getQuantityString(
                            R.plurals.warning_pending,
                            count.toInt(),
                            count.toInt()
                        )
                    )
                    builder.setPositiveButton(
                        R.string.action_logout
                    ) { dialog, which ->
                        _logout()
                        dialog.dismiss()
                    }

                    builder.setNegativeButton(
                        R.string.cancel
                    ) { dialog, which -> dialog.cancel() }

                    builder.show()
                }
            } else {
                runOnUiThread {
                    _logout()
                }
            }
        }
    }

    suspend fun deleteAll() {
        withContext(Dispatchers.Default) {
            dao.deleteAll()
        }
    }

    class SettingsFragment : PreferenceFragmentCompat() {

        lateinit var conf: AppConfig

        override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
            setPreferencesFromResource(R.xml.root_preferences, rootKey)
            // The fragment keeps its own AppConfig instance, which it uses to read the device name
            // and link URLs.
            conf = AppConfig(requireActivity())
            prepareLinks()
            preferenceScreen.findPreference<Preference>("version")?.setSummary("2.9")
            findPreference<Preference>("device_name")?.let {
                it.setOnPreferenceClickListener { pref ->
                    startActivity(Intent(pref.context, DeviceNameActivity::class.java))
                    true
                }
                // The summary is set only when the preferences are created, from the stored device
                // name.
                it.summary = conf.deviceName
            }
        }

        /**
         * Maps four preference keys to config URLs. Each entry is hidden when its URL is null, and
         * shown with a browser-opening click handler otherwise. Visibility is set in both
         * directions, so calling this again after a refresh shows newly added links and hides
         * removed ones. The !! requires every one of these keys to exist in root_preferences.
         */
        fun prepareLinks() {
            for ((pref, url) in mapOf(
                "legal_notice" to conf.legalNoticeUrl,
                "privacy" to conf.privacyUrl,
                "help" to conf.helpUrl,
                "terms" to conf.termsUrl,
            )) {
                val p = preferenceScreen.findPreference<Preference>(pref)!!
                if (url == null) {
                    p.isVisible = false
                    continue
                }
                p.isVisible = true
                p.setOnPreferenceClickListener {
                    // url is captured per entry, so each click listener opens its own link.
                    val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
                    startActivity(browserIntent)
                    true
                }
            }
        }
    }
}

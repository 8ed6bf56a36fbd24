/*
 * Screen that asks for a device name and stores it in AppConfig. When no name is stored yet, the
 * save button starts disabled. After each edit of the text field, validate enables or disables the
 * button. Pressing it trims the text, saves it and restarts the app into MainActivity as a fresh
 * task.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import eu.dalmedex.pretixlead.droid.AppConfig
import eu.dalmedex.pretixlead.droid.R
import eu.dalmedex.pretixlead.droid.databinding.ActivityDevicenameBinding

class DeviceNameActivity : AppCompatActivity() {
    lateinit var binding: ActivityDevicenameBinding
    lateinit var conf: AppConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        binding = ActivityDevicenameBinding.inflate(layoutInflater)
        setContentView(binding.root)
        setSupportActionBar(binding.topAppBar)

        // Pads the content by the system bar, display cutout and keyboard insets but keeps the top
        // padding at zero. It then consumes the insets so child views do not receive them.
        ViewCompat.setOnApplyWindowInsetsListener(binding.content) { v, windowInsets ->
            val insets = windowInsets.getInsets(
                WindowInsetsCompat.Type.systemBars()
                    or WindowInsetsCompat.Type.displayCutout()
                    or WindowInsetsCompat.Type.ime()
            )
            v.setPadding(insets.left, 0, insets.right, insets.bottom)
            WindowInsetsCompat.CONSUMED
        }

        conf = AppConfig(this@DeviceNameActivity)

        if (conf.deviceName.isNullOrBlank()) {
            binding.btnSave.isEnabled = false
        } else {
            // The watcher is attached only afterwards, so prefilling the stored name here does not
            // run validate.
            binding.teDeviceName.setText(conf.deviceName)
        }
        binding.teDeviceName.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
                validate()
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        binding.btnSave.setOnClickListener {
            save(binding.teDeviceName.text.toString().trim())
        }

    }

    private fun validate() {
        // Blank means empty or whitespace only, which matches the trim in save, so the button
        // cannot save an empty name.
        if (binding.teDeviceName.text.isNullOrBlank()) {
            binding.tiDeviceName.error = getString(R.string.required)
            binding.btnSave.isEnabled = false
        } else {
            binding.tiDeviceName.error = null
            binding.btnSave.isEnabled = true
        }
    }

    private fun save(name: String) {
        conf.deviceName = name
        val intent = Intent(this@DeviceNameActivity, MainActivity::class.java)
        // Combining CLEAR_TASK with NEW_TASK drops the existing back stack, so Back from
        // MainActivity does not return to this screen.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        startActivity(intent)
        finish()
    }
}

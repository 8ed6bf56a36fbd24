/*
 * Welcome screen that reports the user's choice to its host as fragment results. It sends
 * RESULT_START_QR with an empty bundle to set up by QR code, or RESULT_LOGIN with the typed URL
 * and code under BUNDLE_URL and BUNDLE_CODE.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import eu.dalmedex.pretixlead.droid.R

class WelcomeFragment : Fragment(R.layout.fragment_welcome) {
    companion object {
        val TAG: String = "WELCOME_FRAGMENT"

        val RESULT_START_QR = "RESULT_START_QR"
        val RESULT_LOGIN = "RESULT_LOGIN"
        val BUNDLE_URL = "BUNDLE_URL"
        val BUNDLE_CODE = "BUNDLE_CODE"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<Button>(R.id.btn_scan_qr).setOnClickListener {
            setFragmentResult(RESULT_START_QR, bundleOf())
        }
        view.findViewById<Button>(R.id.btn_login).setOnClickListener {
            // Both fields are checked before the test, so each blank one shows its error on the
            // same tap, and nothing is sent until both have text.
            val url = required(view, R.id.ti_url, R.id.te_url)
            val code = required(view, R.id.ti_code, R.id.te_code)
            if (url != null && code != null) {
                setFragmentResult(RESULT_LOGIN, bundleOf(BUNDLE_URL to url, BUNDLE_CODE to code))
            }
        }
    }

    /** The field's trimmed text; null, with R.string.required on the field, when it is blank. */
    private fun required(view: View, layout: Int, field: Int): String? {
        val text = view.findViewById<TextInputEditText>(field).text.toString().trim()
        // Clears an earlier error once the field has text.
        view.findViewById<TextInputLayout>(layout).error = if (text.isEmpty()) getString(R.string.required) else null
        return text.ifEmpty { null }
    }
}

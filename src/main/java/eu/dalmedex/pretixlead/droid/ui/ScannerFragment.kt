/*
 * Shows a scanner view that runs its camera only between onResume and onPause, and posts the text
 * of each decoded barcode to other fragments through the Fragment Result API.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.os.Bundle
import android.view.View

import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.fragment.app.setFragmentResult

import com.google.zxing.Result

import eu.dalmedex.pretixlead.droid.R

import me.dm7.barcodescanner.zxing.ZXingScannerView

class ScannerFragment : Fragment(R.layout.fragment_scanner), ZXingScannerView.ResultHandler {
    companion object {
        val TAG: String = "SCANNER_FRAGMENT"

        /**
         * Listeners register for results under this key and read the scanned text from the bundle
         * under RESULT_BUNDLE_TEXT.
         */
        val RESULT_KEY = "RESULT_SCAN"
        val RESULT_BUNDLE_TEXT = "RESULT_BUNDLE_TEXT"
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<ScannerView>(R.id.scanner_view).run {
            // Makes this fragment the receiver of decoded results.
            setResultHandler(this@ScannerFragment)
        }
    }

    override fun onResume() {
        super.onResume()
        view?.findViewById<ScannerView>(R.id.scanner_view)?.startCamera()
    }

    override fun onPause() {
        super.onPause()

        view?.findViewById<ScannerView>(R.id.scanner_view)?.run {
            stopCamera()
        }
    }

    override fun handleResult(result: Result?) {
        if (result == null) return
        // Each decode posts a new result under the same key.
        setFragmentResult(
            RESULT_KEY,
            bundleOf(RESULT_BUNDLE_TEXT to result.text)
        )
    }
}

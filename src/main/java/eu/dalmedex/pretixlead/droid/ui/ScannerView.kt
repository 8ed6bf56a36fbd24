package eu.dalmedex.pretixlead.droid.ui

import android.content.Context
import android.util.AttributeSet
import me.dm7.barcodescanner.zxing.ZXingScannerView

/** The camera preview that decodes badges and setup QR codes for ScannerFragment. */
class ScannerView(context: Context, attrs: AttributeSet) : ZXingScannerView(context, attrs)

package eu.dalmedex.pretixlead.droid.hardware

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

/**
 * Takes the results of a hardware barcode scanner that is set to send each one as the broadcast
 * ACTION, with the text in EXTRA_TEXT.
 */
class HardwareScanner(val receiver: ScanReceiver) {
    companion object {
        const val ACTION = "eu.dalmedex.pretixlead.droid.SCAN"
        const val EXTRA_TEXT = "text"
    }

    private var registered: BroadcastReceiver? = null

    fun start(context: Context) {
        stop(context)
        val br = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                intent.getStringExtra(EXTRA_TEXT)?.let { receiver.scanResult(it) }
            }
        }
        // The scanner is another app, so the receiver is exported.
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(br, IntentFilter(ACTION), Context.RECEIVER_EXPORTED)
        } else {
            context.registerReceiver(br, IntentFilter(ACTION))
        }
        registered = br
    }

    fun stop(context: Context) {
        registered?.let { context.unregisterReceiver(it) }
        registered = null
    }
}

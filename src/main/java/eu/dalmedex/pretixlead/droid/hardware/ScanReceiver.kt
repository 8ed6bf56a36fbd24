/*
 * Declares a single callback that receives each scan result as a plain string.
 */
package eu.dalmedex.pretixlead.droid.hardware

interface ScanReceiver {
    fun scanResult(result: String)
}

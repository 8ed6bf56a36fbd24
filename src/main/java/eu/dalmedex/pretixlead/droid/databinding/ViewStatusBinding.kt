// View binding of layout view_status, written by hand in the form that Android's build generates.
package eu.dalmedex.pretixlead.droid.databinding

import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import eu.dalmedex.pretixlead.droid.R

/**
 * The status line's views: a progress bar, three state icons, and the status and subtitle texts.
 */
class ViewStatusBinding(val root: LinearLayout) {
    val pbUploading: ProgressBar = root.findViewById(R.id.pb_uploading)
    val ivNotUploaded: ImageView = root.findViewById(R.id.iv_not_uploaded)
    val ivUploaded: ImageView = root.findViewById(R.id.iv_uploaded)
    val ivUploadError: ImageView = root.findViewById(R.id.iv_upload_error)
    val tvStatus: TextView = root.findViewById(R.id.tv_status)
    val tvSubtitle: TextView = root.findViewById(R.id.tv_subtitle)

    companion object {
        fun inflate(inflater: LayoutInflater, parent: ViewGroup?, attachToParent: Boolean): ViewStatusBinding {
            // Parent is passed only for layout params. With attach set to true, inflate would
            // return parent rather than this layout's own root.
            val root = inflater.inflate(R.layout.view_status, parent, false) as LinearLayout
            // With a null parent, attachToParent true adds nothing and root stays detached.
            if (attachToParent) parent?.addView(root)
            return ViewStatusBinding(root)
        }
    }
}

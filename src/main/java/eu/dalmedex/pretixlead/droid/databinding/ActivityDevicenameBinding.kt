// View binding of layout activity_devicename, written by hand in the form that Android's build generates.
package eu.dalmedex.pretixlead.droid.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import eu.dalmedex.pretixlead.droid.R

/**
 * Each view is looked up once from root when the binding is built. An id missing from the layout
 * makes construction throw, because findViewById's null lands in a non-null property.
 */
class ActivityDevicenameBinding(val root: LinearLayout) {
    val topAppBar: MaterialToolbar = root.findViewById(R.id.top_app_bar)
    val content: LinearLayout = root.findViewById(R.id.content)
    val tiDeviceName: TextInputLayout = root.findViewById(R.id.ti_device_name)
    val teDeviceName: TextInputEditText = root.findViewById(R.id.te_device_name)
    val btnSave: Button = root.findViewById(R.id.btn_save)

    companion object {
        // Inflates with no parent, so root stays detached until the caller sets it as the content
        // view; the cast needs a LinearLayout root.
        fun inflate(inflater: LayoutInflater) =
            ActivityDevicenameBinding(inflater.inflate(R.layout.activity_devicename, null, false) as LinearLayout)
    }
}

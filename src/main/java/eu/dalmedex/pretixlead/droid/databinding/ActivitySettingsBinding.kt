// View binding of layout activity_settings, written by hand in the form that Android's build generates.
package eu.dalmedex.pretixlead.droid.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.google.android.material.appbar.MaterialToolbar
import eu.dalmedex.pretixlead.droid.R

/**
 * Views of activity_settings, each looked up once from root when the binding is built; a missing
 * id throws at construction.
 */
class ActivitySettingsBinding(val root: LinearLayout) {
    val topAppBar: MaterialToolbar = root.findViewById(R.id.top_app_bar)
    val srLayout: SwipeRefreshLayout = root.findViewById(R.id.sr_layout)
    val settings: FrameLayout = root.findViewById(R.id.settings)

    companion object {
        // Inflates with no parent, so root is detached until the caller attaches it; the cast
        // needs a LinearLayout root.
        fun inflate(inflater: LayoutInflater) =
            ActivitySettingsBinding(inflater.inflate(R.layout.activity_settings, null, false) as LinearLayout)
    }
}

// View binding of layout activity_generic_fragment, written by hand in the form that Android's build generates.
package eu.dalmedex.pretixlead.droid.databinding

import android.view.LayoutInflater
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.google.android.material.appbar.MaterialToolbar
import eu.dalmedex.pretixlead.droid.R

class ActivityGenericFragmentBinding(val root: LinearLayout) {
    val topAppBar: MaterialToolbar = root.findViewById(R.id.top_app_bar)
    val content: FrameLayout = root.findViewById(R.id.content)

    companion object {
        fun inflate(inflater: LayoutInflater) =
            ActivityGenericFragmentBinding(inflater.inflate(R.layout.activity_generic_fragment, null, false) as LinearLayout)
    }
}

// View binding of layout activity_main, written by hand in the form that Android's build generates.
package eu.dalmedex.pretixlead.droid.databinding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RatingBar
import android.widget.TextView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import eu.dalmedex.pretixlead.droid.R
import eu.dalmedex.pretixlead.droid.ui.StatusView

/**
 * MainActivity's views: status shows the upload state, leadForm holds the code, rating, notes,
 * tags and save button, and scanner is the container that ScannerFragment fills.
 */
class ActivityMainBinding(val root: LinearLayout) {
    val topAppBar: MaterialToolbar = root.findViewById(R.id.top_app_bar)
    val status: StatusView = root.findViewById(R.id.status)
    val leadForm: LinearLayout = root.findViewById(R.id.lead_form)
    val tvCode: TextView = root.findViewById(R.id.tv_code)
    val rbRating: RatingBar = root.findViewById(R.id.rb_rating)
    /**
     * MainActivity hides this wrapper when notes are not allowed, but it still reads teNotes on
     * save.
     */
    val tiNotes: TextInputLayout = root.findViewById(R.id.ti_notes)
    val teNotes: TextInputEditText = root.findViewById(R.id.te_notes)
    /**
     * Filled with one CheckBox per configured tag. saveLead casts every child to CheckBox, so no
     * other kind of view may be added.
     */
    val llTags: LinearLayout = root.findViewById(R.id.ll_tags)
    val btnSave: Button = root.findViewById(R.id.btn_save)
    val scanner: FrameLayout = root.findViewById(R.id.scanner)

    companion object {
        // Inflated without a parent; MainActivity passes root to setContentView.
        fun inflate(inflater: LayoutInflater) =
            ActivityMainBinding(inflater.inflate(R.layout.activity_main, null, false) as LinearLayout)
    }
}

/*
 * Shows one upload status as an icon or progress bar with a status line and an optional subtitle.
 * Each constructor inflates the layout. Assigning status stores it and redraws at once through
 * update(), which hides every indicator and then shows those for the current state.
 */
package eu.dalmedex.pretixlead.droid.ui

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout

import eu.dalmedex.pretixlead.droid.R
import eu.dalmedex.pretixlead.droid.databinding.ViewStatusBinding

class StatusView : FrameLayout {

    /**
     * lateinit, so reading status or calling update() before the first assignment throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var _status: STATUS
    private lateinit var binding: ViewStatusBinding

    var status: STATUS
        get() = _status
        set(value) {
            // Re-assigning the same value still runs update() again.
            _status = value
            update()
        }

    constructor(context: Context) : super(context) {
        init()
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        init()
    }

    private fun init() {
        // Passing true attaches the inflated layout to this view as its child.
        binding = ViewStatusBinding.inflate(LayoutInflater.from(context), this, true)
    }

    fun update() {
        // Reset first so nothing from the previous state stays visible. The progress bar uses
        // INVISIBLE and keeps its space, while the icons and subtitle use GONE.
        binding.pbUploading.visibility = View.INVISIBLE
        binding.ivNotUploaded.visibility = View.GONE
        binding.ivUploaded.visibility = View.GONE
        binding.ivUploadError.visibility = View.GONE
        binding.tvSubtitle.visibility = View.GONE
        when (status) {
            STATUS.SAVED -> {
                binding.ivNotUploaded.visibility = View.VISIBLE
                binding.tvStatus.text = context.getString(R.string.status_not_uploaded)
                binding.tvSubtitle.visibility = View.VISIBLE
                binding.tvSubtitle.text = context.getString(R.string.result_saved)
            }
            STATUS.UPLOADING -> {
                binding.pbUploading.visibility = View.VISIBLE
                binding.tvStatus.text = context.getString(R.string.result_uploading)
            }
            STATUS.UPLOADED -> {
                binding.ivUploaded.visibility = View.VISIBLE
                binding.tvStatus.text = context.getString(R.string.result_uploaded)
            }
            // REJECTED shows the same saved subtitle as SAVED, but with the failure text and error
            // icon.
            STATUS.REJECTED -> {
                binding.ivUploadError.visibility = View.VISIBLE
                binding.tvStatus.text = context.getString(R.string.result_failed)
                binding.tvSubtitle.visibility = View.VISIBLE
                binding.tvSubtitle.text = context.getString(R.string.result_saved)
            }
        }
    }

    enum class STATUS {
        SAVED, UPLOADING, UPLOADED, REJECTED
    }

}

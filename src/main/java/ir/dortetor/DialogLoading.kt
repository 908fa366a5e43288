package ir.dortetor

import android.os.Handler
import android.os.Looper

import androidx.fragment.app.Fragment

/** The loading screen, shown over the web view while a page loads. */
class DialogLoading : Fragment(R.layout.dialog_loading) {

    private lateinit var interaction: Interaction
    private val handler = Handler(Looper.getMainLooper())
    private val autoHide = Runnable { interaction.onCancel() }

    /** Cancels the loading screen after a while, in case the page never reports its end. */
    fun setAutoHide() {
        // Removing first makes repeat calls restart the 10000 ms countdown, not queue a second
        // cancel.
        handler.removeCallbacks(autoHide)
        handler.postDelayed(autoHide, AUTO_HIDE_DELAY)
    }

    interface Interaction {
        fun onCancel()
    }

    companion object {
        const val AUTO_HIDE_DELAY = 10000L

        /**
         * The only place interaction is set, so the fragment must be made through here.
         */
        fun newInstance(interaction: Interaction) = DialogLoading().also { it.interaction = interaction }
    }
}

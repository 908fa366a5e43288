/*
 * Shows an error layout whose try-again button forwards clicks to an Interaction; taking the
 * layout as an argument lets FragmentNoInternet reuse this wiring.
 */
package ir.dortetor

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

/** Shown when the site has crashed: a message and a try-again button. */
open class FragmentError(layout: Int = R.layout.fragment_error) : Fragment(layout) {

    internal lateinit var interaction: Interaction

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The layout must contain a btnTry view, or this line throws.
        view.findViewById<View>(R.id.btnTry).setOnClickListener { interaction.onTry() }
    }

    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentError().also { it.interaction = interaction }
    }
}

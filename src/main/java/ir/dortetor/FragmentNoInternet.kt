package ir.dortetor

import android.os.Bundle
import android.view.View

import androidx.fragment.app.Fragment

/** Shown when there is no network. */
class FragmentNoInternet : Fragment(R.layout.fragment_no_internet) {

    private lateinit var interaction: Interaction

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        view.findViewById<View>(R.id.btnTry).setOnClickListener { interaction.onTry() }
    }

    interface Interaction {
        fun onTry()
    }

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().also { it.interaction = interaction }
    }
}

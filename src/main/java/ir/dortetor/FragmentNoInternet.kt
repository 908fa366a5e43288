package ir.dortetor

/** Shown when there is no network: the error screen with its own message. */
class FragmentNoInternet : FragmentError(R.layout.fragment_no_internet) {

    /**
     * Adds no members; onTry still comes from FragmentError.
     */
    interface Interaction : FragmentError.Interaction

    companion object {
        fun newInstance(interaction: Interaction) = FragmentNoInternet().also { it.interaction = interaction }
    }
}

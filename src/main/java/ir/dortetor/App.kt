package ir.dortetor

import android.app.Application

class App : Application() {

    /**
     * const, so MenuClickListener and the tests read it without an App instance.
     */
    companion object {
        /** The shop's home page, which the web view opens first. */
        const val MAIN_ADDRESS = "https://shop.example/"
    }
}

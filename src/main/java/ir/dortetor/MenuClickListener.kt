/*
 * Builds a fresh popup from menu_main on each click and acts on the chosen item through the
 * activity's web view.
 */
package ir.dortetor

import android.view.View
import android.widget.PopupMenu

import im.delight.android.webview.AdvancedWebView

/** The menu button: a popup with the home page and refresh. */
class MenuClickListener(private val activity: MainActivity) : View.OnClickListener {

    override fun onClick(view: View) {
        val popup = PopupMenu(activity, view)
        popup.menuInflater.inflate(R.menu.menu_main, popup.menu)
        popup.setOnMenuItemClickListener { item ->
            val webView = activity.findViewById<AdvancedWebView>(R.id.webview)
            when (item.itemId) {
                // Home loads the main address with the same custom headers used for other in-site
                // loads.
                R.id.menuHome -> webView.loadUrl(App.MAIN_ADDRESS, activity.getCustomHeaders())
                R.id.menuRefresh -> webView.reload()
            }
            // True marks every click as handled, even for unmatched ids.
            true
        }
        popup.show()
    }
}

/*
 * A chrome client that overrides nothing, keeping every platform default.
 */
package ir.dortetor

import android.webkit.WebChromeClient

class DefaultChromeClient : WebChromeClient()

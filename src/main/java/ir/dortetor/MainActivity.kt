/*
 * Hosts one web view that shows the site at App.MAIN_ADDRESS, with three overlay containers for
 * the loading, error and no-connection fragments. onCreate configures the view, builds the three
 * fragments with retry callbacks, starts the first load and installs a WebViewClient that handles
 * every navigation. Some URLs are handed to other apps through ACTION_VIEW, and the rest are
 * loaded in place with custom headers after a connectivity check. Page start and finish events
 * show and hide the loading overlay. Back presses walk the web history first, then need a second
 * press within 1.5 s to close the activity.
 */
package ir.dortetor

import android.Manifest
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.text.format.DateUtils
import android.view.View
import android.webkit.CookieManager
import android.webkit.DownloadListener
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.RelativeLayout

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat

import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter

import im.delight.android.webview.AdvancedWebView

import java.io.File
import java.util.Date

class MainActivity : AppCompatActivity() {

    /**
     * Set when navigation hits the marker page, so the error fragment's retry reloads
     * App.MAIN_ADDRESS instead of the current page; onTry clears it again.
     */
    var isSiteCrash = false
    /**
     * Holds the last URL passed to shouldOverrideUrlLoading; onBackPressed compares it with the
     * home page to decide between going back and exiting.
     */
    var currentURL = ""

    private lateinit var aWebview: AdvancedWebView
    /**
     * True for 1500 ms after the first back press at the home page or history start; a second
     * press in that window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var snack: Snackbar
    internal lateinit var fragmentNoNet: FragmentNoInternet
    internal lateinit var fragmentError: FragmentError
    internal lateinit var dialogLoading: DialogLoading
    /**
     * Only updated as a side effect of checkInternet, so it reflects the most recent check rather
     * than live connectivity.
     */
    var isOnline = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)


        aWebview = findViewById<AdvancedWebView>(R.id.webview)
        aWebview.setMixedContentAllowed(false)
        aWebview.settings.userAgentString = "Android"
        aWebview.settings.builtInZoomControls = true
        aWebview.settings.displayZoomControls = true
        aWebview.settings.setSupportZoom(true)
        // The AdvancedWebView listener receives downloads and external page requests, and both are
        // sent to another app as ACTION_VIEW intents. The empty page callbacks leave overlay
        // handling to the WebViewClient installed later.
        aWebview.setListener(this, object : AdvancedWebView.Listener {
            override fun onPageStarted(url: String?, favicon: Bitmap?) {

            }

            override fun onPageFinished(url: String?) {

            }

            override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {

            }

            override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)

            }

            override fun onExternalPageRequest(url: String?) {
                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)

            }
        })
        CookieManager.getInstance().setAcceptCookie(true)

        // On a fresh activity instance these lateinit fields are always unset at this point, so
        // each fragment is created once per instance.
        if (!this::dialogLoading.isInitialized) {

            dialogLoading = DialogLoading.newInstance(
                object : DialogLoading.Interaction {
                    override fun onCancel() {
                        hideFrgLoading()
                    }
                }
            )
        }
        if (!this::fragmentError.isInitialized) {

            fragmentError = FragmentError.newInstance(
                object : FragmentError.Interaction {
                    // Retry from the error screen: after the marker page it reloads the main
                    // address with the custom headers, otherwise it reloads the current page.
                    // Either way it swaps the error overlay for the loading one.
                    override fun onTry() {
                        if (isSiteCrash) {
                            findViewById<AdvancedWebView>(R.id.webview).loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
                            isSiteCrash = false
                        } else {

                            findViewById<AdvancedWebView>(R.id.webview).reload()
                        }
                        showFrgLoading()
                        hideFrgError()

                    }
                }
            )
        }

        if (!this::fragmentNoNet.isInitialized) {

            fragmentNoNet = FragmentNoInternet.newInstance(
                object : FragmentNoInternet.Interaction {
                    // Retry only reloads when connectivity is back; otherwise it re-shows the
                    // no-connection overlay, which replaces the same fragment again.
                    override fun onTry() {
                        if (checkInternet()) {
                            findViewById<AdvancedWebView>(R.id.webview).reload()
                            showFrgLoading()
                            hideFrgNoNet()
                        } else {
                            showFrgNoNet()
                        }
                    }


                }
            )
        }

        // The loading overlay is shown before the first load; it is hidden by onPageFinished in
        // the WebViewClient below.
        showFrgLoading()
        findViewById<AdvancedWebView>(R.id.webview).loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
        findViewById<AdvancedWebView>(R.id.webview).setLayerType(View.LAYER_TYPE_HARDWARE, null)
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled = true
        // This setting is applied after the earlier setSupportZoom(true) call, so zoom support
        // ends up disabled; for any setting assigned more than once, the last assignment is the
        // one in effect.
        findViewById<AdvancedWebView>(R.id.webview).settings.setSupportZoom(false)
        findViewById<AdvancedWebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<AdvancedWebView>(R.id.webview).settings.setAppCacheEnabled(true)
        findViewById<AdvancedWebView>(R.id.webview).settings.setPluginState(WebSettings.PluginState.ON)
        findViewById<AdvancedWebView>(R.id.webview).settings.loadsImagesAutomatically = true

        findViewById<AdvancedWebView>(R.id.webview).settings.allowContentAccess = true
        findViewById<AdvancedWebView>(R.id.webview).settings.javaScriptEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.allowFileAccess = true
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            findViewById<AdvancedWebView>(R.id.webview).settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        // On recreation, restores the history that onSaveInstanceState stored in the bundle.
        if (savedInstanceState != null)
            findViewById<AdvancedWebView>(R.id.webview).restoreState(savedInstanceState)


        findViewById<AdvancedWebView>(R.id.webview).settings.setJavaScriptEnabled(true)
        findViewById<AdvancedWebView>(R.id.webview).settings.loadWithOverviewMode = true
        // This chrome client is replaced by MyChrome further down, since a web view keeps only the
        // last client set.
        findViewById<AdvancedWebView>(R.id.webview).setWebChromeClient(DefaultChromeClient())

        findViewById<AdvancedWebView>(R.id.webview).settings.setAppCacheEnabled(true)
        findViewById<AdvancedWebView>(R.id.webview).settings.databaseEnabled = true
        findViewById<AdvancedWebView>(R.id.webview).settings.domStorageEnabled = true







        // Downloads started through the plain WebView callback are also opened with ACTION_VIEW,
        // so no file is saved by this activity.
        aWebview.setDownloadListener(object : DownloadListener {
            override fun onDownloadStart(url: String?, userAgent: String?, contentDisposition: String?, mimetype: String?, contentLength: Long) {


                val intent = Intent(Intent.ACTION_VIEW)
                intent.data = Uri.parse(url)
                startActivity(intent)

            }
        })
        aWebview.setWebChromeClient(MyChrome())
        aWebview.setWebViewClient(object : WebViewClient() {

            // Always returns true, so the web view never navigates on its own. Each URL is either
            // routed to the error screen, sent to another app, or loaded here through view.loadUrl
            // with the same two headers as getCustomHeaders. currentURL is recorded before any
            // branch, so it holds the requested URL even when the page opens elsewhere.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {


                currentURL = url
                // Reaching the marker page empties the whole cache directory (numDays 0) and flags
                // isSiteCrash, so the next retry starts from the main address.
                if (url.contains("defaultwebpage.cgi")) {
                    clearCache(this@MainActivity, 0)
                    isSiteCrash = true
                    showFrgError()
                } else if (url.startsWith("tel:") || url.contains("bahamta.com") || url.contains("https://webpay.bahamta.com") || url.contains("instagram.com") || url.contains("shaparak.ir") || url.contains("goo.gl/maps") || url.contains("zarinpal.com") || url.contains("maps.google.com") || url.contains("whatsapp")) {


                    val intent = Intent(Intent.ACTION_VIEW)
                    intent.data = Uri.parse(url)
                    startActivity(intent)

                } else {
                    // When offline, the URL is not loaded and only the no-connection overlay
                    // appears; the user must retry from that fragment.
                    if (checkInternet()) {

                        hideFrgError()
                        hideNoNet()
                        showFrgLoading()
                        val headers = HashMap<String, String>()
                        headers["HTTP_USER_AGENT"] = "androidx"
                        headers["Referer"] = App.MAIN_ADDRESS
                        view.loadUrl(url, headers)


                    } else {
                        showFrgNoNet()
                    }

                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)

                // The loading overlay is hidden on every page finish, including redirects and
                // error pages, and this also makes the web view visible.
                hideFrgLoading()

            }

            // Online failures are handed to another app with the failing URL, and the web view
            // then steps back one history entry. Offline failures only show the no-connection
            // overlay.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {



                if (checkInternet()) {
                    val myIntent = Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl))
                    startActivity(myIntent)

                    findViewById<AdvancedWebView>(R.id.webview).goBack()
                } else {
                    showFrgNoNet()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                // Each page start, including the ones started by goBack in onBackPressed, puts the
                // loading overlay back on screen.
                showFrgLoading()

            }
        })
        val imgMenu = findViewById<ImageView>(R.id.imgMenu)
        imgMenu.setOnClickListener(MenuClickListener(this)
        )

    }

    private fun getPermission(runnable: Runnable) {
        Dexter.withActivity(this)
            .withPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA
            )
            .withListener(PermissionsListener(runnable)).check()


    }


    /**
     * Results are passed to the web view first, so it can use results of requests it started, such
     * as file choosers.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        aWebview.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
    }


    /**
     * Sent with the initial load and with retries from the error screen; shouldOverrideUrlLoading
     * builds an identical map inline.
     */
    internal fun getCustomHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        map["HTTP_USER_AGENT"] = "androidx"
        map["Referer"] = App.MAIN_ADDRESS

        return map
    }


    /**
     * Handles fullscreen video by placing the page's custom view over the window decor view and
     * later restoring the saved UI flags and orientation. New-window requests are redirected to an
     * external app.
     */
    inner class MyChrome : WebChromeClient() {
        private var mCustomView: View? = null
        private var mCustomViewCallback: CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation: Int = 0
        private var mOriginalSystemUiVisibility: Int = 0

        /**
         * The poster bitmap is only returned while a custom view is showing; otherwise null is
         * returned.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            return if (mCustomView == null) {
                null
            } else BitmapFactory.decodeResource(applicationContext.resources, R.drawable.video_poster)
        }

        /**
         * Needs a prior onShowCustomView, because the saved callback is dereferenced with !!. This
         * restores the system UI flags and orientation captured when the custom view was shown.
         */
        override fun onHideCustomView() {
            (window.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            window.decorView.systemUiVisibility = this.mOriginalSystemUiVisibility
            requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            this.mCustomViewCallback = null


        }

        /**
         * Opens the link under the last touch, taken from the hit-test extra, in another app. It
         * returns false, so the web view creates no new window.
         */
        override fun onCreateWindow(view: WebView?,
                                    isDialog: Boolean, isUserGesture: Boolean, resultMsg: Message?): Boolean {
            val hitTestResult = view!!.hitTestResult
            val data = hitTestResult.extra

            val context = view.context
            val browserIntent = Intent(Intent.ACTION_VIEW, Uri.parse(data))
            context.startActivity(browserIntent)
            return false
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // A second show request while one custom view is already up hides the current view and
            // returns without showing the new one.
            if (this.mCustomView != null) {
                onHideCustomView()
                return
            }
            this.mCustomView = view
            val decorView = window.decorView
            // Saves the visibility flags and orientation before they change, so onHideCustomView
            // can restore them.
            this.mOriginalSystemUiVisibility = decorView.systemUiVisibility
            this.mOriginalOrientation = requestedOrientation
            this.mCustomViewCallback = callback
            (decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
            // immersive fullscreen with hidden system bars
            decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    /**
     * Also makes the web view visible, so hiding the loading overlay is what reveals the page.
     */
    private fun hideFrgLoading() {
        findViewById<FrameLayout>(R.id.frmContainerLoading).setVisibility(View.GONE)
        findViewById<AdvancedWebView>(R.id.webview)
            .visibility = View.VISIBLE

    }

    private fun hideFrgError() {
        findViewById<FrameLayout>(R.id.frmContainerError).setVisibility(View.GONE)

    }

    private fun hideFrgNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).setVisibility(View.GONE)

    }

    private fun hideNoNet() {
        findViewById<FrameLayout>(R.id.frmContainerNoNet).setVisibility(View.GONE)

    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        aWebview.saveState(outState)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        aWebview.restoreState(savedInstanceState)
    }

    /**
     * Replaces the loading container's fragment, arms its auto-hide and shows the container. Any
     * exception from the transaction is printed and swallowed, so the overlay may simply not
     * appear.
     */
    private fun showFrgLoading() {

        try {

            supportFragmentManager.beginTransaction().replace(
                R.id.frmContainerLoading,
                dialogLoading
            ).commit()
            dialogLoading.setAutoHide()

            findViewById<FrameLayout>(R.id.frmContainerLoading).setVisibility(View.VISIBLE)

        } catch (e: Exception) {

            e.printStackTrace()
        }

    }

    /**
     * Unlike showFrgLoading, this commit is not wrapped in try/catch, so a failing transaction
     * propagates to the caller.
     */
    private fun showFrgError() {

        supportFragmentManager.beginTransaction().replace(
            R.id.frmContainerError,
            fragmentError
        ).commit()
        findViewById<FrameLayout>(R.id.frmContainerError).setVisibility(View.VISIBLE)

    }

    private fun showFrgNoNet() {

        supportFragmentManager.beginTransaction().replace(
            R.id.frmContainerNoNet,
            fragmentNoNet
        ).commit()
        findViewById<FrameLayout>(R.id.frmContainerNoNet).setVisibility(View.VISIBLE)

    }

    /**
     * Goes back in the web history unless the last requested URL is the home page in either form,
     * with or without the trailing slash. At the home page, or with no history left, the
     * double-press exit logic applies instead.
     */
    override fun onBackPressed() {

        if (findViewById<AdvancedWebView>(R.id.webview).canGoBack() && currentURL != "https://shop.example/" && currentURL != "https://shop.example") {
            showFrgLoading()
            findViewById<AdvancedWebView>(R.id.webview).goBack()
        } else {

            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            this.doubleBackToExitPressedOnce = true

            showSnack(getString(R.string.exit_title))

            // After 1500 ms the flag resets, so two presses further apart show the snackbar again
            // instead of exiting.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1500)
        }
    }

    /**
     * The message is wrapped in an HTML font tag to force white text. The action button closes the
     * activity at once with the same fade transition as the second back press.
     */
    private fun showSnack(message: String) {

        snack = Snackbar.make(
            findViewById<RelativeLayout>(R.id.mainLayout),
            HtmlCompat.fromHtml("<font color=\"#ffffff\">$message</font>", HtmlCompat.FROM_HTML_MODE_LEGACY), Snackbar.LENGTH_SHORT
        )
            .setAction(getString(R.string.backExit)) {
                snack.dismiss()
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()

            }.setActionTextColor(Color.YELLOW)
        snack.show()

    }


    /**
     * Uses the active network's isConnected state; no active network (null) counts as offline.
     * Each call also stores the result in isOnline.
     */
    private fun checkInternet(): Boolean {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE)
                as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        return if (activeNetwork != null && activeNetwork.isConnected) {
            isOnline = true

            true
        } else {
            isOnline = false

            false

        }
    }

    /**
     * Deletes entries in dir last modified before now minus numDays days, and returns how many
     * deletions succeeded. Subdirectories are emptied recursively first, because only empty
     * directories can be deleted. For numDays 2 the cutoff is now minus 172,800,000 ms, and for 0
     * it is the current time, so almost everything goes. Int times DAY_IN_MILLIS is computed as
     * Long. An exception, such as a null listing, ends the scan and returns the count so far.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {

        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                for (child in dir.listFiles()) {

                    //first delete subdirectories recursively
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, numDays)
                    }

                    //then delete the files and subdirectories in this dir
                    //only empty directories can be deleted, so subdirs have been done first
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
            }

        }
        return deletedFiles
    }

    /**
     * Works only on the app's cache directory and ignores the count that clearCacheFolder returns.
     */
    fun clearCache(context: Context, numDays: Int) {

        clearCacheFolder(context.cacheDir, numDays)

    }
}

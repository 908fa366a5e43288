/*
 * Drives MainActivity under Robolectric by feeding page events straight into the web view's
 * shadowed client, chrome client and download listener. It then checks which containers are
 * visible, what the web view loaded or reloaded, and which intents were started. JUnit builds a
 * new instance for each test, so every test starts with a freshly set-up activity whose home page
 * was already requested behind the loading screen. Main-looper work such as fragment changes and
 * the delayed auto-hide runs only when a test idles the looper, so the helpers idle after each
 * simulated event.
 */
package ir.dortetor

import android.content.Intent
import android.content.pm.ActivityInfo
import android.net.ConnectivityManager
import android.os.Looper
import android.view.View
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView

import com.google.android.material.R as MaterialR

import im.delight.android.webview.AdvancedWebView

import java.io.File
import java.time.Duration

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPopupMenu
import org.robolectric.shadows.ShadowWebView

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

    /**
     * Expected on every in-site load; the Referer must match the main address exactly, trailing
     * slash included.
     */
    private val headers = mapOf("HTTP_USER_AGENT" to "androidx", "Referer" to App.MAIN_ADDRESS)
    /**
     * setup() takes the activity through create, start, resume and visible, so the first load has
     * already happened when a test body begins.
     */
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val webView = activity.findViewById<AdvancedWebView>(R.id.webview)
    private val web = shadowOf(webView)
    /**
     * Events sent through this instance reach only the client installed during setup.
     */
    private val client = web.webViewClient
    private val connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager::class.java)
    /**
     * The network active at start, kept so online(true) can restore it after online(false) cleared
     * it.
     */
    private val network = connectivity.activeNetworkInfo

    /**
     * Runs only the main-looper tasks due now; delayed ones such as the auto-hide stay queued.
     */
    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun shown(id: Int) = activity.findViewById<View>(id).visibility == View.VISIBLE

    /**
     * Returns the client's answer, true meaning the web view must not load the URL itself.
     */
    private fun follow(url: String) = client.shouldOverrideUrlLoading(webView, url).also { idle() }

    /**
     * Works for both error containers because FragmentNoInternet inherits FragmentError's button
     * wiring.
     */
    private fun tryAgain(container: Int) = activity.findViewById<View>(container).findViewById<View>(R.id.btnTry).performClick().also { idle() }

    private fun online(on: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (on) network else null)

    /**
     * Pops the next started intent, so repeated calls walk through them in order; if none was
     * started the first assertion throws.
     */
    private fun assertViewed(url: String) {
        val intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, intent.action)
        assertEquals(url, intent.dataString)
    }

    @Test
    fun startLoadsHomePageBehindLoadingScreen() {
        assertTrue(shown(R.id.frmContainerLoading))
        assertTrue(activity.supportFragmentManager.findFragmentById(R.id.frmContainerLoading) is DialogLoading)
        assertFalse(shown(R.id.frmContainerError) || shown(R.id.frmContainerNoNet))
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertEquals(headers, web.lastAdditionalHttpHeaders)
        assertTrue(webView.settings.javaScriptEnabled && webView.settings.domStorageEnabled)
        assertEquals("no plain-HTTP content in the shop's HTTPS pages", WebSettings.MIXED_CONTENT_NEVER_ALLOW, webView.settings.mixedContentMode)
    }

    @Test
    fun loadingShowsOnPageStartAndHidesOnFinishOrAfterItsDelay() {
        // Finishing the page hides the loading screen at once and reveals the web view.
        client.onPageFinished(webView, App.MAIN_ADDRESS)
        assertFalse(shown(R.id.frmContainerLoading))
        assertTrue(shown(R.id.webview))

        client.onPageStarted(webView, App.MAIN_ADDRESS, null)
        // Timeline: the first start arms the auto-hide at 0 ms, and the second re-arms it at 9000
        // ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DialogLoading.AUTO_HIDE_DELAY - 1000))
        client.onPageStarted(webView, App.MAIN_ADDRESS, null)
        // At 10000 ms the first timer would have fired, but the second is only 1000 ms old.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000))
        assertTrue("a new start arms the timer anew", shown(R.id.frmContainerLoading))
        // This reaches 20000 ms, past the second timer's 19000 ms, so the screen is hidden.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(DialogLoading.AUTO_HIDE_DELAY))
        assertFalse(shown(R.id.frmContainerLoading))
    }

    @Test
    fun inSiteLinkLoadsWithHeadersAndHidesErrorScreens() {
        // Offline, this sequence leaves both error containers up, so the later in-site link can be
        // seen clearing both.
        online(false)
        follow("https://shop.example/a")
        follow("https://shop.example/cgi-sys/defaultwebpage.cgi")
        assertTrue(shown(R.id.frmContainerError) && shown(R.id.frmContainerNoNet))

        online(true)
        // Hides the loading screen first, so the later assertion proves the link itself showed it
        // again.
        client.onPageFinished(webView, null)
        assertTrue(follow("https://shop.example/product/1"))
        assertEquals("https://shop.example/product/1", web.lastLoadedUrl)
        assertEquals(headers, web.lastAdditionalHttpHeaders)
        assertTrue(shown(R.id.frmContainerLoading))
        assertFalse(shown(R.id.frmContainerError) || shown(R.id.frmContainerNoNet))
    }

    @Test
    fun outsideLinksOpenInOtherApps() {
        // Each non-HTTP scheme or outside host goes to an ACTION_VIEW intent and is reported as
        // handled.
        for (url in listOf("tel:02112345678", "https://webpay.bahamta.com/pay", "https://instagram.com/shop",
                "https://sep.shaparak.ir/pay", "https://goo.gl/maps/abc", "https://www.zarinpal.com/pg",
                "https://maps.google.com/?q=1", "whatsapp://send?text=hi")) {
            assertTrue(follow(url))
            assertViewed(url)
        }
        // Still the home page from setup, so none of these links reached loadUrl.
        assertEquals("https://shop.example/", web.lastLoadedUrl)

        // A download, even from the shop's own host, is opened outside instead of being saved by
        // the web view.
        web.downloadListener.onDownloadStart("https://shop.example/file.pdf", "", "", "application/pdf", 10)
        assertViewed("https://shop.example/file.pdf")

        // The new-window request is resolved through the hit-test result; false means no window is
        // created.
        web.setHitTestResult(ShadowWebView.createHitTestResult(WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://other.example/"))
        assertFalse(web.webChromeClient.onCreateWindow(webView, false, true, null))
        assertViewed("https://other.example/")

        // With history available, a load error on an outside URL opens that URL outside and steps
        // back exactly once.
        web.setCanGoBack(true)
        client.onReceivedError(webView, -2, "failed", "https://pay.example/")
        assertViewed("https://pay.example/")
        assertEquals(1, web.goBackInvocations)
    }

    @Test
    fun siteCrashClearsCacheAndTryAgainLoadsHomePage() {
        // This cache file has modification time 0; its removal after the crash sequence is how the
        // test detects the cache being cleared.
        val old = File(activity.cacheDir, "old").apply { writeText("x"); setLastModified(0) }
        follow("https://shop.example/a")
        follow("https://shop.example/cgi-sys/defaultwebpage.cgi")
        assertFalse(old.exists())
        assertTrue(shown(R.id.frmContainerError))

        // Hides the loading screen, so seeing it again proves try-again started a new load.
        client.onPageFinished(webView, null)
        tryAgain(R.id.frmContainerError)
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertTrue(shown(R.id.frmContainerLoading))
        assertFalse(shown(R.id.frmContainerError))

        // The first click already left the main address as the last loaded URL, so only
        // reloadInvocations tells the two branches apart.
        tryAgain(R.id.frmContainerError)
        assertEquals("once the crash is handled, try-again reloads", 1, web.reloadInvocations)
    }

    @Test
    fun noInternetScreenStaysUntilTheNetworkIsBack() {
        online(false)
        client.onReceivedError(webView, -2, "failed", App.MAIN_ADDRESS)
        idle()
        assertTrue(shown(R.id.frmContainerNoNet))
        // Here the failing URL is the main address, and no outside intent is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity)

        // Offline, neither a followed link nor try-again clears the screen, and no reload happens.
        follow("https://shop.example/a")
        tryAgain(R.id.frmContainerNoNet)
        assertTrue(shown(R.id.frmContainerNoNet))
        assertEquals(0, web.reloadInvocations)

        online(true)
        // Once online, the same button hides the screen, reloads once and brings up the loading
        // screen.
        tryAgain(R.id.frmContainerNoNet)
        assertFalse(shown(R.id.frmContainerNoNet))
        assertEquals(1, web.reloadInvocations)
        assertTrue(shown(R.id.frmContainerLoading))
    }

    @Test
    fun backGoesBackInHistoryElseAsksTwiceToExit() {
        follow("https://shop.example/a")
        web.setCanGoBack(true)
        client.onPageFinished(webView, null)
        // Back steps the web view back once and shows the loading screen that onPageFinished had
        // hidden.
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)
        assertTrue(shown(R.id.frmContainerLoading))

        follow(App.MAIN_ADDRESS)
        // canGoBack is still true here, yet nothing goes back, so on the home page back shows the
        // exit snackbar.
        activity.onBackPressed()
        idle()
        assertEquals(1, web.goBackInvocations)
        assertEquals(activity.getString(R.string.exit_title), activity.findViewById<TextView>(MaterialR.id.snackbar_text).text.toString())
        // Presses 1500 ms apart do not count as a pair; only two presses with no wait between them
        // finish the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500))
        activity.onBackPressed()
        assertFalse("the exit is asked again after 1.5 s", activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)

        // A fresh activity, still on the home page, covers the other way out: the snackbar's
        // action button.
        val other = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        other.onBackPressed()
        idle()
        val exit = other.findViewById<TextView>(MaterialR.id.snackbar_action)
        assertEquals(other.getString(R.string.backExit), exit.text.toString())
        exit.performClick()
        assertTrue(other.isFinishing)
    }

    @Test
    fun fullScreenVideoCoversTheWindowUntilHidden() {
        val chrome = web.webChromeClient
        val decor = activity.window.decorView as FrameLayout
        val video = View(activity)
        var hidden = false
        // Portrait is set before the video and changed to landscape during it, so the test shows
        // hiding restores the orientation recorded at show time.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        assertNull(chrome.defaultVideoPoster)

        // Showing adds the view straight to the decor view, sets system UI flags and makes a
        // default poster available.
        chrome.onShowCustomView(video, WebChromeClient.CustomViewCallback { hidden = true })
        assertEquals(decor, video.parent)
        assertEquals(3846, decor.systemUiVisibility)
        assertNotNull(chrome.defaultVideoPoster)

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // Hiding removes the view, clears the flags, restores the orientation and calls the
        // callback.
        chrome.onHideCustomView()
        assertNull(video.parent)
        assertEquals(0, decor.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertTrue(hidden)
    }

    @Test
    fun menuOpensHomePageOrRefreshes() {
        // Leaving the home page first makes the Home item's load visible as a change of
        // lastLoadedUrl.
        follow("https://shop.example/a")
        activity.findViewById<View>(R.id.imgMenu).performClick()
        val menu = ShadowPopupMenu.getLatestPopupMenu().menu
        menu.performIdentifierAction(R.id.menuHome, 0)
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertEquals(headers, web.lastAdditionalHttpHeaders)
        menu.performIdentifierAction(R.id.menuRefresh, 0)
        assertEquals(1, web.reloadInvocations)
    }

    @Test
    fun webViewStateIsSavedAndRestored() {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Pushed into the shadow's history; it survives only if the activity saves and restores
        // the web view's state.
        shadowOf(controller.get().findViewById<WebView>(R.id.webview)).pushEntryToHistory("https://shop.example/a")

        // recreate() destroys the activity and builds a new one from its saved-state bundle.
        val restored = controller.recreate().get()
        val history = restored.findViewById<WebView>(R.id.webview).copyBackForwardList()
        assertEquals("https://shop.example/a", history.currentItem?.url)
    }
}

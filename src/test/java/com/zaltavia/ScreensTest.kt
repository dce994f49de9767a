/*
 * Robolectric tests of the loading, no-internet and error screens that MainActivity shows over the
 * WebView. The tests drive its WebViewClient directly and switch the shadow network on and off.
 */
package com.zaltavia

import android.net.ConnectivityManager
import android.view.View
import android.widget.Button

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.io.File
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ScreensTest {

    private val activity = launch()
    private val web = shadowOf(activity.webview)
    private val client = web.webViewClient
    private val connectivity = activity.getSystemService(ConnectivityManager::class.java)
    /**
     * Saved at launch so setOnline(true) can put the same network back; a null active network
     * reads as offline.
     */
    private val network = connectivity.activeNetworkInfo

    private fun setOnline(online: Boolean) = shadowOf(connectivity).setActiveNetworkInfo(if (online) network else null)

    private fun screen(container: View, type: Class<*>): View? {
        // Idling first commits pending fragment transactions. The result is null unless the
        // container is visible and holds a fragment of that class.
        ShadowLooper.idleMainLooper()
        val fragment = activity.supportFragmentManager.findFragmentById(container.id)
        return if (container.visibility == View.VISIBLE && type.isInstance(fragment)) fragment!!.view else null
    }

    private fun tapTry(screen: View?) = screen!!.findViewById<Button>(R.id.btnTry).performClick()

    @Test
    fun loadingShowsWhilePageLoadsAndHidesWhenDoneOrAfterItsTimer() {
        // Page start shows the loading fragment embedded in its container rather than in a dialog
        // window. Page finish hides the container and shows the WebView.
        client.onPageStarted(activity.webview, "https://webshop.example/a", null)
        assertTrue(screen(activity.frmContainerLoading, DialogLoading::class.java)!!.parent === activity.frmContainerLoading)
        client.onPageFinished(activity.webview, "https://webshop.example/a")
        assertEquals(View.GONE, activity.frmContainerLoading.visibility)
        assertEquals(View.VISIBLE, activity.webview.visibility)

        client.onPageStarted(activity.webview, "https://webshop.example/b", null)
        // With no finish, the five-second timer hides the screen: it is still shown at 4 s and
        // gone by 6 s.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS)
        assertEquals(View.VISIBLE, activity.frmContainerLoading.visibility)
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
        assertEquals(View.GONE, activity.frmContainerLoading.visibility)
    }

    @Test
    fun offlineLinkShowsNoInternetUntilTryFindsTheNetwork() {
        setOnline(false)
        // Offline, a link is not loaded: the home page stays and the no-internet screen comes up.
        client.shouldOverrideUrlLoading(activity.webview, "https://webshop.example/cart")
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        // Try while still offline leaves the no-internet screen up and reloads nothing.
        tapTry(screen(activity.frmContainerNoNet, FragmentNoInternet::class.java))
        val noNet = screen(activity.frmContainerNoNet, FragmentNoInternet::class.java)
        assertEquals(0, web.reloadInvocations)

        // Once online, Try hides the screen, reloads the page and shows loading.
        setOnline(true)
        tapTry(noNet)
        assertEquals(View.GONE, activity.frmContainerNoNet.visibility)
        assertEquals(1, web.reloadInvocations)
        assertEquals(View.VISIBLE, activity.frmContainerLoading.visibility)
    }

    @Test
    fun loadErrorShowsNoInternetOfflineAndOpensTheUrlOnline() {
        // Online, a load error sends the failed URL to an outside app. With activity checking on
        // and no app for it, the repeat must not crash.
        client.onReceivedError(activity.webview, -2, "failed", "https://webshop.example/x")
        assertOpenedOutside(activity, "https://webshop.example/x")
        shadowOf(activity.application).checkActivities(true)
        client.onReceivedError(activity.webview, -2, "failed", "https://webshop.example/x")

        setOnline(false)
        // Offline, the same error shows the no-internet screen and starts no activity.
        client.onReceivedError(activity.webview, -2, "failed", "https://webshop.example/x")
        screen(activity.frmContainerNoNet, FragmentNoInternet::class.java)!!
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun siteDownClearsCacheShowsErrorAndTryLoadsHomeOrReloads() {
        // A cache file dated a second back must be deleted once the site counts as down.
        val cached = File(activity.cacheDir, "web/page.html")
        cached.parentFile!!.mkdirs()
        cached.writeText("old")
        cached.setLastModified(System.currentTimeMillis() - 1000)

        client.shouldOverrideUrlLoading(activity.webview, "https://webshop.example/cart")
        // The defaultwebpage.cgi link is not loaded, so the last real page stays the WebView's
        // latest load.
        client.shouldOverrideUrlLoading(activity.webview, "https://webshop.example/cgi-sys/defaultwebpage.cgi")
        assertEquals("https://webshop.example/cart", web.lastLoadedUrl)
        assertFalse(cached.exists())
        assertTrue(activity.isSiteCrash)
        val error = screen(activity.frmContainerError, FragmentError::class.java)
        // Try while the crash flag is set loads home with the header, clears the flag and shows
        // loading.
        tapTry(error)
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertEquals(mapOf("HTTP_USER_AGENT" to "androidx"), web.lastAdditionalHttpHeaders)
        assertFalse(activity.isSiteCrash)
        assertEquals(View.GONE, activity.frmContainerError.visibility)
        assertEquals(View.VISIBLE, activity.frmContainerLoading.visibility)

        // With the flag now cleared, Try on the same screen reloads instead of loading home.
        tapTry(error)
        assertEquals(1, web.reloadInvocations)
    }
}

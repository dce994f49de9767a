/*
 * Robolectric tests of how MainActivity routes links and answers the bar and back buttons. follow
 * calls the WebView client's shouldOverrideUrlLoading directly. The shadow WebView only records
 * loads, reloads and goBack calls, so each test reads those records. Every test starts from
 * launch, with the home page already loaded.
 */
package com.zaltavia

import android.view.View
import android.widget.TextView

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class NavigationTest {

    private val activity = launch()
    private val web = shadowOf(activity.webview)

    private fun follow(url: String) = web.webViewClient.shouldOverrideUrlLoading(activity.webview, url)

    @Test
    fun shopLinkLoadsInTheWebViewWithHeadersAndLoading() {
        // Hidden first, so the VISIBLE check at the end proves that this link showed the loading
        // screen again.
        activity.frmContainerLoading.visibility = View.GONE
        assertTrue(follow("https://webshop.example/product/7"))
        assertEquals("https://webshop.example/product/7", web.lastLoadedUrl)
        assertEquals(mapOf("HTTP_USER_AGENT" to "androidx"), web.lastAdditionalHttpHeaders)
        assertEquals("https://webshop.example/product/7", activity.currentURL)
        assertEquals(View.VISIBLE, activity.frmContainerLoading.visibility)
    }

    @Test
    fun linksForOtherAppsOpenOutsideAndTheWebViewStays() {
        // Each of these schemes and hosts must be handed to an outside app by ACTION_VIEW and
        // still count as handled.
        for (url in listOf("tel:+100", "sms:+100", "https://webpay.bahamta.com/p", "https://shaparak.ir/pay",
                "https://www.zarinpal.com/pg", "https://instagram.com/shop", "https://maps.google.com/?q=1",
                "https://api.whatsapp.com/send")) {
            assertTrue(follow(url))
            assertOpenedOutside(activity, url)
        }
        // The WebView still holds the home page from launch, so none of those links loaded inside
        // it.
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        // With activity checking on, starting an intent that no app resolves throws, yet follow
        // must still return true without crashing.
        shadowOf(activity.application).checkActivities(true)
        assertTrue(follow("tel:+100"))
    }

    @Test
    fun barButtonsReloadOrGoBackOrActAsBackKey() {
        activity.imgRefresh.performClick()
        assertEquals(1, web.reloadInvocations)
        follow("https://webshop.example/cart")
        // An address containing defaultwebpage.cgi counts as the site being down. Refresh then
        // loads the home address instead of reloading, and clears the crash flag and the error
        // screen.
        follow("https://webshop.example/defaultwebpage.cgi")
        activity.imgRefresh.performClick()
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertFalse(activity.isSiteCrash)
        assertEquals(View.GONE, activity.frmContainerError.visibility)

        web.setCanGoBack(true)
        activity.imgBack.performClick()
        assertEquals(1, web.goBackInvocations)
        // With no history, the bar's Back offers an exit snackbar instead, and its action finishes
        // the activity.
        web.setCanGoBack(false)
        activity.imgBack.performClick()
        ShadowLooper.idleMainLooper()
        val exit = activity.findViewById<TextView>(R.id.snackbar_action)
        assertEquals(activity.getString(R.string.backExit), exit.text.toString())
        exit.performClick()
        assertTrue(activity.isFinishing)
    }

    @Test
    fun backGoesBackUnlessHomeThenAsksOnceAndExitsOnSecondPress() {
        web.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, web.goBackInvocations)

        // On the home address, Back no longer goes back even though canGoBack is still true; it
        // shows the exit snackbar.
        follow(App.MAIN_ADDRESS)
        activity.onBackPressed()
        ShadowLooper.idleMainLooper()
        assertEquals(activity.getString(R.string.exit_title),
            activity.findViewById<TextView>(R.id.snackbar_text).text.toString())
        assertEquals(1, web.goBackInvocations)
        // After 1.6 s of idling, one more press is not enough to exit, but a second press straight
        // after it is.
        ShadowLooper.idleMainLooper(1600, TimeUnit.MILLISECONDS)
        activity.onBackPressed()
        assertFalse(activity.isFinishing)
        activity.onBackPressed()
        assertTrue(activity.isFinishing)
        assertEquals(R.anim.fadein, shadowOf(activity).pendingTransitionEnterAnimationResourceId)
    }

    @Test
    fun downloadOpensOutside() {
        web.downloadListener.onDownloadStart("https://webshop.example/f.pdf", "ua", "", "application/pdf", 10)
        assertOpenedOutside(activity, "https://webshop.example/f.pdf")
        // With no app able to take the file URL, a repeat download must not crash the activity.
        shadowOf(activity.application).checkActivities(true)
        web.downloadListener.onDownloadStart("https://webshop.example/f.pdf", "ua", "", "application/pdf", 10)
    }
}

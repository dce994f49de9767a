/*
 * Checks MainActivity's first start: App Center is configured and the loading screen shows, but no
 * page loads until the Dexter permission check is answered.
 */
package com.zaltavia

import android.Manifest
import android.view.View
import android.webkit.WebSettings

import com.microsoft.appcenter.AppCenter

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launchStartsAppCenterAsksPermissionsThenLoadsTheShop() {
        // Built directly rather than through launch, so the permission screen is still unanswered
        // here.
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webview)
        assertTrue(AppCenter.isConfigured())
        assertEquals(View.VISIBLE, activity.frmContainerLoading.visibility)
        assertNull(web.lastLoadedUrl)
        assertEquals(WebSettings.MIXED_CONTENT_NEVER_ALLOW, activity.webview.settings.mixedContentMode)

        // The shop loads even though every one of these permissions is denied, so loading does not
        // wait for a grant.
        assertEquals(setOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO), answerPermissions(activity))
        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertEquals(mapOf("HTTP_USER_AGENT" to "androidx"), web.lastAdditionalHttpHeaders)
    }
}

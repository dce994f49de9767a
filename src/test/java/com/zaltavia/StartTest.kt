package com.zaltavia

import android.Manifest
import android.content.pm.PackageManager
import android.view.View

import com.karumi.dexter.DexterActivity
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

@RunWith(RobolectricTestRunner::class)
class StartTest {

    @Test
    fun launchStartsAppCenterAsksPermissionsThenLoadsTheShop() {
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val web = shadowOf(activity.webview)
        assertTrue(AppCenter.isConfigured())
        assertEquals(View.VISIBLE, activity.frmContainerLoading.visibility)
        assertNull(web.lastLoadedUrl)

        val dexter = Robolectric.buildActivity(DexterActivity::class.java,
            shadowOf(activity).nextStartedActivity).setup().get()
        val request = shadowOf(dexter).lastRequestedPermission
        assertEquals(setOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
            request.requestedPermissions.toSet())
        dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
        ShadowLooper.idleMainLooper()

        assertEquals(App.MAIN_ADDRESS, web.lastLoadedUrl)
        assertEquals(mapOf("HTTP_USER_AGENT" to "androidx"), web.lastAdditionalHttpHeaders)
    }
}

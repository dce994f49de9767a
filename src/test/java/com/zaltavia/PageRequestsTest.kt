/*
 * Robolectric tests of MainActivity's WebChromeClient, called directly, covering the page's file
 * input, location prompts and fullscreen video. upload opens a chooser, reads the picker and
 * camera intents it started, feeds back a result and returns what reached the page's callback.
 * Each upload case therefore only varies that result.
 */
package com.zaltavia

import android.app.Activity
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Environment
import android.provider.MediaStore
import android.view.View
import android.webkit.GeolocationPermissions
import android.webkit.WebChromeClient
import android.widget.FrameLayout

import kotlinx.android.synthetic.main.activity_main.*

import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

import java.io.File
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class PageRequestsTest {

    private val activity = launch()
    private val chrome = shadowOf(activity.webview).webChromeClient

    /**
     * Null when the chooser offers no single camera intent. The !! fails only if the chooser
     * carries no initial-intents array at all.
     */
    private fun cameraIn(chooser: Intent) =
        chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS, Intent::class.java)!!.singleOrNull()

    // The page's file input, answered from the chooser: what the page got, and the photo file
    private fun upload(resultCode: Int, data: Intent?): Pair<List<List<Uri>?>, File> {
        val got = mutableListOf<List<Uri>?>()
        // True means the chooser was started. The lambda records every value the page's callback
        // receives, null included.
        assertTrue(chrome.onShowFileChooser(activity.webview, { got += it?.toList() }, null))
        val started = shadowOf(activity).nextStartedActivityForResult
        val picker = started.intent.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(listOf(Intent.ACTION_GET_CONTENT, "image/*"), listOf(picker.action, picker.type))
        val camera = cameraIn(started.intent)!!
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.action)
        val photo = File(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT, Uri::class.java)!!.path!!)
        shadowOf(activity).receiveResult(started.intent, resultCode, data)
        return got to photo
    }

    @Test
    fun photoUploadOffersCameraAndImagesAndHandsTheResultToThePage() {
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(MediaStore.ACTION_IMAGE_CAPTURE),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "cam"; name = "Camera" } })
        // Even with a non-English default locale, the photo must sit in the pictures folder with
        // the JPEG_ prefix and the .jpg suffix.
        Locale.setDefault(Locale.JAPAN)
        val (taken, photo) = upload(Activity.RESULT_OK, Intent())
        assertEquals(activity.getExternalFilesDir(Environment.DIRECTORY_PICTURES), photo.parentFile)
        assertTrue(photo.exists() && photo.name.startsWith("JPEG_") && photo.name.endsWith(".jpg"))
        // A camera result with an empty Intent gives the page a single file URI built from the
        // photo's absolute path.
        assertEquals(listOf(listOf(Uri.parse("file:" + photo.absolutePath))), taken)
        val picked = Uri.parse("content://media/1")
        // A picked image comes back as the result Intent's data, and a cancel gives the page a
        // single null.
        assertEquals(listOf(listOf(picked)), upload(Activity.RESULT_OK, Intent().setData(picked)).first)
        assertEquals(listOf(null), upload(Activity.RESULT_CANCELED, null).first)
        // With a plain file where the pictures folder was, the chooser still opens and returns
        // true but offers no camera intent.
        photo.parentFile!!.deleteRecursively()
        photo.parentFile!!.writeText("")
        assertTrue(chrome.onShowFileChooser(activity.webview, {}, null))
        assertNull(cameraIn(shadowOf(activity).nextStartedActivityForResult.intent))

        // A new chooser first answers a page callback that is still waiting with null, then takes
        // over.
        val waiting = mutableListOf<List<Uri>?>()
        chrome.onShowFileChooser(activity.webview, { waiting += it?.toList() }, null)
        chrome.onShowFileChooser(activity.webview, {}, null)
        assertEquals(listOf(null), waiting)
    }

    @Test
    fun photoUploadWithNoAppSaysSoAndDeclines() {
        // With no app to take the chooser, the client shows a toast, returns false and never calls
        // the page's callback.
        shadowOf(activity.application).checkActivities(true)
        val got = mutableListOf<List<Uri>?>()
        assertFalse(chrome.onShowFileChooser(activity.webview, { got += it?.toList() }, null))
        assertEquals("Cant open file chooser", ShadowToast.getTextOfLatestToast())
        assertTrue(got.isEmpty())
    }

    @Test
    fun locationIsAllowedOnlyForTheShopOriginAndNeverRetained() {
        val answers = mutableMapOf<String, Pair<Boolean, Boolean>>()
        val callback = GeolocationPermissions.Callback { origin, allow, retain -> answers[origin] = allow to retain }
        // Allowed only for https with the shop host, in any letter case and with or without the
        // trailing slash. Plain http, port 8443, a longer host that begins with the shop's, and
        // file URLs are refused.
        val allowed = mapOf("https://webshop.example/" to true, "https://WEBSHOP.example" to true,
            "http://webshop.example/" to false, "https://webshop.example:8443/" to false,
            "https://webshop.example.evil.test/" to false, "file:///x" to false)
        allowed.keys.forEach { chrome.onGeolocationPermissionsShowPrompt(it, callback) }
        // Retain is false for every origin, so the WebView keeps no answer between prompts.
        assertEquals(allowed.mapValues { it.value to false }, answers)
    }

    @Test
    fun fullscreenVideoCoversTheWindowAndLeavingRestoresIt() {
        val decor = activity.window.decorView as FrameLayout
        val video = View(activity)
        var hidden = 0
        val callback = WebChromeClient.CustomViewCallback { hidden++ }
        assertNull(chrome.defaultVideoPoster)
        // Portrait is set before entering, so the check after leaving shows that the orientation
        // saved on entry is put back.
        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        val flags = decor.systemUiVisibility

        chrome.onShowCustomView(video, callback)
        assertSame(decor, video.parent)
        assertEquals(FrameLayout.LayoutParams.MATCH_PARENT, video.layoutParams.height)
        assertEquals(3846, decor.systemUiVisibility)
        assertEquals(64, chrome.defaultVideoPoster!!.width)

        activity.requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
        // A second custom view while one is showing acts as leaving: the first view is detached,
        // the flags and the orientation are restored, and the callback fires once.
        chrome.onShowCustomView(View(activity), callback)
        assertNull(video.parent)
        assertEquals(flags, decor.systemUiVisibility)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.requestedOrientation)
        assertEquals(1, hidden)
    }
}

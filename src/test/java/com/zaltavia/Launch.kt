/*
 * Shared helpers that bring MainActivity up past the Dexter permission screen it starts, and check
 * that a URL went to another app. launch also empties the queue of started activities, so each
 * test sees only the activities it starts itself.
 */
package com.zaltavia

import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri

import com.karumi.dexter.DexterActivity

import org.junit.Assert.assertEquals
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

// Answers the permission check that the activity started (the user denies all); returns what it asked
fun answerPermissions(activity: MainActivity): Set<String> {
    // The activity MainActivity started is built as Dexter's from that intent, and its request is
    // read back from the shadow.
    val dexter = Robolectric.buildActivity(DexterActivity::class.java,
        shadowOf(activity).nextStartedActivity).setup().get()
    val request = shadowOf(dexter).lastRequestedPermission
    dexter.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
        IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    // Runs the posted callbacks so that MainActivity has reacted to the denial before the caller
    // checks anything.
    ShadowLooper.idleMainLooper()
    return request.requestedPermissions.toSet()
}

// MainActivity launched as the launcher does, past its permission check
fun launch(): MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    .also { answerPermissions(it); shadowOf(it).clearNextStartedActivities() }

fun assertOpenedOutside(activity: MainActivity, url: String) {
    val intent = shadowOf(activity).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    assertEquals(Uri.parse(url), intent.data)
}

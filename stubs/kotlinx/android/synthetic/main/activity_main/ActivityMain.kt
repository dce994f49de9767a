// Stand-in for the view properties that the Kotlin Android Extensions plugin generated from
// res/layout/activity_main.xml; that plugin runs on no Kotlin compiler served here.
package kotlinx.android.synthetic.main.activity_main

import android.app.Activity
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout

import com.zaltavia.R

import im.delight.android.webview.AdvancedWebView

/**
 * Each access here calls findViewById again, whereas the plugin's properties look views up through
 * a per-activity cache.
 */
val Activity.webview: AdvancedWebView get() = findViewById(R.id.webview)
val Activity.imgBack: ImageView get() = findViewById(R.id.imgBack)
val Activity.imgRefresh: ImageView get() = findViewById(R.id.imgRefresh)
val Activity.frmContainerLoading: FrameLayout get() = findViewById(R.id.frmContainerLoading)
val Activity.frmContainerError: FrameLayout get() = findViewById(R.id.frmContainerError)
val Activity.frmContainerNoNet: FrameLayout get() = findViewById(R.id.frmContainerNoNet)
val Activity.mainLayout: LinearLayout get() = findViewById(R.id.mainLayout)

/*
 * Hosts one site in a WebView and lays loading, error and no-connection fragments over it, each in
 * its own container. The page client routes every link. A URL with the failure marker raises the
 * error panel. Listed schemes and hosts go to outside apps. All other links load in the app with a
 * custom header when the device is online. The isSiteCrash and currentURL flags link that client
 * to the retry buttons, the refresh button and back handling. The chrome client handles image
 * upload (answered in onActivityResult), geolocation for the main origin and fullscreen video, and
 * the first load waits for the permission request to be answered.
 */
package com.zaltavia

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color.YELLOW
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.Handler
import android.provider.MediaStore
import android.text.format.DateUtils
import android.view.View
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.CookieManager
import android.webkit.GeolocationPermissions
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.FrameLayout
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.text.HtmlCompat
import androidx.core.text.HtmlCompat.FROM_HTML_MODE_LEGACY

import com.google.android.material.snackbar.Snackbar
import com.karumi.dexter.Dexter
import com.karumi.dexter.MultiplePermissionsReport
import com.karumi.dexter.PermissionToken
import com.karumi.dexter.listener.PermissionRequest
import com.karumi.dexter.listener.multi.MultiplePermissionsListener
import com.microsoft.appcenter.AppCenter
import com.microsoft.appcenter.analytics.Analytics
import com.microsoft.appcenter.crashes.Crashes

import im.delight.android.webview.AdvancedWebView

import kotlinx.android.synthetic.main.activity_main.*

import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashMap
import java.util.Locale

class MainActivity : AppCompatActivity() {

    /**
     * Found by the same id as the synthetic webview, so both names refer to one view; activity
     * results are passed on through this reference.
     */
    private lateinit var aWebview: AdvancedWebView
    /**
     * Holds the last value computed by checkInternet; it is written as a side effect of every
     * check.
     */
    var isOnline: Boolean = true
    /**
     * Last URL routed through shouldOverrideUrlLoading; onBackPressed compares it with the main
     * address to decide between going back in history and exiting.
     */
    var currentURL: String = ""
    private lateinit var fragmentError: FragmentError
    private lateinit var fragmentNoNet: FragmentNoInternet
    private lateinit var snack: Snackbar

    /**
     * True after the failure marker URL was seen. Retry and refresh then load the main address
     * instead of reloading the failed page, and set the flag back to false.
     */
    var isSiteCrash: Boolean = false

    /**
     * Set by the first back press and cleared 1500 ms later, so only a second press inside that
     * window finishes the activity.
     */
    private var doubleBackToExitPressedOnce = false
    private lateinit var dialogLoading: DialogLoading

    /**
     * Upload callback waiting for an answer. It is set in onShowFileChooser and must be answered
     * and cleared exactly once, in onActivityResult or when a newer chooser replaces it.
     */
    private var imagePathCallback: ValueCallback<Array<Uri>>? = null
    /**
     * Capture target as a "file:" URI string. It is used as the upload result when the camera
     * returns no data string.
     */
    private var cameraImagePath: String? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        AppCenter.start(application, "{Your app secret here}",
            Analytics::class.java, Crashes::class.java)

        aWebview = findViewById(R.id.webview)
        aWebview.setMixedContentAllowed(false)
        val cookieManager = CookieManager.getInstance()
        cookieManager.setAcceptCookie(true)

        // Each overlay fragment is built once per activity instance; its callbacks drive the
        // shared show and hide helpers below.
        if (!::dialogLoading.isInitialized){
            dialogLoading = DialogLoading.newInstance(object :
                DialogLoading.Interaction{
                override fun onCancel() {
                    hideFrgLoading()
                }
            })
        }

        if (!::fragmentError.isInitialized){
            fragmentError = FragmentError.newInstance(object :
                FragmentError.Interaction {
                override fun onTry() {
                    if (isSiteCrash) {
                        webview.loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
                        isSiteCrash = !isSiteCrash
                    } else {
                        webview.reload()
                    }
                    showFrgLoading()
                    hideFrgError()
                }
            })
        }

        if (!::fragmentNoNet.isInitialized){
            fragmentNoNet = FragmentNoInternet.newInstance(object :
                FragmentNoInternet.Interaction {
                override fun onTry() {
                    if (checkInternet()){
                        hideFrgNoNet()
                        webview.reload()
                        showFrgLoading()
                    }else{
                        showFrgNoNet()
                    }
                }
            })
        }

        showFrgLoading()

        // The main page is requested only after the permission dialog is answered, whatever the
        // answer, so the loading overlay stays up until then.
        getPermission(Runnable { webview.loadUrl(App.MAIN_ADDRESS, getCustomHeaders()) })
        webview.setLayerType(View.LAYER_TYPE_HARDWARE, null)
        webview.settings.domStorageEnabled = true
        webview.settings.setSupportZoom(false)
        webview.settings.allowFileAccess = true
        webview.settings.setAppCacheEnabled(true)

        @Suppress("DEPRECATION")
        webview.settings.pluginState = WebSettings.PluginState.ON

        webview.settings.loadsImagesAutomatically = true
        webview.settings.allowContentAccess = true
        webview.settings.javaScriptEnabled = true

        webview.settings.allowFileAccess = true
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webview.settings.mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW
        }

        if (savedInstanceState != null) {
            webview.restoreState(savedInstanceState)
        }
        webview.settings.javaScriptEnabled = true

        webview.webViewClient = WebViewClient()

        webview.settings.loadWithOverviewMode = true
        webview.settings.useWideViewPort = true
        webview.settings.setAppCacheEnabled(true)
        webview.settings.setDatabaseEnabled(true)
        webview.settings.domStorageEnabled = true

        // Replaces the plain client set above; all link routing, loading and error overlays depend
        // on this one.
        webview.webViewClient = object : WebViewClient() {

            // Always returns true, so the WebView never navigates by itself. In-app pages are
            // loaded explicitly with loadUrl, which lets every request carry getCustomHeaders.
            override fun shouldOverrideUrlLoading(view: WebView, url: String): Boolean {
                currentURL = url
                // Uses numDays 0, which deletes every cache file last modified before now. The
                // flag makes the next retry or refresh load the main address.
                if (url.contains("defaultwebpage.cgi")) {
                    clearCache(this@MainActivity, 0)
                    isSiteCrash = true
                    showFrgError()
                } else {
                    // Matches by prefix for tel: and sms: and by substring anywhere in the URL for
                    // the hosts. A link whose query merely contains one of these words is also
                    // sent outside.
                    if (url.startsWith("tel:")
                            || url.startsWith("sms:")
                            || url.contains("bahamta.com")
                            || url.contains("https://webpay.bahamta.com")
                            || url.contains("instagram.com")
                            || url.contains("shaparak.ir")
                            || url.contains("zarinpal.com")
                            || url.contains("maps.google.com")
                            || url.contains("whatsapp")
                    ) {
                        val intent = Intent(Intent.ACTION_VIEW)
                        intent.data = Uri.parse(url)
                        openOutside(intent)
                    } else {
                        // Without a connection, the link is not loaded and the no-connection panel
                        // is shown instead.
                        if (checkInternet()) {
                            hideFrgError()
                            hideNoNet()
                            showFrgLoading()
                            view.loadUrl(url, getCustomHeaders())
                        } else {
                            showFrgNoNet()
                        }
                    }
                }
                return true
            }

            override fun onPageFinished(view: WebView?, url: String?) {
                super.onPageFinished(view, url)
                hideFrgLoading()
            }

            // Uses the older error callback with an error code. When online, the failing URL is
            // handed to an outside app; when offline, the no-connection panel appears instead.
            override fun onReceivedError(view: WebView?, errorCode: Int, description: String?, failingUrl: String?) {
                if (checkInternet()) {
                    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(failingUrl))
                    openOutside(intent)
                } else {
                    showFrgNoNet()
                }
            }

            override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
                super.onPageStarted(view, url, favicon)
                showFrgLoading()
            }
        }

        webview.webChromeClient = MyChrome()

        // Downloads are not handled in the app; the URL goes to whatever app resolves ACTION_VIEW,
        // and the call is dropped silently if none does.
        webview.setDownloadListener { url, _, _, _, _ ->
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            openOutside(intent)
        }

        // Goes back in WebView history when possible. Otherwise it runs the activity's back logic,
        // including the double-press exit.
        imgBack.setOnClickListener {
            if (webview.canGoBack()) {
                showFrgLoading()
                webview.goBack()
            }else {
                onBackPressed()
            }
        }

        imgRefresh.setOnClickListener {
            if (isSiteCrash) {
                hideFrgError()
                hideNoNet()
                showFrgLoading()
                webview.loadUrl(App.MAIN_ADDRESS, getCustomHeaders())
                isSiteCrash = !isSiteCrash
            } else {
                hideFrgError()
                hideNoNet()
                showFrgLoading()
                showFrgLoading()
                webview.reload()
            }
        }
    }

    /**
     * The callback runs the runnable once all five permissions are resolved, granted or not. A
     * rationale request simply continues, so no explanation is shown to the user.
     */
    private fun getPermission(runnable: Runnable) {
        Dexter.withActivity(this)
                .withPermissions(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.CAMERA,
                        Manifest.permission.RECORD_AUDIO
                ).withListener(object : MultiplePermissionsListener {
                    override fun onPermissionsChecked(report: MultiplePermissionsReport?) {
                        runnable.run()
                    }
                    override fun onPermissionRationaleShouldBeShown(permissions: List<PermissionRequest>?, token: PermissionToken?) {
                        token!!.continuePermissionRequest()
                    }
                }).check()
    }

    /**
     * Passes the result to the AdvancedWebView first. Then it answers only a pending chooser
     * request; without one, the result is ignored for uploads.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        aWebview.onActivityResult(requestCode, resultCode, data)
        super.onActivityResult(requestCode, resultCode, data)
        if (requestCode == REQUEST_SELECT_FILE) {
            if (imagePathCallback == null) return
            var results: Array<Uri>? = null
            // A cancelled or failed pick leaves results null, and the WebView receives null. A
            // result with no data string means the camera wrote to the prepared file, so its path
            // is returned instead.
            if (resultCode == Activity.RESULT_OK) {
                val dataString = data?.dataString
                if (dataString == null) {
                    if (cameraImagePath != null) {
                        results = arrayOf(Uri.parse(cameraImagePath))
                    }
                } else {
                    results = arrayOf(Uri.parse(dataString))
                }
            }
            imagePathCallback?.onReceiveValue(results)
            // Cleared so that a later result for the same request code is not delivered to a
            // callback that was already answered.
            imagePathCallback = null
        }
    }

    /**
     * Sends a header literally named HTTP_USER_AGENT with a fixed value. It rides only on explicit
     * loadUrl calls, not on reload or goBack.
     */
    private fun getCustomHeaders(): Map<String, String> {
        val map = HashMap<String, String>()
        map["HTTP_USER_AGENT"] = "androidx"
        return map
    }

    /**
     * Each instance keeps its own fullscreen state; the saved UI flags and orientation are valid
     * only between onShowCustomView and onHideCustomView.
     */
    inner class MyChrome : WebChromeClient() {

        private var mCustomView: View? = null
        private var mCustomViewCallback: WebChromeClient.CustomViewCallback? = null
        protected var mFullscreenContainer: FrameLayout? = null
        private var mOriginalOrientation: Int = 0
        private var mOriginalSystemUiVisibility: Int = 0

        override fun onShowFileChooser(webView: WebView?, filePathCallback: ValueCallback<Array<Uri>>?,
                                       fileChooserParams: FileChooserParams?): Boolean {
            // An earlier request still waiting is answered with null so it is not left pending
            // when a new chooser replaces it.
            if (imagePathCallback != null) {
                imagePathCallback!!.onReceiveValue(null)
            }
            imagePathCallback = filePathCallback
            val takePictureIntent = createImageCaptureIntent()
            val pickImageIntent = Intent(Intent.ACTION_GET_CONTENT)
            pickImageIntent.addCategory(Intent.CATEGORY_OPENABLE)
            pickImageIntent.type = INTENT_FILE_TYPE
            try {
                // The chooser opens a picker limited to images. When a capture intent is
                // available, it is added as an extra entry; listOfNotNull drops it when null.
                startActivityForResult(Intent.createChooser(pickImageIntent, null).putExtra(
                    Intent.EXTRA_INITIAL_INTENTS, listOfNotNull(takePictureIntent).toTypedArray()), REQUEST_SELECT_FILE)
            } catch (e: ActivityNotFoundException) {
                // Without any app to handle the chooser, the pending state is cleared. Returning
                // false tells the WebView that no chooser was shown.
                imagePathCallback = null
                cameraImagePath = null
                Toast.makeText(this@MainActivity, "Cant open file chooser", Toast.LENGTH_LONG).show()
                return false
            }
            return true
        }

        /**
         * When no camera app resolves the intent, it is returned without an output file. It
         * returns null only when a camera exists but the file could not be created.
         */
        private fun createImageCaptureIntent(): Intent? {
            val takePictureIntent = Intent(MediaStore.ACTION_IMAGE_CAPTURE)

            if (takePictureIntent.resolveActivity(packageManager) != null) {
                var imageFile: File? = null
                try {
                    imageFile = createImageFile()
                    takePictureIntent.putExtra("CameraImagePath", cameraImagePath)
                } catch (ex: IOException) {
                    ex.printStackTrace()
                }
                if (imageFile != null) {
                    // Stored with the "file:" prefix so that Uri.parse in onActivityResult gives a
                    // file URI for the upload.
                    cameraImagePath = CAMERA_PHOTO_PATH_PREFIX + imageFile.absolutePath
                    takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(imageFile))
                } else {
                    return null
                }
            }
            return takePictureIntent
        }

        @Throws(IOException::class)
        private fun createImageFile(): File {
            // The name is the photo prefix, an eight-digit day stamp and an underscore.
            // createTempFile then adds random digits before ".jpg", so same-day captures do not
            // collide.
            val timeStamp = SimpleDateFormat("yyyyMMdd", Locale.US).format(Date())
            val imageFileName = PHOTO_NAME_PREFIX + timeStamp + "_"

            // getExternalFilesDir may return null; createTempFile then falls back to the default
            // temporary directory.
            val storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES)
            return File.createTempFile(imageFileName, PHOTO_FORMAT, storageDir)
        }

        /**
         * Grants location only to the main site's origin and never remembers the choice (retain is
         * false), so other origins are refused each time.
         */
        override fun onGeolocationPermissionsShowPrompt(origin: String, callback: GeolocationPermissions.Callback) {
            callback.invoke(origin, isMainOrigin(origin), false)
        }

        /**
         * Compares scheme, host and port as parsed. An origin that states a port explicitly, such
         * as ":443", differs from an address without one, whose port parses as -1.
         */
        private fun isMainOrigin(origin: String): Boolean {
            val requested = Uri.parse(origin)
            val main = Uri.parse(App.MAIN_ADDRESS)
            return requested.host != null
                    && requested.scheme.equals(main.scheme, ignoreCase = true)
                    && requested.host.equals(main.host, ignoreCase = true)
                    && requested.port == main.port
        }

        /**
         * Gives a poster bitmap only while a custom view is shown; otherwise it returns null and
         * the WebView uses its own default.
         */
        override fun getDefaultVideoPoster(): Bitmap? {
            if (mCustomView == null) {
                return null
            }
            // Drawable resource used as the video poster
            return BitmapFactory.decodeResource(applicationContext.resources, R.drawable.video_poster)
        }

        /**
         * May only follow onShowCustomView, because it needs the saved callback and restores the
         * UI flags and orientation saved there.
         */
        override fun onHideCustomView() {
            (window!!.decorView as FrameLayout).removeView(this.mCustomView)
            this.mCustomView = null
            window!!.decorView.systemUiVisibility = this.mOriginalSystemUiVisibility
            requestedOrientation = this.mOriginalOrientation
            this.mCustomViewCallback!!.onCustomViewHidden()
            mCustomViewCallback = null
        }

        override fun onShowCustomView(view: View?, callback: CustomViewCallback?) {
            // A second show request while one view is already shown closes the current one instead
            // of stacking another.
            if (mCustomView != null) {
                onHideCustomView()
                return
            }
            mCustomView = view
            this.mOriginalSystemUiVisibility = window!!.decorView.systemUiVisibility
            this.mOriginalOrientation = this@MainActivity.requestedOrientation

            mCustomViewCallback = callback

            (window!!.decorView as FrameLayout).addView(this.mCustomView, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))

            // Immersive fullscreen hides the status and navigation bars over the video.
            // onHideCustomView later puts back the flags saved above.
            window!!.decorView.systemUiVisibility = (View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    or View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE)
        }
    }

    /**
     * Also makes the WebView visible, since it is called when a page finishes loading or when
     * loading is cancelled.
     */
    private fun hideFrgLoading() {
        frmContainerLoading.visibility = View.GONE
        webview.visibility = View.VISIBLE
    }

    private fun hideFrgError() {
        frmContainerError.visibility = View.GONE
    }

    private fun hideNoNet() {
        frmContainerNoNet.visibility = View.GONE
    }

    /**
     * Any exception from the transaction is only printed, such as committing after the state is
     * saved. The loading container then keeps its visibility.
     */
    private fun showFrgLoading() {
        try {
            supportFragmentManager.beginTransaction().replace(R.id.frmContainerLoading, dialogLoading)
                .commit()
            dialogLoading.setAutoHide()
            frmContainerLoading.visibility = View.VISIBLE
        }catch (e : Exception){
            e.printStackTrace()
        }
    }

    private fun showFrgError() {
        supportFragmentManager.beginTransaction().replace(R.id.frmContainerError, fragmentError)
            .commit()
        frmContainerError.visibility = View.VISIBLE
    }

    private fun showFrgNoNet() {
        supportFragmentManager.beginTransaction().replace(R.id.frmContainerNoNet, fragmentNoNet)
            .commit()
        frmContainerNoNet.visibility = View.VISIBLE
    }

    private fun hideFrgNoNet() {
        frmContainerNoNet.visibility = View.GONE
    }

    /**
     * History navigation is skipped when the last routed URL is the main address. Back then goes
     * straight to the exit confirmation even if history exists.
     */
    override fun onBackPressed() {
        if (webview.canGoBack() && currentURL != App.MAIN_ADDRESS) {
            showFrgLoading()
            webview.goBack()
        } else {
            if (doubleBackToExitPressedOnce) {
                overridePendingTransition(R.anim.fadein, R.anim.fadeout)
                finish()
                return
            }
            this.doubleBackToExitPressedOnce = true

            val msg = getString(R.string.exit_title)

            showSnack(msg)

            // After 1500 ms the flag resets, so a press after that starts a new confirmation.
            Handler().postDelayed({ doubleBackToExitPressedOnce = false }, 1500)
        }
    }

    private fun showSnack(str: String) {
        // The message is wrapped in HTML to show in white. The action button finishes the activity
        // at once with the same fade transition as a second back press.
        snack = Snackbar.make(mainLayout,HtmlCompat.fromHtml("<font color=\"#ffffff\">$str</font>", FROM_HTML_MODE_LEGACY),Snackbar.LENGTH_SHORT).setAction(getString(R.string.backExit)) {
            snack.dismiss()
            overridePendingTransition(R.anim.fadein, R.anim.fadeout)
            finish()
        }.setActionTextColor(YELLOW)
        snack.show()
    }

    private fun openOutside(intent: Intent) {
        try {
            startActivity(intent)
        } catch (e: ActivityNotFoundException) {
            e.printStackTrace()
        }
    }

    /**
     * activeNetworkInfo is null with no default network; either null or not connected counts as
     * offline.
     */
    private fun checkInternet() : Boolean {
        val connectivityManager = applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetwork = connectivityManager.activeNetworkInfo
        isOnline = activeNetwork != null && activeNetwork.isConnected
        return isOnline
    }

    /**
     * Returns how many entries were deleted, counting those in subfolders. Children are handled
     * before their parent, so an emptied folder can be deleted in the same pass. The cutoff is now
     * minus numDays days, e.g. numDays 2 removes entries older than 172,800,000 ms.
     */
    private fun clearCacheFolder(dir: File?, numDays: Int): Int {
        var deletedFiles = 0
        if (dir != null && dir.isDirectory) {
            try {
                for (child in dir.listFiles()) {
                    if (child.isDirectory) {
                        deletedFiles += clearCacheFolder(child, numDays)
                    }
                    if (child.lastModified() < Date().time - numDays * DateUtils.DAY_IN_MILLIS) {
                        if (child.delete()) {
                            deletedFiles++
                        }
                    }
                }
            } catch (e: Exception) {
                // A failing entry ends the sweep; the count so far is kept
            }
        }
        return deletedFiles
    }

    /**
     * The deleted count from clearCacheFolder is not used here.
     */
    fun clearCache(context: Context, numDays: Int) {
        clearCacheFolder(context.cacheDir, numDays)
    }

    companion object {
        /**
         * Request code shared by startActivityForResult in the chooser and the check in
         * onActivityResult.
         */
        private const val REQUEST_SELECT_FILE = 13
        private const val CAMERA_REQUEST_CODE: Int = 113
        private const val CAMERA_PHOTO_PATH_PREFIX = "file:"
        private const val PHOTO_NAME_PREFIX = "JPEG_"
        private const val PHOTO_FORMAT = ".jpg"
        private const val INTENT_FILE_TYPE = "image/*"
    }
}

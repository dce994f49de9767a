// Stand-in for the AdvancedWebView library (im.delight.android.webview), which no registry reached
// here serves: a WebView with the members MainActivity calls. Its own file chooser is not rebuilt,
// as MainActivity sets its own WebChromeClient, which takes the page's uploads.
package im.delight.android.webview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.webkit.WebSettings;
import android.webkit.WebView;

public class AdvancedWebView extends WebView {

    /**
     * This stub only calls super; the library's constructor also sets up the view's settings and
     * clients.
     */
    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setMixedContentAllowed(boolean allowed) {
        getSettings().setMixedContentMode(allowed
                ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW : WebSettings.MIXED_CONTENT_NEVER_ALLOW);
    }

    // Results of this view's own file chooser; with MainActivity's chrome client there are none
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }
}

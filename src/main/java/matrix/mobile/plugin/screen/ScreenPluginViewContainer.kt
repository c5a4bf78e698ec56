/*
 * Process-wide singleton holding the WebView and container views shared with the Compose host, so
 * these references outlive any single screen.
 */
package matrix.mobile.plugin.screen

import android.annotation.SuppressLint
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout

@SuppressLint("StaticFieldLeak")
object ScreenPluginViewContainer {
    internal var composeWebView : WebView? = null
    internal var startWebViewContainer: FrameLayout? = null
    var startWebViewContainerId : Int = View.NO_ID
    var useComposeView = false
}

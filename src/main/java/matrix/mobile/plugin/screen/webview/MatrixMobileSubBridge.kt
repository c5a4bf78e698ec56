/*
 * Gives a web page two JavaScript-callable methods that write into one shared data object and pass
 * it to a callback, each inside a coroutine launched on the given scope, with errors sent to a
 * logging handler.
 */
package matrix.mobile.plugin.screen.webview

import android.webkit.JavascriptInterface
import kotlinx.coroutines.CoroutineScope
import matrix.mobile.utils.WLog
import matrix.mobile.utils.launchSafety

open class MatrixMobileSubBridge(
    private val scope: CoroutineScope,
    private val webviewData: MatrixMobileSubWebviewData,
    private val callback: (MatrixMobileSubWebviewData) -> Unit
) {

    @JavascriptInterface
    fun setCallbackData(data: String) {
        // Each call changes and passes the same object, not a copy.
        scope.launchSafety(
            onError = { WLog.e(it.message, it) },
            onBlock = {
                webviewData.data = data
                callback.invoke(webviewData)
            }
        )
    }

    @JavascriptInterface
    fun finish(data: String?) {
        // Null or blank data keeps earlier data for the callback.
        scope.launchSafety(
            onError = { WLog.e(it.message, it) },
            onBlock = {
                if (!data.isNullOrBlank()) {
                    webviewData.data = data
                }
                webviewData.isFinish = true
                callback.invoke(webviewData)
            }
        )
    }

}

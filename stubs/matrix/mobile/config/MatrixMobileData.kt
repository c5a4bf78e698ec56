// Stand-in for the host's configuration (matrix.mobile.config), which no registry serves.
package matrix.mobile.config

import android.webkit.WebView

object MatrixMobileData {
    // the options of every web view engine the host made, newest last
    val engineOptionsList = mutableListOf<Any>()

    interface WebViewCallback {
        fun onMatrixWebViewCreate(matrixWebView: WebView)
        fun onError(error: MatrixMobileError)
    }
}

data class MatrixMobileError(val message: String)

data class WebViewEngineOptions(val tag: String)

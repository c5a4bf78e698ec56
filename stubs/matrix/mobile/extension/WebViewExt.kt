// Stand-in for the host's web view extensions (matrix.mobile.extension), which no registry serves.
package matrix.mobile.extension

import android.webkit.WebView

object WebViewExt {
    fun loadMatrixUrl(webView: WebView, url: String, headers: Map<String, String>?) =
        webView.loadUrl(url, headers ?: emptyMap())
}

fun WebView.loadMatrixUrl(url: String, headers: Map<String, String>?) = WebViewExt.loadMatrixUrl(this, url, headers)

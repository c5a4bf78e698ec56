/*
 * Holds the mutable state that one web view shares with its bridge.
 */
package matrix.mobile.plugin.screen.webview

data class MatrixMobileSubWebviewData(
    var callback: String? = "",
    var data: String? = "",
    var webViewTag: String? = "",
    var isFinish: Boolean = false,
)

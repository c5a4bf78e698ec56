// Stand-in for the host's plug-in base and core (matrix.mobile.base.plugin), which no registry serves:
// the host joins a plug-in to its core, which holds its activity, its core web view and its sub web views.
package matrix.mobile.base.plugin

import android.app.Activity
import android.content.Context
import android.view.View
import android.webkit.WebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import matrix.mobile.config.MatrixMobileData
import matrix.mobile.config.MatrixMobileError
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.utils.CommonUtils
import matrix.mobile.view.core.CallbackContext

abstract class MatrixMobilePlugin {
    lateinit var matrixMobileCore: MatrixMobileCore
    val pluginActivity: Context get() = matrixMobileCore.activity
    val pluginContext: Context get() = matrixMobileCore.activity
    val coreWebView: WebView get() = matrixMobileCore.coreWebView
    val webView: View get() = matrixMobileCore.coreWebView

    // main-thread scope whose calls fail alone
    val matrixMobileScope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    fun getResourceID(name: String, type: String): Int = CommonUtils.getResourceID(name, type)

    abstract fun execute(action: String, rawArgs: String, callbackContext: CallbackContext): Boolean
}

class MatrixMobileCore(val activity: Activity, val coreWebView: WebView) {
    val matrixMobile = MatrixMobile(activity)

    init {
        CommonUtils.context = activity
    }

    fun addPlugin(plugin: MatrixMobilePlugin) {
        plugin.matrixMobileCore = this
    }
}

class MatrixMobile(private val activity: Activity) {
    private val subWebViews = mutableMapOf<String, WebView>()

    fun makeSubWebView(callback: MatrixMobileData.WebViewCallback) = activity.runOnUiThread {
        val webView = try {
            WebView(activity).apply { id = View.generateViewId() }
        } catch (e: Exception) {
            return@runOnUiThread callback.onError(MatrixMobileError(e.toString()))
        }
        val tag = "subWebView${MatrixMobileData.engineOptionsList.size + 1}"
        subWebViews[tag] = webView
        MatrixMobileData.engineOptionsList.add(WebViewEngineOptions(tag))
        callback.onMatrixWebViewCreate(webView)
    }

    fun getWebViewId(tag: String): Int = subWebViews[tag]?.id ?: View.NO_ID

    fun closeSubWebView(tag: String) {
        subWebViews.remove(tag)
    }
}

/*
 * Shows the shared WebView inside Compose while a global visibility flag is set, loading the URL
 * and header from a global model. Callers flip isVisibleStartWebView and replace
 * startWebViewModel; since both are snapshot states read here, changes recompose StartWebView and
 * rerun the update block.
 */
package matrix.mobile.plugin.screen.compose

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.viewinterop.AndroidView
import androidx.core.content.ContextCompat
import matrix.mobile.extension.WebViewExt
import matrix.mobile.plugin.screen.ScreenPlugin
import matrix.mobile.plugin.screen.ScreenPluginViewContainer
import matrix.mobile.utils.CommonUtils

var isVisibleStartWebView  = mutableStateOf(false)
var startWebViewModel  = mutableStateOf(ScreenPlugin.StartWebView())

@Composable
public fun StartWebView(modifier: Modifier = Modifier, isVisibility : (Boolean) -> Unit) {

    val currentModel = remember  {
        startWebViewModel
    }

    // Reports the current flag to the caller on every recomposition, not only when it changes.
    isVisibility.invoke(isVisibleStartWebView.value)

    if (isVisibleStartWebView.value) {
        // Hosts the shared WebView held by ScreenPluginViewContainer
        AndroidView(
            factory = { context ->
                ScreenPluginViewContainer.composeWebView?.setBackgroundColor(
                    ContextCompat.getColor(
                        context,
                        CommonUtils.getResourceID("white", "color")
                    )
                )
                ScreenPluginViewContainer.composeWebView!!
            },
            modifier = modifier,
            update = {
                WebViewExt.loadMatrixUrl(it, currentModel.value.url, currentModel.value.header)
            }
        )
    }
}

/*
 * Exception that resolves a status model and message from whichever optional source is set.
 */
package matrix.mobile.plugin.screen

import matrix.mobile.view.core.CallbackStatus
import matrix.mobile.view.core.CallbackStatusModel

class ScreenPluginException (
    val callbackStatus : CallbackStatus? = null,
    val pluginError : ScreenPluginError? = null,
    message: String? = null
    ) : Exception(message) {

    fun getStatusModel(): CallbackStatusModel {
        // Callback status wins over plugin error; with neither, UNKNOWN's model is returned.
        return callbackStatus?.statusModel ?: pluginError?.statusModel ?: CallbackStatus.UNKNOWN.statusModel
    }

    fun errorMessage() : String {
        // An explicit message comes first; toString is the last resort.
        return message ?: callbackStatus?.errorMsg ?: pluginError?.errorMsg ?: this.toString()
    }
}

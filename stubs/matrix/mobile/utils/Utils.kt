// Stand-in for the host's utilities (matrix.mobile.utils), which no registry serves.
package matrix.mobile.utils

import android.annotation.SuppressLint
import android.content.Context
import android.util.Log
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

object WLog {
    private const val TAG = "WLog"
    fun d(message: String) = Log.d(TAG, message)
    fun e(message: String?, detail: Any?) = Log.e(TAG, "$message: $detail")
}

/** Launches [block] in [customCoroutineScope]; any failure in it or its children goes to [exceptionHandleBlock]. */
fun launchSafety(
    customCoroutineScope: CoroutineScope,
    dispatcher: CoroutineDispatcher = Dispatchers.Main,
    exceptionHandleBlock: (Throwable) -> Unit,
    block: suspend CoroutineScope.() -> Unit
): Job = customCoroutineScope.launch(dispatcher + CoroutineExceptionHandler { _, e -> exceptionHandleBlock(e) }, block = block)

fun CoroutineScope.launchSafety(onError: (Throwable) -> Unit, onBlock: suspend CoroutineScope.() -> Unit): Job =
    launchSafety(this, exceptionHandleBlock = onError, block = onBlock)

@SuppressLint("StaticFieldLeak")
object CommonUtils {
    lateinit var context: Context

    @SuppressLint("DiscouragedApi")
    fun getResourceID(name: String, type: String): Int = context.resources.getIdentifier(name, type, context.packageName)
}

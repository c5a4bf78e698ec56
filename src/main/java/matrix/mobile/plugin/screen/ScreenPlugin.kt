/*
 * Serves screen-related bridge actions from the main web view: opening and closing a secondary web
 * view, capturing a screenshot, setting the requested orientation and setting window brightness.
 * execute stores the reply context, action and raw JSON arguments in fields, then dispatches on
 * the action name. Each handler parses its JSON with Gson, does its work (mostly inside
 * launchSafety on matrixMobileScope), and answers through callbackContext, with failures routed to
 * handleException. startWebView and closeSubWebView share state through ScreenPluginViewContainer,
 * which either drives Compose state or holds a container view that sub web views are added to and
 * removed from.
 */
package matrix.mobile.plugin.screen

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentValues
import android.content.Context
import android.content.pm.ActivityInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.text.format.DateFormat
import android.view.View
import android.webkit.WebView

import androidx.core.content.ContextCompat
import androidx.core.view.children

import com.google.gson.Gson
import com.google.gson.annotations.SerializedName

import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import matrix.mobile.base.plugin.MatrixMobilePlugin
import matrix.mobile.config.MatrixMobileData
import matrix.mobile.config.MatrixMobileError
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.extension.loadMatrixUrl
import matrix.mobile.plugin.screen.compose.startWebViewModel
import matrix.mobile.plugin.screen.compose.isVisibleStartWebView
import matrix.mobile.plugin.screen.utils.ImageUtils
import matrix.mobile.plugin.screen.webview.MatrixMobileSubBridge
import matrix.mobile.plugin.screen.webview.MatrixMobileSubWebviewData
import matrix.mobile.utils.WLog
import matrix.mobile.utils.launchSafety
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus

import org.json.JSONObject

class ScreenPlugin : MatrixMobilePlugin() {

    /**
     * Replaced on every execute call, so async work that reads this field when it finishes replies
     * through the most recent call's context.
     */
    internal var callbackContext : CallbackContext? = null
    private var currentAction : String ?= null
    /**
     * Kept so setupBrightness, which takes no parameters, can read the arguments of the current
     * call.
     */
    private var rawArgs : String ?= null


    companion object {
        private const val TAG = "ScreenPlugin"

        /**
         * Action names matched by execute; any other name is answered with NOT_DEFINED_ACTION.
         */
        object Action {
            const val START_WEBVIEW = "startWebView"
            const val CLOSE_WEBVIEW = "closeSubWebView"
            const val SCREEN_CAPTURE = "screenCapture"
            const val SCREEN_ORIENTATION = "screenOrientation"
            const val SETUP_BRIGHTNESS = "setupBrightness"
        }

        /**
         * Only the ordinals are used: the orientation argument must be 0 (SENSOR), 1 (PORTRAIT), 2
         * (LANDSCAPE) or 3 (LANDSCAPE_SENSOR).
         */
        enum class SCREENORIENTATION{
            SENSOR,
            PORTRAIT,
            LANDSCAPE,
            LANDSCAPE_SENSOR
        }
    }

    /**
     * Called once the core has created the sub web view. It either hands the view to Compose state
     * or attaches it to a container view and wires up a close bridge; either way success is sent
     * at the end, and any thrown exception goes to handleException.
     */
    private fun startWebView(matrixWebView: WebView, rawArgs: String) {
        launchSafety(customCoroutineScope = matrixMobileScope, exceptionHandleBlock = {
            exceptionToManage -> handleException(exceptionToManage)
        }) {
            val startWebView = Gson().fromJson(rawArgs, StartWebView::class.java)

            // In Compose mode, the view and the parsed model are published to observable state,
            // and the container, bridge and URL steps below are all skipped.
            if (ScreenPluginViewContainer.useComposeView) {
                ScreenPluginViewContainer.composeWebView = matrixWebView
                isVisibleStartWebView.value = true
                startWebViewModel.value = startWebView
            } else {
                // look up the container id on first use
                if (ScreenPluginViewContainer.startWebViewContainerId == View.NO_ID)
                    // The resource id is resolved once and cached, because View.NO_ID marks it as
                    // not yet looked up.
                    ScreenPluginViewContainer.startWebViewContainerId = getResourceID(name = "container_start_web_view", type = "id")

                // setup webView container
                ScreenPluginViewContainer.startWebViewContainer = (pluginActivity as Activity).findViewById(ScreenPluginViewContainer.startWebViewContainerId)

                // setup webView
                matrixWebView.setBackgroundColor(
                    ContextCompat.getColor(pluginContext, getResourceID(name = "white", type = "color"))
                )

                // Any exception while showing the container or adding the view (addView throws if
                // the web view already has a parent) is reported as WEB_VIEW_CONTAINER_NOT_SET.
                try {
                    // control container and webView visible
                    ScreenPluginViewContainer.startWebViewContainer?.visibility = View.VISIBLE

                    // add webView to container
                    ScreenPluginViewContainer.startWebViewContainer?.addView(
                        matrixWebView
                    )
                } catch (e: Exception) {
                    throw ScreenPluginException(
                        pluginError = ScreenPluginError.WEB_VIEW_CONTAINER_NOT_SET
                    )
                }

                // Invoked by MatrixMobileSubBridge with data from the sub page. It calls the
                // requested JS function in the main web view, then closes the sub view if the data
                // says it is finished and carries a tag.
                val callback = { subWebviewData : MatrixMobileSubWebviewData ->

                    // callback webView data to original webView
                    if (!subWebviewData.callback.isNullOrEmpty()) {
                        // quote turns the data into a JS string literal. For example, callback
                        // "onClose" with data {"a":1} becomes javascript:onClose("{\"a\":1}");.
                        this@ScreenPlugin.coreWebView.loadUrl("javascript:${subWebviewData.callback}(${JSONObject.quote(subWebviewData.data.toString())});")
                    }

                    // close current webView
                    val currentTag = subWebviewData.webViewTag
                    if (subWebviewData.isFinish && currentTag != null) {
                        this@ScreenPlugin.closeSubWebView(currentTag)
                    }
                }

                // The tag is taken from the last entry of engineOptionsList, which is treated as
                // the web view just created. last() throws on an empty list, and the cast throws
                // if that entry is not WebViewEngineOptions.
                val subWebviewData = MatrixMobileSubWebviewData(
                    callback = startWebView.closeCallback,
                    webViewTag = MatrixMobileData
                        .engineOptionsList
                        .last()
                        .let {
                            it as WebViewEngineOptions
                            it.tag
                        }
                )

                // Exposes the bridge to the sub page's JavaScript under the global name
                // subWebview.
                matrixWebView.addJavascriptInterface(
                    MatrixMobileSubBridge(
                    scope = this@ScreenPlugin.matrixMobileScope,
                    webviewData = subWebviewData,
                    callback = callback
                    ), "subWebview")

                // load url and header
                matrixWebView.loadMatrixUrl(
                    url = startWebView.url,
                    headers = startWebView.header
                )
            }

            // The reply here means the view was set up. It does not mean the sub page has reported
            // back.
            this@ScreenPlugin.callbackContext?.success()
        }
    }

    /**
     * Runs on the UI thread because it removes views. The view id is read from the core before the
     * core closes the web view for this tag.
     */
    internal fun closeSubWebView(currentTag: String) {
        (pluginActivity as Activity).runOnUiThread {
            val targetWebViewId = this.matrixMobileCore.matrixMobile.getWebViewId(currentTag)

            // Close in core
            this.matrixMobileCore.matrixMobile.closeSubWebView(currentTag)

            // Compose mode has one sub web view, so the tag and id are not used to pick it; it is
            // hidden and destroyed.
            if (ScreenPluginViewContainer.useComposeView) {
                isVisibleStartWebView.value = false
                ScreenPluginViewContainer.composeWebView?.destroy()
            } else {
                if (ScreenPluginViewContainer.startWebViewContainer != null) {
                    // Find target view
                    val targetWebView: View? = ScreenPluginViewContainer.startWebViewContainer?.children?.firstOrNull { view ->
                        targetWebViewId == view.id
                    }

                    // The child is matched by view id. If no child matches, nothing is removed and
                    // the container keeps its visibility.
                    targetWebView?.let {
                        val targetIndex =
                            ScreenPluginViewContainer.startWebViewContainer?.indexOfChild(
                                it
                            )

                        // remove view
                        targetIndex?.let {
                            ScreenPluginViewContainer.startWebViewContainer?.removeViewAt(
                                it
                            )

                            // Control if no webView alive, hide the container
                            if (ScreenPluginViewContainer.startWebViewContainer?.childCount == 0) {
                                ScreenPluginViewContainer.startWebViewContainer?.removeAllViews()
                                // Hidden once its last sub web view is gone. startWebView sets it
                                // visible again on the next open.
                                ScreenPluginViewContainer.startWebViewContainer?.visibility = View.GONE
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Draws the chosen view to a bitmap on the scope's dispatcher, then writes a JPEG on
     * Dispatchers.IO, either to app-private storage or to the shared Pictures collection. After a
     * successful write it replies with a base64 copy.
     */
    private fun screenCapture(allView: Boolean, quality: Int?, saveToAlbum: Boolean) : Job =
         launchSafety(customCoroutineScope = matrixMobileScope, exceptionHandleBlock = {
            exceptionToManage -> handleException(exceptionToManage)
        }) {
            // Gives a 14-digit year-to-second stamp, used as the file name in app storage.
            val filename = DateFormat.format("yyyyMMddHHmmss", System.currentTimeMillis())
            // allView captures the whole window's root view; otherwise only the plugin's main web
            // view is captured.
            val capturePage: View? = if (allView) {
                (pluginActivity as Activity).window.decorView.rootView
            } else {
                webView
            }
            val captureBitmap: Bitmap? = makeBitmapFromView(capturePage)

            // save bitmap to files directory or album
            withContext(Dispatchers.IO) {
                // withContext does not return until this child launch, and the callback launches
                // nested inside it, complete.
                launch(Dispatchers.IO) {
                    var isSaved: Boolean? = false
                    if (!saveToAlbum) {
                        // Resolves to <filesDir>/ScreenCapture/<stamp>.jpg; mkdirs creates the
                        // folder on first use.
                        val imagePath = (pluginActivity as Context).filesDir.absolutePath + File.separator + "ScreenCapture" + File.separator + filename + ".jpg"
                        val imageFile = File(imagePath)
                        imageFile.parentFile?.mkdirs()

                        with(FileOutputStream(imageFile)) {
                            try {
                                // quality is non-null here because execute defaults it to 70.
                                // compress returns false when encoding fails.
                                isSaved = captureBitmap?.compress(Bitmap.CompressFormat.JPEG, quality!!, this)
                                val saved = isSaved!!

                                // callbackBase64Image throws SAVE_PHOTO_FAIL inside this child
                                // coroutine when saved is false, so no success reply is sent.
                                launch {
                                    callbackBase64Image(saved, captureBitmap, quality)
                                }
                            } finally {
                                // The stream is flushed and closed even when compress or the
                                // launch throws.
                                this.flush()
                                this.close()
                            }
                        }
                    }
                    else { // save to album
                        // The album copy is named with epoch milliseconds rather than the
                        // formatted stamp above.
                        val name: String = System.currentTimeMillis().toString()

                        val outputStream: OutputStream

                        // From Android Q, the image is written through MediaStore with a relative
                        // path. Older versions write a file directly into the public Pictures
                        // directory.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            // getting the contentResolver
                            val contentResolver = (pluginActivity as Context).contentResolver

                            // Content resolver will process the contentvalues
                            val contentValues = ContentValues().apply {
                                // putting file information in content values
                                put(MediaStore.MediaColumns.DISPLAY_NAME, "$name.jpg")
                                put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg")
                                // Places the entry in the device's Pictures collection. insert
                                // returns the content Uri that the stream is opened on.
                                put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/")
                            }

                            // Inserting the contentValues to
                            // contentResolver and getting the Uri
                            val imageUri: Uri? =
                                contentResolver.insert(
                                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                                    contentValues
                                )

                            // Opening an outputstream with the Uri that we got
                            outputStream = contentResolver.openOutputStream(imageUri!!)!!
                        } else {
                            // Before Q, the public Pictures path is created if missing, and the
                            // file is written there directly.
                            val imagesDir: String = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).toString()

                            val image = File(imagesDir)

                            if (!image.exists()) {
                                image.mkdir()
                            }

                            val file = File(imagesDir, "$name.jpg")

                            // Creating an outputstream with the file
                            outputStream = FileOutputStream(file)
                        }

                        // finally writing the bitmap to the output stream that we opened
                        with(outputStream) {
                            try {
                                // The album file is always written at quality 100, while the
                                // base64 reply still uses the requested quality.
                                isSaved = captureBitmap?.compress(Bitmap.CompressFormat.JPEG, 100, this)
                                val saved = isSaved!!

                                launch {
                                    callbackBase64Image(saved, captureBitmap, quality)
                                }
                            } finally {
                                this.flush()
                                this.close()
                            }
                        }
                    }
                }
            }
        }

    /**
     * Re-encodes the bitmap with ImageUtils at the given quality and replies with {"imgBase64":
     * "data:image/jpeg;base64,..."}. When saving failed it throws, so the caller's exception
     * handler sends the error.
     */
    internal suspend fun callbackBase64Image(isSaved : Boolean, captureBitmap : Bitmap?, quality : Int?) {

        if (isSaved) {
            val imgBase64 = ImageUtils.makeBitmapBase64(captureBitmap, quality)
            val jsonObject : JSONObject = JSONObject().apply {
                put("imgBase64", "data:image/jpeg;base64," + imgBase64)
            }
            callbackContext?.success(jsonObject)
        } else {
            throw ScreenPluginException(pluginError = ScreenPluginError.SAVE_PHOTO_FAIL, message = ScreenPluginError.SAVE_PHOTO_FAIL.errorMsg)
        }
    }

    /**
     * From Android P, draws the view's background (or white if it has none) and then the view into
     * a new ARGB_8888 bitmap of the view's size. A zero width or height makes createBitmap throw.
     * Older versions copy the view's drawing cache instead.
     */
    internal fun makeBitmapFromView(currentView: View?): Bitmap {
        var captureBitmap: Bitmap? = null

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            captureBitmap = Bitmap.createBitmap(currentView!!.width, currentView.height, Bitmap.Config.ARGB_8888);
            val bitmapHolder = Canvas(captureBitmap);

            val bgDrawable = currentView.background;
            if (bgDrawable != null)
                bgDrawable.draw(bitmapHolder);
            else
                bitmapHolder.drawColor(Color.WHITE);

            currentView.draw(bitmapHolder);
        } else {
            currentView?.isDrawingCacheEnabled = true
            // createBitmap(source) makes a copy, so the bitmap stays valid after the drawing cache
            // is disabled below.
            captureBitmap = Bitmap.createBitmap(
                currentView?.drawingCache!!
            )
            currentView?.isDrawingCacheEnabled = false
        }

        return captureBitmap!!
    }

    /**
     * Parses rawArgs outside the coroutine, so a JSON error is answered at once with
     * JSON_PARSING_FAILED. Failures inside the coroutine are wrapped as EXCEPTION with the
     * throwable's message.
     */
    private fun setupBrightness() {
        val parseResult = runCatching { Gson().fromJson(rawArgs, BrightnessModel::class.java) }
        if (parseResult.isSuccess)
            parseResult.getOrThrow().let { brightnessModel ->
                launchSafety(
                    customCoroutineScope = matrixMobileScope,
                    dispatcher = Dispatchers.IO,
                    exceptionHandleBlock = { exceptionToManage -> handleException(
                        ScreenPluginException(
                            CallbackStatus.EXCEPTION,
                            message = exceptionToManage.message?: "Exception (Reason = ${exceptionToManage})"
                        )
                    ) }
                ) {
                    if (brightnessModel.brightness in 0..100) {
                        // Maps the 0..100 input onto the window's 0.0..1.0 scale; for example, 55
                        // becomes 0.55f.
                        val brightnessValue = brightnessModel.brightness.times(0.01f).also { calculatedValue ->
                            WLog.d("brightness: $calculatedValue ++++")
                        }

                        (pluginActivity as Activity).window.attributes.apply {
                            screenBrightness = brightnessValue
                            // The block runs on Dispatchers.IO, so reassigning the window
                            // attributes (which applies the changed brightness) and replying are
                            // moved onto the scope's own context.
                            withContext(matrixMobileScope.coroutineContext) {
                                (pluginActivity as Activity).window.attributes = this@apply
                                callbackContext?.success()
                            }
                        }
                    } else
                        handleException(IllegalArgumentException("possible use value size is 0 ~ 100"))
                }
            }
        else
            if (parseResult.exceptionOrNull() != null)
                // Only reached when parsing threw.
                callbackContext?.error(CallbackStatus.JSON_PARSING_FAILED)
    }


    /**
     * Always returns true, since every action replies later through callbackContext, including
     * unknown actions and errors.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    override fun execute(action: String, rawArgs: String, callbackContext: CallbackContext) : Boolean {
        this.callbackContext = callbackContext
        currentAction = action
        this.rawArgs = rawArgs
        when (action) {
            Action.START_WEBVIEW -> {
                // The core creates the sub web view and calls back with it. startWebView then
                // receives this call's rawArgs directly rather than the field.
                this.matrixMobileCore.matrixMobile.makeSubWebView(object: MatrixMobileData.WebViewCallback {
                    override fun onMatrixWebViewCreate(matrixWebView: WebView) {
                        this@ScreenPlugin.startWebView(matrixWebView, rawArgs)
                    }

                    override fun onError(error: MatrixMobileError) {
                        WLog.e(TAG, error.toString())
                        handleException(
                            ScreenPluginException(pluginError = ScreenPluginError.FAIL_START_WEB_VIEW_CREATED)
                        )
                    }
                })

                return true
            }

            Action.CLOSE_WEBVIEW -> {
                // If the tag is missing, nothing is closed but success is still sent.
                val parseResult = runCatching {  Gson().fromJson(rawArgs, CloseSubWebView::class.java)  }
                if (parseResult.isSuccess)
                    parseResult.getOrThrow().let { closeWebView ->
                        closeWebView.webViewTag?.let { webViewTag -> closeSubWebView(webViewTag) }
                        callbackContext.success()
                    }

                if (parseResult.exceptionOrNull() != null)
                    callbackContext.error(CallbackStatus.JSON_PARSING_FAILED)
                return true
            }

            Action.SCREEN_CAPTURE -> {
                // This parse is not guarded, so malformed JSON throws out of execute. Missing
                // fields default to the whole-window flag off, quality 70 and no album save.
                val screenCapture = Gson().fromJson(rawArgs, ScreenCapture::class.java)
                this.screenCapture(
                    allView = screenCapture.allView ?: false,
                    quality = screenCapture.quality ?: 70,
                    saveToAlbum = screenCapture.saveAlbum ?: false
                )

                return true
            }

            Action.SCREEN_ORIENTATION -> {
                launchSafety(customCoroutineScope = matrixMobileScope, dispatcher = Dispatchers.Default, exceptionHandleBlock = {
                        exceptionToManage -> handleException( exceptionToManage )
                }) {
                    val screenOrientation = Gson().fromJson(rawArgs, ScreenOrientation::class.java).orientation
                    // A missing orientation becomes -1 and falls to the INVALID_PARAM_TYPE error.
                    // For example, orientation 2 matches LANDSCAPE.ordinal and locks the screen to
                    // landscape.
                    when (screenOrientation ?: -1) {
                        SCREENORIENTATION.SENSOR.ordinal -> {
                            (pluginActivity as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR
                            callbackContext.success()
                        }
                        SCREENORIENTATION.PORTRAIT.ordinal -> {
                            (pluginActivity as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            callbackContext.success()
                        }
                        SCREENORIENTATION.LANDSCAPE.ordinal -> {
                            (pluginActivity as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            callbackContext.success()
                        }
                        SCREENORIENTATION.LANDSCAPE_SENSOR.ordinal -> {
                            (pluginActivity as Activity).requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE
                            callbackContext.success()
                        }
                        else -> throw ScreenPluginException(
                            CallbackStatus.INVALID_PARAM_TYPE,
                            message = "Screen Orientation Invalid"
                        )
                    }
                }
                return true
            }

            Action.SETUP_BRIGHTNESS -> {
                setupBrightness()

                return true
            }

            else -> {
                handleException(
                    ScreenPluginException(
                        CallbackStatus.NOT_DEFINED_ACTION,
                        message = "Request Action: $action"
                    )
                )

                return true
            }
        }
    }

    /**
     * A ScreenPluginException replies with its own status and message. Any other throwable is
     * printed and sent as UNKNOWN with its toString().
     */
    fun handleException(cause: Throwable) {
        when(cause) {
            is ScreenPluginException -> this.callbackContext?.error(cause.getStatusModel(), cause.errorMessage())

            else -> {
                cause.printStackTrace()
                this.callbackContext?.error(CallbackStatus.UNKNOWN, cause.toString())
            }
        }
    }

    /**
     * url and header are passed to loadMatrixUrl, and closeCallback names the JS function in the
     * main web view that receives the sub page's data.
     */
    data class StartWebView(
        @SerializedName("url") val url: String =  "",
        @SerializedName("packageName") val packageName: String = "",
        @SerializedName("header") val header: Map<String, String>? = null,
        @SerializedName("closeCallback") val closeCallback: String? = null,
    )

    data class CloseSubWebView(
        @SerializedName("webViewTag") var webViewTag: String?
    )

    data class ScreenCapture(
        @SerializedName("allView") val allView: Boolean?,
        @SerializedName("quality") val quality: Int?,
        @SerializedName("saveAlbum") val saveAlbum: Boolean?
    )

    /**
     * orientation must match an ordinal of SCREENORIENTATION.
     */
    data class ScreenOrientation(@SerializedName("orientation") val orientation: Int?)

    /**
     * Accepted range is 0..100. Values outside it are rejected before the window is touched.
     */
    data class BrightnessModel(@SerializedName("brightness") val brightness: Int)
}

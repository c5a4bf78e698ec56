/*
 * Checks ScreenPlugin's answers and effects through ExampleHost, reading answers as "success
 * [json]" or "error <status> <message>". JUnit makes a new instance for each test, so the host
 * field gives every test its own activity, core and container. Sub web views are found as
 * container children and inspected through Robolectric shadows.
 */
package matrix.mobile.plugin.screen

import android.content.pm.ActivityInfo
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.WebView
import androidx.core.view.children
import java.io.File
import kotlinx.coroutines.runBlocking
import matrix.mobile.plugin.screen.webview.MatrixMobileSubBridge
import matrix.mobile.view.core.CallbackContext
import matrix.mobile.view.core.CallbackStatus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ScreenPluginTest {
    private val host = ExampleHost(compose = false)
    /**
     * Every startWebView call here loads this URL with the header k: v, and names onClose as the
     * core page's receiver of sub page data.
     */
    private val start = """{"url":"https://example.com/sub","header":{"k":"v"},"closeCallback":"onClose"}"""

    @Test
    fun startWebViewShowsTheSubWebViewInTheContainer() {
        assertEquals(listOf("success"), host.call("startWebView", start))
        val sub = shadowOf(host.container.children.single() as WebView)
        assertEquals(View.VISIBLE, host.container.visibility)
        assertEquals("https://example.com/sub", sub.lastLoadedUrl)
        assertEquals(mapOf("k" to "v"), sub.lastAdditionalHttpHeaders)
        assertTrue(sub.getJavascriptInterface("subWebview") is MatrixMobileSubBridge)
    }

    @Test
    fun composeModeShowsAndHidesTheSharedWebView() {
        // Building this host switches the shared compose setting on after the class's own host
        // turned it off.
        val host = ExampleHost(compose = true)
        // The first composition already reports false, before any call.
        assertEquals(false, host.reportedVisibility)
        host.call("startWebView", start)
        assertEquals(true, host.reportedVisibility)
        val shared = shadowOf(ScreenPluginViewContainer.composeWebView)
        assertEquals("https://example.com/sub", shared.lastLoadedUrl)
        assertEquals(listOf("success"), host.call("closeSubWebView", """{"webViewTag":"${host.newestTag}"}"""))
        assertEquals(false, host.reportedVisibility)
        // Closing destroys the shared web view rather than only hiding it.
        assertTrue(shared.wasDestroyCalled())
    }

    @Test
    fun bridgeSendsDataToTheCoreWebViewAndFinishCloses() {
        host.call("startWebView", start)
        host.bridge("setCallbackData", "picked")
        // Data from the sub page reaches the core web view as a JavaScript call to closeCallback,
        // with the data as a quoted string.
        assertEquals("javascript:onClose(\"picked\");", shadowOf(host.coreWebView).lastLoadedUrl)
        assertEquals(1, host.container.childCount)
        host.bridge("finish", " ")
        // finish with blank data calls no callback, as the unchanged URL shows, yet it still hides
        // the container.
        assertEquals("javascript:onClose(\"picked\");", shadowOf(host.coreWebView).lastLoadedUrl)
        assertEquals(View.GONE, host.container.visibility)
        host.call("startWebView", start)
        host.bridge("finish", "done")
        assertEquals("javascript:onClose(\"done\");", shadowOf(host.coreWebView).lastLoadedUrl)
    }

    @Test
    fun closeSubWebViewRemovesThatViewAndHidesTheEmptyContainer() {
        host.call("startWebView", start)
        val firstTag = host.newestTag
        host.call("startWebView", start)
        val second = host.container.children.last()
        assertEquals(listOf("success"), host.call("closeSubWebView", """{"webViewTag":"$firstTag"}"""))
        // Closing by tag removes only that sub web view, even when it is not the newest, and the
        // container stays shown while one remains.
        assertEquals(listOf(second), host.container.children.toList())
        assertEquals(View.VISIBLE, host.container.visibility)
        host.call("closeSubWebView", """{"webViewTag":"${host.newestTag}"}""")
        assertEquals(View.GONE, host.container.visibility)
    }

    @Test
    fun screenCaptureAnswersAJpegAndSavesIt() {
        val answer = host.call("screenCapture", """{"quality":80}""").single()
        val image = JSONObject(answer.removePrefix("success ")).getString("imgBase64")
        assertTrue(image.startsWith("data:image/jpeg;base64,"))
        val bytes = Base64.decode(image.substringAfter(","), Base64.DEFAULT)
        // 0xFF 0xD8 is the JPEG start-of-image marker.
        assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), bytes.take(2))
        // Even without saveAlbum, the capture is written under filesDir/ScreenCapture.
        assertEquals(1, File(host.activity.filesDir, "ScreenCapture").list()!!.size)

        assertTrue(host.call("screenCapture", """{"allView":true,"saveAlbum":true}""").single().startsWith("success {"))
        // single() across both calls shows that only the call with saveAlbum inserted into the
        // media store.
        val insert = shadowOf(host.activity.contentResolver).insertStatements.single()
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, insert.uri)
        assertTrue(insert.contentValues.getAsString(MediaStore.MediaColumns.DISPLAY_NAME).endsWith(".jpg"))
    }

    @Test
    fun screenOrientationSetsTheRequestedOrientation() {
        assertEquals(listOf("success"), host.call("screenOrientation", """{"orientation":1}"""))
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, host.activity.requestedOrientation)
    }

    @Test
    fun setupBrightnessSetsTheWindowBrightness() {
        assertEquals(listOf("success"), host.call("setupBrightness", """{"brightness":50}"""))
        // Brightness is a percentage: 50 becomes a window brightness of 0.5.
        assertEquals(0.5f, host.activity.window.attributes.screenBrightness, 0.001f)
    }

    @Test
    fun unknownActionAnswersNotDefined() {
        assertEquals(listOf("error NOT_DEFINED_ACTION Request Action: zoom"), host.call("zoom", "{}"))
    }

    @Test
    fun badArgumentsAnswerTheirErrors() {
        assertEquals(listOf("error JSON_PARSING_FAILED Json Parsing Failed"), host.call("closeSubWebView", "{"))
        assertEquals(listOf("error JSON_PARSING_FAILED Json Parsing Failed"), host.call("setupBrightness", "{"))
        // Orientation 4 is rejected with its own message instead of the status's default one.
        assertEquals(listOf("error INVALID_PARAM_TYPE Screen Orientation Invalid"), host.call("screenOrientation", """{"orientation":4}"""))
        assertEquals(
            listOf("error UNKNOWN java.lang.IllegalArgumentException: possible use value size is 0 ~ 100"),
            host.call("setupBrightness", """{"brightness":101}""")
        )
        // The rejected calls left the window untouched, so brightness is still -1, meaning no
        // override.
        assertEquals(-1f, host.activity.window.attributes.screenBrightness)
    }

    @Test
    fun handleExceptionAnswersTheExceptionsStatusAndMessage() {
        val answers = mutableListOf<String>()
        // handleException answers through the plug-in's stored callbackContext, so the test sets
        // it directly.
        host.plugin.callbackContext = CallbackContext { answers.add(it) }
        val failedSave = runCatching { runBlocking { host.plugin.callbackBase64Image(false, null, 70) } }
        host.plugin.handleException(failedSave.exceptionOrNull()!!)
        host.plugin.handleException(ScreenPluginException(CallbackStatus.EXCEPTION, ScreenPluginError.SAVE_PHOTO_FAIL))
        host.plugin.handleException(ScreenPluginException(pluginError = ScreenPluginError.WEB_VIEW_CONTAINER_NOT_SET, message = "m"))
        host.plugin.handleException(ScreenPluginException())
        // The failed save maps to SAVE_PHOTO_FAIL, and a CallbackStatus maps to its own name and
        // default message. A plugin error with a message gives that error's status and that
        // message. A bare exception gives UNKNOWN with its toString, here just the class name.
        assertEquals(
            listOf(
                "error SAVE_PHOTO_FAIL Save Photo Fail",
                "error EXCEPTION Exception",
                "error WEB_VIEW_CONTAINER_NOT_SET m",
                "error UNKNOWN matrix.mobile.plugin.screen.ScreenPluginException"
            ),
            answers
        )
    }
}

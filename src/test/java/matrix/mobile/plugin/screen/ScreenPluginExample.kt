/*
 * Drives ScreenPlugin from a file of calls under Robolectric, playing the host's part. One
 * activity holds the core web view and the sub web view container, and a core joins the plug-in to
 * them. Each call line goes either to the plug-in's execute or to the newest sub web view's
 * bridge. Then settle pumps snapshots, frames and the main looper until an answer comes or five
 * seconds pass. In compose mode, a composition with no UI tree runs StartWebView and records the
 * visibility it reports.
 */
package matrix.mobile.plugin.screen

import android.app.Activity
import android.os.Looper
import android.view.View
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.compose.runtime.AbstractApplier
import androidx.compose.runtime.BroadcastFrameClock
import androidx.compose.runtime.Composition
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.Recomposer
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.platform.LocalContext
import androidx.core.view.children
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import matrix.mobile.base.plugin.MatrixMobileCore
import matrix.mobile.config.MatrixMobileData
import matrix.mobile.config.WebViewEngineOptions
import matrix.mobile.plugin.screen.compose.StartWebView
import matrix.mobile.plugin.screen.webview.MatrixMobileSubBridge
import matrix.mobile.view.core.CallbackContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The start: does the host's part for ScreenPlugin under Robolectric, which stands in for the device, runs the
 * calls in the file named by -Dcalls (one a line) and prints each answer and what changed on screen.
 * mvn -B test -Dtest=ScreenPluginExample -Dcalls=example/calls.txt [-Dcompose=true]
 */
@RunWith(RobolectricTestRunner::class)
class ScreenPluginExample {
    @Test
    fun run() {
        val host = ExampleHost(compose = System.getProperty("compose") == "true")
        for (line in File(System.getProperty("calls")).readLines().map { it.trim() }) {
            if (line.isEmpty() || line.startsWith("#")) continue
            // Splitting at the first space gives at most two parts, and the appended empty string
            // supplies args when there is none. So a bare "closeSubWebView" gets args "", and a
            // third element, if any, is ignored.
            val (name, args) = line.split(" ", limit = 2).plus("").let { it[0] to it[1] }
            // A line such as "subWebview.finish done" becomes bridge("finish", "done"); all other
            // names go to execute.
            val answers = if (name.startsWith("subWebview.")) host.bridge(name.removePrefix("subWebview."), args)
                else host.call(name, args)
            println("> $line")
            answers.forEach { println("  ${it.take(160)}${if (it.length > 160) "…" else ""}") }
            println("  state: ${host.state()}")
        }
    }
}

/** An activity holding the core web view and the container layout, joined to the stand-in host and ScreenPlugin. */
class ExampleHost(compose: Boolean) {
    val plugin = ScreenPlugin()
    val activity: Activity
    val coreWebView: WebView
    val container: FrameLayout
    private val core: MatrixMobileCore
    /**
     * Every answer of every call lands in this one list, which allows adds from any thread while
     * call reads its size.
     */
    private val answers = CopyOnWriteArrayList<String>()
    private val clock = BroadcastFrameClock()
    var reportedVisibility: Boolean? = null

    init {
        val controller = Robolectric.buildActivity(Activity::class.java).create()
        activity = controller.get()
        // Robolectric's WebView provider neither measures nor places it; a device's fills its parent, as this one does
        coreWebView = object : WebView(activity) {
            override fun onMeasure(widthSpec: Int, heightSpec: Int) =
                PrivateAccess().setMeasuredDimension(MeasureSpec.getSize(widthSpec), MeasureSpec.getSize(heightSpec))
            override fun setFrame(left: Int, top: Int, right: Int, bottom: Int) =
                PrivateAccess().super_setFrame(left, top, right, bottom)
        }
        // The container is inflated into the root after the core web view, so in this FrameLayout
        // it lies above it.
        activity.setContentView(FrameLayout(activity).also { root ->
            root.addView(coreWebView)
            View.inflate(activity, R.layout.start_web_view_container, root)
        })
        controller.start().resume().visible()
        container = activity.findViewById<FrameLayout>(R.id.container_start_web_view)!!
        // The core must exist and the plug-in must be added before any call, because addPlugin is
        // what gives the plug-in its activity and web views.
        core = MatrixMobileCore(activity, coreWebView)
        core.addPlugin(plugin)
        // This is a shared setting, not a per-host one, so the most recently built host decides
        // the mode for all.
        ScreenPluginViewContainer.useComposeView = compose
        if (compose) {
            val recomposer = Recomposer(clock)
            CoroutineScope(Dispatchers.Main + clock).launch { recomposer.runRecomposeAndApplyChanges() }
            // NoApplier keeps no nodes, so the composition only runs StartWebView and its effects.
            Composition(NoApplier, recomposer).setContent {
                CompositionLocalProvider(LocalContext provides activity) {
                    StartWebView { reportedVisibility = it }
                }
            }
        }
    }

    val newestTag get() = (MatrixMobileData.engineOptionsList.last() as WebViewEngineOptions).tag

    /** Hands one call to the plug-in as the core web page would, and returns its answers. */
    fun call(action: String, json: String): List<String> {
        // Counting the answers first lets settle wait for a new one, and lets the return drop
        // answers from earlier calls.
        val before = answers.size
        plugin.execute(action, json, CallbackContext { answers.add(it) })
        settle { answers.size > before }
        // The result is empty if nothing arrived within settle's five seconds.
        return answers.drop(before)
    }

    /** Calls a method of the newest sub web view's `subWebview` interface, as its page would. */
    fun bridge(method: String, data: String): List<String> {
        // Only an empty container gives this message; a last child that is not a WebView makes the
        // cast throw.
        val view = container.children.lastOrNull() as WebView? ?: return listOf("(no sub web view in the container)")
        val bridge = shadowOf(view).getJavascriptInterface("subWebview")
        with(bridge as MatrixMobileSubBridge) { if (method == "finish") finish(data) else setCallbackData(data) }
        // The do-while runs one round even though done is already true, which gives the bridge's
        // posted work time to run.
        settle { true }
        return emptyList()
    }

    /** Runs the main looper, snapshot changes and frames until [done], a few seconds at most. */
    private fun settle(done: () -> Boolean) {
        val deadline = System.currentTimeMillis() + 5000
        do {
            // Each step can schedule the next. Applied snapshot writes make the recomposer await a
            // frame, the frame recomposes and posts to the main looper, and idling for 20 ms runs
            // that work. Three passes let such chains finish within one round.
            repeat(3) {
                Snapshot.sendApplyNotifications()
                if (clock.hasAwaiters) clock.sendFrame(System.nanoTime())
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            }
            Thread.sleep(10)
        } while (!done() && System.currentTimeMillis() < deadline)
    }

    fun state(): String {
        val tags = MatrixMobileData.engineOptionsList.map { (it as WebViewEngineOptions).tag }
        val subWebViews = container.children.joinToString(prefix = "[", postfix = "]") { view ->
            val tag = tags.find { core.matrixMobile.getWebViewId(it) == view.id }
            "$tag ${shadowOf(view as WebView).lastLoadedUrl} ${shadowOf(view).lastAdditionalHttpHeaders}"
        }
        val composeState = if (!ScreenPluginViewContainer.useComposeView) "" else " reportedVisibility=$reportedVisibility " +
            "sharedWebView=${ScreenPluginViewContainer.composeWebView?.let { shadowOf(it).lastLoadedUrl }}"
        return "container=${if (container.visibility == View.VISIBLE) "shown" else "gone"} subWebViews=$subWebViews " +
            "core=${shadowOf(coreWebView).lastLoadedUrl} orientation=${activity.requestedOrientation} " +
            "brightness=${activity.window.attributes.screenBrightness}$composeState " +
            "captures=${File(activity.filesDir, "ScreenCapture").list()?.sorted()}"
    }

    /**
     * An applier over Unit that ignores every node operation, since the composition only needs to
     * run effects.
     */
    private object NoApplier : AbstractApplier<Unit>(Unit) {
        override fun insertTopDown(index: Int, instance: Unit) {}
        override fun insertBottomUp(index: Int, instance: Unit) {}
        override fun remove(index: Int, count: Int) {}
        override fun move(from: Int, to: Int, count: Int) {}
        override fun onClear() {}
    }
}

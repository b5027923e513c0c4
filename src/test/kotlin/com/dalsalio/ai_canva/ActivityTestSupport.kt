/*
 * Drives NativeWebViewActivity under Robolectric from both sides: launch builds the Intent a host
 * app would send and runs the activity up to resumed, and the page-side helpers feed WebViewClient
 * callbacks and script answers back into it. RecordingShadowWebView keeps every script the
 * activity evaluates together with its callback, and scriptsWith, answer, awaitScript and
 * aiCallbackPayload all read that list. launch has to come first, because every view getter goes
 * through controller. Main-looper time moves only when idle is called, so each helper that sets
 * off posted work idles afterwards.
 */
package com.dalsalio.ai_canva

import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.webkit.ValueCallback
import android.webkit.WebView
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWebView
import java.time.Duration
import java.util.Base64

/** ShadowWebView keeps only the last script: this one keeps each, so a test can answer it as the page would. */
@Implements(WebView::class)
class RecordingShadowWebView : ShadowWebView() {
    /**
     * Each script in the order it was evaluated, with its callback or null. There is one list per
     * WebView, so after a relaunch page reads the new activity's list.
     */
    val scripts = mutableListOf<Pair<String, ValueCallback<String>?>>()

    @Implementation
    override fun evaluateJavascript(script: String, callback: ValueCallback<String>?) {
        super.evaluateJavascript(script, callback)
        scripts += script to callback
    }
}

/** Starts NativeWebViewActivity from an Intent as a host app would, and plays the page's part. */
abstract class ActivityTestSupport {
    lateinit var controller: ActivityController<NativeWebViewActivity>
    val activity get() = controller.get()
    /**
     * The activity's layout root. The getters below depend on its child order: WebView at 0, top
     * strip at 1, bottom strip at 2, loading view at 4, and toasts from 5 on.
     */
    val root get() = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup
    val webView get() = root.getChildAt(0) as WebView
    val topBar: View get() = root.getChildAt(1)
    val bottomBar: View get() = root.getChildAt(2)
    val loadingView: View get() = root.getChildAt(4)
    val page get() = Shadow.extract<RecordingShadowWebView>(webView)

    fun launch(vararg extras: Pair<String, Any>): NativeWebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NativeWebViewActivity::class.java)
        // Only String, Boolean and Int values are put. A value of any other type is dropped
        // without notice and never reaches the activity.
        extras.forEach { (key, value) ->
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
            }
        }
        controller = Robolectric.buildActivity(NativeWebViewActivity::class.java, intent).setup()
        // Runs 100 ms of main-looper time so that work posted during startup gets done, since the
        // paused looper would otherwise hold it.
        idle(100)
        return activity
    }

    fun idle(millis: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis))

    /** A main-frame page starts loading, as WebView's client would be told. */
    fun startLoad(url: String = page.lastLoadedUrl) = page.webViewClient.onPageStarted(webView, url, null)

    /** The page finishes loading, as WebView's client would be told. */
    fun finishLoad() {
        page.webViewClient.onPageFinished(webView, page.lastLoadedUrl)
        idle(10)
    }

    fun scriptsWith(marker: String) = page.scripts.filter { it.first.contains(marker) }

    /** Answers the newest script holding [marker] with [json], quoted as evaluateJavascript hands a string back. */
    fun answer(marker: String, json: String) {
        // Throws if no script holds marker or if its callback is null. Quoting wraps the JSON in a
        // JS string literal, so the activity has to unquote it just as it would a real result.
        scriptsWith(marker).last().second!!.onReceiveValue(JSONObject.quote(json))
        idle(10)
    }

    /** Waits for a script holding [marker] that a background thread has posted to the main thread. */
    fun awaitScript(marker: String): String {
        val deadline = System.currentTimeMillis() + 10_000
        // Polls for up to 10 s of wall time, idling the main looper between sleeps so the posted
        // evaluateJavascript can run. On timeout, last() throws NoSuchElementException.
        while (scriptsWith(marker).isEmpty() && System.currentTimeMillis() < deadline) {
            idle(10)
            Thread.sleep(20)
        }
        return scriptsWith(marker).last().first
    }

    val aiBridge get() = page.getJavascriptInterface("NativeAiBridge") as NativeWebViewActivity.AiBridgeInterface

    /** The payload that the activity hands to window.__aiBridgeCallback_<id>, decoded as the page's atob would. */
    fun aiCallbackPayload(callbackId: String): JSONObject {
        val script = awaitScript("window.__aiBridgeCallback_$callbackId(atob(")
        // Takes the single-quoted argument of the first atob(...) call. String(bytes) reads the
        // decoded bytes in the platform default charset.
        val base64 = Regex("atob\\('([^']*)'\\)").find(script)!!.groupValues[1]
        return JSONObject(String(Base64.getDecoder().decode(base64)))
    }

    /** The texts of the toasts that the activity adds to its root layout. */
    fun toasts(): List<String> = (5 until root.childCount).mapNotNull {
        ((root.getChildAt(it) as? ViewGroup)?.getChildAt(0) as? android.widget.TextView)?.text?.toString()
    }
}

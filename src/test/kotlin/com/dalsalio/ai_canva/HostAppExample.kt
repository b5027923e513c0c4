/*
 * Runs the host app's whole round trip once and prints each stage. It launches with every
 * supported extra, then reports the cookies set for the URL. Next come a page start and finish, a
 * colour answer and one AI request through the bridge. Finally a double back press and the
 * saved-state answer end the activity. Any extra can be overridden by a system property, and use
 * closes the server whether run returns or throws.
 */
package com.dalsalio.ai_canva

import android.webkit.CookieManager
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubs.AiServerStub

/**
 * Example, not a test (the default test run leaves it out): does a host app's part under Robolectric. It
 * starts NativeWebViewActivity with extras from -Dexample.* options, its AI endpoint pointed at the stand-in
 * in stubs/, plays the page's part and prints what comes back. The README gives the command.
 */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class HostAppExample : ActivityTestSupport() {

    /**
     * Reads the system property example.<name>, for instance -Dexample.prompt=hi, and falls back
     * to default when it is unset.
     */
    private fun option(name: String, default: String): String = System.getProperty("example.$name", default)

    @Test
    fun run(): Unit = AiServerStub(quota = 10).use { server ->
        val url = option("url", "https://game.example/index.html")
        launch(
            NativeWebViewActivity.EXTRA_URL to url,
            NativeWebViewActivity.EXTRA_SAVE_ID to option("saveId", "slot1"),
            NativeWebViewActivity.EXTRA_LOCAL_STORAGE to option("localStorage", """{"level":"1"}"""),
            NativeWebViewActivity.EXTRA_COOKIE_DATA to option("cookieData", """{"game.example":[{"name":"sid","value":"42"}]}"""),
            NativeWebViewActivity.EXTRA_ACCESS_TOKEN to option("accessToken", "demo-token"),
            NativeWebViewActivity.EXTRA_AI_ENDPOINT to server.endpoint
        )
        println("== Loaded URL: ${page.lastLoadedUrl}")
        println("== Cookies set: ${CookieManager.getInstance().getCookie(url)}")

        startLoad()
        finishLoad()
        // Answers the colour probe sent after finish. Equal top and bottom colours paint both
        // strips alike, and the answer lets the WebView show.
        answer("elementsFromPoint", """{"top":"rgb(20, 20, 40)","bottom":"rgb(20, 20, 40)"}""")
        val message = JSONObject().put("role", "user").put("content", option("prompt", "Tell me a story"))
        val body = JSONObject().put("messages", JSONArray().put(message))
        aiBridge.makeAiRequest(JSONObject().put("body", body.toString()).put("stream", false).toString(), "1")
        println("== AI callback payload: ${aiCallbackPayload("1").toString(2)}")

        // Two back presses with no history in between make the activity exit. The second press
        // sends a localStorage read, and the answer on the next line supplies the saved state the
        // result carries.
        activity.onBackPressed()
        activity.onBackPressed()
        answer("localStorage.key(i)", option("pageStorage", """{"level":"2","gold":"150"}"""))
        val result = shadowOf(activity)
        println("== Result code: ${result.resultCode} (RESULT_OK is -1)")
        // resultIntent is null when no result was set, and then nothing is printed.
        result.resultIntent?.extras?.let { extras -> extras.keySet().forEach { println("== Result extra $it: ${extras.get(it)}") } }
    }
}

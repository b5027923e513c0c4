/*
 * Checks the NativeAiBridge JavaScript interface: the page's AI request is proxied to a local
 * AiServerStub, and the answer comes back through window.__aiBridgeCallback_<id>. Each test
 * launches with or without an access token and calls the bridge methods directly, as page script
 * would. It then reads the decoded callback payload or what the server last received. The
 * access-token script sent after page finish is covered too, as are the buttons of the
 * insufficient-tokens dialog opened through FlutterBridge. The server is closed after every test.
 */
package com.dalsalio.ai_canva

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubs.AiServerStub

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class AiBridgeTest : ActivityTestSupport() {

    /**
     * The quota test reassigns this, so stopServer closes whichever instance is current.
     */
    private var server = AiServerStub(quota = 5)

    @After
    fun stopServer() = server.close()

    /**
     * The token extra is put only when token is non-null, so null launches with no
     * EXTRA_ACCESS_TOKEN at all. startLoad then reports the launched URL as the page being loaded;
     * the refusal test shows the bridge judges requests by that URL.
     */
    private fun launchWithToken(token: String?) = launch(
        NativeWebViewActivity.EXTRA_URL to "https://game.example/",
        NativeWebViewActivity.EXTRA_AI_ENDPOINT to server.endpoint,
        *listOfNotNull(token?.let { NativeWebViewActivity.EXTRA_ACCESS_TOKEN to it }).toTypedArray()
    ).also { startLoad() }

    /** The page asks for an AI answer; returns the payload handed to window.__aiBridgeCallback_<id>. */
    private fun askAi(callbackId: String, stream: Boolean): JSONObject {
        val body = JSONObject().put("messages", JSONArray().put(JSONObject().put("role", "user").put("content", "draw a dragon"))).put("stream", stream)
        // The request JSON carries the chat body as a string rather than a nested object, with
        // stream repeated outside it.
        aiBridge.makeAiRequest(JSONObject().put("body", body.toString()).put("stream", stream).toString(), callbackId)
        return aiCallbackPayload(callbackId)
    }

    @Test
    fun makeAiRequestPostsWithTokenAndSourceAndAnswersCallback() {
        launchWithToken("tok-1")
        val payload = askAi("7", stream = false)
        assertEquals(200, payload.getInt("status"))
        // The server echoes the last message, so content equal to the prompt shows the request
        // made the full round trip.
        assertEquals("draw a dragon", payload.getJSONObject("data").getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content"))
        assertEquals("Bearer tok-1", server.lastAuthorization)
        assertEquals("webview", server.lastBody!!.getString("source"))
    }

    @Test
    fun streamedAnswerIsHandedOnAsText() {
        launchWithToken("tok-1")
        val payload = askAi("8", stream = true)
        assertEquals(200, payload.getInt("status"))
        assertTrue(payload.getBoolean("stream"))
        // A streamed answer is handed on as raw event-stream text rather than parsed, so data
        // begins with the first data: line.
        assertTrue(payload.getString("data").startsWith("data: {"))
        assertTrue(payload.getString("data").contains("dragon"))
    }

    @Test
    fun usedUpTokenAndRefusedConnectionAnswerErrors() {
        // With quota 0, the first request from any token already exceeds it, because the count is
        // raised to 1 before the comparison.
        server.close()
        server = AiServerStub(quota = 0)
        launchWithToken("tok-2")
        val usedUp = askAi("9", stream = false)
        assertEquals(400, usedUp.getInt("status"))
        // error holds the server's body as a string, so it is parsed again to read its error
        // field.
        assertEquals("INSUFFICIENT_TOKENS", JSONObject(usedUp.getString("error")).getString("error"))

        // Closing the server makes the next connection fail. The bridge then reports status 500
        // with a non-empty error instead of a server status.
        server.close()
        val refused = askAi("10", stream = false)
        assertEquals(500, refused.getInt("status"))
        assertTrue(refused.getString("error").isNotEmpty())
    }

    @Test
    fun pageOfAnotherSiteIsRefusedTheProxy() {
        launchWithToken("tok-1")
        // A main-frame start for another site changes the page's origin, after which the request
        // is refused. A null lastAuthorization shows the server was never reached.
        startLoad("https://other.example/")
        val refused = askAi("11", stream = false)
        assertEquals(500, refused.getInt("status"))
        assertNull(server.lastAuthorization)
    }

    @Test
    fun hasTokenFollowsAccessToken() {
        launchWithToken("tok-1")
        assertTrue(aiBridge.hasToken())
        // Relaunching replaces controller, so aiBridge now reads the new activity's WebView.
        launchWithToken(null)
        assertFalse(aiBridge.hasToken())
    }

    @Test
    fun scriptAfterPageFinishCarriesAccessToken() {
        launchWithToken("tok-3")
        finishLoad()
        // Exactly one match shows the token script runs once per finish, with the token in single
        // quotes. Without a token it assigns the literal null.
        assertEquals(1, scriptsWith("window.__nativeAccessToken = 'tok-3';").size)
        launchWithToken(null)
        finishLoad()
        assertEquals(1, scriptsWith("window.__nativeAccessToken = null;").size)
    }

    private fun showDialogAndFind(text: String): View {
        (page.getJavascriptInterface("FlutterBridge") as NativeWebViewActivity.FlutterBridgeInterface).showInsufficientTokensDialog()
        idle(10)
        // Takes Robolectric's latest dialog, which is the one just shown only if nothing else
        // opened a dialog after it.
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        // A depth-first search for a TextView with exactly this text. The !! below fails the test
        // when nothing matches.
        fun find(view: View): View? = when {
            view is TextView && view.text.toString() == text -> view
            view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { find(view.getChildAt(it)) }
            else -> null
        }
        return find(dialog.window!!.decorView)!!
    }

    @Test
    fun membershipButtonFinishesWithOpenMembership() {
        launchWithToken("tok-1")
        // The membership button dismisses the dialog and finishes with RESULT_OK and
        // openMembership=true for the host to act on.
        showDialogAndFind("✨ 立即订阅黄金砖块").performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        assertTrue(shadowOf(activity).resultIntent.getBooleanExtra("openMembership", false))
    }

    @Test
    fun membershipCloseButtonOnlyClosesDialog() {
        launchWithToken("tok-1")
        // The close button only dismisses the dialog; the activity keeps running.
        showDialogAndFind("✕").performClick()
        assertFalse(ShadowDialog.getLatestDialog().isShowing)
        assertFalse(activity.isFinishing)
    }
}

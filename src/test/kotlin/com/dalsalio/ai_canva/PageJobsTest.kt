/*
 * Checks what the activity does over the page's lifetime. It restores localStorage on start and
 * first finish and paints its strips from the colours the page reports. It shows the error toast
 * and handles the load timeout. Links are routed by scheme, and saves go to the webview_saves
 * preferences both on a timer and on pause. Back handling with its exit result and login return
 * intents are covered too. Tests drive the WebViewClient directly with hand-made requests and
 * errors, answer scripts by marker, and advance the looper with idle to reach timed jobs.
 */
package com.dalsalio.ai_canva

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.net.Uri
import android.view.View
import android.webkit.CookieManager
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebViewClient
import androidx.core.view.WindowInsetsControllerCompat
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class PageJobsTest : ActivityTestSupport() {

    private val gameUrl = "https://game.example/"
    private val url = NativeWebViewActivity.EXTRA_URL to gameUrl
    private val saveRead = "localStorage.key(i)"
    /**
     * Read from the live activity, with keys save_<id> and cookie_<id> as the tests below use
     * them.
     */
    private val prefs get() = activity.getSharedPreferences("webview_saves", Context.MODE_PRIVATE)

    /**
     * A hand-built WebResourceRequest, since these tests call the client directly. mainFrame
     * decides whether an error counts against the page itself.
     */
    private fun request(url: String, mainFrame: Boolean = true) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = mainFrame
        override fun isRedirect() = false
        override fun hasGesture() = true
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    private val hostNotFound = object : WebResourceError() {
        override fun getErrorCode() = WebViewClient.ERROR_HOST_LOOKUP
        override fun getDescription() = "net::ERR_NAME_NOT_RESOLVED"
    }

    /**
     * True means the activity dealt with the link and WebView must not load it; false leaves the
     * load to WebView.
     */
    private fun route(link: String) = page.webViewClient.shouldOverrideUrlLoading(webView, request(link))

    private fun barColor(view: View) = (view.background as ColorDrawable).color

    @Test
    fun localStorageIsRestoredOnPageStartAndFirstFinish() {
        launch(url, NativeWebViewActivity.EXTRA_LOCAL_STORAGE to """{"level":"3"}""")
        page.webViewClient.onPageStarted(webView, gameUrl, null)
        // Matched on the data literal, so the restore script embeds the extra's JSON verbatim. It
        // also clears localStorage first, so keys left over from before do not survive.
        val restore = scriptsWith("""var data = {"level":"3"};""")
        assertEquals(1, restore.size)
        assertTrue(restore[0].first.contains("localStorage.clear();"))
        finishLoad()
        // Two finishes add only one more restore, so the restore on finish happens on the first
        // finish alone.
        finishLoad()
        assertEquals(2, scriptsWith("""var data = {"level":"3"};""").size)
    }

    @Test
    fun pageColoursPaintStripsAndShowPage() {
        launch(url)
        // The WebView stays hidden until the colour answer arrives.
        assertEquals(View.INVISIBLE, webView.visibility)
        finishLoad()
        // Both rgb( and rgba( forms are read: rgba(10, 20, 30, 1) becomes the opaque Color.rgb(10,
        // 20, 30). A white top gives dark status-bar icons (isAppearanceLightStatusBars true), and
        // a dark bottom gives light navigation icons.
        answer("elementsFromPoint", """{"top":"rgb(255, 255, 255)","bottom":"rgba(10, 20, 30, 1)"}""")
        assertEquals(Color.WHITE, barColor(topBar))
        assertEquals(Color.WHITE, barColor(loadingView))
        assertEquals(Color.rgb(10, 20, 30), barColor(bottomBar))
        val bars = WindowInsetsControllerCompat(activity.window, activity.window.decorView)
        assertTrue(bars.isAppearanceLightStatusBars)
        assertFalse(bars.isAppearanceLightNavigationBars)
        assertEquals(View.VISIBLE, webView.visibility)
        assertEquals(View.GONE, loadingView.visibility)
    }

    @Test
    fun unreadableColourAnswerStillShowsPage() {
        launch(url)
        finishLoad()
        // An unreadable answer still reveals the WebView, so a failed colour probe does not leave
        // the page hidden.
        answer("elementsFromPoint", "not colours")
        assertEquals(View.VISIBLE, webView.visibility)
    }

    @Test
    fun mainFrameErrorShowsLoadFailedToast() {
        launch(url)
        // An error for a subresource is ignored; only a main-frame error shows the toast.
        page.webViewClient.onReceivedError(webView, request("https://game.example/img.png", mainFrame = false), hostNotFound)
        idle(10)
        assertTrue(toasts().isEmpty())
        page.webViewClient.onReceivedError(webView, request(gameUrl), hostNotFound)
        idle(10)
        assertEquals(listOf("加载失败"), toasts())
    }

    @Test
    fun noPageFinishWithin55sTimesOutAndFinishes() {
        launch(url)
        // Idling exactly LOAD_TIMEOUT_MS with no finish shows the timeout toast. The activity
        // finishes only after the further idle below.
        idle(NativeWebViewActivity.LOAD_TIMEOUT_MS)
        assertEquals(listOf("访问超时"), toasts())
        assertFalse(activity.isFinishing)
        idle(1500)
        assertTrue(activity.isFinishing)
    }

    @Test
    fun appSchemeOpensAppOrAsksToInstallIt() {
        launch(url)
        // By default Robolectric lets any intent start, so the app link is started as ACTION_VIEW
        // on its own URL.
        assertTrue(route("weixin://dl/business"))
        val started = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, started.action)
        assertEquals("weixin://dl/business", started.dataString)

        // From here on, starting an intent that resolves to no activity fails. The activity
        // answers that with an install toast, whose text differs between the recognised app scheme
        // and any other one.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(route("weixin://dl/business"))
        assertEquals(listOf("请先安装微信APP"), toasts())
        assertTrue(route("mqqOpensdkSSoLogin://SSoLogin/tencent"))
        assertEquals(listOf("请先安装对应APP"), toasts())
        // Neither of the toasted links started anything.
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun intentUriLoadsFallbackOrOpensMarket() {
        launch(url)
        val intentUri = "intent://scan/#Intent;scheme=zxing;package=com.example.scanner;"
        // S.browser_fallback_url is URL-decoded and loaded in the WebView, and the route still
        // reports the link as handled.
        assertTrue(route(intentUri + "S.browser_fallback_url=https%3A%2F%2Fscanner.example%2F;end"))
        assertEquals("https://scanner.example/", page.lastLoadedUrl)

        assertTrue(route(intentUri + "end"))
        // Without a fallback URL, the intent's package goes to the market as details?id=<package>.
        assertEquals("market://details?id=com.example.scanner", shadowOf(activity).nextStartedActivity.dataString)

        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        // When even the market link cannot be started, a no-handler toast is shown. The idle lets
        // the toast be posted.
        assertTrue(route(intentUri + "end"))
        idle(10)
        assertEquals(listOf("未找到可处理的应用"), toasts())

        assertTrue(route("intent://open/#Intent;scheme=https;component=com.dalsalio.ai_canva/.NativeWebViewActivity;end"))
        assertNull(shadowOf(activity).nextStartedActivity?.component)
    }

    @Test
    fun otherSchemesGoToSystemAndWebStaysInWebView() {
        launch(url)
        // Other non-web schemes go to the system. When nothing can take one, as with sms here, the
        // link is still reported handled.
        assertTrue(route("tel:10086"))
        assertEquals("tel:10086", shadowOf(activity).nextStartedActivity.dataString)
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true)
        assertTrue(route("sms:10086"))
        // http and https links return false, so WebView loads them itself, and they start nothing.
        assertFalse(route("https://game.example/level2"))
        assertFalse(route("http://game.example/level2"))
        assertNull(shadowOf(activity).nextStartedActivity)
    }

    @Test
    fun saveSlotIsWrittenEvery15sAndOnPause() {
        launch(url, NativeWebViewActivity.EXTRA_SAVE_ID to "slot1",
            NativeWebViewActivity.EXTRA_COOKIE_DATA to """{"game.example":[{"name":"sid","value":"42"}]}""")
        finishLoad()
        // Just short of one interval no save read has been sent; the last 100 ms reaches the
        // interval and sends one.
        idle(NativeWebViewActivity.HEARTBEAT_INTERVAL_MS - 100)
        assertTrue(scriptsWith(saveRead).isEmpty())
        idle(100)
        answer(saveRead, """{"level":"5"}""")
        // The answered localStorage JSON is stored unchanged under save_<id>, and a cookie record
        // holding sid goes under cookie_<id>.
        assertEquals("""{"level":"5"}""", prefs.getString("save_slot1", null))
        assertTrue(prefs.getString("cookie_slot1", null)!!.contains("\"sid\""))

        // Pausing sends another save read at once, and its answer overwrites the slot.
        controller.pause()
        answer(saveRead, """{"level":"6"}""")
        assertEquals("""{"level":"6"}""", prefs.getString("save_slot1", null))
    }

    @Test
    fun backGoesBackInHistory() {
        launch(url)
        // With history to go back to, back moves back in the WebView and shows no exit toast.
        page.setCanGoBack(true)
        activity.onBackPressed()
        assertEquals(1, page.goBackInvocations)
        assertTrue(toasts().isEmpty())
    }

    @Test
    fun secondBackWithin2sFinishesWithStateAndClearsSaves() {
        launch(url, NativeWebViewActivity.EXTRA_SAVE_ID to "slot1",
            NativeWebViewActivity.EXTRA_COOKIE_DATA to """{"game.example":[{"name":"sid","value":"42"}]}""")
        // The entries are seeded so the test can see the exit remove them.
        prefs.edit().putString("save_slot1", "{}").putString("cookie_slot1", "{}").commit()
        activity.onBackPressed()
        idle(10)
        assertEquals(listOf("再按一次退出游戏"), toasts())
        // The first back press with no history only shows a toast; no save read is sent yet.
        assertTrue(scriptsWith(saveRead).isEmpty())
        activity.onBackPressed()
        // The second press reads localStorage. Its answer becomes the result's KEY_LOCAL_STORAGE,
        // the cookies go along as KEY_COOKIE_DATA, and the slot's preference entries are removed.
        answer(saveRead, """{"level":"7"}""")
        assertTrue(activity.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(activity).resultCode)
        val result = shadowOf(activity).resultIntent
        assertEquals("""{"level":"7"}""", result.getStringExtra(NativeWebViewActivity.KEY_LOCAL_STORAGE))
        assertTrue(result.getStringExtra(NativeWebViewActivity.KEY_COOKIE_DATA)!!.contains("game.example"))
        assertFalse(prefs.contains("save_slot1"))
        assertFalse(prefs.contains("cookie_slot1"))
    }

    @Test
    fun loginReturnIntentLoadsInWebView() {
        launch(url)
        // A VIEW intent for another host is ignored and the game URL stays loaded, while one for
        // the login host is loaded in the WebView.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://other.example/cb")))
        assertEquals(gameUrl, page.lastLoadedUrl)
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse("https://ssl.ptlogin2.qq.com/jump?code=1")))
        assertEquals("https://ssl.ptlogin2.qq.com/jump?code=1", page.lastLoadedUrl)
    }
}

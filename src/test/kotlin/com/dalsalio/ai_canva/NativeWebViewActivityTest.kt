package com.dalsalio.ai_canva

import android.content.Intent
import android.os.Looper
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class NativeWebViewActivityTest {

    private fun launch(vararg extras: Pair<String, Any>): NativeWebViewActivity {
        val intent = Intent(RuntimeEnvironment.getApplication(), NativeWebViewActivity::class.java)
        extras.forEach { (key, value) ->
            when (value) {
                is String -> intent.putExtra(key, value)
                is Boolean -> intent.putExtra(key, value)
                is Int -> intent.putExtra(key, value)
            }
        }
        val activity = Robolectric.buildActivity(NativeWebViewActivity::class.java, intent).setup().get()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
        return activity
    }

    private fun NativeWebViewActivity.root() =
        findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewGroup

    private fun NativeWebViewActivity.webView() = root().getChildAt(0) as WebView

    @Test
    fun launchLoadsUrlAfterClearingWebDataWithBothBridges() {
        val activity = launch(NativeWebViewActivity.EXTRA_URL to "https://game.example/index.html")
        val web = shadowOf(activity.webView())
        assertEquals("https://game.example/index.html", web.lastLoadedUrl)
        assertTrue(web.wasClearCacheCalled())
        assertNotNull(web.getJavascriptInterface("FlutterBridge"))
        assertNotNull(web.getJavascriptInterface("NativeAiBridge"))
        assertTrue(activity.webView().settings.javaScriptEnabled)
    }

    @Test
    fun emptyUrlFinishesAtOnce() {
        assertTrue(launch().isFinishing)
    }

    @Test
    fun cookieDataIsSetForEachDomainBeforeLoad() {
        val cookies = """{"game.example":[{"name":"sid","value":"42","path":"/"}],
            "other.example":[{"name":"lang","value":"zh"}]}"""
        launch(NativeWebViewActivity.EXTRA_URL to "https://game.example/", NativeWebViewActivity.EXTRA_COOKIE_DATA to cookies)
        assertTrue(CookieManager.getInstance().getCookie("game.example").contains("sid=42"))
        assertTrue(CookieManager.getInstance().getCookie("other.example").contains("lang=zh"))
    }

    @Test
    fun malformedCookieDataIsLoggedAndPageStillLoads() {
        val activity = launch(NativeWebViewActivity.EXTRA_URL to "https://game.example/", NativeWebViewActivity.EXTRA_COOKIE_DATA to "{not json")
        assertEquals("https://game.example/", shadowOf(activity.webView()).lastLoadedUrl)
        assertTrue(ShadowLog.getLogsForTag("NativeWebView").any { it.msg.startsWith("Error injecting cookies") })
    }
}

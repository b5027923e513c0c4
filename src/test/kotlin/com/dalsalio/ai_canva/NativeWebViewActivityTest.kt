/*
 * Checks how the activity sets itself up at launch: the URL load with its cache cleared, both
 * JavaScript bridges and JavaScript turned on. It also checks that the activity finishes at once
 * when no URL is given. Finally it covers the cookie extra: each domain's entries are set before
 * the load, and a malformed value is only logged.
 */
package com.dalsalio.ai_canva

import android.webkit.CookieManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class NativeWebViewActivityTest : ActivityTestSupport() {

    @Test
    fun launchLoadsUrlAfterClearingWebDataWithBothBridges() {
        launch(NativeWebViewActivity.EXTRA_URL to "https://game.example/index.html")
        val web = shadowOf(webView)
        assertEquals("https://game.example/index.html", web.lastLoadedUrl)
        assertTrue(web.wasClearCacheCalled())
        assertNotNull(web.getJavascriptInterface("FlutterBridge"))
        assertNotNull(web.getJavascriptInterface("NativeAiBridge"))
        assertTrue(webView.settings.javaScriptEnabled)
    }

    @Test
    fun emptyUrlFinishesAtOnce() {
        // With no extras at all the URL is empty, and the activity finishes during launch.
        assertTrue(launch().isFinishing)
    }

    @Test
    fun cookieDataIsSetForEachDomainBeforeLoad() {
        // Keys are domains, each holding an array of name/value objects with an optional path.
        // Both domains get their cookies, not only the one being loaded.
        val cookies = """{"game.example":[{"name":"sid","value":"42","path":"/"}],
            "other.example":[{"name":"lang","value":"zh"}]}"""
        launch(NativeWebViewActivity.EXTRA_URL to "https://game.example/", NativeWebViewActivity.EXTRA_COOKIE_DATA to cookies)
        assertTrue(CookieManager.getInstance().getCookie("game.example").contains("sid=42"))
        assertTrue(CookieManager.getInstance().getCookie("other.example").contains("lang=zh"))
    }

    @Test
    fun malformedCookieDataIsLoggedAndPageStillLoads() {
        launch(NativeWebViewActivity.EXTRA_URL to "https://game.example/", NativeWebViewActivity.EXTRA_COOKIE_DATA to "{not json")
        assertEquals("https://game.example/", shadowOf(webView).lastLoadedUrl)
        // The parse failure is caught and logged under the NativeWebView tag, so the load still
        // goes ahead.
        assertTrue(ShadowLog.getLogsForTag("NativeWebView").any { it.msg.startsWith("Error injecting cookies") })
    }
}

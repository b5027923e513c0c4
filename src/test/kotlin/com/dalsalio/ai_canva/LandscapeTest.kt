/*
 * Checks how the activity picks landscape. A forced-landscape extra turns it at launch and skips
 * the page probe. Otherwise the page's needsLandscape answer decides after each finish, and a
 * configuration change to landscape or portrait hides or shows the top strip.
 */
package com.dalsalio.ai_canva

import android.content.pm.ActivityInfo
import android.view.View
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingShadowWebView::class])
class LandscapeTest : ActivityTestSupport() {

    private val url = NativeWebViewActivity.EXTRA_URL to "https://game.example/"

    @Test
    fun forceLandscapeTurnsActivityAndHidesTopStrip() {
        launch(url, NativeWebViewActivity.EXTRA_FORCE_LANDSCAPE to true)
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, topBar.visibility)
        finishLoad()
        // No needsLandscape probe is sent when landscape was forced.
        assertEquals(0, scriptsWith("needsLandscape").size)
    }

    @Test
    fun detectionAnswerTurnsActivityOnlyWhenPageNeedsLandscape() {
        launch(url)
        finishLoad()
        // docWidth and docHeight are sent along, but this test asserts only on the flag. A 400x800
        // page with false stays unspecified, and a later true answer still turns the activity.
        answer("needsLandscape", """{"needsLandscape":false,"docWidth":400,"docHeight":800}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.requestedOrientation)
        assertEquals(View.VISIBLE, topBar.visibility)
        answer("needsLandscape", """{"needsLandscape":true,"docWidth":1280,"docHeight":720}""")
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.requestedOrientation)
        assertEquals(View.GONE, topBar.visibility)
    }

    @Test
    fun configurationChangeRelaysViewOut() {
        launch(url)
        // +land changes the qualifiers and configurationChange delivers them, so the top strip
        // follows whichever orientation is current.
        RuntimeEnvironment.setQualifiers("+land")
        controller.configurationChange()
        assertEquals(View.GONE, topBar.visibility)
        RuntimeEnvironment.setQualifiers("+port")
        controller.configurationChange()
        assertEquals(View.VISIBLE, topBar.visibility)
    }
}

package tv.seldevo.nativeplayer

import android.view.View
import android.view.ViewGroup
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Multiview through the app, opened from the guide. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class MultiViewTest {
    private var app: AppDriver? = null

    // Closing the app releases its players and background work before the next test starts.
    @After
    fun close() {
        app?.controller?.pause()?.stop()?.destroy()
    }

    // The stream id each playing screen loaded.
    private fun streams(view: View): List<String> = when {
        view is PlayerView -> listOfNotNull(view.player?.takeIf { it.playWhenReady }?.currentMediaItem?.localConfiguration?.uri?.lastPathSegment?.substringBefore('.'))
        view is ViewGroup -> (0 until view.childCount).flatMap { streams(view.getChildAt(it)) }
        else -> emptyList()
    }

    @Test
    fun fillTwoScreensClearOneAndLeave() {
        val app = AppDriver(signedIn = true).also { app = it }.dismissUpdatePrompt()
        app.click("LIVE TV", 5.0).click("Multiview", 3.0)
        // Opened on the first channel; the second screen gets another one from the picker.
        app.click("Screen 2").click("News").click("World Report", 3.0)
        assertEquals(listOf("101", "102"), streams(app.activity.window.decorView).sorted())
        app.click("1  •  Metro News 24").click("Clear screen")
        assertTrue(app.shows("1 of 4 screens playing") && app.shows("2  •  World Report"))
        assertEquals(listOf("102"), streams(app.activity.window.decorView))
        app.click("Leave Multiview", 3.0)
        assertTrue(app.screenText(), app.shows("LIVE GROUPS") && app.shows("Multiview"))
    }
}

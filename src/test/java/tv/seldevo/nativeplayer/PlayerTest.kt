/*
 * Exercises the fullscreen player through the app under Robolectric. start() signs in and opens a
 * top-level screen; fullscreen() taps a channel twice, first to tune the preview and then to go
 * fullscreen. Assertions combine the view model's screen and playing item with the PlayerView's
 * media item and position, found by walking the view trees of the activity and of every shown
 * dialog. After each test, close() takes the activity controller down and drains the main looper.
 */
package tv.seldevo.nativeplayer

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.time.Duration
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry

/** The fullscreen player through MainActivity, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class PlayerTest {
    /**
     * Set only in start(); every test calls it first, directly or through fullscreen(), so close()
     * always finds it set.
     */
    private lateinit var app: AppDriver

    // Compose's main dispatcher outlives the test: its queued work must run before the next one.
    @After fun close() {
        // pause, stop, destroy: the lifecycle order the activity controller steps back through,
        // which releases the player before the next test.
        app.controller.pause().stop().destroy()
        // Advances the simulated main-looper clock by one second and runs whatever falls due in
        // it, so queued Compose work does not leak into the next test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }
    private val vm get() = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]

    /**
     * Dialog windows are included, so a PlayerView inside a shown dialog is found as well.
     */
    private fun views(): List<View> = listOf(app.activity.window.decorView) + ShadowDialog.getShownDialogs().map { it.window!!.decorView }
    /**
     * Depth-first with the parent before its children, so first() in player() takes the outermost
     * PlayerView in tree order.
     */
    private fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()

    private fun until(text: String, seconds: Double = 30.0) = app.waitFor(text, seconds)
    private fun press(key: String, hold: Boolean = false, seconds: Double = 1.0) = app.key(key, hold, seconds)
    private fun tap(text: String) = app.click(text)
    /**
     * The !! throws if the found PlayerView has no player attached.
     */
    private fun player(): Player = views().flatMap(::all).filterIsInstance<PlayerView>().first().player!!
    /**
     * The file name of the loaded stream, such as "101.ts", which tells the .ts and .m3u8
     * candidates apart.
     */
    private fun source() = player().currentMediaItem?.localConfiguration?.uri?.lastPathSegment

    private fun start(screen: String) {
        app = AppDriver(signedIn = true).dismissUpdatePrompt()
        tap(screen)
    }

    /**
     * Leaves the test on the player screen or fails right away, before any fullscreen key is
     * tried.
     */
    private fun fullscreen(channel: String) {
        start("LIVE TV")
        until("Metro News 24")
        tap(channel) // tunes the preview
        tap(channel) // the tuned channel goes fullscreen
        assertEquals(AppScreen.PLAYER, vm.currentScreen)
    }

    @Test
    fun liveChannelPlaysChangesChannelAndReturnsToTheGuide() {
        fullscreen("Metro News 24")
        until("D-PAD TO MOVE")
        assertTrue(app.shows("Midday Report"))
        assertEquals("101.ts", source())
        press("BACK") // hides the controls first
        assertEquals(AppScreen.PLAYER, vm.currentScreen)
        // From the first channel, UP goes past the start of the list to the last one.
        press("DPAD_UP") // wraps to the last channel
        assertEquals("NFL 01: Kansas City Chiefs vs Buffalo Bills", vm.playingItem?.name)
        press("CHANNEL_DOWN")
        assertEquals("Metro News 24", vm.playingItem?.name)
        // A held DOWN still changes the channel once: from Metro News 24 to World Report, whose
        // stream the player loads.
        press("DPAD_DOWN", hold = true)
        assertEquals("World Report", vm.playingItem?.name)
        assertEquals("102.ts", source())
        press("DPAD_RIGHT") // previous channel
        assertEquals("Metro News 24", vm.playingItem?.name)
        press("BACK")
        assertEquals(AppScreen.LIVE, vm.currentScreen)
        // Checks that the player's channel keys stop working once the guide is back.
        press("CHANNEL_UP") // the closed player no longer changes the channel
        assertEquals("Metro News 24", vm.playingItem?.name)
    }

    @Test
    fun panelsOpenAndTune() {
        fullscreen("Metro News 24")
        tap("HISTORY")
        until("WATCH HISTORY")
        tap("Metro News 24")
        assertTrue(app.shows("D-PAD TO MOVE")) // back on the controls
        press("BACK")
        press("DPAD_LEFT")
        until("GROUPS")
        tap("Entertainment")
        until("CHANNELS")
        tap("Prime Drama")
        assertEquals("Prime Drama", vm.playingItem?.name)
        press("BACK")
        assertFalse(app.shows("CHANNELS"))
        // A long OK opens the recent-channels overlay, from which Metro News 24 is tuned again.
        press("DPAD_CENTER", hold = true)
        until("LONG OK • CONTROLS")
        tap("Metro News 24") // a recent channel
        assertEquals("Metro News 24", vm.playingItem?.name)
    }

    @Test
    fun failingCandidateMovesOnThenShowsTheError() {
        start("LIVE TV")
        until("Metro News 24")
        // With HLS preferred the .m3u8 candidate is tried first; channel 999 fails on it, so after
        // six seconds the player has moved on to the .ts candidate.
        vm.updateSettings(vm.settings.copy(preferHlsLive = true))
        vm.play(MediaEntry("999", ContentType.LIVE, "Gone Channel"))
        app.settle(6.0)
        assertEquals("999.ts", source()) // the m3u8 failed first
        // The long wait leaves room for the .ts candidate to fail as well before the error text
        // appears.
        until("Stream unavailable", 80.0)
    }

    @Test
    fun movieResumesSeeksAndRecordsProgress() {
        start("MOVIES")
        until("The Last Signal")
        val movie = vm.catalogForDisplay(ContentType.MOVIE).first { it.name == "The Last Signal" }
        // 1 500 ms of 2 046 ms, not ended, so the detail screen offers RESUME.
        vm.recordPlaybackProgress(movie, 1_500, 2_046, false)
        tap("The Last Signal")
        tap("RESUME")
        assertTrue(player().currentPosition >= 1_500)
        press("DPAD_CENTER")
        // The short 0.2 wait makes the check follow the press while the seek label is still
        // visible.
        press("DPAD_RIGHT", seconds = 0.2)
        assertTrue(app.shows("+10s"))
        app.settle(1.0)
        press("DPAD_LEFT", seconds = 0.2)
        assertTrue(app.shows("-10s"))
        // The clip lasts about 2 s, so a 10 s seek back lands below 1 500 ms, since the forward
        // seek could not pass the clip's end.
        assertTrue(player().currentPosition < 1_500)
        press("BACK")
        assertEquals(AppScreen.MOVIE_DETAIL, vm.currentScreen)
        // Leaving the player stores the new, earlier position over the 1 500 ms recorded before.
        assertTrue(vm.playbackPosition(movie) < 1_500)
    }

    @Test
    fun diagnosticsListTheStreamRequests() {
        start("SETTINGS")
        tap("System")
        tap("OPEN")
        // A fresh capture is started, so only the requests made by the following playback are
        // counted.
        tap("START NEW CAPTURE")
        tap("CLOSE")
        press("BACK")
        tap("LIVE TV")
        until("Metro News 24")
        tap("Metro News 24")
        tap("Metro News 24")
        app.settle(3.0)
        // The first BACK hides the controls, the second returns to the guide and the third leaves
        // it, so SETTINGS can be tapped again.
        press("BACK")
        press("BACK")
        press("BACK")
        tap("SETTINGS")
        tap("System")
        tap("OPEN")
        until("[Metro News 24] TS/OTHER")
        assertTrue(app.shows("requests=2 unclosed=0"))
    }
}

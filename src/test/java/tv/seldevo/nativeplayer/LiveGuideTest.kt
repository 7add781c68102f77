/*
 * Drives the Live TV guide of the running app under a TV-sized Robolectric configuration, reading
 * what it shows as plain text and checking the SeldeVoViewModel behind it. guide() signs in,
 * dismisses the update prompt, opens LIVE TV, waits until the first channel row is shown and can
 * tap a category. rows() turns the screen text back into the ordered channel list. options() opens
 * the channel options on the focused row and taps a choice. Remote-key handlers in the global
 * router are cleared before each test, and AppDriver.closeAll runs after each one.
 */
package tv.seldevo.nativeplayer

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Live TV guide through MainActivity, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LiveGuideTest {
    @After
    fun closeApps() = AppDriver.closeAll()

    /**
     * Every key press in these tests passes 1.1 as the driver's seconds argument; hold = true
     * sends a long press, which is what opens the channel options.
     */
    private fun AppDriver.press(key: String, hold: Boolean = false) = key(key, hold, 1.1)

    /**
     * Gives each click 1.6 instead of the one-argument default, so the guide can react before the
     * next step reads the screen.
     */
    private fun AppDriver.tap(text: String) = click(text, 1.6)

    // A player left open by an earlier test keeps its remote-key handlers in the global router.
    @Before fun noPlayerKeys() = TvRemoteKeyRouter.run { fullscreenChannelUpHandler = null; fullscreenChannelDownHandler = null; hiddenFullscreenRightHandler = null }

    /**
     * Waiting for "[1 | Metro News 24]", the first row in the format rows() parses, makes sure the
     * channel list has loaded before any category is tapped; a null category taps nothing.
     */
    private fun guide(category: String? = null): AppDriver {
        val app = AppDriver(signedIn = true).dismissUpdatePrompt()
        app.tap("LIVE TV").until("Sports Events").until("[1 | Metro News 24]")
        if (category != null) app.tap(category)
        return app
    }

    /**
     * ViewModelProvider keyed on the activity returns the activity-scoped instance, so the tests
     * can assert on the state the screens show.
     */
    private fun vm(app: AppDriver) = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]

    /** The guide's channel rows, in the order shown. */
    private fun rows(app: AppDriver) = app.screenText().lines().mapNotNull { Regex("""\[\d+ \| (.+)]""").find(it)?.groupValues?.get(1) }

    /**
     * Acts on whichever row holds focus, which is why the Kids test presses RIGHT before calling
     * it.
     */
    private fun options(app: AppDriver, choice: String) {
        app.press("DPAD_CENTER", hold = true).until("CHANNEL OPTIONS").tap(choice)
    }

    @Test
    fun listsCategoriesAndChannelsWithTheirProgrammesNow() {
        // The News category lists three rows, while the other category names stay visible beside
        // them.
        val app = guide("News")
        assertTrue(listOf("All channels", "Entertainment", "Kids", "Sports Events").all(app::shows))
        assertEquals(listOf("Metro News 24", "World Report", "Business Today"), rows(app))
        // Epoch seconds, matching startEpoch and endEpoch; the until range is half-open, so a
        // programme ending exactly now is not taken, and first throws if nothing on channel 103
        // airs now.
        val now = System.currentTimeMillis() / 1000
        val onNow = vm(app).epgByChannel["103"].orEmpty().first { now in it.startEpoch until it.endEpoch }
        assertTrue(app.screenText(), app.shows(onNow.title))
    }

    @Test
    fun movingFocusPreviewsTheChannel() {
        val app = guide()
        // Two DOWN presses from the first row land on the third; in the screen text the "> "
        // prefix marks the focused row and the bare name line is its preview.
        app.press("DPAD_DOWN").press("DPAD_DOWN").settle(1.0)
        val screen = app.screenText()
        assertTrue(screen, "> [3 | Business Today]" in screen && "\n  Business Today\n" in screen)
    }

    @Test
    fun okTunesOnTheGuideThenGoesFullscreen() {
        val app = guide()
        // The first OK only tunes the channel in the guide, which stays on screen; the second OK
        // on the tuned row goes fullscreen.
        app.press("DPAD_CENTER").until("● TUNED")
        assertTrue(app.shows("LIVE GROUPS"))
        app.press("DPAD_CENTER").settle(1.0)
        assertEquals(AppScreen.PLAYER, vm(app).currentScreen)
        assertFalse(app.shows("LIVE GROUPS"))
    }

    @Test
    fun favouriteOnListsItInTheFavouritesGuideAndOffEmptiesIt() {
        val app = guide("News")
        options(app, "Add to favorites")
        app.tap("Favorites").until("Favorite channels")
        assertEquals(listOf("Metro News 24"), rows(app))
        options(app, "Remove from favorites")
        app.until("No favorite channels yet")
    }

    @Test
    fun sortingACategoryReordersIt() {
        val app = guide("News")
        // The expected order differs from News's listing order, so the assertion shows that the
        // sort took effect.
        options(app, "Sort: Provider")
        assertEquals(listOf("Business Today", "Metro News 24", "World Report"), rows(app))
    }

    @Test
    fun aHandMadeOrderStaysAfterARestart() {
        val app = guide("News")
        options(app, "Reorder channels")
        // One DOWN in reorder mode moves the first row below the second, so Metro News 24 and
        // World Report swap places.
        app.until("REORDER CHANNELS").press("DPAD_DOWN")
        app.tap("SAVE ORDER")
        assertEquals(listOf("World Report", "Metro News 24", "Business Today"), rows(app))
        app.close()
        // A fresh app opened with guide("News") must read the saved order back, not rebuild the
        // provider's order.
        assertEquals(listOf("World Report", "Metro News 24", "Business Today"), rows(guide("News")))
    }

    @Test
    fun hiddenChannelsLeaveTheGuideAndAnEmptyCategorySaysSo() {
        val app = guide("Kids")
        val kids = rows(app)
        // The tapped category's rows take the place of the focused one; RIGHT goes over to them.
        app.press("DPAD_RIGHT")
        // Each hide acts on the focused row; two hides empty Kids, which the next wait confirms.
        repeat(2) { options(app, "Hide channel") }
        app.until("No channels in this category.")
        // Settings lists them for unhiding.
        assertEquals(kids.toSet(), vm(app).hiddenLiveChannels().map { it.name }.toSet())
    }
}

package tv.seldevo.nativeplayer

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.lifecycle.ViewModelProvider
import androidx.media3.ui.PlayerView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Movies and series through the app, against the stand-in provider (its clips last 2 s). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class LibraryTest {
    @After
    fun closeApps() = AppDriver.closeAll()

    private fun vm(app: AppDriver) = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]

    private fun start() = AppDriver(signedIn = true).dismissUpdatePrompt()

    // The catalogue's posters, in grid order.
    private fun AppDriver.posters() = nodes().filter { SemanticsActions.OnClick in it.config }.map(::texts)
        .filter { it.size == 2 && it[0] == it[1] }.map { it[0] }

    private fun AppDriver.row(text: String) = texts(find(text))

    private fun AppDriver.position(): Long {
        fun all(view: View): List<View> = listOf(view) + if (view is ViewGroup) (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else emptyList()
        return all(activity.window.decorView).filterIsInstance<PlayerView>().first().player!!.currentPosition
    }

    // Pauses the clip as soon as it plays (it lasts 2 s, and a clip that ran out counts as watched)
    // and leaves the player, which saves where it stopped.
    private fun AppDriver.watchABitAndLeave() = waitFor("Playing").key("DPAD_CENTER").waitFor("Paused").key("BACK", seconds = 2.0)

    @Test
    fun moviesByCategorySortedAndFilteredByATypedWord() {
        val app = start().click("MOVIES").waitFor("City of Bees")
        app.click("Comedy").waitFor("2 titles")
        assertEquals(listOf("Weekend at Grandma's", "The Wrong Wedding"), app.posters())
        app.click("Recently Added").click("Highest Rated")
        assertEquals(listOf("The Wrong Wedding", "Weekend at Grandma's"), app.posters())
        app.click("All").waitFor("6 titles")
        assertEquals(listOf("Deep Blue Atlas", "City of Bees", "The Last Signal", "Iron Harbor", "The Wrong Wedding", "Weekend at Grandma's"), app.posters())
        app.click("Search Movies").type("Search all Movies", " bee ").waitFor("1 titles")
        assertEquals(listOf("City of Bees"), app.posters())
    }

    @Test
    fun movieDetailPlaysThenResumesFromContinueWatchingUntilRemoved() {
        var app = start().click("MOVIES").waitFor("City of Bees").click("City of Bees").waitFor("Cast  Narrated by Rita Gomez")
        assertTrue(app.shows("2024   •   01:05:00   •   Documentary, Nature   •   ★ 7.6") && app.shows("One year inside an urban beehive."))
        app.click("PLAY", 0.3)
        assertEquals(AppScreen.PLAYER, vm(app).currentScreen)
        assertEquals("City of Bees", vm(app).playingItem?.name)
        app.watchABitAndLeave().waitFor("RESUME")

        // Later, Home lists the movie; its card plays on from where it stopped.
        app.close()
        app = start().waitFor("Continue Watching")
        assertTrue(app.shows("% watched"))
        val saved = vm(app).continueWatching().single().positionMs
        app.click("City of Bees", 0.3)
        assertEquals("City of Bees", vm(app).playingItem?.name)
        assertTrue(app.position() >= saved)
        // OK held on the focused card until its remove mode shows.
        app.key("BACK").waitFor("HOLD OK").key("DPAD_CENTER", hold = true).waitFor("REMOVE MODE")
        app.key("DPAD_CENTER").click("REMOVE", 2.0)
        assertFalse(app.shows("Continue Watching"))
    }

    @Test
    fun seriesEpisodePlaysTheNextStartsAtItsEndAndProgressShows() {
        val app = start().click("SERIES").waitFor("Harbor Lights").click("Harbor Lights").waitFor("PLAY S1 E1")
        app.click("Season 2").waitFor("New Pier").click("New Pier", 0.3)
        assertEquals("Harbor Lights - S02E01 - New Pier", vm(app).playingItem?.name)
        // The 2 s clip runs out and the player reports its end.
        app.waitFor("The Vote", 10.0)
        assertEquals(AppScreen.PLAYER, vm(app).currentScreen)
        assertEquals("Harbor Lights - S02E02 - The Vote", vm(app).playingItem?.name)
        app.watchABitAndLeave()
        // Back on the series, which shows its first season again.
        app.click("Season 2").waitFor("S02E02 - The Vote")
        assertTrue(app.row("S02E01 - New Pier").toString(), "✓ WATCHED" in app.row("S02E01 - New Pier"))
        assertTrue(app.row("S02E02 - The Vote").toString(), app.row("S02E02 - The Vote").any { it.startsWith("RESUME") })
    }

    @Test
    fun catalogueRefreshShowsItsStatus() {
        start().click("MOVIES").waitFor("City of Bees").click("Refresh").waitFor("Playlist update finished • Movies: 6 • Series: 2")
    }
}

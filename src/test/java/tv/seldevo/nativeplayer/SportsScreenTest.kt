package tv.seldevo.nativeplayer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** Issue 10: the Game Center through the app, against the stand-in schedules and provider. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SportsScreenTest {
    @After
    fun closeApps() = AppDriver.closeAll()

    // Drawing lays the lazy game list out, as a frame on a device would.
    private fun AppDriver.drawn() = apply { picture(File("target/screens/sports.png")) }

    private fun gameCenter(): AppDriver {
        val app = AppDriver(signedIn = true).waitFor("SPORTS", 40.0)
        app.settle(3.0)
        if (app.shows("later")) app.click("later")
        app.click("SPORTS", 5.0)
        repeat(30) { if (!app.drawn().shows("FEATURED")) app.settle(1.0) }
        return app
    }

    private fun vm(app: AppDriver) = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]

    @Test
    fun todaysGamesWithScoresMatchedToChannels() {
        val app = gameCenter()
        val text = app.screenText()
        // The live MLB game is known only from the MLB schedule; its score and both channels show.
        assertTrue(text, text.contains("New York Yankees | 3 | Boston Red Sox | 2"))
        assertTrue(text, text.contains("Feeds (2)"))
        assertTrue(text, text.contains("[NBA | 1 live  •  4 games]"))
    }

    @Test
    fun leagueShowsOnlyItsGames() {
        val app = gameCenter().click("NHL", 3.0).drawn()
        val text = app.screenText()
        assertTrue(text, text.contains("FEATURED  •  NHL | ● "))
        assertTrue(text, text.contains("Toronto Maple Leafs"))
        assertFalse(text, text.contains("Yankees") || text.contains("Celtics"))
    }

    @Test
    fun chosenFeedPlaysFullscreen() {
        val app = gameCenter().click("NBA", 3.0).drawn()
        app.click("FEATURED").waitFor("CHOOSE A FEED")
        assertTrue(app.shows("NBA 01: Boston Celtics vs Los Angeles Lakers") && app.shows("NBA TV"))
        app.click("ESPN", 3.0)
        assertEquals(AppScreen.PLAYER, vm(app).currentScreen)
        assertEquals("ESPN", vm(app).playingItem?.name)
    }

    @Test
    fun gameWithoutFeedSaysSo() {
        val app = gameCenter().click("College Football", 3.0).drawn()
        assertTrue(app.shows("No feed found for this game on your channels yet."))
        app.click("FEATURED")
        assertTrue(app.shows("No channel is carrying this game yet."))
        assertEquals(AppScreen.SPORTS, vm(app).currentScreen)
    }
}

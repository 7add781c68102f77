/*
 * Opens the Game Center from home and checks its game list, league filter and feed choice against
 * the served schedules and channels, reading screen text and the activity's SeldeVoViewModel. Each
 * test starts in gameCenter(), then clicks league chips or the featured game.
 */
package tv.seldevo.nativeplayer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The Game Center through the app, against the stand-in schedules and provider. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SportsScreenTest {
    @After
    fun closeApps() = AppDriver.closeAll()

    private fun gameCenter(): AppDriver {
        val app = AppDriver(signedIn = true).dismissUpdatePrompt()
        // Opening SPORTS waits 5.0, then up to 30 more for the FEATURED header, which shows once
        // the games have loaded.
        return app.click("SPORTS", 5.0).waitFor("FEATURED", 30.0)
    }

    private fun vm(app: AppDriver) = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]

    @Test
    fun todaysGamesWithScoresMatchedToChannels() {
        val app = gameCenter()
        val text = app.screenText()
        // The live MLB game is known only from the MLB schedule; its score and both channels show.
        assertTrue(text, text.contains("New York Yankees | 3 | Boston Red Sox | 2"))
        // Two channels are matched to the live MLB game.
        assertTrue(text, text.contains("Feeds (2)"))
        // The NBA chip counts one live game among four.
        assertTrue(text, text.contains("[NBA | 1 live  •  4 games]"))
    }

    @Test
    fun leagueShowsOnlyItsGames() {
        val app = gameCenter().click("NHL", 3.0)
        val text = app.screenText()
        // The featured header now names the league, with its live dot.
        assertTrue(text, text.contains("FEATURED  •  NHL | ● "))
        assertTrue(text, text.contains("Toronto Maple Leafs"))
        // Games from other leagues are filtered out.
        assertFalse(text, text.contains("Yankees") || text.contains("Celtics"))
    }

    @Test
    fun chosenFeedPlaysFullscreen() {
        val app = gameCenter().click("NBA", 3.0)
        // Clicking the featured game opens the feed chooser, which lists the channels matched to
        // it.
        app.click("FEATURED").waitFor("CHOOSE A FEED")
        assertTrue(app.shows("NBA 01: Boston Celtics vs Los Angeles Lakers") && app.shows("NBA TV"))
        // Choosing a feed plays that channel in the player.
        app.click("ESPN", 3.0)
        assertEquals(AppScreen.PLAYER, vm(app).currentScreen)
        assertEquals("ESPN", vm(app).playingItem?.name)
    }

    @Test
    fun gameWithoutFeedSaysSo() {
        val app = gameCenter().click("College Football", 3.0)
        // Without a matched channel, the list says no feed was found.
        assertTrue(app.shows("No feed found for this game on your channels yet."))
        app.click("FEATURED")
        // The featured game offers nothing to play, and the screen stays on SPORTS.
        assertTrue(app.shows("No channel is carrying this game yet."))
        assertEquals(AppScreen.SPORTS, vm(app).currentScreen)
    }
}

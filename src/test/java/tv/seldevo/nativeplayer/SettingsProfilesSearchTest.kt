/*
 * Drives the signed-in TV app through its screens with AppDriver under Robolectric, and checks
 * what the screen text and the activity's SeldeVoViewModel show after settings, profile, search
 * and favourites changes. Each test starts from home(), then chains clicks, key presses and waits
 * on one AppDriver. The private helpers add guide navigation, Settings sections, per-row buttons
 * and list scrolling. Expected strings follow screenText's format, as in "[1 | Metro News 24]" for
 * a guide row and a leading "> " on the focused row.
 */
package tv.seldevo.nativeplayer

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.lifecycle.ViewModelProvider
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Settings, profiles, search and favourites through the app, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class SettingsProfilesSearchTest {
    /**
     * Closes every AppDriver the test opened, so no app from one test stays open into the next.
     */
    @After
    fun closeApps() = AppDriver.closeAll()

    /**
     * Signs in and clears the update offer, which otherwise shows over home after sign-in (see
     * UpdateAndReportTest).
     */
    private fun home() = AppDriver(signedIn = true).dismissUpdatePrompt()

    /**
     * ViewModelProvider returns the instance the activity already holds, so tests read the same
     * state the screens use.
     */
    private fun vm(app: AppDriver) = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]

    /**
     * The row text ending in "Metro News 24]" matches the guide row both with and without its
     * channel number.
     */
    private fun AppDriver.guide() = click("LIVE TV").until("Metro News 24]")

    /**
     * Opens Settings from home, then the named section. Callers press BACK first when they are not
     * on home.
     */
    private fun AppDriver.settings(section: String) = click("Player + guide + profiles").click(section)

    /** Presses [button] in the row (Settings row, profile card) showing [row]. */
    private fun AppDriver.inRow(row: String, button: String) = apply {
        // One snapshot of the semantics nodes in screen order; the search below depends on that
        // order.
        val all = nodes()
        // Starts at the first node containing [row] and presses the first later node whose only
        // text is [button]. If no node contains [row], indexOfFirst gives -1 and drop throws; if
        // no such button follows, first throws.
        all.drop(all.indexOfFirst { row in texts(it) }).first { texts(it) == listOf(button) }.config[SemanticsActions.OnClick].action!!()
        // settle takes seconds, as StartApp's wait step shows.
        settle(1.0)
    }

    /** Scrolls the Settings list to the row keyed [key], as a swipe would. */
    private fun AppDriver.scrollTo(key: String) = apply {
        // Lazy lists expose IndexForKey; first throws when no such list is on screen.
        val list = nodes().first { SemanticsProperties.IndexForKey in it.config }
        // Maps [key] to its item index with the list's own function and scrolls there, so rows
        // below the fold are composed before inRow searches for them.
        list.config[SemanticsActions.ScrollToIndex].action!!(list.config[SemanticsProperties.IndexForKey](key))
        settle(0.5)
    }

    @Test
    fun guideOptionTurnedOffChangesTheGuide() {
        val app = home()
        // Channel numbers show by default, as the first text of the guide row.
        assertTrue(app.guide().screenText().contains("[1 | Metro News 24]"))
        // One click toggles the option, and the row's last text reports the new state.
        app.key("BACK").settings("TV Guide").click("Show channel numbers")
        assertTrue(app.screenText().contains("[Show channel numbers | Display provider channel numbers in the channel column. | Off]"))
        val text = app.key("BACK").guide().screenText()
        // The screen text is passed as the message, so a failure prints the whole screen.
        assertTrue(text, text.contains("[Metro News 24]") && !text.contains("1 | Metro News 24"))
    }

    @Test
    fun epgOffsetShiftsTheGuideTimes() {
        val app = home()
        // One click steps the offset to +1 h, both on screen and in the settings the view model
        // holds.
        app.settings("EPG").click("EPG time offset")
        assertTrue(app.screenText().contains("[EPG time offset | Press OK to shift guide time when provider EPG is out of sync. | +1 h]"))
        assertEquals(1, vm(app).settings.epgTimeOffsetHours)
        app.key("BACK").guide()
        // The preview shows the programme that, an hour later, airs now on the first channel, at its shifted times.
        val now = System.currentTimeMillis() / 1000
        // Finds, in channel 101's unshifted EPG, the programme that ran one hour ago. The range is
        // half-open, start until end. At 20:30 it picks, say, 19:00–20:00, which the +1 h offset
        // shows as 20:00–21:00, covering now.
        val shifted = vm(app).epgByChannel["101"].orEmpty().first { now - 3600 in it.startEpoch until it.endEpoch }
        // Same pattern as the preview, such as "8:00 PM", in the default locale.
        fun clock(epoch: Long) = SimpleDateFormat("h:mm a", Locale.getDefault()).format(Date(epoch * 1000))
        // The preview block has the channel, title and shifted range, each on its own indented
        // line.
        app.until("Metro News 24\n  ${shifted.title}\n  ${clock(shifted.startEpoch + 3600)} – ${clock(shifted.endEpoch + 3600)}\n")
    }

    @Test
    fun movieCategoryHiddenAndMovedInSettingsShapesTheCatalogue() {
        // Scrolls to the row keyed MOVIE:12 first, so the movie category rows are composed before
        // inRow searches them.
        val app = home().settings("Channels & Categories").scrollTo("MOVIE:12")
        // Hides Action and moves Documentary up one place, ahead of Comedy as asserted below.
        app.inRow("Action", "HIDE").inRow("Documentary", "▲")
        val text = app.key("BACK").click("MOVIES").waitFor("MOVIES GROUPS").screenText()
        assertTrue(text, text.contains("[All]\n  [Documentary]\n  [Comedy]\n"))
        // Iron Harbor leaves the catalogue together with its hidden category.
        assertFalse(text, text.contains("Action") || text.contains("Iron Harbor"))
    }

    @Test
    fun hiddenChannelUnhiddenInSettingsIsBackInTheGuide() {
        // Waits until Metro News 24 holds the focus, so the long press acts on it.
        val app = home().guide().until("> [1 | Metro News 24]")
        // A long press on OK opens that channel's options.
        app.key("DPAD_CENTER", hold = true).waitFor("CHANNEL OPTIONS").click("Hide channel")
        assertFalse(app.until("2 | World Report]").screenText().contains("Metro News 24]"))
        // Hidden-channel rows are keyed hidden:<channel id>, and 101 is Metro News 24's id, as the
        // EPG test reads it.
        app.key("BACK").settings("Channels & Categories").scrollTo("hidden:101").inRow("Metro News 24", "UNHIDE")
        // With its only channel unhidden, the section shows its empty text.
        assertTrue(app.shows("No hidden channels."))
        // Back in the guide on the channel that had the focus, with Metro News 24 above it again.
        app.key("BACK").click("LIVE TV").until("> [2 | World Report]").key("DPAD_UP").until("> [1 | Metro News 24]")
    }

    @Test
    fun secondProfileHasItsOwnFavouritesAndIsRenamedAndDeleted() {
        val app = home()
        // Main keeps a movie on its list.
        app.click("MOVIES").waitFor("Iron Harbor").click("Iron Harbor").waitFor("ADD TO MY LIST").click("ADD TO MY LIST").until("[MY LIST]")
        // Two BACKs leave the detail and the movie list. The profile button on home then opens the
        // member picker.
        app.key("BACK").key("BACK").click("MAIN  •  PROFILE").waitFor("Who's watching?")
        // Picking the new Kids card makes it active, and the header label changes to its name.
        app.click("ADD MEMBER").type("Enter member name", "Kids").click("SAVE").click("Kids").until("KIDS  •  SWITCH")
        app.click("FAVORITES").waitFor("MY TV")
        // Kids has its own empty favourites, without Main's movie.
        assertTrue(app.shows("Channels, movies and series added to My List will appear here.") && !app.shows("Iron Harbor"))
        app.key("BACK").click("KIDS  •  SWITCH").waitFor("Who's watching?")
        // A third member fills the household: no card offers a fourth.
        app.click("ADD MEMBER").type("Enter member name", "Guest").click("SAVE")
        assertTrue(app.shows("Guest") && !app.shows("ADD MEMBER"))
        // type finds the field by its current text, here "Kids", and replaces that text.
        app.inRow("Kids", "MANAGE MEMBER").type("Kids", "Kids Club").click("SAVE")
        assertTrue(app.shows("Kids Club"))
        // Deleting takes a second confirmation.
        app.inRow("Kids Club", "MANAGE MEMBER").click("DELETE").click("CONFIRM DELETE")
        assertFalse(app.shows("Kids Club"))
        // Back to two members, ADD MEMBER returns.
        assertTrue(app.shows("ADD MEMBER"))
        // Kids was still active when deleted, so the active profile falls back to Main.
        assertEquals("Main", vm(app).activeProfile.name)
    }

    @Test
    fun searchFindsAndOpensAMovieASeriesAndAChannel() {
        val app = home()
        // The remote's first press focuses the top row; DOWN reaches the tiles, RIGHT moves over them.
        app.key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_DOWN").key("DPAD_RIGHT").until("> [SPORTS")
        // LEFT from the first tile opens the side rail, where DOWN reaches Search and OK opens it.
        app.key("DPAD_LEFT").key("DPAD_LEFT").until("> [Home]")
        // Six DOWN presses, 0.3 s apart, move from Home down the rail to Search.
        repeat(6) { app.key("DPAD_DOWN", seconds = 0.3) }
        // A query with no matches shows the empty-results text first.
        app.key("DPAD_CENTER").waitFor("Find something").type("Search", "zzz").waitFor("No matches yet")
        // The field is found by its current text "zzz" and replaced, so the query becomes "ar",
        // matching a movie, a series and channels.
        app.type("zzz", "ar").until("Iron Harbor")
        assertTrue(listOf("Harbor Lights", "Cartoon Town", "Junior Learning").all(app::shows))
        app.click("Iron Harbor").waitFor("ADD TO MY LIST")
        // A movie result opens the movie detail screen.
        assertEquals(AppScreen.MOVIE_DETAIL, vm(app).currentScreen)
        // A series result opens its detail, where the first-episode button shows.
        app.key("BACK").until("Harbor Lights").click("Harbor Lights").waitFor("PLAY S1 E1")
        // A channel result starts playback straight away. The longer 3.0 wait covers the player
        // start.
        app.key("BACK").until("Cartoon Town").click("Cartoon Town", 3.0)
        assertEquals(AppScreen.PLAYER, vm(app).currentScreen)
        assertEquals("Cartoon Town", vm(app).playingItem?.name)
    }

    @Test
    fun favouritesListWhatWasMarkedAndOpenIt() {
        val app = home()
        app.click("SERIES").waitFor("Office Hours").click("Office Hours").waitFor("ADD TO MY LIST").click("ADD TO MY LIST")
        // Two BACKs return home. FAVORITES lists the marked series, and opening it leads to its
        // detail.
        app.key("BACK").key("BACK").click("FAVORITES").waitFor("MY TV").until("Office Hours").click("Office Hours").waitFor("PLAY S1 E1")
        assertEquals(AppScreen.SERIES_DETAIL, vm(app).currentScreen)
    }

    @Test
    fun startOnLiveTvReopensOnTheLastWatchedChannel() {
        // Toggles the General option that decides the start screen.
        val app = home().settings("General").click("Start on Live TV")
        // Tuning the channel from the guide makes it the last watched one.
        app.key("BACK").guide().click("Metro News 24").until("● TUNED")
        // restart closes and reopens the app, keeping saved data, and the update prompt is cleared
        // again.
        app.restart().dismissUpdatePrompt()
        assertEquals(AppScreen.PLAYER, vm(app).currentScreen)
        assertEquals("Metro News 24", vm(app).playingItem?.name)
        // BACK from the player lands on the guide, with the channel still marked as tuned.
        app.key("BACK").until("● TUNED")
    }

    @Test
    fun logoutReturnsToTheLogin() {
        val app = home().settings("Account & About")
        // Logging out returns to the welcome screen; find fails the test when its open button is
        // absent.
        app.click("LOG OUT").waitFor("Welcome to SeldeVo").find("OPEN SELDEVO")
    }
}

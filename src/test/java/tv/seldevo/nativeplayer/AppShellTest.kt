/*
 * Runs MainActivity through AppDriver on a 960×540 landscape TV screen, with a fresh driver opened
 * before each test and closed after it. Most tests reach home through home(), which logs in, waits
 * up to 60 s for the lineup and dismisses the update prompt. The others check the login screen,
 * the provider's error, reconnecting after a restart, and a theme change made through the view
 * model.
 */
package tv.seldevo.nativeplayer

import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import org.junit.After
import org.junit.Before
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import tv.seldevo.nativeplayer.ui.UpdateSettingsFromSettingsScreen
import tv.seldevo.nativeplayer.ui.theme.LuxGold

/** The app shell through MainActivity and SeldeVoApp, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppShellTest {
    private val homeText = "Your lineup"
    private lateinit var app: AppDriver

    @Before fun open() { app = AppDriver() }

    @After fun close() = app.close()

    /**
     * The click settles only 0.05 s, so the startup screen that follows can still be caught by
     * waitFor below.
     */
    private fun logIn(password: String) = app.type("Username", "demo").type("Password", password).click("OPEN SELDEVO", 0.05)

    /** Runs the app until [text] shows; tells whether [passing] showed on the way. */
    private fun waitFor(text: String, passing: String): Boolean {
        var saw = false
        // 1200 rounds of 0.05 s allow about 60 s; [passing] is checked before [text] in each
        // round, so a screen seen in the same round still counts.
        repeat(1200) {
            saw = saw || app.shows(passing)
            if (app.shows(text)) return saw
            app.settle(0.05)
        }
        error("'$text' never showed")
    }

    private fun home() = logIn("demo123").waitFor(homeText, 60.0).dismissUpdatePrompt()

    @Test
    fun firstStartShowsTheLogin() {
        app.waitFor("Welcome to SeldeVo").find("OPEN SELDEVO")
    }

    @Test
    fun wrongPasswordShowsTheProvidersError() {
        logIn("wrong").waitFor("Provider rejected the username/password").find("Welcome to SeldeVo")
    }

    @Test
    fun rightPasswordShowsStartupThenHomeWithAccountAndTiles() {
        logIn("demo123")
        // The startup screen must have appeared at some point before home showed.
        assertTrue(waitFor(homeText, "Preparing your television"))
        listOf("demo", "Connections 0/2", "LIVE TV", "SPORTS", "MOVIES", "SERIES", "FAVORITES", "SETTINGS").forEach { app.find(it) }
    }

    @Test
    fun homeTilesOpenTheirScreensAndBackReturns() {
        home()
        mapOf("MOVIES" to "MOVIES GROUPS", "SERIES" to "SERIES GROUPS", "FAVORITES" to "MY TV", "MAIN  •  PROFILE" to "Who's watching?")
            .forEach { (tile, screen) -> app.click(tile).waitFor(screen).key("BACK").waitFor(homeText) }
    }

    @Test
    fun seriesDetailOpensAndBackReturnsToTheCatalogue() {
        home().click("SERIES").waitFor("Office Hours").click("Office Hours").waitFor("PLAY S1 E1").key("BACK").waitFor("SERIES GROUPS")
    }

    @Test
    fun secondStartReconnectsWithoutTheLogin() {
        home()
        app.restart()
        // The restart keeps the saved account, so the login must never show on the way to home.
        assertFalse(waitFor(homeText, "Welcome to SeldeVo"))
        app.find("demo")
    }

    @Test
    fun themeChosenInSettingsRecoloursTheScreens() {
        home()
        // LuxGold is read again once the screen has settled, and the test passes only if that
        // second read differs from this one.
        val before = LuxGold
        val vm = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]
        // Only colorTheme changes; the rest of the view model's settings are carried over by copy.
        UpdateSettingsFromSettingsScreen(vm)(vm.settings.copy(colorTheme = "Pink Luxe"))
        app.settle(0.5)
        assertNotEquals(before, LuxGold)
    }
}

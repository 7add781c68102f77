package tv.seldevo.nativeplayer

import android.os.Looper
import android.view.ViewGroup
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import tv.seldevo.nativeplayer.ui.UpdateSettingsFirst
import tv.seldevo.nativeplayer.ui.theme.LuxGold

/** Issue 6's jobs through MainActivity and SeldeVoApp, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class AppShellTest {
    private lateinit var app: ActivityController<MainActivity>

    private fun start() { app = Robolectric.buildActivity(MainActivity::class.java).setup() }

    // The default factory keeps the first test's Application for every AndroidViewModel after it.
    @Before fun freshFactory() = ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }

    // Compose's main dispatcher outlives the test; work left queued for it at the looper's reset would
    // stall it for the next test, so the app is closed and its last work run.
    @After fun close() { app.pause().stop().destroy(); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }

    @OptIn(ExperimentalComposeUiApi::class)
    private fun nodes(): List<SemanticsNode> {
        val content = app.get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
        fun all(node: SemanticsNode): List<SemanticsNode> = listOf(node) + node.children.flatMap(::all)
        // Compose lays out in its draw pass, which nothing runs here.
        val root = (content.getChildAt(0) as ViewRootForTest).apply { measureAndLayoutForTest() }
        return all(root.semanticsOwner.rootSemanticsNode)
    }

    private fun texts(node: SemanticsNode) = node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text }

    private fun node(text: String) = nodes().firstOrNull { text in texts(it) }

    /** Runs the app in real time until [text] shows, noting which texts of [seen] showed on the way. */
    private fun waitFor(text: String, vararg seen: String): Set<String> {
        val saw = mutableSetOf<String>()
        val end = System.currentTimeMillis() + 90_000
        while (true) {
            val shown = nodes().flatMap(::texts).toSet()
            seen.filterTo(saw) { it in shown }
            if (text in shown) return saw
            check(System.currentTimeMillis() < end) { "no $text in $shown" }
            Thread.sleep(20)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun click(text: String) = node(text)!!.config[SemanticsActions.OnClick].action!!()

    private fun logIn(password: String) {
        node("Username")!!.config[SemanticsActions.SetText].action!!(AnnotatedString("demo"))
        node("Password")!!.config[SemanticsActions.SetText].action!!(AnnotatedString(password))
        click("OPEN SELDEVO")
    }

    private fun home() { start(); logIn("demo123"); waitFor("Browse") }

    private fun back() { app.get().onBackPressedDispatcher.onBackPressed() }

    @Test
    fun firstStartShowsTheLogin() {
        start()
        waitFor("Welcome to SeldeVo")
        assertTrue(node("OPEN SELDEVO") != null)
    }

    @Test
    fun wrongPasswordShowsTheProvidersError() {
        start()
        logIn("wrong")
        waitFor("Provider rejected the username/password")
        assertTrue(node("Welcome to SeldeVo") != null)
    }

    @Test
    fun rightPasswordShowsStartupThenHomeWithAccountAndTiles() {
        start()
        logIn("demo123")
        assertEquals(setOf("Preparing your television"), waitFor("Browse", "Preparing your television"))
        listOf("demo", "Connections 0/2", "LIVE TV", "SPORTS", "MOVIES", "SERIES", "FAVORITES", "SETTINGS")
            .forEach { assertTrue(it, node(it) != null) }
    }

    @Test
    fun homeTilesOpenTheirScreensAndBackReturns() {
        home()
        mapOf("MOVIES" to "MOVIES GROUPS", "SERIES" to "SERIES GROUPS", "FAVORITES" to "MY TV", "MAIN  •  PROFILE" to "Who's watching?")
            .forEach { (tile, screen) ->
                click(tile)
                waitFor(screen)
                back()
                waitFor("Browse")
            }
    }

    @Test
    fun seriesDetailOpensAndBackReturnsToTheCatalogue() {
        home()
        click("SERIES")
        waitFor("Office Hours")
        click("Office Hours")
        waitFor("PLAY S1 E1")
        back()
        waitFor("SERIES GROUPS")
    }

    @Test
    fun secondStartReconnectsWithoutTheLogin() {
        home()
        app.pause().stop().destroy()
        start()
        assertFalse("Welcome to SeldeVo" in waitFor("Browse", "Welcome to SeldeVo"))
        assertTrue(node("demo") != null)
    }

    @Test
    fun themeChosenInSettingsRecoloursTheScreens() {
        home()
        val before = LuxGold
        val vm = ViewModelProvider(app.get())[SeldeVoViewModel::class.java]
        UpdateSettingsFirst(vm)(vm.settings.copy(colorTheme = "Pink Luxe"))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))
        assertNotEquals(before, LuxGold)
    }
}

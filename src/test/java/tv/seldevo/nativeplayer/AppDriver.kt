package tv.seldevo.nativeplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Choreographer
import android.view.KeyCharacterMap
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.view.WindowManagerGlobal
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.platform.AndroidUiDispatcher
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ApplicationProvider
import androidx.test.platform.app.InstrumentationRegistry
import java.io.File
import tv.seldevo.nativeplayer.data.CredentialStore
import tv.seldevo.nativeplayer.model.Credentials
import java.time.Duration
import kotlin.coroutines.ContinuationInterceptor
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer

/**
 * Drives MainActivity as a user would: reads what the screen shows, types into a field found by
 * its label, presses a control found by its text, presses remote keys, and lets the app run in
 * real time (background loads) while the main looper keeps pace. Used by the start command
 * (StartApp) and the tests through the app.
 */
class AppDriver(signedIn: Boolean = false) {
    init {
        open += this
        // Compose's main dispatcher outlives the test. When the looper's reset dropped the run it had
        // scheduled, it waits for that run forever and the screen stops changing, so it is posted again.
        val dispatcher = AndroidUiDispatcher.Main[ContinuationInterceptor] as AndroidUiDispatcher
        fun field(name: String) = AndroidUiDispatcher::class.java.getDeclaredField(name).apply { isAccessible = true }
        val run = field("dispatchCallback").get(dispatcher)
        if (field("scheduledTrampolineDispatch").getBoolean(dispatcher)) (field("handler").get(dispatcher) as Handler).post(run as Runnable)
        if (field("scheduledFrameDispatch").getBoolean(dispatcher)) dispatcher.choreographer.postFrameCallback(run as Choreographer.FrameCallback)
        // The default factory keeps the first test's Application for every AndroidViewModel after it.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance").run { isAccessible = true; set(null, null) }
        // As after an earlier login: the app reconnects with the saved account at start.
        if (signedIn) CredentialStore(ApplicationProvider.getApplicationContext()).save(Credentials(BuildConfig.DEFAULT_SERVER_URL, "demo", "demo123"))
        // As on a TV: no touch mode, and frames on a 16 ms clock (Robolectric would answer a frame
        // request at once, so a popup that asks for frames while open kept the looper from idling).
        InstrumentationRegistry.getInstrumentation().setInTouchMode(false)
        ShadowChoreographer.setPostFrameCallbackDelay(16)
    }

    @Suppress("UNCHECKED_CAST")
    private fun launch(): ActivityController<Activity> =
        Robolectric.buildActivity(Class.forName("tv.seldevo.nativeplayer.MainActivity") as Class<Activity>).setup()

    var controller = launch()
        private set
    val activity: Activity get() = controller.get()

    // The first frames, before a user could press anything.
    init { settle(0.5) }

    /** Closes the app and opens it again, keeping what it saved, as a user reopening it. */
    fun restart(): AppDriver {
        controller.pause().stop().destroy()
        settle(1.0)
        controller = launch()
        return settle(4.0)
    }

    /**
     * Lets background work run in real time while the main looper keeps pace with the clock, with a
     * layout pass every 50 ms, as frames would run on a device.
     */
    fun settle(seconds: Double = 1.5): AppDriver {
        repeat((seconds * 20).toInt().coerceAtLeast(1)) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            topWindow()
            layout()
        }
        return this
    }

    /** Waits for the prompt that the stand-in update host's newer build brings after each start, and dismisses it. */
    fun dismissUpdatePrompt(): AppDriver = waitFor("LATER", 40.0).click("LATER")

    /** Settles until [text] is on the screen, or fails after [seconds]. */
    fun waitFor(text: String, seconds: Double = 20.0): AppDriver {
        repeat((seconds * 4).toInt()) {
            if (shows(text)) return this
            settle(0.25)
        }
        error("'$text' never showed; the screen has:\n${screenText()}")
    }

    /** Settles until the printed screen ([screenText], focus marks included) holds [text], or fails after [seconds]. */
    fun until(text: String, seconds: Double = 30.0): AppDriver {
        repeat((seconds * 4).toInt()) { if (text in screenText()) return this; settle(0.25) }
        error("'$text' never showed; the screen has:\n${screenText()}")
    }

    /**
     * Closes the app and runs its last work: Compose's main dispatcher outlives the test, and work
     * left queued for it when the looper is reset would stall it for the next test.
     */
    fun close() {
        if (!open.remove(this)) return
        controller.pause().stop().destroy()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
    }

    // Compose lays out in its draw pass, which nothing runs here, so this lays out every window.
    @OptIn(ExperimentalComposeUiApi::class)
    private fun layout(): List<ViewRootForTest> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        // Dialogs (the update prompt, the feed and channel pickers) are windows of their own.
        WindowManagerGlobal.getInstance().windowViews.filter { it !== activity.window.decorView }.forEach(::walk)
        roots.forEach { it.measureAndLayoutForTest() }
        return roots
    }

    fun nodes(): List<SemanticsNode> {
        val roots = layout()
        val all = mutableListOf<SemanticsNode>()
        fun collect(node: SemanticsNode) {
            all += node
            node.children.forEach(::collect)
        }
        roots.forEach { collect(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty() +
            listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)

    fun shows(text: String): Boolean = nodes().any { node -> texts(node).any { it.contains(text, ignoreCase = true) } }

    fun find(text: String, accepts: (SemanticsNode) -> Boolean = { true }): SemanticsNode {
        val candidates = nodes().filter(accepts)
        return candidates.firstOrNull { node -> texts(node).any { it == text } }
            ?: candidates.firstOrNull { node -> texts(node).any { it.contains(text, ignoreCase = true) } }
            ?: error("Nothing on the screen to $text; the screen has:\n${screenText()}")
    }

    fun type(label: String, text: String): AppDriver {
        find(label) { SemanticsActions.SetText in it.config }.config[SemanticsActions.SetText].action!!(AnnotatedString(text))
        settle(0.3)
        return this
    }

    fun click(text: String, seconds: Double = 1.5): AppDriver {
        find(text) { SemanticsActions.OnClick in it.config }.config[SemanticsActions.OnClick].action!!()
        settle(seconds)
        return this
    }

    /** Presses a remote key by its KeyEvent name without KEYCODE_; [hold] keeps it down (a long press). */
    fun key(name: String, hold: Boolean = false, seconds: Double = 1.0): AppDriver {
        val code = KeyEvent.keyCodeFromString("KEYCODE_$name")
        require(code != KeyEvent.KEYCODE_UNKNOWN) { "No key $name" }
        val down = SystemClock.uptimeMillis()
        send(KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0))
        if (hold) {
            // As a held remote key repeats: after 0.4 s a repeat marked as a long press, then one each 50 ms.
            settle(0.4)
            for (repeat in 1..8) {
                val flags = if (repeat == 1) KeyEvent.FLAG_LONG_PRESS else 0
                send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_DOWN, code, repeat, 0, KeyCharacterMap.VIRTUAL_KEYBOARD, 0, flags))
                settle(0.05)
            }
        }
        send(KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0))
        settle(seconds)
        return this
    }

    // As a device delivers it: the focused window's view root takes the key through its input stages,
    // which move the focus on a D-pad key that nothing used, or give the screen focus when nothing has it.
    private fun send(event: KeyEvent) {
        topWindow()!!.viewRootImpl.dispatchInputEvent(event)
        shadowOf(Looper.getMainLooper()).idle()
    }

    // The window manager's part: the top window that takes keys has the window focus, the others not.
    private fun topWindow(): View? {
        val windows = WindowManagerGlobal.getInstance().windowViews
        val top = windows.lastOrNull { (it.layoutParams as WindowManager.LayoutParams).flags and WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE == 0 }
        windows.forEach { if (it.hasWindowFocus() != (it === top)) it.viewRootImpl.windowFocusChanged(it === top) }
        return top
    }

    fun screenText(): String = nodes().mapNotNull { node ->
        val shown = texts(node)
        if (shown.isEmpty()) return@mapNotNull null
        val focused = node.config.getOrNull(SemanticsProperties.Focused) == true
        val clickable = SemanticsActions.OnClick in node.config
        (if (focused) "> " else "  ") + if (clickable) "[${shown.joinToString(" | ")}]" else shown.joinToString(" | ")
    }.joinToString("\n")

    fun picture(file: File) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        private val open = mutableListOf<AppDriver>()

        /** For each test class's @After: closes what a test left open. */
        fun closeAll() = open.toList().forEach { it.close() }
    }
}

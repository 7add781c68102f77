package tv.seldevo.nativeplayer

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command: MainActivity under Robolectric (the Android host here), with the
 * stand-ins of stubs/ serving the app's hosts. It prints the texts on the screen and saves a PNG of
 * it (target/screens/) at the start and after each step of -Dsteps, a `;`-separated list of
 * `type:LABEL=TEXT`, `click:TEXT`, `key:NAME` (a KeyEvent name without KEYCODE_, such as DPAD_UP,
 * CHANNEL_DOWN, DPAD_CENTER or BACK), `hold:NAME` (a long press) and `wait:SECONDS`.
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @Test
    fun start() {
        @Suppress("UNCHECKED_CAST")
        val activityClass = Class.forName("tv.seldevo.nativeplayer.MainActivity") as Class<Activity>
        val activity = Robolectric.buildActivity(activityClass).setup().get()
        settle(4.0)
        show(activity, 0, "start")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                run(activity, step)
                settle(if (step.startsWith("wait:")) step.substringAfter(':').toDouble() else 1.5)
                show(activity, index + 1, step)
            }
    }

    private fun run(activity: Activity, step: String) {
        val verb = step.substringBefore(':')
        val arg = step.substringAfter(':')
        when (verb) {
            "type" -> {
                val label = arg.substringBefore('=')
                val node = find(activity, label) { SemanticsActions.SetText in it.config }
                node.config[SemanticsActions.SetText].action!!(AnnotatedString(arg.substringAfter('=')))
            }
            "click" -> find(activity, arg) { SemanticsActions.OnClick in it.config }
                .config[SemanticsActions.OnClick].action!!()
            "key", "hold" -> {
                val code = KeyEvent.keyCodeFromString("KEYCODE_$arg")
                require(code != KeyEvent.KEYCODE_UNKNOWN) { "No key $arg" }
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
                if (verb == "hold") {
                    for (repeat in 1..12) {
                        settle(0.05)
                        activity.dispatchKeyEvent(KeyEvent(0L, 0L, KeyEvent.ACTION_DOWN, code, repeat))
                    }
                }
                activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
            }
            "wait" -> Unit
            else -> error("Unknown step $step")
        }
    }

    /** Lets background work run in real time while the main looper keeps pace with the clock. */
    private fun settle(seconds: Double) {
        val steps = (seconds * 20).toInt().coerceAtLeast(1)
        repeat(steps) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        }
    }

    private fun nodes(activity: Activity): List<SemanticsNode> {
        val roots = mutableListOf<ViewRootForTest>()
        fun walk(view: View) {
            if (view is ViewRootForTest) roots += view
            if (view is ViewGroup) for (i in 0 until view.childCount) walk(view.getChildAt(i))
        }
        walk(activity.window.decorView)
        val all = mutableListOf<SemanticsNode>()
        fun collect(node: SemanticsNode) {
            all += node
            node.children.forEach(::collect)
        }
        roots.forEach { collect(it.semanticsOwner.rootSemanticsNode) }
        return all
    }

    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty()

    private fun find(activity: Activity, text: String, accepts: (SemanticsNode) -> Boolean): SemanticsNode {
        val candidates = nodes(activity).filter(accepts)
        return candidates.firstOrNull { node -> texts(node).any { it == text } }
            ?: candidates.firstOrNull { node -> texts(node).any { it.contains(text, ignoreCase = true) } }
            ?: error("Nothing on the screen to $text")
    }

    private fun show(activity: Activity, index: Int, step: String) {
        println("==== screen after: $step")
        nodes(activity).forEach { node ->
            val shown = texts(node) + listOfNotNull(node.config.getOrNull(SemanticsProperties.EditableText)?.text)
            if (shown.isNotEmpty()) {
                val focused = node.config.getOrNull(SemanticsProperties.Focused) == true
                val clickable = SemanticsActions.OnClick in node.config
                println((if (focused) "> " else "  ") + (if (clickable) "[${shown.joinToString(" | ")}]" else shown.joinToString(" | ")))
            }
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width.coerceAtLeast(1), root.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/%02d.png".format(index)).apply { parentFile?.mkdirs() }
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("==== picture: ${file.path}")
    }
}

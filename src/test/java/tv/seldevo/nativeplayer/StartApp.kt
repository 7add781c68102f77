package tv.seldevo.nativeplayer

import java.io.File
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The README's start command: MainActivity under Robolectric (the Android host here), with the
 * stand-ins of stubs/ serving the app's hosts. It prints the texts on the screen and saves a PNG of
 * it (target/screens/) at the start and after each step of -Dsteps, a `;`-separated list of
 * `type:LABEL=TEXT`, `click:TEXT`, `key:NAME` (a KeyEvent name without KEYCODE_, such as DPAD_UP,
 * CHANNEL_DOWN, DPAD_CENTER or BACK), `hold:NAME` (a long press), `wait:SECONDS` and `restart` (the
 * app closed and opened again, keeping its saved data).
 * Left out of the normal test run.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class StartApp {
    @Test
    fun start() {
        val app = AppDriver()
        app.settle(4.0)
        show(app, 0, "start")
        System.getProperty("steps").orEmpty().split(';').map { it.trim() }.filter { it.isNotEmpty() }
            .forEachIndexed { index, step ->
                val arg = step.substringAfter(':')
                when (step.substringBefore(':')) {
                    "type" -> app.type(arg.substringBefore('='), arg.substringAfter('='))
                    "click" -> app.click(arg)
                    "key" -> app.key(arg)
                    "hold" -> app.key(arg, hold = true)
                    "wait" -> app.settle(arg.toDouble())
                    "restart" -> app.restart()
                    else -> error("Unknown step $step")
                }
                show(app, index + 1, step)
            }
    }

    private fun show(app: AppDriver, index: Int, step: String) {
        println("==== screen after: $step")
        println(app.screenText())
        val file = File("target/screens/%02d.png".format(index))
        app.picture(file)
        println("==== picture: ${file.path}")
    }
}

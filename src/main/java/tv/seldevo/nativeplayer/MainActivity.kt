/*
 * Hosts the Compose UI in a full-screen window that stays awake, and routes TV remote keys before
 * normal dispatch. dispatchKeyEvent first offers up/down and channel keys to handlers on
 * TvRemoteKeyRouter, then D-pad right. A preference listener bumps a counter on theme changes, and
 * that recomposes the content and reapplies the palette.
 */
package tv.seldevo.nativeplayer

import android.content.SharedPreferences
import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager

import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.core.view.WindowCompat

import tv.seldevo.nativeplayer.data.SettingsStore
import tv.seldevo.nativeplayer.ui.theme.SeldeVoTheme
import tv.seldevo.nativeplayer.ui.theme.applySeldeVoPalette

class MainActivity : ComponentActivity() {
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // D-pad up and down act as channel up and down. Each pair maps to a nullable handler, and
        // a null handler leaves the key to the path below.
        val channelKeyHandler = when (event.keyCode) {
            KeyEvent.KEYCODE_DPAD_UP,
            KeyEvent.KEYCODE_CHANNEL_UP -> TvRemoteKeyRouter.fullscreenChannelUpHandler
            KeyEvent.KEYCODE_DPAD_DOWN,
            KeyEvent.KEYCODE_CHANNEL_DOWN -> TvRemoteKeyRouter.fullscreenChannelDownHandler
            else -> null
        }
        if (channelKeyHandler != null) {
            // The first key-down goes to the handler; the matching key-up and any repeats are consumed as well.
            if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && channelKeyHandler()) return true
            if (event.action == KeyEvent.ACTION_UP || event.repeatCount > 0) return true
        }
        // With no right handler set, the let yields null, which fails the == true test and falls
        // to super. A first key-down that the handler answers with false also reaches super.
        return TvRemoteKeyRouter.hiddenFullscreenRightHandler?.let { handler ->
            when (event.keyCode) {
                KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0 && handler()) true else event.action == KeyEvent.ACTION_UP || event.repeatCount > 0
                }
            else -> false
        }
    }.let { handledByRight ->
        if (handledByRight == true) true else super.dispatchKeyEvent(event)
    }
}

override fun onUserLeaveHint() {
    super.onUserLeaveHint()
    // onUserLeaveHint runs when the user leaves by choice, such as by pressing Home. Finishing and
    // removing the task also takes it out of the recents list.
    finishAndRemoveTask()
}

override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // Draws edge to edge behind the system bars, and the keep-on flag stops the display sleeping
    // while the window is visible.
    WindowCompat.setDecorFitsSystemWindows(window, false)
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    setContent {
        val paletteRevision = remember { mutableIntStateOf(0) }
        DisposableEffect(Unit) {
            val prefs = getSharedPreferences("seldevo_settings", MODE_PRIVATE)
            val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
                if (key in setOf("colorTheme", "customBackground", "customAccent", "customFocus")) {
                    paletteRevision.intValue += 1
                }
            }
            prefs.registerOnSharedPreferenceChangeListener(listener)
            // The onDispose lambda keeps a strong reference to the listener, which matters because
            // SharedPreferences holds its listeners only weakly.
            onDispose { prefs.unregisterOnSharedPreferenceChangeListener(listener) }
        }
        // Reading the revision here makes this content recompose and reapply the palette
        // whenever one of the theme settings changes.
        paletteRevision.intValue.let { applySeldeVoPalette(SettingsStore(this@MainActivity).load()) }
        SeldeVoTheme { SeldeVoApp() }
    }
}
}

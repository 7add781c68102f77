/*
 * Builds a key handler that shows or hides a side rail on D-pad Left and Right key-down events,
 * keeping the visibility in the shared railVisible state. A return of true consumes the event.
 */
package tv.seldevo.nativeplayer.ui

import androidx.compose.runtime.MutableState
import androidx.compose.ui.focus.FocusDirection
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.type
import tv.seldevo.nativeplayer.AppScreen
import tv.seldevo.nativeplayer.SeldeVoViewModel

fun SeldeVoAppRailKeyHandler(
    railEligible: Boolean,
    vm: SeldeVoViewModel,
    focusManager: FocusManager,
    railVisible: MutableState<Boolean>,
) = fun(event: KeyEvent): Boolean {
    // Only key-down events count, so each press acts once.
    if (event.type != KeyEventType.KeyDown) return false
    return when (event.key) {
        Key.DirectionLeft -> {
            // Left is skipped on SETTINGS, and on LIVE while remote shortcuts are enabled, so the
            // key falls through to other handlers there.
            if (railEligible && !railVisible.value &&
                (vm.currentScreen != AppScreen.LIVE || !vm.settings.remoteShortcutsEnabled) &&
                vm.currentScreen != AppScreen.SETTINGS
            ) {
                // The rail opens only once focus can't move further left inside the content
                val moved = focusManager.moveFocus(FocusDirection.Left)
                if (!moved) railVisible.value = true
                true
            } else false
        }
        Key.DirectionRight -> {
            if (railVisible.value) {
                // The result of this move is ignored, so Right is consumed whenever the rail is
                // visible.
                focusManager.moveFocus(FocusDirection.Right)
                railVisible.value = false
                true
            } else false
        }
        else -> false
    }
}

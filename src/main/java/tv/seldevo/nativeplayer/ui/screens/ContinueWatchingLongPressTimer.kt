package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.delay

// Requests removal once if Select is still held after the long-press delay.
private suspend fun continueWatchingLongPressTimer(
    onRemoveRequested: () -> Unit,
    selectHeld: MutableState<Boolean>,
    longPressTriggered: MutableState<Boolean>,
) {
    // Select must stay held for 550 ms to count as a long press.
    delay(menuHoldDelayMs)
    // The flag blocks repeat removal requests until something else clears it.
    if (selectHeld.value && !longPressTriggered.value) {
        longPressTriggered.value = true
        onRemoveRequested()
    }
}

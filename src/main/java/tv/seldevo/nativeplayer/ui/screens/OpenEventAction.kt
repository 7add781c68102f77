/*
 * Binds one event, the play callback and the feed-picker state into a no-argument function that
 * calls openEvent with them.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.runtime.MutableState

import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportsEvent

internal class OpenEventAction(
    private val event: SportsEvent,
    private val onPlayChannel: (MediaEntry) -> Unit,
    private val feedPicker: MutableState<SportsEvent?>,
) : Function0<Unit> {
    override fun invoke() {
        openEvent(onPlayChannel, feedPicker, event)
    }
}

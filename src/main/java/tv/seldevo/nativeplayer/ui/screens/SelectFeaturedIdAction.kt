/*
 * Binds one event to the featured-id state; invoking it stores that event's id, replacing any
 * earlier value.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.runtime.MutableState

import tv.seldevo.nativeplayer.model.SportsEvent

internal class SelectFeaturedIdAction(
    private val event: SportsEvent,
    private val featuredId: MutableState<String?>,
) : Function0<Unit> {
    override fun invoke() {
        featuredId.value = event.id
    }
}

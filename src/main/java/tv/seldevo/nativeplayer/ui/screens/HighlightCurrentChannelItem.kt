/*
 * Renders one lazy-list settings row for highlightCurrentChannel, passing its value and a toggle
 * callback to ToggleSetting; the callback sends onSettings a copy with only that field changed.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.seldevo.nativeplayer.model.AppSettings

internal class HighlightCurrentChannelItem(private val settings: AppSettings, private val onSettings: (AppSettings) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
        val highlightCurrentChannel = settings.highlightCurrentChannel
        // The lambda is rebuilt whenever settings or onSettings change, so each copy starts from
        // the current snapshot.
        val onToggle = remember(onSettings, settings) { { value: Boolean -> onSettings(settings.copy(highlightCurrentChannel = value)) } }
        ToggleSetting("Highlight tuned channel", "Give the currently tuned channel a stronger row treatment.", highlightCurrentChannel, onToggle)
    }
}

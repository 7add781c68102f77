/*
 * Renders one lazy-list settings row for highlightCurrentProgram; toggling hands onSettings a copy
 * of the settings with just that field set and every other field untouched.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.seldevo.nativeplayer.model.AppSettings

internal class HighlightCurrentProgramItem(private val settings: AppSettings, private val onSettings: (AppSettings) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
        val highlightCurrentProgram = settings.highlightCurrentProgram
        // The remembered lambda is reused across recompositions until settings or onSettings
        // differ, which keeps the callback's identity stable.
        val onToggle = remember(onSettings, settings) { { value: Boolean -> onSettings(settings.copy(highlightCurrentProgram = value)) } }
        ToggleSetting("Highlight current program", "Make the program airing now easier to spot.", highlightCurrentProgram, onToggle)
    }
}

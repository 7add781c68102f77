/*
 * Renders one lazy-list settings row for showProgramProgress, reading the flag from settings and
 * reporting each change as a whole new AppSettings copy through onSettings.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.seldevo.nativeplayer.model.AppSettings

internal class ProgramProgressItem(private val settings: AppSettings, private val onSettings: (AppSettings) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
        val showProgramProgress = settings.showProgramProgress
        // For example, with the flag false, passing true yields settings.copy(showProgramProgress
        // = true).
        val onToggle = remember(onSettings, settings) { { value: Boolean -> onSettings(settings.copy(showProgramProgress = value)) } }
        ToggleSetting("Program progress", "Show progress through the program currently airing.", showProgramProgress, onToggle)
    }
}

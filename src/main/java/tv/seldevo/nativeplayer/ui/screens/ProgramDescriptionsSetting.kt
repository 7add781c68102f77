/*
 * Renders the program descriptions on/off row and passes each new state up as a settings copy with
 * only showProgramDescriptions changed.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

class ProgramDescriptionsSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ToggleSetting(
            "Program descriptions",
            "Show synopsis text in the guide preview panel.",
            settings.showProgramDescriptions
        ) { onSettings(settings.copy(showProgramDescriptions = it)) }
    }
}

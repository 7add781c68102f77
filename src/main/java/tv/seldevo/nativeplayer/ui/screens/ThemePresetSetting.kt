/*
 * Renders the theme preset menu for the current colorTheme and reports each pick as a settings
 * copy with only colorTheme changed.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

class ThemePresetSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ThemePresetMenu(settings.colorTheme) {
            onSettings(settings.copy(colorTheme = it))
        }
    }
}

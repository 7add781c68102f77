/*
 * Renders the background colour picker row and passes each picked colour up as a settings copy
 * with only customBackground changed.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

class CustomBackgroundSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ThemeColorPicker(
            "Background",
            "Base app background",
            settings.customBackground
        ) { onSettings(settings.copy(customBackground = it)) }
    }
}

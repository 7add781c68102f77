/*
 * Renders a four-option choice row for the corner where the fullscreen clock sits. Picking an
 * option passes onSettings a copy of the settings captured at construction, with only
 * fullscreenClockPosition replaced by the chosen label string, such as "Bottom Left".
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class ClockPositionSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ChoiceSetting(
            title = "Clock position",
            subtitle = "Choose where the clock appears during fullscreen Live TV.",
            current = settings.fullscreenClockPosition,
            options = listOf("Top Left", "Top Right", "Bottom Left", "Bottom Right"),
            onChange = { choice -> onSettings(settings.copy(fullscreenClockPosition = choice)) },
        )
    }
}

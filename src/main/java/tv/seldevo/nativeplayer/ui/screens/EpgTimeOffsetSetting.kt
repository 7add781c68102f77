/*
 * Renders the EPG time offset choice row, turning the stored hour offset into a label for display
 * and the chosen label back into hours.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

class EpgTimeOffsetSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ChoiceSetting(
            "EPG time offset",
            "Press OK to shift guide time when provider EPG is out of sync.",
            formatOffset(settings.epgTimeOffsetHours),
            (-4..4).map(::formatOffset)
        ) { next ->
            onSettings(settings.copy(epgTimeOffsetHours = parseOffset(next)))
        }
    }
}

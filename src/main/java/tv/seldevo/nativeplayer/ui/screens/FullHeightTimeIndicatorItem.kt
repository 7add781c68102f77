/*
 * Renders the settings row for the full-height time marker as a toggle. A change reaches
 * onSettings as a copy of the settings with only fullHeightTimeIndicator replaced.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class FullHeightTimeIndicatorItem(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val fullHeightTimeIndicator = settings.fullHeightTimeIndicator
        ToggleSetting(
            title = "Current-time marker",
            detail = "Show the vertical NOW line through the guide.",
            checked = fullHeightTimeIndicator,
            onChecked = { onSettings(settings.copy(fullHeightTimeIndicator = it)) },
        )
    }
}

/*
 * Renders the channel-number setting as a toggle row. A change reaches onSettings as a copy of the
 * settings with only showChannelNumbers replaced.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class ShowChannelNumbersItem(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val showChannelNumbers = settings.showChannelNumbers
        ToggleSetting(
            title = "Show channel numbers",
            detail = "Display provider channel numbers in the channel column.",
            checked = showChannelNumbers,
            onChecked = { onSettings(settings.copy(showChannelNumbers = it)) },
        )
    }
}

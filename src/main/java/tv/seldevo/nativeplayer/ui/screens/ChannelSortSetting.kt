/*
 * Renders the TV Guide order choice row and reports each pick as a settings copy with only
 * channelSort replaced.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

class ChannelSortSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ChoiceSetting(
            "TV Guide order",
            "Provider, A-Z, channel number, or your own Manual order. Manual ordering is edited from HOLD OK inside the Guide.",
            if (settings.channelSort == "Name") "A-Z" else settings.channelSort,
            listOf("Provider", "A-Z", "Channel #", "Manual")
        ) { onSettings(settings.copy(channelSort = it)) }
    }
}

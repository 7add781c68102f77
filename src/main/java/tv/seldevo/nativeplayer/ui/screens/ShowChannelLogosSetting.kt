/*
 * Binds showChannelLogos to a toggle row. A change passes onSettings a copy of the captured
 * settings with only that flag replaced by the new checked value.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class ShowChannelLogosSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ToggleSetting(
            title = "Show channel logos",
            subtitle = "Display channel artwork in the guide.",
            checked = settings.showChannelLogos,
            onChange = { onSettings(settings.copy(showChannelLogos = it)) },
        )
    }
}

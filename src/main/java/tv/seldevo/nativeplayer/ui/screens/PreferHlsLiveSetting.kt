/*
 * Binds the preferHlsLive flag to a toggle row. Each change sends onSettings a copy of the
 * settings held at construction, with that flag set to the new checked value.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class PreferHlsLiveSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ToggleSetting(
            title = "Prefer HLS for live TV",
            subtitle = "Request .m3u8 live streams when supported by the provider.",
            checked = settings.preferHlsLive,
            onChange = { onSettings(settings.copy(preferHlsLive = it)) },
        )
    }
}

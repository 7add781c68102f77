/*
 * Renders the TV remote shortcuts toggle row and reports each switch as a settings copy with only
 * remoteShortcutsEnabled replaced.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

class RemoteShortcutsSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ToggleSetting(
            "TV remote shortcuts",
            "Enable SeldeVo quick-press / long-press navigation on Live TV.",
            settings.remoteShortcutsEnabled
        ) { onSettings(settings.copy(remoteShortcutsEnabled = it)) }
    }
}

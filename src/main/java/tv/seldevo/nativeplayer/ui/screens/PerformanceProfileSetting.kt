/*
 * Shows a three-option choice row for the buffering preset. On selection, it sends onSettings a
 * copy of the captured settings whose bufferPreset is the chosen label string, such as "Balanced",
 * with every other field left unchanged.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class PerformanceProfileSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        ChoiceSetting(
            title = "Performance profile",
            subtitle = "Turbo prioritizes instant channel starts; Resilient keeps a larger " +
                "safety buffer.",
            current = settings.bufferPreset,
            options = listOf("Turbo", "Balanced", "Resilient"),
            onChange = { preset -> onSettings(settings.copy(bufferPreset = preset)) },
        )
    }
}

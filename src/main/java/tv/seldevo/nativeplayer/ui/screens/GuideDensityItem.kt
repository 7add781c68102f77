/*
 * Renders the guide density setting as a choice row with three labels. The next value reaches
 * onSettings as a copy of the settings with only guideDensity replaced.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class GuideDensityItem(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val guideDensity = settings.guideDensity
        val options = listOf("Compact", "Comfortable", "Spacious")
        ChoiceSetting(
            title = "Guide density",
            detail = "Press OK to cycle row height.",
            current = guideDensity,
            options = options,
            onNext = { onSettings(settings.copy(guideDensity = it)) },
        )
    }
}

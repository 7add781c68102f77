/*
 * Renders the guide font size setting as a choice row with the labels Small, Normal and Large. A
 * new value reaches onSettings as a copy of the settings with only guideFontSize replaced.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class GuideFontSizeItem(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        val guideFontSize = settings.guideFontSize
        val options = listOf("Small", "Normal", "Large")
        ChoiceSetting(
            title = "Guide font size",
            detail = "Press OK to cycle text size.",
            current = guideFontSize,
            options = options,
            onNext = { onSettings(settings.copy(guideFontSize = it)) },
        )
    }
}

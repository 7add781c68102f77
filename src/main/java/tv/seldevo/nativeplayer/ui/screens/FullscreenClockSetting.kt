/*
 * Merges two stored fields, a visibility flag and a size, into one four-option choice row, with
 * "No Clock" standing for the hidden state. The change handler splits the picked label back into
 * both fields and hands onSettings the updated copy of the captured settings.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import tv.seldevo.nativeplayer.model.AppSettings

internal class FullscreenClockSetting(
    private val settings: AppSettings,
    private val onSettings: (AppSettings) -> Unit,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope) {
        // Example: showFullscreenClock false with size "Large" displays "No Clock"; when the flag
        // is true, the stored size itself is shown as current.
        val currentChoice =
            if (settings.showFullscreenClock) {
                settings.fullscreenClockSize
            } else {
                "No Clock"
            }
        ChoiceSetting(
            title = "Fullscreen clock",
            subtitle = "No Clock hides the time. Other sizes show the time during fullscreen " +
                "Live TV.",
            current = currentChoice,
            options = listOf("No Clock", "Small", "Medium", "Large"),
            onChange = { choice ->
                onSettings(
                    settings.copy(
                        showFullscreenClock = choice != "No Clock",
                        // "No Clock" only hides the clock; the last chosen size is kept.
                        fullscreenClockSize = if (choice == "No Clock") {
                            settings.fullscreenClockSize
                        } else {
                            // Any other option, for example "Medium", becomes the stored size, and
                            // the flag above turns the clock on.
                            choice
                        },
                    ),
                )
            },
        )
    }
}

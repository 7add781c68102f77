/*
 * Renders one lazy-list settings row for twoLineProgramTitles; the item scope argument is unused,
 * and ToggleSetting receives the current flag plus a callback.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.seldevo.nativeplayer.model.AppSettings

internal class TwoLineProgramTitlesItem(private val settings: AppSettings, private val onSettings: (AppSettings) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
        val twoLineProgramTitles = settings.twoLineProgramTitles
        // The settings here are fixed at construction, so the row shows a change only once a new
        // instance is built from the updated settings.
        val onToggle = remember(onSettings, settings) { { value: Boolean -> onSettings(settings.copy(twoLineProgramTitles = value)) } }
        ToggleSetting("Two-line program titles", "Allow a second line for program time/details.", twoLineProgramTitles, onToggle)
    }
}

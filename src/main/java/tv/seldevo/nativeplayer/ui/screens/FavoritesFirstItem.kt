/*
 * Renders one lazy-list settings row for the favoritesFirst flag; a change sends onSettings a copy
 * of the settings with only that flag replaced.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import tv.seldevo.nativeplayer.model.AppSettings

internal class FavoritesFirstItem(private val settings: AppSettings, private val onSettings: (AppSettings) -> Unit) : @Composable (LazyItemScope) -> Unit {
    @Composable override fun invoke(itemScope: LazyItemScope) {
        val favoritesFirst = settings.favoritesFirst
        // Keyed on both inputs, so a newer settings snapshot rebuilds the callback instead of
        // copying stale values.
        val onToggle = remember(onSettings, settings) { { value: Boolean -> onSettings(settings.copy(favoritesFirst = value)) } }
        ToggleSetting("Favorites first", "Keep favorite channels at the top unless Manual ordering is active.", favoritesFirst, onToggle)
    }
}

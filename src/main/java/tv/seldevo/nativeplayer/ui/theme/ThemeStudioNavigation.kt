/*
 * Holds one Compose-observable flag, false by default, shared across screens.
 */
package tv.seldevo.nativeplayer.ui.theme

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

object ThemeStudioNavigation {
    var openOnNextSettings by mutableStateOf(false)
}

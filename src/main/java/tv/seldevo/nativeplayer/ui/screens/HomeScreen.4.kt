package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.ui.components.LuxCard
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxGreen
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

fun removeContinueWatchingDialogLambda43(selectReady: MutableState<Boolean>): Boolean = selectReady.value
/**
 * Writing the state makes composables that read it recompose.
 */
fun removeContinueWatchingDialogLambda44(selectReady: MutableState<Boolean>, value: Boolean) { selectReady.value = value }

/**
 * Tile state rules: a blank loadingCategory while loading falls back to "Building Game Center…",
 * and the status turns green only when ready and not loading.
 */
@Composable         private fun SportsHomeTile(subtitle: String, loading: Boolean, loadingCategory: String, ready: Boolean, modifier: Modifier, onClick: () -> Unit) {
    LuxCard(modifier = modifier, onClick = onClick) {
            Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(7.dp)) {
                    Text("SPORTS", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.05.sp)
                    // Loading wins over ready, so the spinner shows even when ready is also true;
                    // with neither flag set the row holds only the label.
                    when { loading -> CircularProgressIndicator(modifier = Modifier.size(12.dp), color = LuxGold, strokeWidth = 1.7.dp); ready -> Text("✓", color = LuxGreen, fontSize = 11.sp, fontWeight = FontWeight.Black); else -> Unit }
                }
                // Kept to one line so long subtitles do not change the tile height.
                Text(subtitle, color = LuxText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Status line: names the category being loaded when known, otherwise the general state
                Text(if (loading) loadingCategory.takeIf { it.isNotBlank() }?.let { "Loading $it…" } ?: if (loading) "Building Game Center…" else if (ready) "GAME CENTER READY" else "OPEN  →" else if (ready) "GAME CENTER READY" else "OPEN  →", color = if (ready && !loading) LuxGreen else LuxMuted, fontSize = 8.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}

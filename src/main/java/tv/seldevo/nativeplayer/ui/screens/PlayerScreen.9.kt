package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Live-TV control overlay: a bottom bar with the current channel and programme details,
// a key hint, and a lazy row built from the recent channels and the action callbacks.
@Composable
private fun BoxScope.LiveControlHud(
    item: MediaEntry?,
    program: EpgProgram?,
    recentChannels: List<MediaEntry>,
    isFavorite: Boolean,
    onGuide: () -> Unit,
    onHistory: () -> Unit,
    onFavorite: () -> Unit,
    onSearch: () -> Unit,
    onReport: () -> Unit,
    onSettings: () -> Unit,
    onTune: (MediaEntry) -> Unit,
    onClose: () -> Unit,
    onInteraction: () -> Unit
) {
    val firstAction = remember { FocusRequester() }
    // Runs once per entry into composition. The 60 ms delay gives the row a frame to lay out
    // before focus is requested. requestFocus throws if the requester isn't yet attached to a
    // focusable node, and runCatching drops that instead of crashing.
    LaunchedEffect(Unit) {
        delay(60)
        runCatching { firstAction.requestFocus() }
    }
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(Color(0xE60A0F14))
            .border(1.dp, LuxLine)
            .onPreviewKeyEvent {
                // Any key-down anywhere in the bar counts as interaction. Returning false lets the
                // event continue to the focused child, so D-pad and OK still move and select.
                // Returning true would swallow them.
                if (it.type == KeyEventType.KeyDown) onInteraction()
                false
            }
            .padding(horizontal = 18.dp, vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(9.dp)
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.Bottom
        ) {
            // weight(1f) gives the details the width left after the key hint, so a long title
            // ellipsizes instead of pushing the hint out.
            Column(Modifier.weight(1f)) {
                Text(item?.name ?: "LIVE TV", color = LuxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                Text(program?.title ?: "No program information", color = LuxText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // The time range appears only with a known programme.
                if (program != null) {
                    Text("${time(program.startEpoch)} – ${time(program.endEpoch)}", color = LuxMuted, fontSize = 9.sp)
                }
            }
            Text(
                "D-PAD TO MOVE  •  OK TO SELECT  •  BACK TO HIDE",
                color = LuxGold,
                fontSize = 8.sp,
                fontWeight = FontWeight.Bold
            )
        }
        LazyRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The LazyRow scope is passed explicitly as the last argument.
            liveControlRecentRow(
                recentChannels,
                onGuide,
                firstAction,
                onHistory,
                isFavorite,
                onFavorite,
                onSearch,
                onReport,
                onSettings,
                item,
                onTune,
                onClose,
                this
            )
        }
    }
}

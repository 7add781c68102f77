package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxMuted

// Watch history panel: a bordered column on the left edge that lists recently tuned
// channels and a button back to the controls.
@Composable
private fun BoxScope.HistoryPanel(
    channels: List<MediaEntry>,
    current: MediaEntry?,
    epgByChannel: Map<String, List<EpgProgram>>,
    onTune: (MediaEntry) -> Unit,
    onClose: () -> Unit
) {
    // Epoch seconds, to match the EPG startAt and endAt values. It is read once per composition,
    // so every row tests the same instant and the current program only updates on recomposition.
    val now = System.currentTimeMillis() / 1000L
    Column(
        modifier = Modifier
            .align(Alignment.CenterStart)
            .padding(start = 24.dp)
            .width(430.dp)
            .fillMaxHeight(0.82f)
            .background(Color(0xF20A0F14), RoundedCornerShape(16.dp))
            .border(1.dp, tv.seldevo.nativeplayer.ui.theme.LuxLine, RoundedCornerShape(16.dp))
            .padding(14.dp)
    ) {
        Text("WATCH HISTORY", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
        Text("Recently tuned channels", color = LuxMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
        if (channels.isEmpty()) {
            // The weight fills the leftover height, so the back button stays at the bottom when
            // the list is empty.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                Text("No recent channels yet", color = LuxMuted, fontSize = 12.sp)
            }
        } else {
            // The weight keeps the list scrolling inside the panel height and leaves room for the
            // button below.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(4.dp)
            ) {
                // Keys must be unique within the list, so channels must not hold the same id twice
                // or Compose throws. A channel with no EPG entries gets a null program, and since
                // both ends of the range are inclusive, a program that ends as the next starts
                // wins the shared second.
                items(channels, key = { "history:${it.id}" }) { channel ->
                    ChannelListRow(
                        channel = channel,
                        program = epgByChannel[channel.id].orEmpty().firstOrNull { now in it.startAt..it.endAt },
                        selected = current?.id == channel.id,
                        current = current?.id == channel.id,
                        onClick = { onTune(channel) }
                    )
                }
            }
        }
        Spacer(Modifier.height(8.dp))
        SmallAction("BACK TO CONTROLS", onClose)
    }
}

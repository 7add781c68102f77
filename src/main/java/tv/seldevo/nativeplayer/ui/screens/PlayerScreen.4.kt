package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxGreen
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted

@Composable
private fun ChannelListPanel(channels: List<MediaEntry>, current: MediaEntry?, epgByChannel: Map<String, List<EpgProgram>>, onTune: (MediaEntry) -> Unit, onClose: () -> Unit) {
    // Seconds since the epoch, to match EPG startTime/endTime. It is read once per composition, so
    // the shown program only changes when the panel recomposes.
    val nowSec = System.currentTimeMillis() / 1000
    val focus = remember { FocusRequester() }
    val listState = rememberLazyListState()
    // Selection resets when the list or the current channel changes. If no channel is current or
    // it is not in the list, indexOfFirst gives -1, which is clamped to 0.
    var selectedIndex by remember(channels, current?.id) {
        mutableStateOf(channels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0))
    }

    LaunchedEffect(channels.size, current?.id) {
        if (channels.isNotEmpty()) {
            selectedIndex = channels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0)
            // Guarded by isNotEmpty because lastIndex is -1 on an empty list, and coerceIn(0, -1)
            // throws.
            listState.scrollToItem(selectedIndex.coerceIn(0, channels.lastIndex))
        }
        // Short wait so the focusRequester modifier is attached before requestFocus. runCatching
        // keeps a failed request from crashing the panel.
        delay(50)
        runCatching { focus.requestFocus() }
    }

    // Keep the selected row on screen while browsing with the remote.
    LaunchedEffect(selectedIndex, channels.size) {
        // Same guard: an empty list would make coerceIn(0, -1) throw.
        if (channels.isEmpty()) return@LaunchedEffect
        val info = listState.layoutInfo.visibleItemsInfo
        // Before the first layout visibleItemsInfo is empty, which counts as not visible and
        // triggers a scroll.
        val visible = info.isNotEmpty() && selectedIndex >= info.first().index && selectedIndex <= info.last().index
        if (!visible) listState.animateScrollToItem(selectedIndex.coerceIn(0, channels.lastIndex))
    }

    fun chooseSelected() {
        channels.getOrNull(selectedIndex)?.let(onTune)
    }

    Column(
        modifier = Modifier
            .fillMaxHeight()
            .width(390.dp)
            .background(Color(0xF20A0F14))
            .border(1.dp, LuxLine)
            .focusRequester(focus)
            .focusable()
            .onPreviewKeyEvent { event ->
                if (event.key !in setOf(Key.DirectionUp, Key.DirectionDown, Key.Enter, Key.DirectionCenter)) return@onPreviewKeyEvent false
                // Both KeyDown and KeyUp of the four handled keys are consumed (true below). Every
                // other key returns false, so LEFT and BACK reach outer handlers.
                if (event.type == KeyEventType.KeyDown) {
                    when (event.key) {
                        // Clamped, with no wrap-around: Up at index 0 stays at 0, and Down on the
                        // last row stays there.
                        Key.DirectionUp -> if (channels.isNotEmpty()) selectedIndex = (selectedIndex - 1).coerceAtLeast(0)
                        Key.DirectionDown -> if (channels.isNotEmpty()) selectedIndex = (selectedIndex + 1).coerceAtMost(channels.lastIndex)
                        // getOrNull in chooseSelected makes OK on an empty list do nothing.
                        Key.Enter, Key.DirectionCenter -> chooseSelected()
                    }
                }
                true
            }
            .padding(14.dp)
    ) {
        Text("CHANNELS", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.4.sp)
        Text("↑ / ↓ browse • OK tunes • LEFT groups • BACK closes", color = LuxMuted, fontSize = 9.sp, modifier = Modifier.padding(top = 2.dp, bottom = 10.dp))
        LazyColumn(Modifier.weight(1f), state = listState, verticalArrangement = Arrangement.spacedBy(4.dp)) {
            // Lazy list keys must be unique, so channel ids must not repeat.
            itemsIndexed(channels, key = { _, item -> item.id }) { index, item ->
                val selected = index == selectedIndex
                val active = item.id == current?.id
                // The range is inclusive. With programs 100..200 and 200..300 at nowSec 200, the
                // first one in map order wins.
                val program = epgByChannel.values.flatten().firstOrNull { it.channelId == item.id && nowSec in it.startTime..it.endTime }
                // The selected highlight takes precedence over the active tint.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp))
                        .background(when { selected -> LuxGold.copy(alpha = 0.22f); active -> LuxGold.copy(alpha = 0.10f); else -> Color.Transparent })
                        .border(1.dp, if (selected) LuxGold else Color.Transparent, RoundedCornerShape(10.dp))
                        .clickable { selectedIndex = index; onTune(item) }
                        .padding(12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    TivXAsyncImage(
                        model = item.logo,
                        contentDescription = null,
                        modifier = Modifier
                            .size(34.dp)
                            .clip(RoundedCornerShape(7.dp))
                            .background(Color.Black.copy(alpha = 0.24f)),
                        contentScale = ContentScale.Fit
                    )
                    Column(Modifier.weight(1f)) {
                        Text(item.name, color = if (active) LuxGold else Color(0xFFF5F5ED), fontSize = 12.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                        // Shows the current EPG title if there is one, otherwise the category,
                        // otherwise "Live channel".
                        Text(program?.title ?: item.category.ifBlank { "Live channel" }, color = if (selected) Color(0xFF1A1A14) else LuxMuted, fontSize = 9.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    }
                    if (active) Text("LIVE", color = LuxGreen, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
        Spacer(Modifier.height(8.dp)); Text("BACK • CLOSE", color = LuxMuted, fontSize = 9.sp, fontWeight = FontWeight.Bold)
    }

}

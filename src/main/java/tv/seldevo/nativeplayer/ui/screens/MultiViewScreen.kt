package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.LuxLine
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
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
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.components.VideoSurface
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import tv.seldevo.nativeplayer.ui.theme.LuxText

/**
 * Four screens in a 2×2 grid, one video surface per filled slot. OK on a screen opens the channel
 * picker for it (by category, with a way to clear it); Back or Leave exits to where multiview was
 * opened from.
 */
@Composable
fun MultiViewScreen(
    slots: List<MediaEntry?>,
    categories: List<Category>,
    channelsForCategory: (String?) -> List<MediaEntry>,
    previewUrl: (MediaEntry?) -> String?,
    bufferPreset: String,
    onSetSlot: (Int, MediaEntry?) -> Unit,
    onExit: () -> Unit,
) {
    var pickerSlot by remember { mutableStateOf<Int?>(null) }
    val firstSlotFocus = remember { FocusRequester() }
    // While the picker is open, Back closes the picker (its dialog) instead.
    BackHandler(enabled = pickerSlot == null) { onExit() }
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { firstSlotFocus.requestFocus() }
    }

    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("MULTIVIEW", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Text("${slots.count { it != null }} of 4 screens playing", color = LuxText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold)
            }
            LuxButton("Leave Multiview", onExit)
        }
        for (row in 0 until 2) {
            Row(Modifier.fillMaxWidth().weight(1f), Arrangement.spacedBy(10.dp)) {
                for (column in 0 until 2) {
                    val index = row * 2 + column
                    MultiViewTile(
                        index,
                        slots.getOrNull(index),
                        previewUrl,
                        bufferPreset,
                        Modifier.weight(1f).fillMaxHeight().then(if (index == 0) Modifier.focusRequester(firstSlotFocus) else Modifier),
                    ) { pickerSlot = index }
                }
            }
        }
    }

    pickerSlot?.let { slot ->
        MultiViewChannelPicker(
            slot,
            slots.getOrNull(slot),
            categories,
            channelsForCategory,
            onPick = { channel ->
                onSetSlot(slot, channel)
                pickerSlot = null
            },
            onDismiss = { pickerSlot = null },
        )
    }
}

@Composable
private fun MultiViewTile(
    index: Int,
    channel: MediaEntry?,
    previewUrl: (MediaEntry?) -> String?,
    bufferPreset: String,
    modifier: Modifier,
    onClick: () -> Unit,
) {
    var focused by remember { mutableStateOf(false) }
    val url = remember(channel) { channel?.let(previewUrl) }
    Box(
        modifier
            .background(Color.Black, RoundedCornerShape(14.dp))
            .border(if (focused) 3.dp else 1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(14.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(3.dp),
    ) {
        if (channel == null) {
            Column(Modifier.align(Alignment.Center), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("+", color = if (focused) LuxGold else LuxMuted, fontSize = 30.sp)
                Text("Screen ${index + 1}: choose a channel", color = LuxMuted, fontSize = 12.sp)
            }
        } else {
            VideoSurface(url, Modifier.fillMaxSize(), autoPlay = true, controller = false, bufferPreset = bufferPreset)
            Text(
                "${index + 1}  •  ${channel.name}",
                Modifier
                    .align(Alignment.BottomStart)
                    .padding(8.dp)
                    .background(Color.Black.copy(alpha = 0.7f), RoundedCornerShape(6.dp))
                    .padding(horizontal = 8.dp, vertical = 4.dp),
                color = LuxText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/**
 * Categories on the left ("All channels" first), their channels on the right. Picking a channel
 * puts it on the screen; a filled screen can be cleared from here.
 */
@Composable
private fun MultiViewChannelPicker(
    slot: Int,
    current: MediaEntry?,
    categories: List<Category>,
    channelsForCategory: (String?) -> List<MediaEntry>,
    onPick: (MediaEntry?) -> Unit,
    onDismiss: () -> Unit,
) {
    var categoryId by remember { mutableStateOf<String?>(null) }
    val channels = remember(categoryId) { channelsForCategory(categoryId) }
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        delay(80)
        runCatching { firstFocus.requestFocus() }
    }
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Column(
            Modifier
                .width(780.dp)
                .height(470.dp)
                .background(Color(0xFF111820), RoundedCornerShape(18.dp))
                .border(1.dp, LuxGold.copy(alpha = 0.70f), RoundedCornerShape(18.dp))
                .padding(18.dp),
            Arrangement.spacedBy(10.dp),
        ) {
            Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(10.dp), Alignment.CenterVertically) {
                Column(Modifier.weight(1f)) {
                    Text("SCREEN ${slot + 1}", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                    Text(current?.name ?: "Choose a channel", color = LuxText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
                if (current != null) LuxButton("Clear screen", { onPick(null) })
                LuxButton("Close", onDismiss)
            }
            Row(Modifier.fillMaxWidth().weight(1f), Arrangement.spacedBy(12.dp)) {
                LazyColumn(Modifier.width(220.dp).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    itemsIndexed(listOf<Category?>(null) + categories, key = { _, it -> it?.id ?: "" }) { index, category ->
                        PickerRow(
                            category?.name ?: "All channels",
                            categoryId == category?.id,
                            if (index == 0 && channels.isEmpty()) firstFocus else null,
                        ) { categoryId = category?.id }
                    }
                }
                LazyColumn(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                    if (channels.isEmpty()) {
                        item { Text("No channels in this category.", Modifier.padding(10.dp), color = LuxMuted, fontSize = 12.sp) }
                    }
                    itemsIndexed(channels, key = { _, it -> it.id }) { index, channel ->
                        PickerRow(
                            if (channel.number > 0) "${channel.number}  ${channel.name}" else channel.name,
                            channel.id == current?.id,
                            if (index == 0) firstFocus else null,
                        ) { onPick(channel) }
                    }
                }
            }
        }
    }
}

@Composable
private fun PickerRow(text: String, selected: Boolean, focusRequester: FocusRequester?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Box(
        Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .background(if (selected || focused) Color(0x22E8C38B) else LuxPanel, RoundedCornerShape(9.dp))
            .border(1.dp, if (focused) LuxGold else Color.Transparent, RoundedCornerShape(9.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
    ) {
        Text(text, color = if (selected || focused) LuxText else LuxMuted, fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
    }
}

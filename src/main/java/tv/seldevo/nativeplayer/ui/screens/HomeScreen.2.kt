package tv.seldevo.nativeplayer.ui.screens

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
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.focus.onFocusChanged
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
import coil.compose.AsyncImage
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.model.PlaybackProgress
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import tv.seldevo.nativeplayer.ui.theme.LuxPanel2
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Card for a recently watched item, with its focus, hold-to-select and
// remove-mode key handling.
@Composable
private fun ContinueCard(
    progress: PlaybackProgress,
    removeMode: Boolean,
    onClick: () -> Unit,
    onLongPress: () -> Unit,
    onRemove: () -> Unit,
    onExitRemoveMode: () -> Unit,
) {
    val item = progress.item
    // An episode that has not been started yet is the next one to watch
    val nextEpisodeMode = progress.positionMs <= 0L && item.type.name == "EPISODE"
    var focused by remember { mutableStateOf(false) }
    var selectHeld by remember { mutableStateOf(false) }
    var longPressTriggered by remember { mutableStateOf(false) }
    var holdJob by remember { mutableStateOf<Job?>(null) }
    val scope = rememberCoroutineScope()

    // Cancels a pending hold timer when the card leaves composition, so onLongPress is not called
    // afterwards.
    DisposableEffect(Unit) { onDispose { holdJob?.cancel() } }

    Box(
        modifier = Modifier
            .width(235.dp)
            .fillMaxHeight()
            .scale(if (focused) 1.008f else 1f)
            .clip(RoundedCornerShape(18.dp))
            .background(if (focused) Color(0xFF202631) else LuxPanel)
            .border(1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(18.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .onPreviewKeyEvent { event ->
                if (removeMode && event.key == Key.Back) {
                    // Both key-down and key-up of Back are consumed in remove mode, but the mode
                    // is left only once, on key-down.
                    if (event.type == KeyEventType.KeyDown) onExitRemoveMode()
                    return@onPreviewKeyEvent true
                }
                // Other keys pass through so D-pad focus movement keeps working.
                if (event.key !in setOf(Key.Enter, Key.DirectionCenter)) {
                    return@onPreviewKeyEvent false
                }
                if (removeMode) {
                    when (event.type) {
                        // Removal waits for the release, so one press removes at most one card and
                        // repeated key-downs while held do nothing.
                        KeyEventType.KeyDown -> Unit
                        KeyEventType.KeyUp -> {
                            // The hold timer may have fired during this press, so its flag is read
                            // before the reset below. If it did, the release only ends that hold
                            // and does not remove the card.
                            val enteredRemoveModeFromThisHold = longPressTriggered
                            selectHeld = false
                            holdJob?.cancel()
                            holdJob = null
                            longPressTriggered = false
                            if (!enteredRemoveModeFromThisHold) {
                                onRemove()
                            }
                        }
                        else -> return@onPreviewKeyEvent false
                    }
                    return@onPreviewKeyEvent true
                }
                when (event.type) {
                    KeyEventType.KeyDown -> {
                        // Repeated key-downs while OK is held must not restart the hold timer.
                        if (!selectHeld) {
                            selectHeld = true
                            longPressTriggered = false
                            holdJob?.cancel()
                            holdJob = scope.launch {
                                delay(menuHoldDelayMs)
                                // The key-up handler cancels this job, and this check skips the
                                // long press if the key was released first anyway.
                                if (selectHeld) {
                                    longPressTriggered = true
                                    selectHeld = false
                                    onLongPress()
                                }
                            }
                        }
                    }
                    KeyEventType.KeyUp -> {
                        // A release that follows a fired hold must not also count as a click, so
                        // the flag is read before it is reset.
                        val wasLongPress = longPressTriggered
                        selectHeld = false
                        holdJob?.cancel()
                        holdJob = null
                        longPressTriggered = false
                        if (!wasLongPress) {
                            onClick()
                        }
                    }
                    else -> return@onPreviewKeyEvent false
                }
                // Enter and DirectionCenter are consumed here, so clickable below never sees them
                // as a second click.
                true
            }
            .clickable {
                // Reached only by non-key clicks, which get no hold detection.
                if (removeMode) onRemove() else onClick()
            },
    ) {
        Row(Modifier.fillMaxSize(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            Box(
                Modifier
                    .width(86.dp)
                    .fillMaxHeight()
                    .background(LuxPanel2),
            ) {
                AsyncImage(
                    model = item.image.ifBlank { null },
                    contentDescription = item.name,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .padding(11.dp),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                Text(if (nextEpisodeMode) "NEXT EPISODE" else "CONTINUE", color = LuxGold, fontSize = 8.sp, fontWeight = FontWeight.Bold)
                Text(item.seriesName.ifBlank { item.name }, color = LuxText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, overflow = TextOverflow.Ellipsis, maxLines = 2)
                // The season and episode line appears only when both numbers are positive.
                if (item.season > 0 && item.episodeNumber > 0) {
                    Text("S${item.season} E${item.episodeNumber}  •  ${item.name}", color = LuxMuted, fontSize = 9.sp, overflow = TextOverflow.Ellipsis, maxLines = 1)
                }
                if (progress.durationMs > 0 && progress.positionMs > 0) {
                    // Only reached with a positive duration, so there is no division by zero. For
                    // example, 1_800_000 of 3_600_000 ms gives 50, and a position past the
                    // duration is capped at 100.
                    val percent = ((progress.positionMs.toDouble() / progress.durationMs) * 100).toInt().coerceIn(0, 100)
                    Text("$percent% watched", color = LuxMuted, fontSize = 8.sp)
                }
                if (focused) {
                    Text(
                        if (removeMode) "OK • REMOVE   BACK • DONE" else "HOLD OK • OPTIONS",
                        color = if (removeMode) LuxGold else LuxMuted,
                        fontSize = 7.sp,
                        maxLines = 1,
                    )
                }
            }
        }
        if (removeMode) {
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(7.dp)
                    .size(25.dp)
                    .background(Color(0xFFD84B4B), RoundedCornerShape(50)),
                contentAlignment = Alignment.Center,
            ) {
                Text("×", color = Color.White, fontSize = 20.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

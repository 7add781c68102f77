package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Private composables of the player screen: a recent-channel tile
// and a small focusable action button, both drawn with their own borders and highlights.

@Composable
private fun HudRecentTile(channel: MediaEntry, current: Boolean) {
    // Fixed 120x62 dp size; background and border come before the 8 dp padding, so they cover the
    // full tile.
    Column(
        modifier = Modifier
            .width(120.dp)
            .height(62.dp)
            .background(
                if (current) Color(0xCC1A3542) else Color(0xCC1B252E),
                RoundedCornerShape(8.dp),
            )
            .border(1.dp, if (current) Color(0xFF3C7088) else LuxLine, RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
    ) {
        // The current flag sets the label, fill and border together.
        Text(if (current) "LIVE" else "RECENT", color = if (current) LuxGold else LuxMuted, fontSize = 7.sp, fontWeight = FontWeight.Bold)
        // Capped at two lines with an ellipsis, so long names fit the fixed tile height.
        Text(channel.name, color = LuxText, fontSize = 8.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    }
}

@Composable
private fun SmallAction(
    label: String,
    onClick: () -> Unit,
) {
    // Per-instance and not saved; it starts false, so the button looks unfocused until focus
    // actually arrives.
    var focused by remember { mutableStateOf(false) }
    // Order matters: onFocusChanged must come before focusable to observe it, and background and
    // border come before padding so they fill the whole button, not just the text area.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .background(if (focused) Color(0xFF2E4050) else LuxPanel, RoundedCornerShape(9.dp))
            .border(1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(9.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 10.dp),
    ) {
        Text(label, color = if (focused) LuxGold else LuxText, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

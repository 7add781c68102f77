package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.ui.Alignment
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
import tv.seldevo.nativeplayer.ui.theme.LuxText

@Composable
fun RecentChannelTile(channel: MediaEntry, current: Boolean, onClick: () -> Unit) {
    // Local to this tile and updated only by onFocusChanged below, so it starts unfocused on first
    // composition.
    var focused by remember { mutableStateOf(false) }
    // Modifier order matters here. onFocusChanged sits before focusable so it sees that node's
    // focus. background and border come before padding, so they cover the whole 150x76 tile while
    // the content is inset 10dp. Focus takes precedence over current in both fill and border.
    Column(
        modifier = Modifier.width(150.dp).height(76.dp)
            .background(if (focused) Color(0xFF304451) else if (current) Color(0xFF1A3542) else Color(0xFF1B252E), RoundedCornerShape(10.dp))
            .border(1.dp, if (focused) LuxGold else if (current) Color(0xFF3C7088) else LuxLine, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(10.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = if (current) "NOW PLAYING" else "RECENT",
            color = if (current) LuxGold else LuxMuted,
            fontSize = 8.sp,
            fontWeight = FontWeight.Bold,
        )
        // Long names wrap to at most two lines and then end in an ellipsis, keeping the text
        // inside the fixed 76dp height.
        Text(
            text = channel.name,
            color = LuxText,
            fontSize = 10.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 2,
        )
    }
}

@Composable
private fun HudTile(symbol: String, label: String) {
    // The 0xCC alpha makes the fill about 80% opaque (204/255), so whatever is behind the tile
    // shows through.
    Column(
        modifier = Modifier.width(95.dp).height(62.dp)
            .background(Color(0xCC1B252E), RoundedCornerShape(8.dp))
            .border(1.dp, LuxLine, RoundedCornerShape(8.dp))
            .padding(8.dp),
        verticalArrangement = Arrangement.SpaceBetween,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(symbol, color = LuxText, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        // Limited to one line, with no ellipsis set, so a long label is clipped at the 95dp width.
        Text(label, color = LuxMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold, maxLines = 1)
    }
}

package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Draws a single channel entry with its current programme and a live marker.
@Composable
private fun ChannelListRow(
    channel: MediaEntry,
    program: EpgProgram?,
    current: Boolean,
    selected: Boolean,
    onClick: () -> Unit
) {
    val bg =
        when {
            // Selection is checked before current, so a row that is both selected and current gets
            // the selected colour.
            selected -> Color(0xFF253746)
            current -> Color(0xFF172630)
            else -> Color.Transparent
        }
    // Clickable comes before padding, so taps on the padded margin still reach onClick.
    Row(
        Modifier.fillMaxWidth()
            .background(bg, RoundedCornerShape(8.dp))
            .border(1.dp, if (selected) LuxGold else Color.Transparent, RoundedCornerShape(8.dp))
            .clickable(onClick = onClick)
            .padding(horizontal = 10.dp, vertical = 9.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // The weight gives the texts only the width left over, so long names are cut with an
        // ellipsis instead of pushing the LIVE marker out of the row.
        Column(Modifier.weight(1f)) {
            Text(
                channel.name,
                color = LuxText,
                fontSize = 12.sp,
                fontWeight = if (selected || current) FontWeight.Bold else FontWeight.Medium,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
            // A null program shows placeholder text, so the row keeps two lines.
            Text(
                program?.title ?: "No program information",
                color = LuxMuted,
                fontSize = 9.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis
            )
        }
        if (current) {
            Text("LIVE", color = LuxGold, fontSize = 8.sp, fontWeight = FontWeight.Bold)
        }
    }
}

package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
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
import java.util.Locale
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Player overlay helpers: a VOD technical badge, a formatter for playback
// times, and the live-now banner with the entry name and programme title.

@Composable
private fun VodTechBadge(text: String) {
    Box(
        modifier = Modifier
            .background(Color(0xFFD8EEE8), RoundedCornerShape(3.dp))
            .padding(horizontal = 5.dp, vertical = 2.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Text(
            text = text,
            color = Color(0xFF23333A),
            fontSize = 7.sp,
            fontWeight = FontWeight.Bold,
        )
    }
}

/**
 * Negative or zero times show as "0:00". Milliseconds are truncated to whole seconds, so 3,725,900
 * ms gives "1:02:05" and 65,000 ms gives "1:05".
 */
private fun formatPlayerTime(valueMs: Long): String {
    if (valueMs <= 0L) return "0:00"
    val total = valueMs / 1000L; val h = total / 3600L; val m = (total % 3600L) / 60L; val s = total % 60L
    // Locale.US keeps the digits ASCII whatever the device locale is.
    return if (h > 0L) String.format(Locale.US, "%d:%02d:%02d", h, m, s) else String.format(Locale.US, "%d:%02d", m, s)
}

@Composable
private fun LiveNowBug(item: MediaEntry?, program: EpgProgram?) {
    // The first padding sits outside the background, so it acts as an 18dp margin. The second
    // padding insets the text.
    Column(
        modifier = Modifier
            .padding(18.dp)
            .background(Color.Black.copy(alpha = 0.62f), RoundedCornerShape(10.dp))
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(item?.name ?: "LIVE TV", color = LuxText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        // When there is no programme, the title line is left out. A long title is cut to one line.
        program?.let { Text(it.title, color = LuxMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis) }
    }
}

package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.seldevo.nativeplayer.ui.components.LuxCard
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

@Composable
private fun HomeTile(title: String, subtitle: String, modifier: Modifier, onClick: () -> Unit) {
    LuxCard(modifier = modifier, onClick = onClick) {
        Column(modifier = Modifier.padding(13.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            Text(title, color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.05.sp)
            Text(subtitle, color = LuxText, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text("OPEN  →", color = LuxMuted, fontSize = 8.sp)
        }
    }
}

// Formats an epoch-seconds string as a date; returns the input unchanged if it isn't a number or can't be formatted.
private fun formatExpiration(raw: String): String {
    // Non-numeric input, including an empty or decimal string such as "12.5", is shown exactly as
    // received.
    val m = raw.toLongOrNull() ?: return raw
    // Seconds are scaled to the milliseconds that Date expects, so 1700000000 becomes
    // 1700000000000. A new SimpleDateFormat per call avoids sharing one, since it is not
    // thread-safe. Month names follow the device's default locale.
    return runCatching { SimpleDateFormat("MMM d, yyyy", Locale.getDefault()).format(Date(m * 1000)) }.getOrDefault(raw)
}

package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.media3.exoplayer.ExoPlayer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.ui.theme.LuxGold

// Playback heads-up display overlaid on the video: clock, title, technical badges,
// buffered/played progress bar and the time and transport state readout.
@Composable
private fun BoxScope.VodPlaybackHud(
    item: MediaEntry?,
    player: ExoPlayer,
    positionMs: Long,
    durationMs: Long,
    bufferedPositionMs: Long,
    transportFeedback: String?,
) {
    val safeDuration = durationMs.coerceAtLeast(0L)
    // An unknown or negative duration becomes 0, and the upper bound then falls back to
    // Long.MAX_VALUE, so the position is only floored at 0 rather than forced to 0.
    val safePosition = positionMs.coerceIn(0L, safeDuration.takeIf { it > 0L } ?: Long.MAX_VALUE)
    // This guards against division by zero. For example, 30000 / 120000 gives 0.25.
    val progressFraction = if (safeDuration > 0L) {
        (safePosition.toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Buffered is raised to at least the played position, so the buffered bar never ends behind
    // the gold bar. For example, at 30 s played of 120 s with 20 s buffered, both fractions are
    // 0.25.
    val bufferedFraction = if (safeDuration > 0L) {
        (bufferedPositionMs.coerceAtLeast(safePosition).toFloat() / safeDuration.toFloat()).coerceIn(0f, 1f)
    } else {
        0f
    }
    // Episodes with a series name and positive season and episode numbers read like "Show - S01E03
    // - Name", with 3 padded to "03" and 12 left as "12". Without valid numbers the SxxEyy part is
    // dropped.
    val title = item?.let { selectedItem ->
        if (selectedItem.type == ContentType.EPISODE &&
            selectedItem.seriesName.isNotBlank() &&
            selectedItem.season > 0 &&
            selectedItem.episodeNumber > 0
        ) {
            "${selectedItem.seriesName} - S${selectedItem.season.toString().padStart(2, '0')}E${selectedItem.episodeNumber.toString().padStart(2, '0')} - ${selectedItem.name}"
        } else if (selectedItem.type == ContentType.EPISODE && selectedItem.seriesName.isNotBlank()) {
            "${selectedItem.seriesName} - ${selectedItem.name}"
        } else {
            selectedItem.name
        }
    } ?: "SeldeVo Player"
    val videoFormat = player.videoFormat
    // This is read once per composition, so the clock only advances when this function recomposes.
    val currentDateTime = SimpleDateFormat("EEE, MMM d, h:mm a", Locale.getDefault()).format(Date())

    Text(
        text = currentDateTime,
        modifier = Modifier
            .align(Alignment.TopEnd)
            .padding(top = 18.dp, end = 24.dp),
        color = Color.White.copy(alpha = 0.88f),
        fontSize = 10.sp,
    )

    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .background(
                Brush.verticalGradient(
                    listOf(
                        Color.Transparent,
                        Color.Black.copy(alpha = 0.58f),
                        Color.Black.copy(alpha = 0.94f),
                    ),
                ),
            )
            .padding(start = 34.dp, end = 34.dp, top = 64.dp, bottom = 24.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
        horizontalAlignment = Alignment.Start,
    ) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The weight lets the badges keep their width while a long title is ellipsized.
            Text(
                modifier = Modifier.weight(1f).padding(end = 14.dp),
                text = title,
                color = Color.White,
                fontSize = 19.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                fontWeight = FontWeight.SemiBold,
            )
            Row(horizontalArrangement = Arrangement.spacedBy(5.dp), verticalAlignment = Alignment.Top) {
                // videoFormat is null until a video track is known. Unset dimensions are not
                // positive, so the > 0 checks hide the badge.
                if (videoFormat?.width != null && videoFormat.width > 0 && videoFormat.height > 0) {
                    VodTechBadge("${videoFormat.width}x${videoFormat.height}")
                }
                if (videoFormat?.frameRate != null && videoFormat.frameRate > 0f) {
                    // toInt truncates, so 29.97 shows as 29 FPS.
                    VodTechBadge("${videoFormat.frameRate.toInt()} FPS")
                }
            }
        }

        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(4.dp)
                .background(Color.White.copy(alpha = 0.16f), RoundedCornerShape(50)),
        ) {
            // Buffered is drawn before played so the gold bar paints over it. Zero fractions skip
            // the box entirely.
            if (bufferedFraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(bufferedFraction)
                        .fillMaxHeight()
                        .background(Color.White.copy(alpha = 0.34f), RoundedCornerShape(50)),
                )
            }
            if (progressFraction > 0f) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth(progressFraction)
                        .fillMaxHeight()
                        .background(LuxGold, RoundedCornerShape(50)),
                )
            }
        }

        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                modifier = Modifier.weight(1f),
                text = "${formatPlayerTime(safePosition)} / ${formatPlayerTime(safeDuration)}",
                color = Color.White,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Any transportFeedback text overrides the plain Playing or Paused state.
            val transportLabel = transportFeedback ?: if (player.isPlaying) "Playing" else "Paused"
            Box(
                modifier = Modifier
                    .background(Color.White.copy(alpha = 0.10f), RoundedCornerShape(20.dp))
                    .border(1.dp, Color.White.copy(alpha = 0.10f), RoundedCornerShape(20.dp))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    text = transportLabel,
                    color = Color.White.copy(alpha = 0.90f),
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
            // This weight matches the time text's weight, which keeps the state pill centered in
            // the row.
            Spacer(Modifier.weight(1f))
        }
    }
}

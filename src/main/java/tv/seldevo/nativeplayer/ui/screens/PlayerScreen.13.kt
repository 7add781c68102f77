package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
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
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

/**
 * The BoxScope receiver is needed for align. Either argument may be null, and each text then falls
 * back to placeholder wording.
 */
@Composable
private fun BoxScope.ProgramInfoBottom(item: MediaEntry?, program: EpgProgram?) {
    // The first padding sits outside the background and border, so it works as a 24dp margin. In a
    // 1000dp-wide box the panel is 952dp wide. The last padding is inside the border.
    Column(
        modifier = Modifier
            .align(Alignment.BottomCenter)
            .fillMaxWidth()
            .padding(24.dp)
            .background(Color(0xE811161C), RoundedCornerShape(14.dp))
            .border(1.dp, LuxLine, RoundedCornerShape(14.dp))
            .padding(16.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(
            text = item?.name ?: "LIVE TV",
            color = LuxGold,
            fontSize = 10.sp,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = program?.title ?: "No program information",
            color = LuxText,
            fontSize = 19.sp,
            fontWeight = FontWeight.SemiBold,
            overflow = TextOverflow.Ellipsis,
            maxLines = 1,
        )
        // The time range and description are shown only when a program is known.
        if (program != null) {
            Text(
                text = "${time(program.startEpoch)} – ${time(program.endEpoch)}",
                color = LuxMuted,
                fontSize = 10.sp,
            )
            // Blank descriptions are skipped so no empty 5dp-padded line is left.
            if (program.description.isNotBlank()) {
                Text(
                    text = program.description,
                    modifier = Modifier.padding(top = 5.dp),
                    color = LuxMuted,
                    fontSize = 11.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 2,
                )
            }
        }
    }
}

@Composable
private fun BoxScope.ProgramInfoTopRight(item: MediaEntry?, program: EpgProgram?) {
    // width(390.dp) comes before the padding, so the 26dp top and end gaps are taken from inside
    // that width. The drawn panel is therefore 364dp wide (390 − 26). The padding after the border
    // is the inner spacing.
    Column(
        modifier = Modifier
            .align(Alignment.TopEnd)
            .width(390.dp)
            .padding(top = 26.dp, end = 26.dp)
            .background(Color(0xED11161C), RoundedCornerShape(14.dp))
            .border(1.dp, LuxLine, RoundedCornerShape(14.dp))
            .padding(14.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        Text(text = "PROGRAM INFO", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold)
        Text(text = item?.name ?: "LIVE TV", color = LuxMuted, fontSize = 9.sp)
        // With no maxLines, a long title wraps here, unlike the single ellipsized line in the
        // bottom panel.
        Text(
            text = program?.title ?: "No program information",
            modifier = Modifier.padding(top = 4.dp),
            color = LuxText,
            fontSize = 16.sp,
            fontWeight = FontWeight.SemiBold,
        )
        if (program != null) {
            Text(text = "${time(program.startEpoch)} – ${time(program.endEpoch)}", color = LuxMuted, fontSize = 9.sp)
            if (program.description.isNotBlank()) {
                Text(
                    text = program.description,
                    modifier = Modifier.padding(top = 5.dp),
                    color = LuxMuted,
                    fontSize = 10.sp,
                    overflow = TextOverflow.Ellipsis,
                    maxLines = 4,
                )
            }
        }
    }
}

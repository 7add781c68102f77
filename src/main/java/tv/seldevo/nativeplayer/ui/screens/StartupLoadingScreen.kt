/*
 * Draws the full-screen startup progress view from values the caller passes on each recomposition,
 * and keeps no state of its own. The current stage and that stage's own progress are combined by
 * overallProgress into one fraction. That fraction drives both the percentage text and the bar.
 * The stage also picks the gold title, the subtitle and how many of the three step segments below
 * the panel are lit.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.R
import tv.seldevo.nativeplayer.StartupStage
import tv.seldevo.nativeplayer.ui.components.LuxBackground
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import tv.seldevo.nativeplayer.ui.theme.LuxText

@Composable
fun StartupLoadingScreen(
    stage: StartupStage,
    progress: Float,
    detail: String,
    liveCount: Int,
    epgCompleted: Int,
    epgFound: Int,
    epgTotal: Int,
    movieCount: Int,
    seriesCount: Int
) {
    // For example, EPG at stage progress 0.5 gives 0.33 + 0.34 * 0.5 = 0.5, which shows as 50%.
    val overallProgress = overallProgress(stage, progress)
    // toInt truncates rather than rounds, so 0.999 shows 99% and only READY or full LIBRARY
    // progress reaches 100%. The coerceIn keeps the text within 0..100 even if the fraction were
    // to drift.
    val percent = (overallProgress * 100f).toInt().coerceIn(0, 100)
    // Used as an expression with no else branch, this when has to cover every StartupStage case,
    // so a new stage fails to compile until it gets a title here and in the other whens below.
    val title = when (stage) {
        StartupStage.LIVE -> "Loading Live TV"
        StartupStage.EPG -> "Preparing TV Guide"
        StartupStage.LIBRARY -> "Loading Movies & Series"
        StartupStage.READY -> "Ready"
    }
    val subtitle = when (stage) {
        StartupStage.LIVE -> "Building your channel lineup"
        StartupStage.EPG -> "Preparing guide data for fast browsing"
        StartupStage.LIBRARY -> "Indexing your on-demand library"
        StartupStage.READY -> "Opening SeldeVo"
    }

    LuxBackground {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            Column(
                Modifier.width(680.dp).padding(horizontal = 36.dp),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                Image(
                    painter = painterResource(R.drawable.seldevo_wordmark),
                    contentDescription = "SeldeVo",
                    modifier = Modifier.width(205.dp).height(70.dp)
                )
                Spacer(Modifier.height(24.dp))
                Text(
                    "Preparing your television",
                    color = LuxText,
                    fontSize = 31.sp,
                    fontWeight = FontWeight.SemiBold
                )
                Spacer(Modifier.height(8.dp))
                Text(
                    "One fast setup pass. Your library is cached on this device for quicker launches after this.",
                    color = LuxMuted,
                    fontSize = 13.sp,
                    textAlign = TextAlign.Center
                )

                Spacer(Modifier.height(30.dp))

                // The panel's background and border are given the same 18.dp rounded shape, so the
                // border follows the filled corners.
                Box(
                    Modifier
                        .fillMaxWidth()
                        .background(LuxPanel.copy(alpha = 0.88f), RoundedCornerShape(18.dp))
                        .border(1.dp, LuxLine, RoundedCornerShape(18.dp))
                        .padding(horizontal = 24.dp, vertical = 22.dp)
                ) {
                    Column(horizontalAlignment = Alignment.CenterHorizontally) {
                        Text(
                            "$percent%",
                            color = LuxText,
                            fontSize = 54.sp,
                            fontWeight = FontWeight.Bold
                        )
                        Spacer(Modifier.height(12.dp))
                        // The lambda form hands the indicator the already-clamped overallProgress
                        // of this composition, so the bar and the percentage text always show the
                        // same value.
                        LinearProgressIndicator(
                            progress = { overallProgress },
                            modifier = Modifier.fillMaxWidth().height(7.dp),
                            color = LuxGold,
                            trackColor = Color.White.copy(alpha = 0.08f)
                        )
                        Spacer(Modifier.height(18.dp))
                        Text(
                            title,
                            color = LuxGold,
                            fontSize = 15.sp,
                            fontWeight = FontWeight.Bold,
                            letterSpacing = 1.sp
                        )
                        Spacer(Modifier.height(5.dp))
                        Text(
                            subtitle,
                            color = LuxMuted,
                            fontSize = 11.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }

                Spacer(Modifier.height(18.dp))

                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // The indexes follow stage order. READY maps to 3, past the last segment index
                    // of 2, so every segment shows as active once startup is done.
                    val activeIndex = when (stage) {
                        StartupStage.LIVE -> 0
                        StartupStage.EPG -> 1
                        StartupStage.LIBRARY -> 2
                        StartupStage.READY -> 3
                    }
                    // A segment counts as active when its index is at or below the current
                    // stage's, so earlier stages stay lit. With EPG (index 1), segments 0 and 1
                    // are gold and 30.dp wide while segment 2 stays dim at 18.dp.
                    repeat(3) { index ->
                        val active = index <= activeIndex
                        Box(
                            Modifier
                                .width(if (active) 30.dp else 18.dp)
                                .height(4.dp)
                                .background(
                                    if (active) LuxGold else Color.White.copy(alpha = 0.10f),
                                    RoundedCornerShape(50)
                                )
                        )
                    }
                }
            }
        }
    }
}

// Maps the current stage's progress onto one 0..1 value across all stages.
private fun overallProgress(stage: StartupStage, stageProgress: Float): Float {
    // Clamping first keeps out-of-range stage progress inside its own band. Otherwise LIVE with
    // 1.5 would give 0.495 and spill into the EPG band.
    val clamped = stageProgress.coerceIn(0f, 1f)
    // The bands are LIVE 0 to 0.33, EPG 0.33 to 0.67 and LIBRARY 0.67 to 1.0, and each band starts
    // where the previous one ends. For example, LIBRARY at 0.5 gives 0.67 + 0.165 = 0.835, shown
    // as 83%. READY ignores stageProgress and is always full.
    val value = when (stage) {
        StartupStage.LIVE -> 0.33f * clamped
        StartupStage.EPG -> 0.33f + 0.34f * clamped
        StartupStage.LIBRARY -> 0.67f + 0.33f * clamped
        StartupStage.READY -> 1f
    }
    // With the input already clamped, every band stays within 0..1, so this final coerceIn only
    // guards the output range.
    return value.coerceIn(0f, 1f)
}

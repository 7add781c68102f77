package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import tv.seldevo.nativeplayer.AppScreen
import tv.seldevo.nativeplayer.model.HouseholdProfile
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.PlaybackProgress
import tv.seldevo.nativeplayer.model.SessionInfo
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxGreen
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

@Composable
fun HomeScreen(
    session: SessionInfo?,
    activeProfile: HouseholdProfile,
    profilesCount: Int,
    lastPlayed: MediaEntry?,
    continueWatching: List<PlaybackProgress>,
    sportsLiveCount: Int,
    sportsChannelCount: Int,
    sportsScanning: Boolean,
    sportsBackgroundLoading: Boolean,
    sportsBackgroundCategory: String,
    sportsBackgroundReady: Boolean,
    onNavigate: (AppScreen) -> Unit,
    onResume: (MediaEntry) -> Unit,
    onContinue: (PlaybackProgress) -> Unit,
    onRemoveContinue: (PlaybackProgress) -> Unit,
    onProfiles: () -> Unit
) {
    // Progress entry awaiting removal confirmation, and whether the
    // Continue Watching row is in remove mode.
    var removeCandidate by remember { mutableStateOf<PlaybackProgress?>(null) }
    var continueRemoveMode by remember { mutableStateOf(false) }

    // Keyed on the list size, so this runs whenever an entry is added or removed. Once the list is
    // empty the row is hidden, and clearing remove mode here means the row comes back in normal
    // mode when history returns.
    LaunchedEffect(continueWatching.size) {
        if (continueWatching.isEmpty()) continueRemoveMode = false
    }

    // Touch scrolling only on phone touch devices; other layouts stay fixed.
    val phoneTouch = isPhoneTouchDevice()
    val phoneScroll = rememberScrollState()
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Screens shorter than 650dp use the compact sizes for padding, the hero, tiles and text.
        val compact = maxHeight < 650.dp
        val outerPadding = if (compact) 18.dp else 26.dp
        val heroHeight = if (compact) 190.dp else 232.dp
        val tileHeight = if (compact) 82.dp else 94.dp
        Column(
            Modifier
                .fillMaxSize()
                .then(if (phoneTouch) Modifier.verticalScroll(phoneScroll) else Modifier)
                .padding(outerPadding),
            verticalArrangement = Arrangement.spacedBy(if (compact) 11.dp else 14.dp)
        ) {
            Row(
                Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween
            ) {
                Column {
                    Text("SELDEVO", color = LuxGold, fontSize = 12.sp, fontWeight = FontWeight.Black, letterSpacing = 2.2.sp)
                    Text("Premium Television OS", color = LuxMuted, fontSize = 10.sp)
                }
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    // The label reads SWITCH only when more than one profile exists; otherwise it
                    // reads PROFILE.
                    LuxButton(
                        activeProfile.name.uppercase() + "  •  " + if (profilesCount > 1) "SWITCH" else "PROFILE",
                        onProfiles
                    )
                    LuxButton("⚙  SETTINGS", { onNavigate(AppScreen.SETTINGS) })
                }
            }
            Box(
                Modifier
                    .fillMaxWidth()
                    .height(heroHeight)
                    .background(
                        Brush.horizontalGradient(listOf(Color(0xFF25333E), Color(0xFF121820), Color(0xFF090C11))),
                        RoundedCornerShape(24.dp)
                    )
                    .border(1.dp, LuxGold.copy(alpha = 0.24f), RoundedCornerShape(24.dp))
                    .padding(horizontal = if (compact) 24.dp else 32.dp, vertical = if (compact) 18.dp else 24.dp)
            ) {
                Column(
                    Modifier
                        .align(Alignment.CenterStart)
                        .fillMaxWidth(0.67f)
                ) {
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Box(Modifier.size(7.dp).background(LuxGreen, RoundedCornerShape(50)))
                        Spacer(Modifier.width(7.dp))
                        Text("READY FOR ${activeProfile.name.uppercase()}", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                    }
                    Spacer(Modifier.height(7.dp))
                    Text("Your TV. Your lineup. Your progress.", color = LuxText, fontSize = if (compact) 30.sp else 38.sp, fontWeight = FontWeight.Light, lineHeight = if (compact) 34.sp else 42.sp)
                    Spacer(Modifier.height(6.dp))
                    Text(
                        "Live TV, sports, movies and series with household profiles and instant resume.",
                        color = LuxMuted, fontSize = if (compact) 11.sp else 13.sp
                    )
                    Spacer(Modifier.height(if (compact) 10.dp else 14.dp))
                    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        LuxButton(text = "WATCH LIVE", primary = true, onClick = { onNavigate(AppScreen.LIVE) })
                        // The hero offers at most one secondary action. Continue Watching wins
                        // over the last played item, and there is no button when neither exists.
                        if (continueWatching.isNotEmpty()) {
                            LuxButton("CONTINUE WATCHING", { onContinue(continueWatching.first()) })
                        } else if (lastPlayed != null) {
                            // Long names are cut to 18 characters; a 30-character title shows only
                            // its first 18.
                            LuxButton("RESUME ${lastPlayed.name.take(18)}", { onResume(lastPlayed) })
                        }
                    }
                }
                Column(
                    Modifier
                        .align(Alignment.CenterEnd)
                        .width(if (compact) 235.dp else 282.dp)
                        .background(Color(0xA1121820), RoundedCornerShape(18.dp))
                        .border(1.dp, LuxLine, RoundedCornerShape(18.dp))
                        .padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(7.dp)
                ) {
                    Text("ACCOUNT", color = LuxMuted, fontSize = 8.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.1.sp)
                    // Without a session the username line is empty, and the status line below
                    // falls back to "Connected".
                    Text(session?.username ?: "", color = LuxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text("${session?.status ?: "Connected"}  •  Profile: ${activeProfile.name}", color = LuxGold, fontSize = 9.sp)
                    // A null session counts as 0 here, which hides the connections line. It is
                    // shown only when a positive limit is known.
                    if ((session?.maxConnections ?: 0) > 0) Text("Connections ${session?.activeConnections}/${session?.maxConnections}", color = LuxMuted, fontSize = 9.sp)
                    // The expiry line is skipped for a blank value, "0", or "null" in any letter
                    // case.
                    session?.expiration?.takeIf { it.isNotBlank() && it != "0" && !it.equals("null", true) }?.let {
                        Text("Expires ${formatExpiration(it)}", color = LuxMuted, fontSize = 9.sp)
                    }
                }
            }
            if (continueWatching.isNotEmpty()) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.SpaceBetween) {
                    Text("Continue Watching", color = LuxText, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.SemiBold)
                    Text(
                        if (continueRemoveMode) "REMOVE MODE  •  OK TO REMOVE  •  BACK WHEN DONE"
                        else "${activeProfile.name}'s history",
                        color = if (continueRemoveMode) LuxGold else LuxMuted,
                        fontSize = 9.sp,
                        fontWeight = if (continueRemoveMode) FontWeight.Bold else FontWeight.Normal
                    )
                }
                LazyRow(
                    Modifier
                        .fillMaxWidth()
                        .height(if (compact) 112.dp else 132.dp),
                    horizontalArrangement = Arrangement.spacedBy(9.dp)
                ) {
                    // Keys combine type and id so each card keeps its focus and scroll state when
                    // earlier entries are removed. Two entries with the same type and id would
                    // give duplicate keys, which LazyRow rejects at runtime.
                    items(
                        continueWatching,
                        key = { "cw:${it.item.type}:${it.item.id}" }
                    ) { progress ->
                        ContinueWatchingCard(
                            progress = progress,
                            autoFocus = continueWatching.indexOf(progress) == 0,
                            removeMode = continueRemoveMode,
                            onClick = {
                                if (continueRemoveMode) removeCandidate = progress
                                else onContinue(progress)
                            },
                            onRemoveRequested = { removeCandidate = progress }
                        )
                    }
                }
            }
            Text("Browse", color = LuxText, fontSize = if (compact) 16.sp else 19.sp, fontWeight = FontWeight.SemiBold)
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(9.dp), verticalAlignment = Alignment.Top) {
                // Order sets priority: a live count beats the scanning notice, and scanning beats
                // a plain feed count. For example, 3 live with 40 feeds shows "3 live • 40 feeds"
                // even while scanning.
                val sportsSubtitle = when {
                    sportsLiveCount > 0 -> "$sportsLiveCount live • $sportsChannelCount feeds"
                    sportsScanning -> "Scanning today's EPG"
                    sportsChannelCount > 0 -> "$sportsChannelCount feeds ready"
                    else -> "Games + team feeds"
                }
                HomeTile("LIVE TV", "Full guide + preview", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.LIVE) }
                SportsHomeTile(
                    subtitle = sportsSubtitle,
                    loading = sportsBackgroundLoading,
                    loadingCategory = sportsBackgroundCategory,
                    ready = sportsBackgroundReady,
                    modifier = Modifier.weight(1.08f).height(tileHeight)
                ) { onNavigate(AppScreen.SPORTS) }
                HomeTile("MOVIES", "Complete VOD library", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.MOVIES) }
                HomeTile("SERIES", "Resume + next episode", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.SERIES) }
                HomeTile("FAVORITES", "${activeProfile.name}'s TV guide", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.FAVORITES) }
                HomeTile("SETTINGS", "Player + guide + profiles", Modifier.weight(1f).height(tileHeight)) { onNavigate(AppScreen.SETTINGS) }
            }
        }
    }

    // The dialog is composed after the whole layout. The removal callback runs before the
    // candidate is cleared, and both remove and dismiss clear it, which closes the dialog.
    removeCandidate?.let { candidate ->
        RemoveContinueWatchingDialog(
            progress = candidate,
            onRemove = {
                onRemoveContinue(candidate)
                removeCandidate = null
            },
            onDismiss = { removeCandidate = null }
        )
    }
}

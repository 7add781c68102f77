/*
 * Turns the incoming events into a sports screen driven by a TV remote. A clock ticks every 30
 * seconds, and each recomposition splits the events into live, upcoming and earlier lists and
 * picks a featured game. The screen shows a header, league chips, a featured row with an up-next
 * panel, and sectioned game rows. Four focus requesters made in SportsScreen are handed to those
 * parts so D-pad moves can jump between them. Opening a game goes through openEvent, which either
 * plays its only feed or stores the game in feedPicker; while that state is non-null,
 * FeedPickerDialog lists the feeds in rankFeeds order.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.focusable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import coil.compose.AsyncImage
import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.SeldeVoViewModel.Companion.normalizeSportsMatchText
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.theme.LuxDanger
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxGreen
import tv.seldevo.nativeplayer.ui.theme.LuxLine
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxPanel
import tv.seldevo.nativeplayer.ui.theme.LuxText
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * The Game Center: league chips, the featured game with the up-next panel, then the live, upcoming
 * and finished games of the selected league. Times are epoch seconds, like the events'.
 */
@Composable
fun SportsScreen(
    events: List<SportsEvent>,
    summaries: List<SportsLeagueSummary>,
    selectedLeague: SportLeague,
    preparing: Boolean,
    loadingStage: String,
    scanning: Boolean,
    scanCompleted: Int,
    scanTotal: Int,
    readyNoticePending: Boolean,
    readyNoticeToken: Long,
    onSelectLeague: (SportLeague) -> Unit,
    onPlayChannel: (MediaEntry) -> Unit,
    onRefresh: () -> Unit,
    onConsumeReadyNotice: (Long) -> Unit,
) {
    // Remembered so each requester survives recomposition. A requester works only once the
    // composable it is attached to is on screen, so every requestFocus call below is wrapped in
    // runCatching.
    val featuredFocus = remember { FocusRequester() }
    val selectedLeagueFocus = remember { FocusRequester() }
    val upNextFocus = remember { FocusRequester() }
    // Only the list row whose id equals firstGameId attaches this requester, so it stays
    // unattached when there are no live or upcoming games.
    val primaryGamesFocus = remember { FocusRequester() }
    // Ticks every 30 s so live badges and start times follow the clock.
    val now = remember { mutableStateOf(System.currentTimeMillis() / 1000) }
    // Keyed on Unit, so one loop runs for as long as the screen is composed; leaving composition
    // cancels it during the delay.
    LaunchedEffect(Unit) {
        while (true) {
            delay(30_000)
            // Whole seconds come from integer division, so 90,500 ms gives 90. Writing the state
            // recomposes every reader of now.value, which includes the three list filters below.
            now.value = System.currentTimeMillis() / 1000
        }
    }
    // Keyed on the league, so another league starts from its own first game.
    val featuredId = remember(selectedLeague) { mutableStateOf<String?>(null) }
    // Not keyed on anything, so an open picker survives a league change. Null means no dialog.
    // openEvent and the featured Feeds button set it, and both dialog callbacks clear it.
    val feedPicker = remember { mutableStateOf<SportsEvent?>(null) }
    // The lists are recomputed on every recomposition against the current now, so a game moves
    // between lists on the next 30-second tick.
    val live = events.filter { it.isLive(now.value) }
    // The start must be strictly after now, so a game that is neither live nor completed and has
    // startEpoch equal to now falls into earlier.
    val upcoming = events.filter { !it.isLive(now.value) && !it.completed && it.startEpoch > now.value }
    // Everything whose id is in neither list lands here: completed games and games whose start has
    // passed without being live. Matching is by id, so the three lists never share an id.
    val earlier = events.filter { event -> live.none { it.id == event.id } && upcoming.none { it.id == event.id } }
    // A featured id that left the list falls back to the first live, then the first upcoming game.
    val featured = events.firstOrNull { it.id == featuredId.value }
        ?: live.firstOrNull() ?: upcoming.firstOrNull() ?: events.firstOrNull()

    // The notice is consumed as soon as it is seen; the banner stays for a few seconds.
    var readyBanner by remember { mutableStateOf(false) }
    // Keyed on the token, so each new token restarts the effect and cancels a running one. The
    // pending check prevents a banner from showing when the screen recomposes with a token that
    // has already been handled.
    LaunchedEffect(readyNoticeToken) {
        if (!readyNoticePending) return@LaunchedEffect
        // The token goes back to the caller so it can clear the exact notice it issued.
        onConsumeReadyNotice(readyNoticeToken)
        readyBanner = true
        delay(4_000)
        readyBanner = false
    }
    // Runs on first composition and whenever preparing flips. It returns while preparing, because
    // neither the featured card nor the lists are composed then.
    LaunchedEffect(preparing) {
        if (preparing) return@LaunchedEffect
        // The short delay lets the newly composed featured card attach its requester before focus
        // is requested. If that request fails, for example when there are no events or featured is
        // null, the chips get focus instead.
        delay(80)
        // The featured card is absent when there are no games; the league chips take focus then.
        if (runCatching { featuredFocus.requestFocus() }.isFailure) runCatching { selectedLeagueFocus.requestFocus() }
    }

    // The column stacks the header, the chip row and one body; the body takes the remaining height
    // through weight(1f).
    Column(Modifier.fillMaxSize().padding(16.dp), Arrangement.spacedBy(10.dp)) {
        Row(Modifier.fillMaxWidth(), Arrangement.spacedBy(12.dp), Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text("GAME CENTER", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                Text(selectedLeague.label, color = LuxText, fontSize = 22.sp, fontWeight = FontWeight.SemiBold)
                // Counts cover all events of the selected league, earlier ones included: 2 live, 3
                // upcoming and 8 events in all gives "2 live  •  3 upcoming  •  8 games today".
                Text("${live.size} live  •  ${upcoming.size} upcoming  •  ${gamesText(events.size)} today", color = LuxMuted, fontSize = 11.sp)
            }
            // True only inside the four-second window set by the ready-notice effect.
            if (readyBanner) {
                Text(
                    "✓ Game Center ready",
                    Modifier.background(LuxGreen.copy(alpha = 0.16f), RoundedCornerShape(50)).padding(horizontal = 12.dp, vertical = 6.dp),
                    color = LuxGreen, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            // The header shows scan progress even when the list is already visible, unlike the
            // loading panel below, which shows it only while preparing.
            if (scanning) {
                Text("Scanning guides $scanCompleted / $scanTotal", color = LuxMuted, fontSize = 11.sp)
            }
            LuxButton("↻ Refresh", onRefresh)
        }

        // A selected league without a summary leaves the focus target on "All Sports".
        val focusLeague = if (summaries.any { it.league == selectedLeague }) selectedLeague else SportLeague.ALL
        // The chip row scrolls sideways so any number of leagues fits. The All chip is always
        // composed first, so some chip always holds selectedLeagueFocus for the featured card's up
        // move.
        Row(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()), Arrangement.spacedBy(8.dp)) {
            // The All totals are summed over every summary. Summaries with 3 and 4 events and 1
            // and 0 live games give "7 games  •  1 live".
            LeagueChip(
                SportLeague.ALL.label,
                "${gamesText(summaries.sumOf { it.eventCount })}  •  ${summaries.sumOf { it.liveCount }} live",
                selectedLeague == SportLeague.ALL,
                if (focusLeague == SportLeague.ALL) selectedLeagueFocus else null,
            ) { onSelectLeague(SportLeague.ALL) }
            // One chip per summary, in the order the summaries arrive. Only the chip whose league
            // equals focusLeague attaches the shared requester.
            summaries.forEach { summary ->
                LeagueChip(
                    summary.league.label,
                    when {
                        // The branches are checked in order. liveCount 2 with eventCount 5 reads
                        // "2 live  •  5 games"; no live games with 5 events reads "5 games"; zero
                        // events falls back to the channel count.
                        summary.liveCount > 0 -> "${summary.liveCount} live  •  ${gamesText(summary.eventCount)}"
                        summary.eventCount > 0 -> gamesText(summary.eventCount)
                        else -> "${summary.channelCount} channels"
                    },
                    selectedLeague == summary.league,
                    if (focusLeague == summary.league) selectedLeagueFocus else null,
                ) { onSelectLeague(summary.league) }
            }
        }

        // Preparing wins over an empty list, so the spinner shows even when no events have arrived
        // yet.
        if (preparing) {
            Column(Modifier.fillMaxWidth().weight(1f), Arrangement.Center, Alignment.CenterHorizontally) {
                CircularProgressIndicator(color = LuxGold)
                Spacer(Modifier.height(14.dp))
                Text(loadingStage, color = LuxText, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                // The scanTotal check avoids a "0 of 0" line before the scan size is known.
                if (scanning && scanTotal > 0) {
                    Text("Scanning sports guides $scanCompleted of $scanTotal", color = LuxMuted, fontSize = 11.sp)
                }
            }
        } else if (events.isEmpty()) {
            // Shown only once preparing is over and the selected league has no events at all.
            Column(Modifier.fillMaxWidth().weight(1f), Arrangement.Center, Alignment.CenterHorizontally) {
                Text("No ${selectedLeague.label} games found for today.", color = LuxText, fontSize = 15.sp)
                Text("Refresh to scan the sports channels again.", color = LuxMuted, fontSize = 11.sp)
            }
        } else {
            // Down from the featured card lands on the first live game, or else the first upcoming one.
            val firstGameId = (live + upcoming).firstOrNull()?.id
            // Every item has a key, so the featured row, section headers and game rows keep their
            // state across updates.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(7.dp)) {
                // A fresh SportsFeaturedItem is built on each recomposition and invoked at once
                // with the item scope. It receives the same state holders this screen reads.
                item(key = "featured") {
                    SportsFeaturedItem(
                        featured, featuredFocus, selectedLeagueFocus, upNextFocus, primaryGamesFocus,
                        upcoming, live, onPlayChannel, featuredId, now, feedPicker,
                    )(this)
                }
                // Sections appear in a fixed order, and an empty list adds neither a header nor
                // rows.
                listOf("LIVE NOW" to live, "UPCOMING" to upcoming, "EARLIER TODAY" to earlier).forEach { (title, games) ->
                    if (games.isEmpty()) return@forEach
                    // Header keys carry a "section:" prefix so they differ from the event ids used
                    // as row keys; LazyColumn needs every key to be unique.
                    item(key = "section:$title") {
                        Text(title, Modifier.padding(top = 8.dp, start = 4.dp), color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
                    }
                    // Row keys are event ids. The three lists share no id, so one event never
                    // appears twice.
                    items(games, key = { it.id }) { event ->
                        GameRow(
                            event,
                            now.value,
                            if (event.id == firstGameId) primaryGamesFocus else null,
                            OpenEventAction(event, onPlayChannel, feedPicker),
                            SelectFeaturedIdAction(event, featuredId),
                        )
                    }
                }
            }
        }
    }

    // Composed outside the column, so the dialog overlays the whole screen. onPick clears the
    // state before playing, which closes the dialog whatever the player does.
    feedPicker.value?.let { event ->
        FeedPickerDialog(
            event,
            onPick = { feed ->
                feedPicker.value = null
                onPlayChannel(feed)
            },
            onDismiss = { feedPicker.value = null },
        )
    }
}

/**
 * One feed plays at once and several open the picker. A game with no feed opens the picker too,
 * which says that no channel carries it.
 */
internal fun openEvent(onPlayChannel: (MediaEntry) -> Unit, feedPicker: MutableState<SportsEvent?>, event: SportsEvent) {
    // The branch depends only on feed count: exactly one feed plays at once, while zero or two or
    // more feeds put the event into feedPicker.
    if (event.feeds.size == 1) onPlayChannel(event.feeds.first()) else feedPicker.value = event
}

/**
 * Best feed first: a channel naming both teams, then the broadcaster, then one team, with picture
 * quality breaking near ties. Equal scores keep the matcher's order.
 */
internal fun SportsEvent.rankFeeds(): List<RankedFeed> {
    // A network such as "A/B & C" splits into three entries. Each entry is normalized the same way
    // as feed names, and blank pieces are dropped so an empty string cannot match every name.
    val networks = network.split("/", ",", "&").map(::normalizeSportsMatchText).filter { it.isNotBlank() }
    // Team names and aliases shorter than four characters after normalization are dropped, so
    // short codes never count as a team match.
    val away = (listOf(awayTeam) + awayAliases).map(::normalizeSportsMatchText).filter { it.length >= 4 }
    val home = (listOf(homeTeam) + homeAliases).map(::normalizeSportsMatchText).filter { it.length >= 4 }
    return feeds.map { feed ->
        val name = " ${normalizeSportsMatchText(feed.name)} "
        // True when any of the given team strings appears as a whole-word run inside the padded
        // feed name.
        val names = { team: List<String> -> team.any { name.contains(" $it ") } }
        // The first matching branch wins, so a name containing both " hd " and " 1080p " is
        // labelled FHD.
        val quality = when {
            listOf(" 4k ", " uhd ", " 2160p ").any { name.contains(it) } -> "4K"
            listOf(" fhd ", " 1080p ", " 1080 ").any { name.contains(it) } -> "FHD"
            listOf(" hd ", " 720p ", " 720 ").any { name.contains(it) } -> "HD"
            name.contains(" sd ") -> "SD"
            else -> ""
        }
        // The branches are checked in order, so a feed naming one team and the broadcaster scores
        // 40, not 25. The reason text is what FeedRow shows under the feed name.
        val (matchScore, reason) = when {
            names(away) && names(home) -> 60 to "Game channel"
            networks.any { name.contains(" $it ") } -> 40 to "Broadcaster: ${network}"
            names(away) || names(home) -> 25 to "Team channel"
            else -> 0 to "Sports channel"
        }
        // Quality shifts a score by at most 17 (from -5 to +12), less than the 20-point gap from
        // 60 to 40 but more than the 15-point gap from 40 to 25. A 4K team channel (37) therefore
        // beats an SD broadcaster channel (35), while an FHD broadcaster channel (48) stays below
        // an SD game channel (55).
        val qualityScore = when (quality) { "4K" -> 12; "FHD" -> 8; "HD" -> 5; "SD" -> -5; else -> 0 }
        RankedFeed(feed, matchScore + qualityScore, reason, quality)
    }.sortedByDescending { it.score }
}

/**
 * A separator needs whitespace on both sides, so "at" inside a word never splits a title. Group 1
 * keeps the word itself, for example "vs." in "Hawks vs. Bulls".
 */
private val matchupSeparator = Regex("\\s+(vs\\.?|v\\.?|at|@)\\s+", RegexOption.IGNORE_CASE)

/**
 * Away side, home side and the word between them. Games without team names are split from their
 * title ("A vs B"); a title with no separator stays whole in the first place.
 */
private fun SportsEvent.matchup(): Matchup {
    // With both team names known, the separator is always "@" and ranks are added. The title path
    // below never shows ranks.
    if (awayTeam.isNotBlank() && homeTeam.isNotBlank()) {
        return Matchup(rankedName(awayTeam, awayRank), rankedName(homeTeam, homeRank), "@")
    }
    // find takes the first separator, so "Hawks at Bulls" splits into "Hawks", "Bulls" and "at". A
    // blank home part is how callers know to show a single line.
    val match = matchupSeparator.find(title) ?: return Matchup(title, "", "")
    // The match range includes the surrounding whitespace, so the text after range.last starts at
    // the home name; trim removes any extra spaces.
    return Matchup(title.substring(0, match.range.first).trim(), title.substring(match.range.last + 1).trim(), match.groupValues[1])
}

// Only a top-25 rank is shown, so "unranked" codes such as 99 stay hidden.
private fun rankedName(name: String, rank: Int) = if (rank in 1..25) "#$rank $name" else name

/**
 * Formatters are created on every call. The day check uses a fixed US pattern, and both formats
 * use the device's default time zone.
 */
private fun sportsClock(epoch: Long, now: Long): String {
    val day = SimpleDateFormat("yyyyMMdd", Locale.US)
    // Date takes milliseconds, hence the factor of 1000. Comparing calendar days decides whether
    // the weekday prefix is needed, as in "Sat 7:30 PM".
    val sameDay = day.format(Date(epoch * 1000)) == day.format(Date(now * 1000))
    return SimpleDateFormat(if (sameDay) "h:mm a" else "EEE h:mm a", Locale.getDefault()).format(Date(epoch * 1000))
}

// Live games show their game clock, finished ones their final status, the rest their start time.
private fun sportsStatus(event: SportsEvent, now: Long): String = when {
    // A blank live status falls back to "Live".
    event.isLive(now) -> event.status.ifBlank { "Live" }
    // A game that is neither live nor completed but whose start has passed also reads as final: 10
    // seconds past its start with a blank status, it shows "Final".
    event.completed || event.startEpoch <= now -> event.status.ifBlank { "Final" }
    else -> sportsClock(event.startEpoch, now)
}

/**
 * Only a count of exactly one is singular; 0 gives "0 games".
 */
private fun gamesText(count: Int) = if (count == 1) "1 game" else "$count games"

/**
 * The zero case reads as a notice rather than a count, matching the empty-picker message.
 */
private fun feedCountText(event: SportsEvent) = when (event.feeds.size) {
    0 -> "No feed found"
    1 -> "1 feed"
    else -> "${event.feeds.size} feeds"
}

/**
 * The requester is attached only to the chip whose league is the focus target. Selected and
 * focused chips share the tinted background, and the gold border is full strength only while
 * focused.
 */
@Composable
private fun LeagueChip(label: String, summary: String, selected: Boolean, focusRequester: FocusRequester?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    // onFocusChanged sits before focusable, so it reports the focus state of that focusable.
    Column(
        Modifier
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .background(if (selected || focused) Color(0x22E8C38B) else LuxPanel, RoundedCornerShape(12.dp))
            .border(if (focused) 2.dp else 1.dp, if (focused) LuxGold else if (selected) LuxGold.copy(alpha = 0.5f) else LuxLine, RoundedCornerShape(12.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    ) {
        // The label turns bright when the chip is selected or focused; the summary line always
        // stays muted.
        Text(label, color = if (selected || focused) LuxText else LuxMuted, fontSize = 12.sp, fontWeight = FontWeight.SemiBold, maxLines = 1)
        Text(summary, color = LuxMuted, fontSize = 9.sp, maxLines = 1)
    }
}

/**
 * Live games get a dot prefix and a red background; every other status uses a faint neutral
 * background.
 */
@Composable
private fun StatusBadge(event: SportsEvent, now: Long) {
    val live = event.isLive(now)
    Text(
        if (live) "● ${sportsStatus(event, now)}" else sportsStatus(event, now),
        Modifier
            .background(if (live) LuxDanger.copy(alpha = 0.85f) else Color(0x22FFFFFF), RoundedCornerShape(6.dp))
            .padding(horizontal = 8.dp, vertical = 3.dp),
        color = LuxText, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis,
    )
}

// One side of a matchup: logo, name and score, the score only once the game has one.
@Composable
private fun TeamLine(name: String, logo: String, score: String, fontSize: Int) {
    // The logo size follows the font size: 20 gives 32 dp and 13 gives about 20.8 dp.
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        // Without a logo URL no image slot is drawn, so the name starts at the left edge.
        if (logo.isNotBlank()) AsyncImage(logo, name, Modifier.size((fontSize * 1.6f).dp))
        Text(name, Modifier.weight(1f), color = LuxText, fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        if (score.isNotBlank()) Text(score, color = LuxText, fontSize = fontSize.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Shared by the featured card (font 20) and the list rows (font 13).
 */
@Composable
private fun MatchupLines(event: SportsEvent, fontSize: Int) {
    val matchup = event.matchup()
    // A blank home side means the title could not be split, so the whole title in the away slot
    // may wrap to two lines.
    if (matchup.home.isBlank()) {
        Text(matchup.away, color = LuxText, fontSize = fontSize.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis)
    } else {
        // The away side is drawn first, then the home side.
        TeamLine(matchup.away, event.awayLogo, event.awayScore, fontSize)
        TeamLine(matchup.home, event.homeLogo, event.homeScore, fontSize)
    }
}

/**
 * The featured game. OK on the card opens it (one feed plays, several open the picker); Watch plays
 * the best-ranked feed and Feeds opens the picker. Up goes to the selected league chip, right to
 * the up-next panel while it holds a game (canGoUp), down to the first game of the lists
 * (canGoDown).
 */
@Composable
internal fun FeaturedGame(
    featured: SportsEvent?,
    now: Long,
    modifier: Modifier,
    featuredFocus: FocusRequester,
    selectedLeagueFocus: FocusRequester,
    upNextFocus: FocusRequester,
    primaryGamesFocus: FocusRequester,
    canGoUp: Boolean,
    canGoDown: Boolean,
    onOpen: () -> Unit,
    onPlay: () -> Unit,
    onPick: () -> Unit,
) {
    // Tracks focus of the inner card only; the action buttons show their own focus.
    var focused by remember { mutableStateOf(false) }
    Column(
        modifier
            .background(Brush.horizontalGradient(listOf(Color(0xFF1B2630), Color(0xFF10161D))), RoundedCornerShape(18.dp))
            .border(1.dp, LuxLine, RoundedCornerShape(18.dp))
            .padding(16.dp),
        Arrangement.spacedBy(10.dp),
    ) {
        // With no featured game nothing attaches featuredFocus, which is why the screen falls back
        // to the chips.
        if (featured == null) {
            Text("No games to feature.", color = LuxMuted, fontSize = 13.sp)
        } else {
            // The inner column carries featuredFocus and the OK action, so the buttons below are
            // separate focus stops.
            Column(
                Modifier
                    .fillMaxWidth()
                    .weight(1f)
                    .focusRequester(featuredFocus)
                    .focusProperties {
                        // Up always has a target, because the All chip is always composed and some
                        // chip holds selectedLeagueFocus.
                        up = selectedLeagueFocus
                        // The right move is set only when up-next holds a game, because otherwise
                        // no row attaches upNextFocus. canGoUp is true exactly when the filtered
                        // up-next list is non-empty.
                        if (canGoUp) right = upNextFocus
                    }
                    .onFocusChanged { focused = it.isFocused }
                    .border(if (focused) 2.dp else 1.dp, if (focused) LuxGold else Color.Transparent, RoundedCornerShape(12.dp))
                    .focusable()
                    .clickable(onClick = onOpen)
                    .padding(8.dp),
                Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text("FEATURED  •  ${featured.league.label.uppercase()}", color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
                    StatusBadge(featured, now)
                }
                MatchupLines(featured, 20)
                // The start time is left out while the game is live, and blank parts are dropped.
                // A pending game with a network and no venue reads "7:30 PM  •  network".
                val meta = listOf(if (featured.isLive(now)) "" else sportsClock(featured.startEpoch, now), featured.network, featured.venue)
                    .filter { it.isNotBlank() }.joinToString("  •  ")
                if (meta.isNotBlank()) Text(meta, color = LuxMuted, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                if (featured.description.isNotBlank()) {
                    Text(featured.description, color = LuxMuted, fontSize = 11.sp, maxLines = 2, overflow = TextOverflow.Ellipsis)
                }
            }
            // Without feeds there are no buttons, so down from the card uses default focus search.
            if (featured.feeds.isEmpty()) {
                Text("No feed found for this game on your channels yet.", color = LuxMuted, fontSize = 12.sp)
            } else {
                // Down goes to the first list game only when live or upcoming games exist, which
                // is exactly when a row holds primaryGamesFocus.
                Row(
                    Modifier.focusProperties { if (canGoDown) down = primaryGamesFocus },
                    Arrangement.spacedBy(10.dp),
                    Alignment.CenterVertically,
                ) {
                    // Watch jumps right to up-next only when no Feeds button follows. With three
                    // feeds, right goes from Watch to Feeds and from Feeds to up-next.
                    LuxButton("▶ Watch", onPlay, Modifier.focusProperties { if (canGoUp && featured.feeds.size < 2) right = upNextFocus }, primary = true)
                    // The Feeds button appears only with two or more feeds, so the single-feed
                    // case has no picker entry here.
                    if (featured.feeds.size > 1) {
                        LuxButton("Feeds (${featured.feeds.size})", onPick, Modifier.focusProperties { if (canGoUp) right = upNextFocus })
                    }
                }
            }
        }
    }
}

/**
 * The next games after the featured one. OK features a game and returns focus to the featured
 * card; a long press opens it. Left goes back to the featured card.
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun UpNextPanel(
    events: List<SportsEvent>,
    now: Long,
    modifier: Modifier,
    upNextFocus: FocusRequester,
    featuredFocus: FocusRequester,
    onSelect: (SportsEvent) -> Unit,
    onPlay: (SportsEvent) -> Unit,
) {
    // Holds at most the five events passed in; the list is not scrollable.
    Column(
        modifier
            .background(LuxPanel, RoundedCornerShape(18.dp))
            .border(1.dp, LuxLine, RoundedCornerShape(18.dp))
            .padding(10.dp),
        Arrangement.spacedBy(6.dp),
    ) {
        Text("UP NEXT", Modifier.padding(4.dp), color = LuxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.3.sp)
        // With no events no row attaches upNextFocus, so the featured card must not point right at
        // it.
        if (events.isEmpty()) {
            Text("Nothing else scheduled.", Modifier.padding(4.dp), color = LuxMuted, fontSize = 11.sp)
        }
        events.forEachIndexed { index, event ->
            var focused by remember { mutableStateOf(false) }
            // Only the first row attaches upNextFocus, so right from the featured card always
            // lands on the top game. combinedClickable also makes each row focusable, and
            // onFocusChanged sits before it to observe that state.
            Column(
                Modifier
                    .fillMaxWidth()
                    .then(if (index == 0) Modifier.focusRequester(upNextFocus) else Modifier)
                    .focusProperties { left = featuredFocus }
                    .background(if (focused) Color(0xFF26323D) else Color.Transparent, RoundedCornerShape(10.dp))
                    .border(1.dp, if (focused) LuxGold else Color.Transparent, RoundedCornerShape(10.dp))
                    .onFocusChanged { focused = it.isFocused }
                    .combinedClickable(
                        onClick = {
                            onSelect(event)
                            runCatching { featuredFocus.requestFocus() }
                        },
                        onLongClick = { onPlay(event) },
                    )
                    .padding(horizontal = 8.dp, vertical = 5.dp),
            ) {
                // The status line mixes start time or game status with the league, for example
                // "7:30 PM  •  league".
                val matchup = event.matchup()
                Text(sportsStatus(event, now) + "  •  " + event.league.label, color = LuxGold, fontSize = 9.sp, maxLines = 1)
                Text(
                    if (matchup.home.isBlank()) matchup.away else "${matchup.away} ${matchup.separator} ${matchup.home}",
                    color = LuxText, fontSize = 11.sp, maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

// A game in the lists: status, matchup with scores, league, network and how many feeds carry it.
@Composable
private fun GameRow(event: SportsEvent, now: Long, focusRequester: FocusRequester?, onOpen: () -> Unit, onFeature: () -> Unit) {
    // Focusing a row also features its game, so moving down the list keeps updating the featured
    // card.
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .background(if (focused) Color(0xFF26323D) else LuxPanel, RoundedCornerShape(12.dp))
            .border(if (focused) 2.dp else 1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(12.dp))
            .onFocusChanged {
                focused = it.isFocused
                // onFeature fires on every focus gain, including returning to the same row.
                if (it.isFocused) onFeature()
            }
            .focusable()
            .clickable(onClick = onOpen)
            .padding(horizontal = 14.dp, vertical = 9.dp),
        Arrangement.spacedBy(14.dp),
        Alignment.CenterVertically,
    ) {
        // The fixed 120 dp status column keeps the matchups aligned across rows.
        Box(Modifier.width(120.dp)) { StatusBadge(event, now) }
        Column(Modifier.weight(1f), Arrangement.spacedBy(2.dp)) { MatchupLines(event, 13) }
        // The right column grows between 130 and 200 dp, so long network names are cut with an
        // ellipsis.
        Column(Modifier.widthIn(min = 130.dp, max = 200.dp), horizontalAlignment = Alignment.End) {
            Text(event.league.label, color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, maxLines = 1)
            if (event.network.isNotBlank()) Text(event.network, color = LuxMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // Rows with no feed show the count text muted, so playable games stand out.
            Text(feedCountText(event), color = if (event.feeds.isEmpty()) LuxMuted else LuxText, fontSize = 10.sp, maxLines = 1)
        }
    }
}

/**
 * Ranking is remembered per event, so it reruns only when a different event opens the dialog.
 */
@Composable
private fun FeedPickerDialog(event: SportsEvent, onPick: (MediaEntry) -> Unit, onDismiss: () -> Unit) {
    val ranked = remember(event) { event.rankFeeds() }
    // The requester goes on the Close button or on the first feed row, whichever is shown.
    val firstFocus = remember { FocusRequester() }
    LaunchedEffect(Unit) {
        // The delay gives the dialog content time to attach the requester; a failed request leaves
        // focus where the dialog puts it.
        delay(80)
        runCatching { firstFocus.requestFocus() }
    }
    Dialog(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .widthIn(min = 460.dp, max = 620.dp)
                .background(Color(0xFF111820), RoundedCornerShape(18.dp))
                .border(1.dp, LuxGold.copy(alpha = 0.70f), RoundedCornerShape(18.dp))
                .padding(20.dp),
            Arrangement.spacedBy(10.dp),
        ) {
            Text("CHOOSE A FEED", color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.2.sp)
            val matchup = event.matchup()
            Text(
                if (matchup.home.isBlank()) matchup.away else "${matchup.away} ${matchup.separator} ${matchup.home}",
                color = LuxText, fontSize = 18.sp, fontWeight = FontWeight.SemiBold, maxLines = 2, overflow = TextOverflow.Ellipsis,
            )
            // Reached when openEvent opened the picker for a game with no feeds; Close then takes
            // focus.
            if (ranked.isEmpty()) {
                Text("No channel is carrying this game yet.", color = LuxMuted, fontSize = 13.sp)
                LuxButton("Close", onDismiss, focusRequester = firstFocus)
            } else {
                // Each slot is a 52 dp row plus 6 dp spacing: 3 feeds give 174 dp, and 10 feeds
                // are capped at 348 dp and scroll.
                LazyColumn(Modifier.heightInFeeds(ranked.size), verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The first ranked feed, the best score, gets initial focus.
                    itemsIndexed(ranked, key = { _, item -> item.feed.id }) { index, item ->
                        FeedRow(item, if (index == 0) firstFocus else null) { onPick(item.feed) }
                    }
                }
            }
        }
    }
}

// Up to six rows show at once; longer lists scroll.
private fun Modifier.heightInFeeds(count: Int) = height((minOf(count, 6) * 58).dp)

/**
 * Shows a feed's name and the ranking reason, plus the quality label when one was detected.
 */
@Composable
private fun FeedRow(ranked: RankedFeed, focusRequester: FocusRequester?, onClick: () -> Unit) {
    var focused by remember { mutableStateOf(false) }
    Row(
        Modifier
            .fillMaxWidth()
            .height(52.dp)
            .then(if (focusRequester != null) Modifier.focusRequester(focusRequester) else Modifier)
            .background(if (focused) Color(0xFF26323D) else LuxPanel, RoundedCornerShape(10.dp))
            .border(if (focused) 2.dp else 1.dp, if (focused) LuxGold else LuxLine, RoundedCornerShape(10.dp))
            .onFocusChanged { focused = it.isFocused }
            .focusable()
            .clickable(onClick = onClick)
            .padding(horizontal = 12.dp),
        Arrangement.spacedBy(10.dp),
        Alignment.CenterVertically,
    ) {
        // Without an image URL the name starts at the left edge of the row.
        if (ranked.feed.image.isNotBlank()) AsyncImage(ranked.feed.image, ranked.feed.name, Modifier.size(30.dp))
        Column(Modifier.weight(1f)) {
            Text(ranked.feed.name, color = LuxText, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(ranked.reason, color = LuxMuted, fontSize = 10.sp, maxLines = 1)
        }
        // The label is blank when no quality token was found, and then nothing is shown.
        if (ranked.quality.isNotBlank()) Text(ranked.quality, color = LuxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold)
    }
}

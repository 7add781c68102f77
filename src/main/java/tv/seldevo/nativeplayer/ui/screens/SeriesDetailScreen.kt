/*
 * Renders a TV-style series detail screen: a hero area with poster, metadata and action buttons, a
 * tappable row of seasons, and a lazily built list of episode rows. SeriesDetailScreen derives the
 * sorted season list and the selected season's episodes from the detail, and keeps the chosen
 * season in state keyed to the series id. It passes each episode, its looked-up progress and a
 * height to EpisodeRow. The play button, every episode card and the caller share the one
 * onPlayEpisode callback. Focus is requested on the play button once the selected season has
 * episodes.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.ui.theme.luxGold
import tv.seldevo.nativeplayer.ui.theme.luxLine
import tv.seldevo.nativeplayer.ui.theme.luxMuted
import tv.seldevo.nativeplayer.ui.theme.luxPanel2
import tv.seldevo.nativeplayer.ui.theme.luxText
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.*
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import tv.seldevo.nativeplayer.model.Episode
import tv.seldevo.nativeplayer.model.PlaybackProgress
import tv.seldevo.nativeplayer.model.SeriesDetail
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.components.LuxCard
import tv.seldevo.nativeplayer.ui.theme.LuxGold

@Composable
fun SeriesDetailScreen(
    detail: SeriesDetail?,
    isFavorite: Boolean,
    onBack: () -> Unit,
    onFavorite: () -> Unit,
    onPlayEpisode: (Episode) -> Unit,
    progressForEpisode: (Episode) -> PlaybackProgress? = { null }
) {
    // Returns before any remember call, so a null detail draws nothing and sets up no state or
    // focus.
    if (detail == null) return
    val seriesId = detail.series.id
    // Keyed on seriesId so a different series gets a fresh FocusRequester, and the selected season
    // below resets too.
    val initialFocus = remember(seriesId) { FocusRequester() }
    // Map keys are sorted ascending, so keys {3, 1, 2} give [1, 2, 3] and the default selection is
    // season 1.
    val seasons = detail.episodes.keys.sorted()
    // With no seasons this falls back to 1, the lookup below yields an empty list, and no play
    // button or episode rows are composed.
    var selectedSeason by remember(seriesId) { mutableStateOf(seasons.firstOrNull() ?: 1) }
    // A season number with no entry in the map becomes an empty list, not a crash.
    val episodes = detail.episodes[selectedSeason].orEmpty()
    // Null when the season has no info entry; the season summary block below is then skipped.
    val selectedSeasonInfo = detail.seasons[selectedSeason]

    BoxWithConstraints(Modifier.fillMaxSize().background(Color(0xFF090B10))) {
        // Keyed on non-emptiness because the focus target is only composed when there is a first
        // episode. Switching between two non-empty seasons does not re-request focus. It runs in
        // here, after the content it focuses, which BoxWithConstraints composes only at layout.
        LaunchedEffect(seriesId, episodes.isNotEmpty()) { if (episodes.isNotEmpty()) initialFocus.requestFocus() }
        // The layout switches to smaller sizes below 650dp of available height; for example 600dp
        // gives a 188dp backdrop and 112dp episode rows.
        val compact = maxHeight < 650.dp
        val backdropHeight = if (compact) 188.dp else 212.dp
        val heroHeight = if (compact) 148.dp else 168.dp
        val posterWidth = if (compact) 92.dp else 102.dp
        val episodeHeight = if (compact) 112.dp else 120.dp
        // Falls back to the series image when the backdrop is blank; if both are blank no image is
        // drawn, but the gradient still is.
        val background = detail.backdrop.ifBlank { detail.series.image }
        if (background.isNotBlank()) AsyncImage(background, detail.series.name, Modifier.fillMaxWidth().height(backdropHeight), contentScale = ContentScale.Crop, alpha = .38f)
        // 18dp taller than the backdrop and fading to the screen colour, so the bottom edge of the
        // image blends into the background.
        Box(Modifier.fillMaxWidth().height(backdropHeight + 18.dp).background(Brush.verticalGradient(listOf(Color(0x44090B10), Color(0xFF090B10)))))

        Column(Modifier.fillMaxSize().padding(horizontal = 30.dp, vertical = 16.dp)) {
            Row(Modifier.fillMaxWidth().height(heroHeight), horizontalArrangement = Arrangement.spacedBy(18.dp), verticalAlignment = Alignment.Top) {
                Box(Modifier.width(posterWidth).fillMaxHeight().background(luxPanel2, RoundedCornerShape(16.dp)).border(1.dp, luxLine, RoundedCornerShape(16.dp))) {
                    AsyncImage(detail.series.image, detail.series.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                }
                Column(Modifier.weight(1f).fillMaxHeight(), verticalArrangement = Arrangement.Center) {
                    Text("SERIES", color = luxGold, fontSize = 10.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.8.sp)
                    Text(detail.series.name, color = luxText, fontSize = if (compact) 25.sp else 28.sp, fontWeight = FontWeight.SemiBold, lineHeight = if (compact) 28.sp else 31.sp, maxLines = if (compact) 1 else 2, overflow = TextOverflow.Ellipsis)
                    // Year is the first four characters of releaseDate, or the series year when
                    // that is blank; rating gets a star prefix; blank parts are dropped before
                    // joining. For example, one season, genre "Drama" and a blank rating give "1
                    // season   •   Drama" after the year.
                    val metaParts = listOf(detail.releaseDate.take(4).ifBlank { detail.series.year }, if (seasons.isNotEmpty()) "${seasons.size} season${if (seasons.size == 1) "" else "s"}" else "", detail.genre, detail.rating.takeIf { it.isNotBlank() }?.let { "★ $it" }.orEmpty()).filter { it.isNotBlank() }.joinToString("   •   ")
                    if (metaParts.isNotBlank()) Text(metaParts, color = LuxGold, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    if (detail.plot.isNotBlank()) Text(detail.plot, color = luxText.copy(alpha = .86f), fontSize = 13.sp, lineHeight = 19.sp, maxLines = if (compact) 1 else 2, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 6.dp).fillMaxWidth(.92f))
                    if (detail.cast.isNotBlank()) Text("Cast  ${detail.cast}", color = luxMuted, fontSize = 10.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
                    Row(Modifier.padding(top = 8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                        // Composed only when the selected season has episodes, and it carries
                        // initialFocus, which is what the LaunchedEffect requests. It plays the
                        // first episode in the list order, whatever its episode number.
                        episodes.firstOrNull()?.let { LuxButton("PLAY S${it.season} E${it.episodeNumber}", { onPlayEpisode(it) }, primary = true, focusRequester = initialFocus, illuminateOnFocus = true) }
                        // The label only reflects isFavorite; the screen keeps no favourite state
                        // of its own.
                        LuxButton(if (isFavorite) "MY LIST" else "ADD TO MY LIST", onFavorite)
                        LuxButton("BACK", onBack)
                    }
                }
            }

            Spacer(Modifier.height(5.dp))
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.CenterVertically) {
                Text("Episodes", color = luxText, fontSize = 20.sp, fontWeight = FontWeight.SemiBold)
                Text("${episodes.size} episodes", color = luxMuted, fontSize = 11.sp)
            }
            Spacer(Modifier.height(5.dp))
            LazyRow(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keys are the unique season numbers; tapping a season sets selectedSeason, which
                // recomposes the episode list, count and season summary.
                items(seasons, key = { it }) { season -> Text("Season $season", modifier = Modifier.clickable { selectedSeason = season }) }
            }
            // Shown only when info exists and has an overview or air date, so a season with just a
            // name or episode count shows no summary.
            selectedSeasonInfo?.takeIf { it.overview.isNotBlank() || it.airDate.isNotBlank() }?.let { season ->
                Column(Modifier.fillMaxWidth().padding(top = 5.dp, bottom = 2.dp)) {
                    Text(season.name.ifBlank { "Season $selectedSeason" }, color = luxText, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
                    // Episode count is shown only when present and positive; null or 0 is dropped.
                    val parts = listOf(season.airDate, season.episodeCount?.takeIf { it > 0 }?.let { "$it episodes" }.orEmpty()).filter { it.isNotBlank() }.joinToString("  •  ")
                    if (parts.isNotBlank()) Text(parts, color = luxGold, fontSize = 9.sp)
                    if (season.overview.isNotBlank()) Text(season.overview, color = luxMuted, fontSize = 10.sp, lineHeight = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 2.dp))
                }
            }
            Spacer(Modifier.height(4.dp))
            // weight(1f) gives the list whatever height the header rows leave in the Column.
            LazyColumn(Modifier.fillMaxWidth().weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Keyed by episode id, so ids must be unique within a season because LazyColumn
                // rejects duplicate keys. With the default lookup every progress is null and every
                // row shows PLAY.
                items(episodes, key = { it.id }) { episode -> EpisodeRow(episode, progressForEpisode(episode), episodeHeight, onPlayEpisode) }
            }
        }
    }
}

/**
 * Draws one clickable card per episode: thumbnail with season/episode badge, title, meta and plot,
 * and a right-hand action label with an optional progress bar derived from the given progress.
 */
@Composable
private fun EpisodeRow(episode: Episode, progress: PlaybackProgress?, rowHeight: Dp, onPlayEpisode: (Episode) -> Unit) {
    LuxCard(Modifier.fillMaxWidth().height(rowHeight), { onPlayEpisode(episode) }) {
        Row(Modifier.fillMaxSize().padding(10.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.CenterVertically) {
            // The black thumbnail box and badge are drawn even when the episode has no image.
            Box(Modifier.width(188.dp).fillMaxHeight().background(Color.Black, RoundedCornerShape(9.dp))) {
                if (episode.image.isNotBlank()) AsyncImage(episode.image, episode.name, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
                Box(Modifier.align(Alignment.BottomStart).background(Color.Black.copy(.72f), RoundedCornerShape(topEnd = 7.dp)).padding(horizontal = 8.dp, vertical = 4.dp)) {
                    Text("S${episode.season}  E${episode.episodeNumber}", color = luxGold, fontSize = 9.sp, fontWeight = FontWeight.Bold)
                }
            }
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.Top) {
                Text("E${episode.episodeNumber}  ${episode.name}", color = luxText, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
                val episodeMeta = listOf(episode.duration, episode.releaseDate).filter { it.isNotBlank() }.joinToString("  •  ")
                if (episodeMeta.isNotBlank()) Text(episodeMeta, color = luxGold, fontSize = 9.sp)
                if (episode.plot.isNotBlank()) Text(episode.plot, color = luxMuted, fontSize = 10.sp, lineHeight = 14.sp, maxLines = 3, overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 5.dp))
            }
            // Any started episode shows at least 1%
            val percent = if (progress != null && progress.positionMs > 0L && progress.durationMs > 0L) (progress.positionMs * 100L / progress.durationMs).coerceIn(1L, 100L) else 0L
            // Completion is checked first, so a completed episode shows WATCHED whatever its
            // position.
            val actionLabel = when {
                progress?.completed == true -> "✓ WATCHED"
                percent > 0L -> {
                    // The !! holds because percent is above 0 only when progress is non-null;
                    // remaining is clamped so a position past the end gives 0.
                    val remaining = (progress!!.durationMs - progress.positionMs).coerceAtLeast(0L)
                    // Whole minutes, floored: 1,350,000 ms left gives 22m, and under a minute
                    // drops the second line.
                    val minutes = remaining / 60_000L
                    if (minutes > 0L) "RESUME  $percent%\n${minutes}m LEFT" else "RESUME  $percent%"
                }
                else -> "PLAY  ▶"
            }

            // The 84dp minimum keeps the column at least as wide as the 82dp progress bar.
            Column(
                modifier = Modifier.widthIn(min = 84.dp).padding(end = 8.dp),
                horizontalAlignment = Alignment.End
            ) {
                Text(
                    text = actionLabel,
                    color = if (progress?.completed == true) luxGold else luxText,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.Bold,
                    lineHeight = 14.sp
                )
                // The bar appears only strictly between 0 and 100, so an episode at 100% that is
                // not marked completed shows RESUME 100% with no bar.
                if (percent in 1L..99L) {
                    Box(
                        modifier = Modifier
                            .padding(top = 6.dp)
                            .width(82.dp)
                            .height(3.dp)
                            .background(luxLine, RoundedCornerShape(2.dp))
                    ) {
                        // Fill fraction is percent / 100, so 50% fills 41dp of the 82dp track.
                        Box(
                            modifier = Modifier
                                .fillMaxHeight()
                                .fillMaxWidth(percent / 100f)
                                .background(luxGold, RoundedCornerShape(2.dp))
                        )
                    }
                }
            }
        }
    }
}

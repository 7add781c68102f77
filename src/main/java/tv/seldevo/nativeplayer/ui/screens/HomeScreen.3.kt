package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEvent
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import tv.seldevo.nativeplayer.model.PlaybackProgress
import tv.seldevo.nativeplayer.ui.components.LuxButton
import tv.seldevo.nativeplayer.ui.theme.LuxGold
import tv.seldevo.nativeplayer.ui.theme.LuxMuted
import tv.seldevo.nativeplayer.ui.theme.LuxText

// Confirmation dialog that asks whether an item should be removed from the Continue Watching row.
@Composable
private fun RemoveContinueWatchingDialog(
    progress: PlaybackProgress,
    onRemove: () -> Unit,
    onDismiss: () -> Unit
) {
    // Created once per dialog and attached to the REMOVE button below, so the initial focus lands
    // on that button.
    val removeFocus = remember { FocusRequester() }
    // Stays false until a select key-down is seen inside this dialog; it is never reset while the
    // dialog stays composed.
    var selectReady by remember { mutableStateOf(false) }

    // Runs once when the dialog enters composition. The 80 ms delay gives the dialog window time
    // to compose and attach the requester.
    LaunchedEffect(Unit) {
        kotlinx.coroutines.delay(80)
        // requestFocus throws if the requester is not yet attached to a node, so a failed attempt
        // is ignored and focus stays wherever the dialog puts it.
        runCatching { removeFocus.requestFocus() }
    }

    // Back or an outside tap calls the same onDismiss as CANCEL.
    Dialog(onDismissRequest = onDismiss) {
        // Swallows a select key-up that arrives before any select key-down inside the dialog.
        val keyHandler = remember {
            { event: KeyEvent ->
                val isSelect = event.key == Key.DirectionCenter || event.key == Key.Enter || event.key == Key.NumPadEnter
                // Returning false lets the key-down reach the focused button.
                if (isSelect && event.type == KeyEventType.KeyDown) {
                    selectReady = true
                    false
                } else {
                    // Returning true consumes the event. This swallows a select key-up whose
                    // key-down came before the dialog opened, such as the press that opened it, so
                    // it cannot activate REMOVE. Non-select keys always pass through.
                    isSelect && event.type == KeyEventType.KeyUp && !selectReady
                }
            }
        }

        // A preview handler on the container sees key events before the focused buttons inside it
        // do.
        Column(
            modifier = Modifier
                .onPreviewKeyEvent(keyHandler)
                .widthIn(min = 520.dp, max = 700.dp)
                .background(Color(0xFF111820), RoundedCornerShape(18.dp))
                .border(1.dp, LuxGold.copy(alpha = 0.70f), RoundedCornerShape(18.dp))
                .padding(22.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp)
        ) {
            Text(
                "CONTINUE WATCHING",
                color = LuxGold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.2.sp
            )
            Text(
                "Remove from Continue Watching?",
                color = LuxText,
                fontSize = 22.sp,
                fontWeight = FontWeight.SemiBold
            )
            // Uses the series name when it is present, otherwise the item's own name. Long titles
            // are clipped to two lines.
            Text(
                progress.item.seriesName.ifBlank { progress.item.name },
                color = LuxText,
                fontSize = 14.sp,
                fontWeight = FontWeight.Medium,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis
            )
            Text(
                "This only removes it from this profile's Continue Watching row. It does not delete the movie, episode or series.",
                color = LuxMuted,
                fontSize = 11.sp
            )
            Row(horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top) {
                // Emphasized because it is the button that receives the initial focus.
                LuxButton("REMOVE", onClick = onRemove, modifier = Modifier.focusRequester(removeFocus), illuminateOnFocus = true)
                LuxButton("CANCEL", onClick = onDismiss)
            }
        }
    }
}

/**
 * A top-level val, so every provider's cards are built once when this file's properties are first
 * initialized, not on each composition.
 */
private val quickPickProviders = listOf(
    QuickPickProvider(
        id = "recommendations",
        title = "OTHERS WATCHED",
        subtitle = "Based on popular picks for Mixed",
        cards = InternalRecommendations.otherUsersWatched(QuickPickType.MIXED)
    ),
    QuickPickProvider(
        id = "movie_matches",
        title = "MOVIE MATCHES FOR YOU",
        subtitle = "Top picks from your listed movies",
        cards = InternalRecommendations.movieMatchesForYou(quickPickSeedLibraryItems)
    ),
    QuickPickProvider(
        id = "series_matches",
        title = "SERIES MATCHES FOR YOU",
        subtitle = "More titles to binge next",
        cards = InternalRecommendations.seriesMatchesForYou(quickPickSeedLibraryItems)
    ),
    QuickPickProvider(
        id = "kids",
        title = "KIDS SHOWS",
        subtitle = "Popular kid-friendly picks",
        cards = InternalRecommendations.kidsShows()
    ),
    QuickPickProvider(
        id = "docu_picks",
        title = "DOCU PICKS",
        subtitle = "Popular documentary and docuseries picks",
        cards = InternalRecommendations.docuPicks()
    ),
    QuickPickProvider(
        id = "netflix_releases",
        title = "NETFLIX NEW RELEASES",
        subtitle = "Fresh releases on Netflix",
        cards = InternalRecommendations.netflixNewReleases()
    ),
    QuickPickProvider(
        id = "disney_releases",
        title = "DISNEY NEW RELEASES",
        subtitle = "Fresh releases on Disney+",
        cards = InternalRecommendations.disneyNewReleases()
    ),
    QuickPickProvider(
        id = "hbo_releases",
        title = "MAX NEW RELEASES",
        subtitle = "Fresh releases on Max",
        cards = InternalRecommendations.hboNewReleases()
    ),
    QuickPickProvider(
        id = "prime_releases",
        title = "PRIME NEW RELEASES",
        subtitle = "Fresh releases on Prime Video",
        cards = InternalRecommendations.primeNewReleases()
    )
)

/**
 * Seed titles passed to the movie and series match providers. They have no stream, so streamUrl is
 * empty and streamId is null.
 */
private val quickPickSeedLibraryItems = listOf(
    VodItem(
        id = 90107,
        streamId = null,
        name = "Interstellar",
        plot = null,
        streamUrl = "",
        group = "Sci-Fi Movies",
        isSeries = false,
        year = "2014",
        posterUrl = "https://www.themoviedb.org/t/p/w500/gEU2QniE6E77NI6lCU6MxlNBvIx.jpg",
        backdropUrl = "https://www.themoviedb.org/t/p/w500/xJHokMbljvjADYdit5fK5VQsXEG.jpg"
    ),
    VodItem(
        id = 5687,
        streamId = null,
        name = "Sherlock",
        plot = null,
        streamUrl = "",
        group = "Thriller Series",
        isSeries = true,
        year = "2010",
        posterUrl = "https://www.themoviedb.org/t/p/w500/stTPZwWuAR1ZHFpYKJabyagt0Xi.jpg",
        backdropUrl = "https://www.themoviedb.org/t/p/w500/bQy7CURenKmjaz6lKitIslVOY5h.jpg"
    ),
    VodItem(
        id = 66732,
        streamId = null,
        name = "Stranger Things",
        plot = null,
        streamUrl = "",
        group = "Sci-Fi Series",
        isSeries = true,
        year = "2016",
        posterUrl = "https://www.themoviedb.org/t/p/w500/uOOtwVbSr4QDjAGIifLDwpb2Pdl.jpg",
        backdropUrl = "https://www.themoviedb.org/t/p/w500/56v2KjBlU4XaOv9rVYEQypROD7P.jpg"
    )
)

/*
 * Draws one lazy-list row of fixed 292 dp height with the featured event card beside an up-next
 * panel, splitting width 2.35 to 0.85. The focus requesters passed in let the card and the panel
 * move focus to each other and to nearby sections. Three shared states drive the row: now is read
 * as the clock for both children, featuredId is written when an up-next entry is selected, and
 * feedPicker is set when an event's feeds should be chosen. Both the up-next list and canGoUp
 * leave out the featured event, so they agree on what lies beside it.
 */
package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp

import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportsEvent

internal class SportsFeaturedItem(
    private val featured: SportsEvent?,
    private val featuredFocus: FocusRequester,
    private val selectedLeagueFocus: FocusRequester,
    private val upNextFocus: FocusRequester,
    private val primaryGamesFocus: FocusRequester,
    private val upcoming: List<SportsEvent>,
    private val live: List<SportsEvent>,
    private val onPlayChannel: (MediaEntry) -> Unit,
    private val featuredId: MutableState<String?>,
    private val now: MutableState<Long>,
    private val feedPicker: MutableState<SportsEvent?>,
) {
    @Composable
    operator fun invoke(
        itemScope: LazyItemScope,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .height(292.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.Top,
        ) {
                // canGoUp is true only if some upcoming event other than the featured one exists;
                // canGoDown is true when either list is non-empty, even if the only upcoming event
                // is the featured one.
                FeaturedGame(featured = featured,
                now = now.value,
                modifier = Modifier
                    .weight(2.35f)
                    .fillMaxHeight(),
                featuredFocus = featuredFocus,
                selectedLeagueFocus = selectedLeagueFocus,
                upNextFocus = upNextFocus,
                primaryGamesFocus = primaryGamesFocus,
                canGoUp = upcoming.any({ it.id != featured?.id }),
                canGoDown = live.isNotEmpty() || upcoming.isNotEmpty(),
                onOpen = remember(featured) {
                    {
                        // With no featured event each card callback does nothing; remember keyed
                        // on featured rebuilds it when the featured event changes.
                        featured?.let { event ->
                            openEvent(onPlayChannel, feedPicker, event)
                        }
                        Unit
                    }
                },
                onPlay = remember(
                    featured,
                    onPlayChannel,
                ) {
                    {
                        featured?.let {
                            // Plays the first entry of rankFeeds() directly, without the picker;
                            // if there is no entry, or it has no feed, nothing plays.
                            it.rankFeeds().firstOrNull()?.feed?.let(onPlayChannel)
                        }
                        Unit
                    }
                },
                onPick = remember(featured) {
                    {
                        // The picker opens only when there is at least one feed to choose from.
                        if (featured != null && featured.feeds.isNotEmpty()) {
                            feedPicker.value = featured
                        }
                        Unit
                    }
                })
            // Example: upcoming A, B (featured), C, D, E, F, G gives A, C, D, E, F, so at most
            // five are shown.
            val upNextEvents = upcoming.filter({ it.id != featured?.id }).take(5)
            val onSelect = remember(featuredId) {
                { event: SportsEvent ->
                    featuredId.value = event.id
                    Unit
                }
            }
            val onPlayUpNext = remember(onPlayChannel) {
                { event: SportsEvent ->
                    openEvent(onPlayChannel, feedPicker, event)
                    Unit
                }
            }
            UpNextPanel(
                events = upNextEvents,
                now = now.value,
                modifier = Modifier
                    .weight(0.85f)
                    .fillMaxHeight(),
                upNextFocus = upNextFocus,
                featuredFocus = featuredFocus,
                onSelect = onSelect,
                onPlay = onPlayUpNext,
            )
        }
    }
}

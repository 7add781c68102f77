/*
 * Waits 130 ms, searches the live, movie and series lists for the normalized query on the Default
 * dispatcher, then publishes the results to searchResultsState.
 */
package tv.seldevo.nativeplayer

import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

import tv.seldevo.nativeplayer.model.MediaEntry

/** Executes one debounced local Live/Movies/Series query and drops results whose query has since changed. */
internal suspend fun SeldeVoViewModel.applySearchQuery(
    normalized: String,
    stamp: SeldeVoViewModel.SearchIndexStamp,
    live: List<MediaEntry>,
    movies: List<MediaEntry>,
    series: List<MediaEntry>,
) {
    delay(130L)
    val results = withContext(Dispatchers.Default) {
        searchResults(this@applySearchQuery, stamp, live, movies, series, normalized)
    }
    // Results are dropped if searchQuery, normalized the same way, no longer matches the query
    // that was searched.
    if (searchQuery.trim().lowercase(Locale.ROOT) == normalized) {
        searchResultsState = results
    }
}

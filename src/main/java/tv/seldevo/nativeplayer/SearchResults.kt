/*
 * Searches visible live, movie and series entries by lowercased name, caching a deduplicated index
 * on the model keyed by a stamp. Prefix matches rank before substring matches, output is capped at
 * 250, and both loops yield every 2048 items so long lists don't stall other coroutines.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.yield

import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun searchResults(
    model: SeldeVoViewModel,
    stamp: SeldeVoViewModel.SearchIndexStamp,
    live: List<MediaEntry>,
    movies: List<MediaEntry>,
    series: List<MediaEntry>,
    normalized: String
): List<MediaEntry> {
    // Reused only when the stamp matches and the index is non-empty; otherwise rebuilt and stored
    // on the model.
    val index = if (model.searchIndexStamp == stamp && model.searchIndex.isNotEmpty()) {
        model.searchIndex
    } else {
        val seen = HashSet<String>((live.size + movies.size + series.size).coerceAtLeast(16))
        val rebuilt = ArrayList<SeldeVoViewModel.SearchIndexEntry>(live.size + movies.size + series.size)
        var visited = 0
        listOf(live, movies, series).forEach { source ->
            source.forEach { item ->
                if (model.isVisibleContent(item)) {
                    // Duplicates by type and id keep their first occurrence in live, movies,
                    // series order.
                    if (seen.add("${item.type}:${item.id}")) {
                        rebuilt += SeldeVoViewModel.SearchIndexEntry(item, item.name.lowercase())
                    }
                    visited++
                    if ((visited and 2047) == 0) {
                        yield()
                    }
                }
            }
        }
        model.searchIndexStamp = stamp
        model.searchIndex = rebuilt
        rebuilt
    }
    val prefix = ArrayList<MediaEntry>(64)
    val contains = ArrayList<MediaEntry>(186)
    var checked = 0
    for (entry in index) {
        when {
            entry.normalizedName.startsWith(normalized) -> {
                if (prefix.size < 250) prefix += entry.item
            }
            entry.normalizedName.contains(normalized) -> {
                if (contains.size < 250) contains += entry.item
            }
        }
        checked++
        if ((checked and 2047) == 0) {
            yield()
        }
        // Enough prefix matches: stop scanning the rest of the index
        if (prefix.size >= 250) break
    }
    // For example, 10 prefix and 300 substring hits: contains stops at 250, and the result is 10
    // prefix then 240 substring entries.
    return (prefix + contains).take(250)
}

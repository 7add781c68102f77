package tv.seldevo.nativeplayer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.yield
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    private val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()

    /**
     * Sweeps the movie/series categories in batches of 12 and merges their entries
     * into the full catalog. Progress is published while no category is selected.
     * Returns true when at least one group loaded, none failed and the catalog no
     * longer looks suspicious.
     */
    internal suspend fun sweepCatalogCompleteness(
        creds: Credentials,
        type: ContentType,
        groups: List<Category>
    ): Boolean {
        if (type !in setOf(ContentType.MOVIE, ContentType.SERIES)
            || groups.isEmpty()
        ) {
            return false
        }
        awaitBackgroundCatalogWindow(type)
        // The unfiltered catalog is cached under a null category.
        val masterKey: Pair<ContentType, String?> = type to null
        val original = catalogCache[masterKey].orEmpty()
        // Sized with headroom, for example 500 cached entries give 4096 and 5000 give 6024.
        val completeCache = LinkedHashMap<String, MediaEntry>(
            maxOf(original.size + 1024, 4096)
        )
        for (entry in original) {
            completeCache[entry.id] = entry
        }
        var successfulCalls = 0
        var failedCalls = 0
        var lastPublishedCount = original.size
        // If every id is blank, nothing loads and the result is false.
        val scanGroups = groups.filter { it.id.isNotBlank() }
        for (page in scanGroups.chunked(12)) {
            awaitBackgroundCatalogWindow(type)
            val results = coroutineScope {
                page.map { category ->
                    async { category to runCatching { loadCategoryEntries(creds, type, category) } }
                }.awaitAll()
            }
            for ((category, completeResult) in results) {
                completeResult.onSuccess { entries ->
                    successfulCalls++
                    catalogCache[type to category.id] = entries
                    // A repeated id keeps its first position in the map but takes the newer entry.
                    completeCache.putAll(entries.associateBy { it.id })
                    if (getSelectedCategories()[type] == category.id) {
                        setCatalogs(
                            getCatalogs() + (type to entries)
                        )
                    }
                }
                // A single failed group makes the sweep return false, even if every other group
                // loaded.
                if (completeResult.exceptionOrNull() != null) failedCalls++
            }
            val selectedCategory = getSelectedCategories()[type]
            // Publish only while the unfiltered view is showing, and only when the batch added new
            // ids, so unchanged lists are not republished.
            if (selectedCategory == null && completeCache.size > lastPublishedCount) {
                val snapshot = completeCache.values.toList()
                catalogCache[masterKey] = snapshot
                setCatalogs(
                    getCatalogs() + (type to snapshot)
                )
                if (type == ContentType.MOVIE) {
                    setStartupMovieCount(snapshot.size)
                } else {
                    setStartupSeriesCount(snapshot.size)
                }
                lastPublishedCount = snapshot.size
            }
            yield()
        }
        val full = completeCache.values.toList()
        // Duplicate ids in the cached list collapse in the map, so the merged list can be shorter
        // than the cached one; in that case the cached master list is left unchanged.
        if (full.size >= original.size) {
            catalogCache[masterKey] = full
            val selectedCategory = getSelectedCategories()[type]
            val publishedFull = if (selectedCategory == null) {
                full
            } else {
                // Prefer the list just cached for the selected group, and filter the merged
                // catalog only when that group was never loaded.
                catalogCache[type to selectedCategory]
                    ?: full.filter { it.categoryId == selectedCategory }
            }
            setCatalogs(
                getCatalogs() + (type to publishedFull)
            )
            if (type == ContentType.MOVIE) setStartupMovieCount(full.size)
            else setStartupSeriesCount(full.size)
            persistStartupSnapshot(creds)
        }
        val materiallyImprovedVisibleCatalog = !catalogLooksSuspicious(type)
        return successfulCalls > 0 && failedCalls == 0 &&
            materiallyImprovedVisibleCatalog
    }

}

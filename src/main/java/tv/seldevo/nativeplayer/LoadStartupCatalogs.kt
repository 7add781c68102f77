/*
 * Restores the cached TV guide, movie catalog and series catalog for one set of credentials into
 * view-model state, in that order. Each stage reads startupCacheStore on the IO dispatcher, then
 * rechecks the credentials before writing, so a switch of account mid-load drops the remaining
 * stages. Restored catalogs are merged with the unfiltered list held in catalogCache and then
 * re-filtered into catalogs.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.data.FastLiveCache

internal suspend fun SeldeVoViewModel.loadStartupCatalogs(creds: Credentials, fastLive: FastLiveCache) {
    // Suspends once so other queued coroutine work can run before the first check.
    yield()
    // Each stage stops once the active credentials no longer match the ones being loaded.
    if (this@loadStartupCatalogs.credentials != creds) return
    val cachedEpg = withContext(Dispatchers.IO) { startupCacheStore.loadEpg(creds) }
    if (this@loadStartupCatalogs.credentials != creds) return
    // A missing or empty cached guide leaves the progress counters as they are.
    if (cachedEpg != null && cachedEpg.guide.isNotEmpty()) {
        applyEpgGuideSmoothly(cachedEpg.guide, false)
        startupEpgTotal = fastLive.channels.size
        startupEpgCompleted = fastLive.channels.size
        // Found counts channels with at least one cached entry, so 5 channels with guide data for
        // 3 gives total 5, completed 5, found 3.
        startupEpgFound = fastLive.channels.count { cachedEpg.guide[it.id].orEmpty().isNotEmpty() }
    }

    val movieCache = withContext(Dispatchers.IO) { startupCacheStore.loadMovies(creds) }
    if (this@loadStartupCatalogs.credentials != creds) return
    if (movieCache != null) {
        if (movieCache.categories.isNotEmpty()) {
            categories = categories + (ContentType.MOVIE to movieCache.categories)
        }
        val restored = mergeCatalogWithoutShrinking(catalogCache[ContentType.MOVIE to null].orEmpty(), movieCache.entries)
        catalogCache[ContentType.MOVIE to null] = restored
        catalogs = catalogs + (ContentType.MOVIE to filterMaster(restored, selectedCategories[ContentType.MOVIE]))
        startupMovieCount = restored.size
    }

    val seriesCache = withContext(Dispatchers.IO) { startupCacheStore.loadSeries(creds) }
    if (this@loadStartupCatalogs.credentials != creds) return
    if (seriesCache != null) {
        if (seriesCache.categories.isNotEmpty()) {
            categories = categories + (ContentType.SERIES to seriesCache.categories)
        }
        val restored = mergeCatalogWithoutShrinking(catalogCache[ContentType.SERIES to null].orEmpty(), seriesCache.entries)
        catalogCache[ContentType.SERIES to null] = restored
        catalogs = catalogs + (ContentType.SERIES to filterMaster(restored, selectedCategories[ContentType.SERIES]))
        startupSeriesCount = restored.size
    }
}

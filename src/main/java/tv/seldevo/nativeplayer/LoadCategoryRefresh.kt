/*
 * Loads one category from the repository, then writes it to the cache and the visible catalogs.
 * For a movie or series category, the items are also merged into the master list, and a catalog
 * repair is launched. A live load updates the channel selection and the guide data. The loading
 * flag brackets the whole call, and any failure becomes the error message.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

private suspend fun SeldeVoViewModel.loadCategoryRefresh(
    credentials: Credentials,
    type: ContentType,
    effectiveCategoryId: String?,
    cacheKey: Pair<ContentType, String?>
) {
    loading = true
    error = null

    try {
        val list = repository.catalog(credentials, type, effectiveCategoryId)
        catalogCache.put(cacheKey, list)
        catalogs = catalogs + (type to list)
        // For VOD: if we loaded the master list, also kick off a catalog repair.
        if (type in setOf(ContentType.MOVIE, ContentType.SERIES) && effectiveCategoryId == null) {
            launchCatalogRepair(credentials, type, 0L, true)
        }
        // For a VOD category, merge its items into the master list and repair.
        if (type in setOf(ContentType.MOVIE, ContentType.SERIES) && effectiveCategoryId != null && list.isNotEmpty()) {
            // The master list uses a null category key. Category entries overwrite master entries
            // with the same id, and LinkedHashMap keeps first-seen order: master [a, b] plus
            // category [b', c] gives [a, b', c].
            val masterKey = type to null
            val merged = LinkedHashMap<String, MediaEntry>()
            catalogCache[masterKey].orEmpty().forEach { merged[it.id] = it }
            list.forEach { merged[it.id] = it }
            val mergedList = merged.values.toList()
            catalogCache.put(masterKey, mergedList)
            if (type == ContentType.MOVIE) startupMovieCount = mergedList.size else startupSeriesCount = mergedList.size
            launchCatalogRepair(credentials, type, 100L, true)
        }
        if (type == ContentType.LIVE) {
            if (effectiveCategoryId == null) {
                allLiveChannels = list
                rebuildSportsChannelIndex()
            }
            // The selection moves to the first channel of the new list, or to null when the list
            // is empty; an already tuned channel stays tuned.
            selectedChannel = list.firstOrNull()
            if (tunedChannel == null) tunedChannel = selectedChannel
            selectedChannel?.let { ensureEpg(it) }
            tunedChannel?.let { ensureEpg(it) }
        }
    } catch (t: Throwable) {
        error = t.message ?: "Unable to load content."
    } finally {
        loading = false
    }
}

package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

private suspend fun SeldeVoViewModel.loadCategoryMerge(
    credentials: Credentials,
    effectiveCategoryId: String?,
    cached: List<MediaEntry>,
    cacheKey: Pair<ContentType, String?>
) {
    // Fetch the live category and merge it with the cached entries.
    runCatching { repository.catalog(credentials, ContentType.LIVE, effectiveCategoryId) }
        .onSuccess { fresh ->
            if (fresh.isNotEmpty()) {
                // Merge: fresh items take priority, preserve any cached items not in fresh
                val merged = LinkedHashMap<String, MediaEntry>()
                // Fresh entries come first in fresh order. Cached-only ones follow, e.g. fresh
                // [a,b] and cached [b,c] give [a,b(fresh),c].
                fresh.forEach { merged[it.id] = it }
                cached.forEach { if (it.id !in merged) merged[it.id] = it }
                val result = merged.values.toList()
                catalogCache.put(cacheKey, result)
                // Refresh the master-list cache so it heals itself
                val masterKey = ContentType.LIVE to null
                val masterMerged = LinkedHashMap<String, MediaEntry>()
                // Existing master order is kept. Re-putting a key keeps its position and replaces
                // the value, and new ids go at the end.
                catalogCache[masterKey].orEmpty().forEach { masterMerged[it.id] = it }
                fresh.forEach { masterMerged[it.id] = it }
                val masterList = masterMerged.values.toList()
                catalogCache.put(masterKey, masterList)
                allLiveChannels = masterList
                rebuildSportsChannelIndex()
                // Only update UI if the user is still on this category
                if (selectedCategories[ContentType.LIVE] == effectiveCategoryId) {
                    catalogs = catalogs + (ContentType.LIVE to result)
                    // The current selection stays while it is in the result. A non-empty result
                    // makes firstOrNull non-null.
                    if (selectedChannel == null || result.none { it.id == selectedChannel?.id }) {
                        selectedChannel = result.firstOrNull()
                    }
                }
                persistStartupSnapshot(credentials)
            }
        }
}

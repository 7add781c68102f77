/*
 * Loads one content type's categories and catalog into the view model, stopping early when a
 * catalog is already held; for live TV it also rebuilds the sports index and picks channels with
 * their guide data.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials

suspend fun SeldeVoViewModel.preload(type: ContentType, creds: Credentials) {
    loading = true
    error = null
    try {
        var cats = categories[type].orEmpty()
        if (cats.isEmpty()) {
            cats = repository.categories(creds, type)
            categories = categories + (type to cats)
        }
        // Categories are still fetched before this check, so a missing category list is filled in
        // even when the catalog already exists.
        if (catalogs[type].orEmpty().isNotEmpty()) return

        val preferredCategory: String? = null
        if (type != ContentType.LIVE) {
            selectedCategories = selectedCategories + (type to preferredCategory)
        }
        val items = repository.catalog(creds, type, preferredCategory)
        catalogCache[type to preferredCategory] = items
        catalogs = catalogs + (type to items)
        if (type in setOf(ContentType.MOVIE, ContentType.SERIES)) launchCatalogRepair(creds, type, 0L, true)

        if (type == ContentType.LIVE) {
            allLiveChannels = items
            rebuildSportsChannelIndex()
            selectedChannel = items.firstOrNull()
            // A channel that is already tuned is kept; only an empty tuner takes the first item.
            if (tunedChannel == null) tunedChannel = selectedChannel
            selectedChannel?.let { ensureEpg(it) }
            tunedChannel?.let { ensureEpg(it) }
            if (currentScreen == AppScreen.SPORTS) refreshSports()
        }
    } catch (t: Throwable) {
        error = t.message ?: "Unable to load ${type.name.lowercase()}."
    } finally {
        // Also runs on the early return above.
        loading = false
    }
}

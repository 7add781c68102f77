package tv.seldevo.nativeplayer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import java.util.concurrent.ConcurrentHashMap
import tv.seldevo.nativeplayer.data.LibraryStore
import tv.seldevo.nativeplayer.data.PlaybackStore
import tv.seldevo.nativeplayer.data.SettingsStore
import tv.seldevo.nativeplayer.data.VisibleCatalogCache
import tv.seldevo.nativeplayer.data.XtreamRepository
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.PlaybackProgress

// This file shows one part of SeldeVoViewModel: the code that records playback,
// handles favourites, and orders and filters categories and the live guide.
// Members declared elsewhere in the class and used here:
//   val credentials: Credentials?
//   var settings: AppSettings
//   val activeProfile: HouseholdProfile
//   var favoriteKeysState: Set<String>
//   var playbackRevision: Long
//   var guideOrderRevision: Long
//   var contentVisibilityRevision: Long
//   val previousScreen: AppScreen
//   val categories: Map<ContentType, List<Category>>
//   var catalogs: Map<ContentType, List<MediaEntry>>
//   val allLiveChannels: List<MediaEntry>
//   val selectedCategories: Map<ContentType, String>
//   val tunedChannel: MediaEntry?
//   val playingItem: MediaEntry?
//   var playingUrl: String?
//   var playingUrlCandidates: List<String>
//   fun play(item: MediaEntry, returnTo: AppScreen)
//   fun prepareNextEpisodeFor(entry: MediaEntry, detail: SeriesDetail? = null)
//   fun isVisibleContent(item: MediaEntry): Boolean
//   fun favoriteLiveChannels(): List<MediaEntry>
//   private class OrderedCategorySnapshot
class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = XtreamRepository()
    private val playbackStore = PlaybackStore(application)
    private val libraryStore = LibraryStore(application)
    private val settingsStore = SettingsStore(application)
    private val catalogCache = ConcurrentHashMap<Pair<ContentType, String?>, List<MediaEntry>>()
    private val visibleCategoryCache = mutableMapOf<ContentType, VisibleCatalogCache<Category>>()
    private val favoritesCategoryId: String = FAVORITES_CATEGORY_ID
    private var hiddenCategoryCache: Map<ContentType, Set<String>> = emptyMap()
    private var hiddenLiveChannelCache: Set<String> = emptySet()
    private var playbackNextItem: MediaEntry? = null

    fun recordPlaybackProgress(item: MediaEntry?, positionMs: Long, durationMs: Long, ended: Boolean) {
        val target = item ?: return
        if (target.type !in setOf(ContentType.MOVIE, ContentType.EPISODE)) return
        // Near the end also counts as completed. Example: with a 600000 ms duration, any position
        // from 570000 ms on is treated as finished.
        val actuallyEnded = ended || (durationMs > 0L && positionMs >= (durationMs * 0.95).toLong())
        playbackStore.record(
            profileId = activeProfile.id,
            item = target,
            positionMs = if (actuallyEnded) durationMs.coerceAtLeast(positionMs) else positionMs,
            durationMs = durationMs,
            completed = actuallyEnded,
            nextEpisode = if (target.type == ContentType.EPISODE) playbackNextItem else null
        )
        libraryStore.remember(target)
        playbackRevision += 1L

        // Autoplay checks the caller's ended flag, not actuallyEnded. Passing 95% marks the
        // episode complete but does not start the next one.
        if (ended && target.type == ContentType.EPISODE && settings.autoplayNextEpisode && playbackNextItem != null) {
            val next = playbackNextItem ?: return
            // Never return to the player itself after the next episode ends; HOME is used instead.
            val returnScreen = previousScreen.takeIf { it != AppScreen.PLAYER } ?: AppScreen.HOME
            prepareNextEpisodeFor(next)
            play(next, returnScreen)
        }
    }

    fun playContinueWatching(progress: PlaybackProgress) {
        val item = progress.item
        if (item.type == ContentType.EPISODE) prepareNextEpisodeFor(item)
        play(item, AppScreen.HOME)
    }

    fun removeFromContinueWatching(progress: PlaybackProgress) {
        playbackStore.removeFromContinueWatching(activeProfile.id, progress.item)
        playbackRevision += 1L
    }

    fun updateSettings(newSettings: AppSettings) {
        val transportChanged = settings.preferHlsLive != newSettings.preferHlsLive
        settings = newSettings
        settingsStore.save(newSettings)

        if (transportChanged) {
            // Keep the same channel selected and rebuild its URL list with the new
            // live transport preference.
            val channel = playingItem?.takeIf { it.type == ContentType.LIVE }
                ?: tunedChannel?.takeIf { playingItem == null }
            val currentCredentials = credentials
            if (channel != null && currentCredentials != null) {
                playingUrlCandidates = repository.streamUrlCandidates(
                    currentCredentials,
                    channel,
                    newSettings.preferHlsLive
                )
                // Null when the repository returns no candidates.
                playingUrl = playingUrlCandidates.firstOrNull()
            }
        }
    }

    fun guideSortForCategory(categoryId: String?): String {
        // Read only so that this call observes guideOrderRevision, which the save methods bump.
        guideOrderRevision
        return libraryStore.guideSortForCategory(categoryId, settings.channelSort)
    }
    fun setGuideSortForCategory(categoryId: String?, sort: String) {
        // A null or blank category changes the global channel sort. Any other category gets its
        // own saved sort.
        if (categoryId.isNullOrBlank()) updateSettings(settings.copy(channelSort = sort)) else {
            libraryStore.saveGuideSortForCategory(categoryId, sort)
            guideOrderRevision += 1
        }
    }
    fun manualGuideOrder(favorites: Boolean = false, categoryId: String? = null): List<String> {
        guideOrderRevision
        return libraryStore.manualGuideOrder(favorites, categoryId)
    }
    fun saveManualGuideOrder(orderedVisibleIds: List<String>, favorites: Boolean = false, categoryId: String? = null) {
        // Blank and repeated IDs are dropped. An empty result leaves the saved order untouched.
        val newVisible = orderedVisibleIds.filter { it.isNotBlank() }.distinct()
        if (newVisible.isEmpty()) return

        // Never compact the saved order to only the IDs currently shown. The shown
        // IDs are placed into their own slots; all other saved and loaded IDs keep
        // their positions.
        val loadedCandidateIds = if (favorites) {
            favoriteLiveChannels().map { it.id }
        } else {
            (allLiveChannels.ifEmpty { catalogCache[ContentType.LIVE to null].orEmpty() }).map { it.id }
        }
        val existing = libraryStore.manualGuideOrder(favorites, categoryId)
        // Example: saved [a,b,c,d] with shown [c,a] merges to [a,b,c,d]. The slots holding a and c
        // are then refilled in shown order, giving [c,b,a,d].
        val merged = (existing + loadedCandidateIds + newVisible).distinct().toMutableList()
        val visibleSet = newVisible.toHashSet()
        var replacementIndex = 0
        // Each slot that holds a shown ID gets the next shown ID. Hidden and unloaded IDs stay
        // where they were.
        for (index in merged.indices) {
            if (merged[index] in visibleSet && replacementIndex < newVisible.size) {
                merged[index] = newVisible[replacementIndex]
                replacementIndex++
            }
        }
        // Every shown ID is already in merged, so this loop only runs if the refill loop stopped
        // early.
        while (replacementIndex < newVisible.size) {
            merged.add(newVisible[replacementIndex])
            replacementIndex++
        }
        libraryStore.saveManualGuideOrder(merged.distinct(), favorites, categoryId)
        guideOrderRevision += 1
    }
    fun toggleFavorite(item: MediaEntry): Boolean {
        val nowFavorite = libraryStore.toggle(item)
        favoriteKeysState = libraryStore.favoriteKeys()
        // The live catalog is replaced only while the favourites guide is selected, so the shown
        // list follows the toggle.
        if (item.type == ContentType.LIVE && selectedCategories[ContentType.LIVE] == favoritesCategoryId) {
            catalogs = catalogs + (ContentType.LIVE to favoriteLiveChannels())
        }
        return nowFavorite
    }
    /**
     * Same type:id key that favoritesFromLoaded uses to drop duplicates.
     */
    fun isFavorite(item: MediaEntry): Boolean = "${item.type.name}:${item.id}" in favoriteKeysState
    fun lastPlayed(): MediaEntry? {
        contentVisibilityRevision
        return libraryStore.lastPlayed()?.takeIf { isVisibleContent(it) }
    }
    fun favoritesFromLoaded(): List<MediaEntry> {
        contentVisibilityRevision
        // Stored favourites come first, so they win over loaded copies with the same key.
        return (libraryStore.favoriteItems() + catalogs.values.flatten().filter { isFavorite(it) })
            .filter { isVisibleContent(it) }
            .distinctBy { "${it.type.name}:${it.id}" }
    }
    fun isFavoritesGuideSelected(): Boolean = selectedCategories[ContentType.LIVE] == favoritesCategoryId

    private val orderedCategoryCache = mutableMapOf<ContentType, OrderedCategorySnapshot>()

    fun categoryManagementList(type: ContentType): List<Category> {
        val source = categories[type].orEmpty()
        val revision = contentVisibilityRevision
        // The cache is reused only for the very same source list instance (===) at the same
        // revision.
        orderedCategoryCache[type]?.takeIf { it.source === source && it.revision == revision }?.let { return it.ordered }
        // The favourites pseudo-category is never part of the managed order.
        val providerCategories = source.filterNot { it.id == favoritesCategoryId }
        val manualOrder = libraryStore.categoryOrder(type)
        val manualIndex = manualOrder.withIndex().associate { it.value to it.index }
        val providerIndex = providerCategories.withIndex().associate { it.value.id to it.index }
        val ordered = providerCategories.sortedWith(
            compareBy<Category> { manualIndex[it.id] ?: Int.MAX_VALUE }
                .thenBy { providerIndex[it.id] ?: Int.MAX_VALUE }
        )
        orderedCategoryCache[type] = OrderedCategorySnapshot(source, revision, ordered)
        return ordered
    }
    fun visibleCategories(type: ContentType): List<Category> {
        contentVisibilityRevision
        val hidden = hiddenCategoryCache[type].orEmpty()
        return visibleCategoryCache.getOrPut(type) { VisibleCatalogCache() }.get(
            categoryManagementList(type),
            contentVisibilityRevision
        ) { it.id !in hidden }
    }
    fun hiddenCategoryIds(type: ContentType): Set<String> { contentVisibilityRevision; return hiddenCategoryCache[type].orEmpty() }
    fun hiddenLiveChannelIds(): Set<String> { contentVisibilityRevision; return hiddenLiveChannelCache }
    fun hiddenLiveChannels(): List<MediaEntry> {
        contentVisibilityRevision
        val snapshot = hiddenLiveChannelCache
        val source = allLiveChannels.ifEmpty { catalogCache[ContentType.LIVE to null].orEmpty() }
        // Sorted by lowercased title, so case does not affect order.
        return source.filter { it.id in snapshot }.sortedBy { it.title.lowercase() }
    }
    fun moveCategory(type: ContentType, categoryId: String, delta: Int) {
        val current = categoryManagementList(type).toMutableList()
        val from = current.indexOfFirst { it.id == categoryId }
        if (from < 0) return
        // The target is clamped, so moving past either end stops at the first or last slot.
        val to = (from + delta).coerceIn(0, current.lastIndex)
        if (to == from) return
        val item = current.removeAt(from)
        current.add(to, item)
        // The full list is saved, so every shown category gets a manual position from now on.
        libraryStore.saveCategoryOrder(type, current.map { it.id })
        contentVisibilityRevision += 1
    }

}

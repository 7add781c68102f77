package tv.seldevo.nativeplayer

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.LibraryStore
import tv.seldevo.nativeplayer.data.VisibleCatalogCache
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.MediaEntry

class SeldeVoViewModel(
    application: Application,
) : AndroidViewModel(application) {
    private val libraryStore: LibraryStore
    internal val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()
    private val visibleCatalogCache = mutableMapOf<ContentType, VisibleCatalogCache<MediaEntry>>()
    private val favoritesCategoryId: String
    private var hiddenCategoryCache: Map<ContentType, Set<String>> = emptyMap()
    private var hiddenLiveChannelCache: Set<String> = emptySet()
    private var searchJob: Job? = null
    internal var searchIndexStamp: SearchIndexStamp? = null

    fun saveCategoryOrder(type: ContentType, orderedVisibleIds: List<String>) {
        val providerIds = (categories[type] ?: emptyList())
            .filterNot { it.id == favoritesCategoryId }
            .map { it.id }
        // With no provider categories there is nothing to order, so nothing is saved.
        if (providerIds.isEmpty()) return
        val knownIds = providerIds.toHashSet()
        val visibleIds = orderedVisibleIds
            .filter(knownIds::contains)
            .distinct()
        val alreadyOrdered = visibleIds.toHashSet()
        // Keeps the caller's order for known ids, then appends the rest in provider order.
        // Provider [a,b,c] with request [c,x,c] saves [c,a,b].
        val completeOrder = visibleIds + providerIds.filterNot(alreadyOrdered::contains)
        libraryStore.saveCategoryOrder(type, completeOrder)
        contentVisibilityRevision += 1
    }

    fun toggleCategoryHidden(type: ContentType, categoryId: String) {
        // Blank ids and the favorites pseudo-category can never be hidden.
        if (categoryId.isBlank() || categoryId == favoritesCategoryId) return
        val nowHidden = libraryStore.toggleCategoryHidden(type, categoryId)
        // Must run before the filtering below, since isVisibleContent reads these caches.
        refreshContentVisibilityCache()
        // Hiding the selected category falls back to the unfiltered catalog; the displayed list is
        // replaced only if that catalog is loaded.
        if (nowHidden && selectedCategories[type] == categoryId) {
            selectedCategories = selectedCategories + (type to null)
            val allItems = catalogCache[type to null].orEmpty()
            if (allItems.isNotEmpty()) {
                catalogs = catalogs + (type to allItems)
            }
        }
        contentVisibilityRevision += 1
        searchIndexStamp = null
        searchResultsState = searchResultsState.filter(::isVisibleContent)
        markSportsEpgChanged()
    }

    fun toggleLiveChannelHidden(channel: MediaEntry) {
        if (channel.type != ContentType.LIVE) return
        val nowHidden = libraryStore.toggleLiveChannelHidden(channel.id)
        refreshContentVisibilityCache()
        if (nowHidden) {
            recentLiveChannels = recentLiveChannels.filter(::isVisibleContent)
            // Slots keep their positions; the hidden channel's slot becomes empty.
            multiViewSlots = multiViewSlots.map { if (it?.id == channel.id) null else it }
            if (previousTunedChannel?.let(::isVisibleContent) == false) {
                // Can become null when no other recent channel exists.
                previousTunedChannel = recentLiveChannels.firstOrNull { it.id != channel.id }
            }
        }
        contentVisibilityRevision += 1
        searchIndexStamp = null
        searchResultsState = searchResultsState.filter(::isVisibleContent)
        if (selectedChannel?.id == channel.id) {
            selectedChannel = catalogForDisplay(ContentType.LIVE).firstOrNull()
        }
        markSportsEpgChanged()
    }

    fun catalogForSearch(type: ContentType): List<MediaEntry> {
        return catalogCache[type to null].orEmpty().filter(::isVisibleContent)
    }

    fun catalogForDisplay(type: ContentType): List<MediaEntry> {
        val revision = contentVisibilityRevision
        val source = catalogs[type].orEmpty()
        return visibleCatalogCache.getOrPut(type) { VisibleCatalogCache() }
            .get(source, revision, ::isVisibleContent)
    }

    internal fun isVisibleContent(item: MediaEntry): Boolean {
        // Items without a category are never hidden by category; channel hiding applies only to
        // LIVE items.
        val categoryVisible = item.categoryId.isBlank() || item.categoryId !in hiddenCategoryCache[item.type].orEmpty()
        val channelVisible = item.type != ContentType.LIVE || item.id !in hiddenLiveChannelCache
        return categoryVisible && channelVisible
    }

    fun liveGuideCategories(): List<Category> {
        val providerCategories = visibleCategories(ContentType.LIVE)
        // Favorites stay listed while selected, even when empty, so the selection still has an
        // entry.
        val hasFavorites = favoriteLiveChannels().isNotEmpty() || selectedCategories[ContentType.LIVE] == favoritesCategoryId
        return if (hasFavorites) {
            listOf(Category(favoritesCategoryId, "Favorites")) + providerCategories.filterNot { it.id == favoritesCategoryId }
        } else {
            providerCategories
        }
    }

    fun favoriteLiveChannels(): List<MediaEntry> {
        // The value is discarded; the property is read only for that read's effect, alongside the
        // visibility filtering below.
        contentVisibilityRevision
        val storedFavorites = libraryStore.favoriteItems().filter { it.type == ContentType.LIVE }
        val loadedLive = allLiveChannels.ifEmpty { catalogs[ContentType.LIVE].orEmpty() }
        val loadedFavorites = loadedLive.filter(::isFavorite)
        val fallbackById = loadedLive.associateBy { it.id }
        // Stored favorites are swapped for their loaded copies by id; distinctBy keeps the first,
        // so loaded entries win.
        val fallbackStored = storedFavorites.map { stored -> fallbackById[stored.id] ?: stored }
        return (loadedFavorites + fallbackStored)
            .filter(::isVisibleContent)
            .distinctBy { it.id }
    }

    fun updateSearchQuery(query: String) {
        searchQuery = query
        // Cancelling keeps a slower earlier search from overwriting newer results.
        searchJob?.cancel()
        val normalizedQuery = query.trim().lowercase(Locale.ROOT)
        if (normalizedQuery.isBlank()) {
            searchResultsState = emptyList()
            return
        }
        val liveVisible = catalogCache[ContentType.LIVE to null].orEmpty().ifEmpty { allLiveChannels }
        val moviesVisible = catalogCache[ContentType.MOVIE to null].orEmpty().ifEmpty { catalogs[ContentType.MOVIE].orEmpty() }
        val seriesVisible = catalogCache[ContentType.SERIES to null].orEmpty().ifEmpty { catalogs[ContentType.SERIES].orEmpty() }
        // Identity hash plus size, so a new list instance changes the stamp even with equal
        // contents.
        val indexStamp = SearchIndexStamp(
            System.identityHashCode(liveVisible),
            liveVisible.size,
            System.identityHashCode(moviesVisible),
            moviesVisible.size,
            System.identityHashCode(seriesVisible),
            seriesVisible.size,
            contentVisibilityRevision,
        )
        searchJob = viewModelScope.launch {
            val matches = (liveVisible + moviesVisible + seriesVisible)
                .filter { normalizedQuery in it.name.lowercase(Locale.ROOT) }
            // Set only when the search finishes, together with its results.
            searchIndexStamp = indexStamp
            searchResultsState = matches
        }
    }

    fun searchResults(): List<MediaEntry> {
        return searchResultsState
    }
}

package tv.seldevo.nativeplayer

import android.app.Application
import android.content.Context
import android.content.SharedPreferences
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    private val startupChannelPrefs: SharedPreferences =
        application.getSharedPreferences(STARTUP_CHANNEL_PREFS, Context.MODE_PRIVATE)

    /** Catalog lists per (content type, category id); a null category id is the full catalog. */
    internal val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()
    private val favoritesCategoryId: String

    /** Categories marked protected by the provider; these channels are hidden. */
    private var hiddenCategoryCache: Map<ContentType, Set<String>> = emptyMap()
    private var hiddenLiveChannelCache: Set<String> = emptySet()
    private var multiViewReturnScreen = AppScreen.LIVE

    fun navigate(screen: AppScreen) {
        // Player and detail screens never overwrite previousScreen, so it keeps pointing at the
        // list screen the user came from, and backFromPlayer can return there.
        if (screen != AppScreen.PLAYER &&
            screen != AppScreen.MOVIE_DETAIL &&
            screen != AppScreen.SERIES_DETAIL
        ) {
            previousScreen = currentScreen
        }
        currentScreen = screen
        when (screen) {
            AppScreen.LIVE -> {
                guideOpenAnchorChannelId = null
                ensureLoaded(ContentType.LIVE)
            }
            AppScreen.MULTIVIEW -> {
                // Recordamos a dónde regresar: si no se abrió desde Live ni desde Favoritos,
                // volvemos a Live.
                val prev = previousScreen
                // Only LIVE and FAVORITES are kept as return targets. Opening multiview from any
                // other screen returns to LIVE.
                multiViewReturnScreen =
                    if (prev == AppScreen.LIVE || prev == AppScreen.FAVORITES) prev else AppScreen.LIVE
                ensureLoaded(ContentType.LIVE)
                // Si se abre sin ningún canal, ponemos en el primer slot el canal sintonizado
                // (o el primer canal visible), para no presentar la rejilla completamente vacía.
                if (multiViewSlots.all { it == null }) {
                    // Only an all-empty grid is seeded. Slots the user already filled are left
                    // untouched.
                    val seed = tunedChannel ?: allVisibleLiveChannels().firstOrNull()
                    // Replaces the slot list with a copy that has only slot 0 set, instead of
                    // editing the current list in place.
                    if (seed != null) multiViewSlots = multiViewSlots.toMutableList().also { it[0] = seed }
                }
            }
            AppScreen.SPORTS -> {
                selectedSportsLeague = SportLeague.ALL
                ensureLoaded(ContentType.LIVE)
                // Sin eventos en caché, la pantalla se marca como en preparación en vez de
                // mostrarse vacía.
                if (sportsEventsCache.isEmpty()) {
                    sportsPreparing = true
                    // The loading text depends on whether the official schedule is already known.
                    // An empty schedule means games and scores are still being fetched.
                    sportsLoadingStage = if (officialSportsSchedule.isEmpty()) {
                        "Loading today's games and scores…"
                    } else {
                        "Building Game Center…"
                    }
                }
                scheduleSportsDerivedRebuild()
                refreshOfficialSportsSchedule(force = false)
                startSportsLiveScoreTracking()
                if (allLiveChannels.isNotEmpty() &&
                    selectedSportsLeague != SportLeague.ALL
                ) {
                    refreshSports(
                        league = selectedSportsLeague,
                    )
                }
            }
            AppScreen.MOVIES -> {
                ensureLoaded(ContentType.MOVIE)
                // A repair is only launched when credentials exist and the movie catalog looks
                // suspicious. force = true makes it run even if a repair was triggered before.
                credentials?.takeIf { catalogLooksSuspicious(ContentType.MOVIE) }?.let {
                    launchCatalogRepair(it, ContentType.MOVIE, force = true)
                }
            }
            AppScreen.SERIES -> {
                ensureLoaded(ContentType.SERIES)
                credentials?.takeIf { catalogLooksSuspicious(ContentType.SERIES) }?.let {
                    launchCatalogRepair(it, ContentType.SERIES, force = true)
                }
            }
            else -> Unit
        }
    }
    fun backFromPlayer() {
        // previousScreen is PLAYER when the user navigated away from the player to another screen.
        // Returning to PLAYER would loop back into the player, so HOME is used instead.
        currentScreen = if (previousScreen == AppScreen.PLAYER) AppScreen.HOME else previousScreen
    }

    /** Opens the guide on the last watched live channel (playing, tuned or most recent). */
    fun openLastChannelInGuide() {
        val last = playingItem?.takeIf { it.type == ContentType.LIVE }
            ?: tunedChannel
            ?: recentLiveChannels.firstOrNull()
        // A hidden or invisible last channel makes this a no-op. The screen, selection and player
        // stay as they were.
        val target = last?.takeIf(::isVisibleContent) ?: return
        val allLive = catalogCache[ContentType.LIVE to null].orEmpty()
        // A blank or hidden category counts as no category, so the guide is scoped to the full
        // live catalog.
        val targetCategory = target.categoryId?.takeIf {
            it.isNotBlank() && hiddenCategoryCache[ContentType.LIVE]?.contains(it) != true
        }
        val categoryScoped = if (targetCategory == null) {
            allLive
        } else {
            allLive.filter { it.categoryId == targetCategory }
        }
        // The target can be missing from its category slice, for example when the full catalog is
        // not loaded yet. In that case the guide falls back to the global list so the anchor can
        // still be selected.
        val categoryContainsTarget = categoryScoped.any { it.id == target.id }
        if (categoryContainsTarget) {
            selectedCategories = selectedCategories + (ContentType.LIVE to targetCategory)
            if (targetCategory != null) catalogCache[ContentType.LIVE to targetCategory] = categoryScoped
            catalogs = catalogs + (ContentType.LIVE to categoryScoped)
        } else {
            // Si la categoría no contiene el canal, mostrar el catálogo global para que el guide
            // pueda seleccionar el canal anclado.
            selectedCategories = selectedCategories + (ContentType.LIVE to null)
            // An empty master list leaves the current live catalog in place instead of blanking
            // the guide.
            if (allLive.isNotEmpty()) catalogs = catalogs + (ContentType.LIVE to allLive)
        }
        selectedChannel = target
        guideOpenAnchorChannelId = target.id
        setLivePlayer(target)
        currentScreen = AppScreen.LIVE
    }

    /** Refresca la guía de TV de todo el catálogo Live; onComplete(false) si no hay credenciales ni canales. */
    fun refreshTvGuideFromHome(onComplete: (Boolean) -> Unit = {}) {
        val creds = credentials ?: run {
            onComplete(false)
            return
        }
        // Falls back to allLiveChannels when the full-catalog cache entry is missing or empty.
        val channels = catalogCache[ContentType.LIVE to null].orEmpty().ifEmpty {
            allLiveChannels
        }
        if (channels.isEmpty()) {
            onComplete(false)
            return
        }
        viewModelScope.launch {
            runTvGuideRefresh(channels, creds, onComplete)
        }
    }

    fun openGuideForPlayingChannel() {
        val target = playingItem?.takeIf { it.type == ContentType.LIVE } ?: tunedChannel
        if (target == null) {
            guideOpenAnchorChannelId = null
            currentScreen = AppScreen.LIVE
            return
        }
        val allLive = catalogCache[ContentType.LIVE to null].orEmpty()
        val categoryHidden = target.categoryId
            ?.takeIf { it.isNotBlank() }
            ?.let { hiddenCategoryCache[ContentType.LIVE]?.contains(it) == true } == true
        val channelHidden = target.id in hiddenLiveChannelCache
        // A channel that is hidden itself, or sits in a hidden category, is never anchored or
        // tuned. The guide opens on the full list with its first displayable channel selected.
        if (categoryHidden || channelHidden) {
            selectedCategories = selectedCategories + (ContentType.LIVE to null)
            if (allLive.isNotEmpty()) catalogs = catalogs + (ContentType.LIVE to allLive)
            selectedChannel = catalogForDisplay(ContentType.LIVE).firstOrNull()
            guideOpenAnchorChannelId = null
            currentScreen = AppScreen.LIVE
            return
        }
        val currentVisible = catalogs[ContentType.LIVE].orEmpty()
        val inCurrentList = currentVisible.any { it.id == target.id }
        if (!inCurrentList) {
            val targetCategory = target.categoryId?.takeIf { it.isNotBlank() }
            // El canal no está en la lista actual: cargar su categoría, o el catálogo completo
            // si la categoría queda vacía.
            selectedCategories = selectedCategories + (ContentType.LIVE to targetCategory)
            // A category slice can be empty when the full catalog lacks that category. In that
            // case selection reverts to ALL below.
            val cat = if (targetCategory == null) allLive else allLive.filter { it.categoryId == targetCategory }
            if (cat.isNotEmpty()) {
                if (targetCategory != null) catalogCache[ContentType.LIVE to targetCategory] = cat
                catalogs = catalogs + (ContentType.LIVE to cat)
            } else if (allLive.isNotEmpty()) {
                selectedCategories = selectedCategories + (ContentType.LIVE to null)
                catalogs = catalogs + (ContentType.LIVE to allLive)
            }
        }
        selectedChannel = target
        tunedChannel = target
        guideOpenAnchorChannelId = target.id
        ensureEpg(target)
        currentScreen = AppScreen.LIVE
    }

    fun backFromDetail() {
        currentScreen = detailReturnScreen
    }
    fun loadCategory(type: ContentType, categoryId: String?) {
        val creds = credentials ?: return
        // A hidden category falls back to ALL (null)
        val safeCategoryId = categoryId?.takeIf { hiddenCategoryCache[type]?.contains(it) != true }
        selectedCategories = selectedCategories + (type to safeCategoryId)

        // Favorites is a local pseudo-category. It is served from favoriteLiveChannels() with no
        // network call, and selection falls back to the tuned channel when there are no favorites.
        if (type == ContentType.LIVE && safeCategoryId == favoritesCategoryId) {
            val favoriteItems = favoriteLiveChannels()
            catalogs = catalogs + (ContentType.LIVE to favoriteItems)
            selectedChannel = favoriteItems.firstOrNull() ?: tunedChannel
            selectedChannel?.let(::ensureEpg)
            return
        }

        val cacheKey = type to safeCategoryId
        // A category that is not cached yet is cut out of the full catalog when possible. The
        // early return then skips the network load.
        if (safeCategoryId != null && !catalogCache.containsKey(cacheKey)) {
            // Live is always sliced. Other types are sliced only when their full catalog does not
            // look suspicious, because a suspicious master would produce wrong category slices.
            val canSliceFromMaster = type == ContentType.LIVE || !catalogLooksSuspicious(type)
            val full = if (canSliceFromMaster) catalogCache[type to null] else null
            if (full != null) {
                val scoped = full.filter { it.categoryId == safeCategoryId }
                catalogCache[cacheKey] = scoped
                catalogs = catalogs + (type to scoped)
                if (type == ContentType.LIVE) {
                    selectedChannel = scoped.firstOrNull() ?: selectedChannel
                    if (tunedChannel == null) tunedChannel = selectedChannel
                }
                return
            }
        }
        // Render from cache right away
        val cached = catalogCache[cacheKey]?.takeIf { it.isNotEmpty() }
        if (cached != null) {
            catalogs = catalogs + (type to cached)
            if (type == ContentType.LIVE) {
                selectedChannel = cached.firstOrNull() ?: selectedChannel
                if (tunedChannel == null) tunedChannel = selectedChannel
                selectedChannel?.let(::ensureEpg)
                tunedChannel?.let(::ensureEpg)
                // Refresh live category in background without blocking
                if (safeCategoryId != null) {
                    viewModelScope.launch {
                        try {
                            val fresh = repository.loadCategory(creds, type, safeCategoryId)
                            val normalized = fresh.filter { it.categoryId == safeCategoryId }
                            val filtered = normalized.filterNot { it.categoryId in (hiddenCategoryCache[type] ?: emptySet()) }
                            if (filtered.isNotEmpty()) {
                                catalogCache[cacheKey] = filtered
                                itemsById = itemsById + filtered.associateBy { it.id }
                                catalogs = catalogs + (type to filtered)
                            }
                        } catch (_: Exception) { }
                    }
                }
            } else if (safeCategoryId == null && catalogLooksSuspicious(type)) {
                // Suspicious full catalog: force a repair right away.
                launchCatalogRepair(creds, type, delayMs = 0L, force = true)
            }
            return
        }
        // Nothing cached: load in background
        viewModelScope.launch {
            try {
                val items = repository.loadCategory(creds, type, safeCategoryId)
                // The response is filtered by categoryId, so items the server returns from other
                // categories never enter this category's cache.
                if (type == ContentType.LIVE && safeCategoryId != null) {
                    val scoped = items.filter { it.categoryId == safeCategoryId }
                    val filtered = scoped.filterNot { it.categoryId in (hiddenCategoryCache[type] ?: emptySet()) }
                    catalogCache[cacheKey] = filtered
                    itemsById = itemsById + filtered.associateBy { it.id }
                    catalogs = catalogs + (type to filtered)
                    selectedChannel = filtered.firstOrNull() ?: selectedChannel
                    if (tunedChannel == null) tunedChannel = selectedChannel
                } else {
                    val filtered = items.filterNot { it.categoryId in (hiddenCategoryCache[type] ?: emptySet()) }
                    catalogCache[cacheKey] = filtered
                    itemsById = itemsById + filtered.associateBy { it.id }
                    catalogs = catalogs + (type to filtered)
                    if (type == ContentType.LIVE) {
                        selectedChannel = filtered.firstOrNull() ?: selectedChannel
                        if (tunedChannel == null) tunedChannel = selectedChannel
                    }
                }
                // Recovery is only considered for full-catalog loads. It is given the raw,
                // unfiltered response.
                if (safeCategoryId == null) {
                    maybeScheduleRecovery(creds, type, items, customDelayMs = 0L)
                }
            } catch (error: Exception) {
                networkError = error.message ?: "Unable to load category"
            }
        }
    }

    fun ensureLoaded(type: ContentType) {
        // Preloads when either the category list or the displayed catalog for the type is missing
        // or empty.
        if (categories[type].isNullOrEmpty() || catalogs[type].isNullOrEmpty()) preload(type)
    }

    private fun preload(type: ContentType) {
        val creds = credentials ?: return
        viewModelScope.launch {
            try {
                val categoryMap = repository.loadCategories(creds)
                categories = categories + categoryMap
                // The first non-hidden category becomes the default selection. If every category
                // is hidden or none exist, the selection becomes null and no items are loaded.
                val cats = categoryMap[type].orEmpty().filterNot { it.id in (hiddenCategoryCache[type] ?: emptySet()) }
                val firstCategoryId = cats.firstOrNull()?.id
                selectedCategories = selectedCategories + (type to firstCategoryId)
                if (firstCategoryId != null) {
                    val items = repository.loadCategory(creds, type, firstCategoryId)
                    catalogCache[type to firstCategoryId] = items
                    itemsById = itemsById + items.associateBy { it.id }
                    val filtered = items.filterNot { it.categoryId in (hiddenCategoryCache[type] ?: emptySet()) }
                    catalogs = catalogs + (type to filtered)
                    if (type == ContentType.LIVE) {
                        selectedChannel = filtered.firstOrNull() ?: selectedChannel
                        if (tunedChannel == null) tunedChannel = selectedChannel
                    }
                }
            } catch (error: Exception) {
                networkError = error.message ?: "Failed to load catalog"
            }
        }
    }
    fun selectChannel(item: MediaEntry) {
        if (item.type != ContentType.LIVE) {
            recordLiveTune(item)
            return
        }
        setLivePlayer(item)
    }

    /** Records the previous and the new tuned channel and updates the recent-channels list. */
    private fun recordLiveTune(item: MediaEntry) {
        val previous = tunedChannel
        // previousTunedChannel changes only when a channel with an id is replaced by a different
        // channel. Retuning the same channel keeps the older previous channel.
        if (previous != null && previous.id != null && previous.id != item.id) {
            previousTunedChannel = previous
        }
        selectedChannel = item
        tunedChannel = item
        // Newest first, with duplicates removed by id and at most 30 entries. For example, tuning
        // B on [A, B, C] gives [B, A, C].
        recentLiveChannels = (listOf(item) + recentLiveChannels.filterNot { it.id == item.id }).take(30)
        // The last channel is stored per credentials through lastChannelKey, so each account keeps
        // its own startup channel.
        if (item.type == ContentType.LIVE) {
            credentials?.let { creds ->
                startupChannelPrefs
                    .edit()
                    .putString(lastChannelKey(creds), item.id.toString())
                    .apply()
            }
        }
    }

}

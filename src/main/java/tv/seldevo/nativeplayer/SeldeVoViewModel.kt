/*
 * Holds the whole state of the TV player app in Compose snapshot state, so screens that read these
 * properties recompose whenever actions, loaders or background coroutines write them. Catalog data
 * moves from the repository or saved caches into catalogCache. There, a null category key holds
 * each type's master list. The data is then filtered by the active profile's hidden category and
 * channel sets before catalogs and the display helpers show it. Playback, the live guide in
 * epgByChannel, profiles, updates and search are driven by public actions that launch work in
 * viewModelScope. Sports events are derived from guide data and the official schedule, and one
 * background job rebuilds them whenever sportsEpgRevision moves ahead of the cache revisions.
 */
package tv.seldevo.nativeplayer

import android.app.Application
import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.withContext
import kotlinx.coroutines.yield
import tv.seldevo.nativeplayer.data.AppUpdateInfo
import tv.seldevo.nativeplayer.data.AppUpdateManager
import tv.seldevo.nativeplayer.data.CredentialStore
import tv.seldevo.nativeplayer.data.FastCacheMeta
import tv.seldevo.nativeplayer.data.FastLiveCache
import tv.seldevo.nativeplayer.data.LibraryStore
import tv.seldevo.nativeplayer.data.LiveStreamTrace
import tv.seldevo.nativeplayer.data.PlaybackStore
import tv.seldevo.nativeplayer.data.ProfileStore
import tv.seldevo.nativeplayer.data.SettingsStore
import tv.seldevo.nativeplayer.data.SportsScheduleRepository
import tv.seldevo.nativeplayer.data.StartupCacheStore
import tv.seldevo.nativeplayer.data.StartupSnapshot
import tv.seldevo.nativeplayer.data.VisibleCatalogCache
import tv.seldevo.nativeplayer.data.XtreamRepository
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.Episode
import tv.seldevo.nativeplayer.model.HouseholdProfile
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.MovieDetail
import tv.seldevo.nativeplayer.model.PlaybackProgress
import tv.seldevo.nativeplayer.model.SeriesDetail
import tv.seldevo.nativeplayer.model.SessionInfo
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary

/**
 * Being an AndroidViewModel gives the stores the Application context, and every coroutine launched
 * in viewModelScope is cancelled when the ViewModel is cleared. Property initializers and the init
 * block run in textual order during construction.
 */
class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = XtreamRepository()
    internal val sportsScheduleRepository = SportsScheduleRepository()
    /**
     * Read once when credentialsState is initialized below, and cleared by logout.
     */
    internal val credentialStore = CredentialStore(application)
    /**
     * Supplies the profile list and the active profile; libraryStore below is scoped to that
     * profile before its first read.
     */
    private val profileStore = ProfileStore(application)
    /**
     * Keeps per-profile playback progress; every read and write in this class passes
     * activeProfile.id explicitly.
     */
    private val playbackStore = PlaybackStore(application)
    /**
     * The store is scoped to the active profile here because the property initializers below
     * (hiddenCategoryCache, hiddenLiveChannelCache, favoriteKeys) read from it. Kotlin runs
     * initializers in textual order, so moving this scoping later would load another profile's
     * data.
     */
    private val libraryStore = LibraryStore(application).also { store ->
        store.setActiveProfile(profileStore.activeProfile().id)
    }
    /**
     * Loaded once into settingsState; updateSettings is the only method here that saves back to
     * it.
     */
    private val settingsStore = SettingsStore(application)
    internal val startupCacheStore = StartupCacheStore(application)
    /**
     * Queried for install permission in beginUpdate and onAppResumed before a download starts.
     */
    internal val updateManager = AppUpdateManager(application)
    // maintenance state
    internal val maintenancePrefs = application.getSharedPreferences("seldevo_maintenance", Context.MODE_PRIVATE)
    /**
     * Stores the id of the last tuned live channel under lastChannelKey. recordLiveTune writes it,
     * rememberedLiveChannel reads it and logout removes the current account's entry.
     */
    private val startupChannelPrefs = application.getSharedPreferences("seldevo_last_live", Context.MODE_PRIVATE)
    /**
     * Channel ids with a single-channel guide request in flight. ensureEpg adds the id before
     * launching and removes it when the request ends, so repeated calls for the same channel start
     * only one request.
     */
    internal val epgLoadingIds = mutableSetOf<String>()
    internal val epgFetchGate = Semaphore(2)
    internal val catalogFetchGate = Semaphore(4)
    /**
     * Works as a per-type lock: launchCatalogRepair returns when add reports the type already
     * present, and releases the type itself only when it decides to skip the repair.
     */
    internal val catalogRepairRunning = mutableSetOf<ContentType>()
    /**
     * Replaced on every query; updateSearchQuery cancels the previous job first, so an older
     * search is cancelled before a newer one starts.
     */
    private var searchJob: Job? = null
    /**
     * Set before a manual playlist refresh launches; while it stays true, updatePlaylistManually
     * returns without starting a second one.
     */
    internal var playlistRefreshRunning = false
    /**
     * True while the user interacts with the guide UI. While it is set, ensureEpg skips fetching,
     * applyEpgGuideSmoothly waits before and between chunks, and the background maintenance and
     * catalog windows keep waiting. logout resets it.
     */
    internal var guideInteractionBusy = false
    /**
     * Remembers an update whose install was blocked by the missing install permission, so
     * onAppResumed can start the download once the permission has been granted; dismissUpdate
     * drops it.
     */
    private var pendingUpdateAfterPermission: AppUpdateInfo? = null
    /**
     * The episode that follows the one playing. recordPlaybackProgress passes it to
     * playbackStore.record and uses it for autoplay; every non-episode playback clears it.
     */
    private var playbackNextItem: MediaEntry? = null

    // Revisión de EPG; si difiere de la de los resúmenes, se reprograma la reconstrucción.
    internal var sportsEpgRevision = 0L
    /**
     * A sports load cycle opens in beginSportsLoadCycle and closes in maybeCompleteSportsLoadCycle
     * once schedule, scan and rebuild work have finished and the caches are current.
     * sportsLoadCycle numbers the cycles, so each one raises the ready notice at most once.
     */
    private var sportsLoadCycleInProgress = false
    private var sportsLoadCycle = 0L
    /**
     * Equals sportsEpgRevision when sportsEventsCache was built from the current guide data.
     * markSportsEpgChanged sets it to -1, which never matches because sportsEpgRevision starts at
     * 0 and is never negative. For example, epg revision 3 with cache revision 3 is current, and
     * after a change the two are 4 and -1.
     */
    internal var sportsEventsCacheRevision = -1L
    /**
     * Backed by snapshot state so the sports screen recomposes when a rebuild or a score refresh
     * replaces the list; the internal property further down is its accessor.
     */
    private val sportsEventsCacheState = mutableStateOf<List<SportsEvent>>(emptyList())
    internal var sportsSummariesCacheRevision = -1L
    private val sportsSummariesCacheState = mutableStateOf<List<SportsLeagueSummary>>(emptyList())

    /**
     * Maps a live channel id to the league detected for it. rebuildSportsChannelIndex fills it
     * from the whole lineup, hidden channels included, and applyEpgGuideSmoothly reads it to
     * decide whether a guide update touches sports channels.
     */
    internal var sportsChannelIndex: Map<String, SportLeague> = emptyMap()
    /**
     * The same detection result grouped by league, in lineup order; sportsCandidateChannels and
     * the rebuild snapshot filter it for visibility when they read it.
     */
    private var sportsChannelsByLeague: Map<SportLeague, List<MediaEntry>> = emptyMap()
    /**
     * Every channel with a detected league, in lineup order; it serves the ALL view of
     * sportsCandidateChannels.
     */
    private var allSportsChannels: List<MediaEntry> = emptyList()
    /** Último escaneo EPG por liga (throttle entre barridos). */
    internal val sportsLastLeagueScanEpoch = mutableMapOf<SportLeague, Long>()
    /**
     * Each of these jobs is checked with isActive before a new one starts, so at most one
     * live-score tracker, one warm-up and one derived rebuild are launched at a time.
     */
    internal var sportsLiveScoreJob: Job? = null
    internal var sportsPrefetchJob: Job? = null
    internal var sportsDerivedBuildJob: Job? = null
    /**
     * The official league schedule. refreshOfficialSportsSchedule replaces it as a whole, while
     * warmOfficialSportsLeague and refreshSports replace it one league at a time.
     */
    private val officialSportsScheduleState = mutableStateOf<List<SportsEvent>>(emptyList())

    /**
     * Epoch seconds of the last successful full schedule fetch. It gates the five-minute refetch
     * throttle and, once above zero, counts as a ready schedule in maybeCompleteSportsLoadCycle.
     */
    internal var sportsOfficialScheduleLastFetchEpoch = 0L
    /**
     * Raised when warmOfficialSportsLeague actually changes the official schedule;
     * scheduleSportsDerivedRebuild captures it with the other snapshots.
     */
    internal var sportsOfficialRevision = 0L
    /**
     * True while a full schedule fetch runs; it blocks a second fetch and keeps the load cycle
     * from completing.
     */
    internal var sportsOfficialScheduleLoading = false

    private val sportsBackgroundLoadingState = mutableStateOf(false)
    private val sportsBackgroundCategoryState = mutableStateOf("")
    private val sportsBackgroundReadyState = mutableStateOf(false)

    /**
     * A key with a null category holds the full master list for that content type.
     * A null second element keys the full list for a type; other keys hold its category
     * partitions.
     */
    internal val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()
    /**
     * Per-type helper that memoizes catalogs filtered by isVisibleContent. catalogForDisplay hands
     * it the current list and contentVisibilityRevision, and refreshContentVisibilityCache and
     * logout drop it.
     */
    private val visibleCatalogCache = mutableMapOf<ContentType, VisibleCatalogCache<MediaEntry>>()
    /**
     * The last ordered category list per type, reused by categoryManagementList while the
     * categories list is the same instance and the visibility revision has not moved.
     */
    private val orderedCategoryCache = mutableMapOf<ContentType, OrderedCategorySnapshot>()
    /**
     * Per-type memo for visibleCategories, dropped together with visibleCatalogCache.
     */
    private val visibleCategoryCache = mutableMapOf<ContentType, VisibleCatalogCache<Category>>()
    /**
     * Movie details keyed by entry id and filled by openMovie. Entries stay until logout, so
     * opening the same movie again needs no request.
     */
    internal val movieDetailCache = mutableMapOf<String, MovieDetail>()
    /**
     * Series details keyed by series id. openSeries fills it, and prepareNextEpisodeFor reads it
     * to find the next episode without a request.
     */
    internal val seriesDetailCache = mutableMapOf<String, SeriesDetail>()
    /** ID de la categoría de favoritos: si es la categoría en vivo seleccionada,
     *  el catálogo en vivo se refresca cuando cambian los favoritos. */
    private val favoritesCategoryId = "__seldevo_favorites__"
    /**
     * In-memory copy of the active profile's hidden category ids for the three content types.
     * isVisibleContent reads it on every call, so refreshContentVisibilityCache must refresh it
     * whenever the library store or its active profile changes. A type without a key here has
     * nothing hidden.
     */
    private var hiddenCategoryCache = mapOf(
        ContentType.LIVE to libraryStore.hiddenCategoryIds(ContentType.LIVE),
        ContentType.MOVIE to libraryStore.hiddenCategoryIds(ContentType.MOVIE),
        ContentType.SERIES to libraryStore.hiddenCategoryIds(ContentType.SERIES)
    )
    /**
     * Hidden live channel ids of the active profile, refreshed together with the category sets.
     */
    private var hiddenLiveChannelCache = libraryStore.hiddenLiveChannelIds()
    /**
     * The search index and the stamp of the catalogs it was built from. The stamp is set to null
     * on profile switches, hide toggles and logout, so the next search does not match it.
     */
    internal var searchIndex = emptyList<SearchIndexEntry>()
    internal var searchIndexStamp: SearchIndexStamp? = null

    /**
     * Saved credentials are read at construction. A non-null value makes the init block reconnect
     * and sets restoringLastLiveState below to true.
     */
    private val credentialsState = mutableStateOf(credentialStore.load())
    private val sessionState = mutableStateOf<SessionInfo?>(null)
    private val settingsState = mutableStateOf(settingsStore.load())
    private val profilesState = mutableStateOf(profileStore.profiles())
    private val activeProfileState = mutableStateOf(profileStore.activeProfile())
    /**
     * Favorite keys of the active profile, in the "TYPE:id" form that isFavorite builds; refreshed
     * after every toggle and profile change.
     */
    private val favoriteKeysState = mutableStateOf(libraryStore.favoriteKeys())
    /**
     * The three revision counters carry no data of their own. Functions read them so Compose
     * callers re-run when progress, guide order or visibility changes, and writers add one after
     * each change.
     */
    private val playbackRevisionState = mutableStateOf(0L)
    private val guideOrderRevisionState = mutableStateOf(0L)
    private val contentVisibilityRevisionState = mutableStateOf(0L)
    /**
     * Starts true only when saved credentials exist, so a cold start with a stored account can
     * restore the last live channel; login sets it to false.
     */
    private val restoringLastLiveState = mutableStateOf(credentialsState.value != null)
    private val currentScreenState = mutableStateOf(AppScreen.HOME)
    private val previousScreenState = mutableStateOf(AppScreen.HOME)
    private val detailReturnScreenState = mutableStateOf(AppScreen.HOME)
    private val loadingState = mutableStateOf(false)
    private val errorState = mutableStateOf<String?>(null)
    private val availableUpdateState = mutableStateOf<AppUpdateInfo?>(null)
    private val updateDownloadingState = mutableStateOf(false)
    private val updateProgressState = mutableStateOf(0)
    private val updateStatusState = mutableStateOf<String?>(null)
    private val updateErrorState = mutableStateOf<String?>(null)
    private val startupLoadingState = mutableStateOf(false)
    private val startupStageState = mutableStateOf(StartupStage.LIVE)
    private val startupProgressState = mutableStateOf(0f)
    private val startupDetailState = mutableStateOf("Preparing your television")
    private val startupLiveCountState = mutableStateOf(0)
    private val startupEpgCompletedState = mutableStateOf(0)
    private val startupEpgFoundState = mutableStateOf(0)
    private val startupEpgTotalState = mutableStateOf(0)
    private val startupMovieCountState = mutableStateOf(0)
    private val startupSeriesCountState = mutableStateOf(0)
    /**
     * Category lists per content type as last loaded, before hidden categories are removed.
     */
    private val categoriesState = mutableStateOf<Map<ContentType, List<Category>>>(emptyMap())
    /**
     * The list each content screen shows for its selected category. It may be a category
     * partition, the full master list or the favorites list, and it is not yet filtered for hidden
     * items; catalogForDisplay applies visibility.
     */
    private val catalogsState = mutableStateOf<Map<ContentType, List<MediaEntry>>>(emptyMap())
    /**
     * The full live lineup, independent of the selected live category; most live helpers fall back
     * to catalogCache or catalogs when it is empty.
     */
    private val allLiveChannelsState = mutableStateOf<List<MediaEntry>>(emptyList())
    /**
     * Selected category per type; a null value and a missing key both mean the full catalog.
     */
    private val selectedCategoriesState = mutableStateOf<Map<ContentType, String?>>(emptyMap())
    private val selectedSportsLeagueState = mutableStateOf(SportLeague.ALL)
    private val sportsScanningState = mutableStateOf(false)
    private val sportsScanCompletedState = mutableStateOf(0)
    private val sportsScanTotalState = mutableStateOf(0)
    private val sportsLastScanEpochState = mutableStateOf(0L)
    private val sportsPreparingState = mutableStateOf(false)
    private val sportsLoadingStageState = mutableStateOf("Loading SeldeVo Game Center…")
    private val sportsReadyNoticeTokenState = mutableStateOf(0L)
    private val sportsReadyNoticePendingState = mutableStateOf(false)
    private var sportsReadyCycle = -1L
    /**
     * selectedChannel is the channel highlighted in the guide and tunedChannel the one last tuned,
     * so the guide can move the selection without retuning.
     */
    private val selectedChannelState = mutableStateOf<MediaEntry?>(null)
    private val guideOpenAnchorChannelIdState = mutableStateOf<String?>(null)
    private val tunedChannelState = mutableStateOf<MediaEntry?>(null)
    private val previousTunedChannelState = mutableStateOf<MediaEntry?>(null)
    /**
     * Most recent first, at most 30 entries, deduplicated by id in recordLiveTune.
     */
    private val recentLiveChannelsState = mutableStateOf<List<MediaEntry>>(emptyList())
    /**
     * Guide programs by channel id. As a SnapshotStateMap, each key write recomposes readers. A
     * missing key means no guide has been loaded yet. An empty list means the guide was loaded or
     * the request failed, and ensureEpg does not fetch that channel again.
     */
    val epgByChannel: SnapshotStateMap<String, List<EpgProgram>> = mutableStateMapOf()
    private val playingItemState = mutableStateOf<MediaEntry?>(null)
    /**
     * playingUrl is the first of playingUrlCandidates; both are rebuilt together whenever a new
     * item starts or the live transport setting changes.
     */
    private val playingUrlState = mutableStateOf<String?>(null)
    private val playingUrlCandidatesState = mutableStateOf<List<String>>(emptyList())
    /**
     * Exactly four slots; setMultiViewSlot rejects indexes outside 0 until 4, and every reset
     * recreates four nulls.
     */
    private val multiViewSlotsState = mutableStateOf<List<MediaEntry?>>(List(4) { null })
    /**
     * The screen exitMultiView returns to: LIVE or FAVORITES when the multiview was opened from
     * one of them, otherwise LIVE.
     */
    private var multiViewReturnScreen = AppScreen.LIVE
    private val selectedMovieDetailState = mutableStateOf<MovieDetail?>(null)
    private val selectedSeriesDetailState = mutableStateOf<SeriesDetail?>(null)
    private val searchQueryState = mutableStateOf("")
    private val searchResultsStateHolder = mutableStateOf<List<MediaEntry>>(emptyList())

    /**
     * Runs during construction, after the fields above are set; with saved credentials it
     * reconnects without saving them again.
     */
    init {
        credentialsState.value?.let { reconnect(it) }
    }

    private val playlistRefreshStatusState = mutableStateOf("Ready")

    // Preference key for the last tuned live channel, scoped to server and account.
    private fun lastChannelKey(creds: Credentials) = "channel_" + (creds.serverUrl.trimEnd('/') + "|" + creds.username).hashCode()

    /**
     * Returns the remembered channel only while it is still in the given list and visible. With no
     * saved id, or when the channel was removed or hidden, the result is null and callers pick
     * another channel.
     */
    private fun rememberedLiveChannel(creds: Credentials, channels: List<MediaEntry>): MediaEntry? {
        val remembered = startupChannelPrefs.getString(lastChannelKey(creds), null) ?: return null
        return channels.firstOrNull { it.id == remembered && isVisibleContent(it) }
    }

    /**
     * Needs an established session. Plays the remembered channel with LIVE as the return screen,
     * or just opens the live screen when no remembered channel is available.
     */
    internal fun resumeLastLiveAfterAuth(creds: Credentials) {
        if (session == null) return
        val channels = allLiveChannels
        rememberedLiveChannel(creds, channels)?.let { play(it, AppScreen.LIVE) } ?: run {
            currentScreen = AppScreen.LIVE
        }
    }

    /**
     * These three caches are state-backed, so a background rebuild that assigns them recomposes
     * the sports screen.
     */
    internal var sportsEventsCache: List<SportsEvent>
        get() = sportsEventsCacheState.value
        set(value) { sportsEventsCacheState.value = value }

    internal var sportsSummariesCache: List<SportsLeagueSummary>
        get() = sportsSummariesCacheState.value
        set(value) { sportsSummariesCacheState.value = value }

    internal var officialSportsSchedule: List<SportsEvent>
        get() = officialSportsScheduleState.value
        set(value) { officialSportsScheduleState.value = value }

    var sportsBackgroundLoading: Boolean
        get() = sportsBackgroundLoadingState.value
        internal set(value) { sportsBackgroundLoadingState.value = value }

    var sportsBackgroundCategory: String
        get() = sportsBackgroundCategoryState.value
        internal set(value) { sportsBackgroundCategoryState.value = value }

    var sportsBackgroundReady: Boolean
        get() = sportsBackgroundReadyState.value
        internal set(value) { sportsBackgroundReadyState.value = value }

    /**
     * Drops the three memo caches first so no list filtered with the old hidden sets is reused,
     * then reloads the hidden sets from the library store. Callers bump contentVisibilityRevision
     * afterwards so state readers recompose.
     */
    private fun refreshContentVisibilityCache() {
        visibleCatalogCache.clear()
        orderedCategoryCache.clear()
        visibleCategoryCache.clear()
        hiddenCategoryCache = mapOf(
            ContentType.LIVE to libraryStore.hiddenCategoryIds(ContentType.LIVE),
            ContentType.MOVIE to libraryStore.hiddenCategoryIds(ContentType.MOVIE),
            ContentType.SERIES to libraryStore.hiddenCategoryIds(ContentType.SERIES)
        )
        hiddenLiveChannelCache = libraryStore.hiddenLiveChannelIds()
    }

    /**
     * Changes only the in-memory state; it does not write to credentialStore.
     */
    internal fun setCredentials(credentials: Credentials?) {
        credentialsState.value = credentials
    }

    // State-backed properties for session, settings, playback, updates, startup,
    // sports and search, plus the login and reconnect actions.

    var settings: AppSettings
        get() = settingsState.value
        private set(value) { settingsState.value = value }
    var profiles: List<HouseholdProfile>
        get() = profilesState.value
        private set(value) { profilesState.value = value }
    var activeProfile: HouseholdProfile
        get() = activeProfileState.value
        private set(value) { activeProfileState.value = value }
    var favoriteKeys: Set<String>
        get() = favoriteKeysState.value
        private set(value) { favoriteKeysState.value = value }
    var playbackRevision: Long
        get() = playbackRevisionState.value
        private set(value) { playbackRevisionState.value = value }
    var guideOrderRevision: Long
        get() = guideOrderRevisionState.value
        private set(value) { guideOrderRevisionState.value = value }
    var contentVisibilityRevision: Long
        get() = contentVisibilityRevisionState.value
        private set(value) { contentVisibilityRevisionState.value = value }
    /**
     * Null until a connection succeeds and again after logout; resumeLastLiveAfterAuth does
     * nothing without it.
     */
    var session: SessionInfo?
        get() = sessionState.value
        internal set(value) { sessionState.value = value }
    var restoringLastLive: Boolean
        get() = restoringLastLiveState.value
        internal set(value) { restoringLastLiveState.value = value }
    /**
     * Besides driving navigation, this is polled by the background windows, which wait until the
     * user is on a screen that allows their work.
     */
    var currentScreen: AppScreen
        get() = currentScreenState.value
        internal set(value) { currentScreenState.value = value }
    var previousScreen: AppScreen
        get() = previousScreenState.value
        private set(value) { previousScreenState.value = value }
    /**
     * The screen backFromDetail returns to; openMovie and openSeries set it before the detail
     * loads.
     */
    private var detailReturnScreen: AppScreen
        get() = detailReturnScreenState.value
        set(value) { detailReturnScreenState.value = value }
    var loading: Boolean
        get() = loadingState.value
        internal set(value) { loadingState.value = value }
    var error: String?
        get() = errorState.value
        internal set(value) { errorState.value = value }
    var availableUpdate: AppUpdateInfo?
        get() = availableUpdateState.value
        internal set(value) { availableUpdateState.value = value }
    var updateDownloading: Boolean
        get() = updateDownloadingState.value
        internal set(value) { updateDownloadingState.value = value }
    var updateProgress: Int
        get() = updateProgressState.value
        internal set(value) { updateProgressState.value = value }
    var updateStatus: String?
        get() = updateStatusState.value
        internal set(value) { updateStatusState.value = value }
    var updateError: String?
        get() = updateErrorState.value
        internal set(value) { updateErrorState.value = value }
    /**
     * The startup fields form a progress model: a stage, a fraction from 0 to 1, a detail line and
     * per-section counts. runStartupLoad resets them all before choosing a loading path.
     */
    var startupLoading: Boolean
        get() = startupLoadingState.value
        internal set(value) { startupLoadingState.value = value }
    var startupStage: StartupStage
        get() = startupStageState.value
        internal set(value) { startupStageState.value = value }
    var startupProgress: Float
        get() = startupProgressState.value
        internal set(value) { startupProgressState.value = value }
    var startupDetail: String
        get() = startupDetailState.value
        internal set(value) { startupDetailState.value = value }
    var startupLiveCount: Int
        get() = startupLiveCountState.value
        private set(value) { startupLiveCountState.value = value }
    var startupEpgCompleted: Int
        get() = startupEpgCompletedState.value
        internal set(value) { startupEpgCompletedState.value = value }
    var startupEpgFound: Int
        get() = startupEpgFoundState.value
        internal set(value) { startupEpgFoundState.value = value }
    var startupEpgTotal: Int
        get() = startupEpgTotalState.value
        internal set(value) { startupEpgTotalState.value = value }
    var startupMovieCount: Int
        get() = startupMovieCountState.value
        internal set(value) { startupMovieCountState.value = value }
    var startupSeriesCount: Int
        get() = startupSeriesCountState.value
        internal set(value) { startupSeriesCountState.value = value }
    var categories: Map<ContentType, List<Category>>
        get() = categoriesState.value
        internal set(value) { categoriesState.value = value }
    var catalogs: Map<ContentType, List<MediaEntry>>
        get() = catalogsState.value
        internal set(value) { catalogsState.value = value }
    var allLiveChannels: List<MediaEntry>
        get() = allLiveChannelsState.value
        internal set(value) { allLiveChannelsState.value = value }
    var selectedCategories: Map<ContentType, String?>
        get() = selectedCategoriesState.value
        internal set(value) { selectedCategoriesState.value = value }
    var selectedSportsLeague: SportLeague
        get() = selectedSportsLeagueState.value
        private set(value) { selectedSportsLeagueState.value = value }
    var sportsScanning: Boolean
        get() = sportsScanningState.value
        internal set(value) { sportsScanningState.value = value }
    var sportsScanCompleted: Int
        get() = sportsScanCompletedState.value
        internal set(value) { sportsScanCompletedState.value = value }
    var sportsScanTotal: Int
        get() = sportsScanTotalState.value
        internal set(value) { sportsScanTotalState.value = value }
    var sportsLastScanEpoch: Long
        get() = sportsLastScanEpochState.value
        internal set(value) { sportsLastScanEpochState.value = value }
    var sportsPreparing: Boolean
        get() = sportsPreparingState.value
        internal set(value) { sportsPreparingState.value = value }
    var sportsLoadingStage: String
        get() = sportsLoadingStageState.value
        internal set(value) { sportsLoadingStageState.value = value }
    var sportsReadyNoticeToken: Long
        get() = sportsReadyNoticeTokenState.value
        private set(value) { sportsReadyNoticeTokenState.value = value }
    var sportsReadyNoticePending: Boolean
        get() = sportsReadyNoticePendingState.value
        private set(value) { sportsReadyNoticePendingState.value = value }
    var selectedChannel: MediaEntry?
        get() = selectedChannelState.value
        internal set(value) { selectedChannelState.value = value }
    var guideOpenAnchorChannelId: String?
        get() = guideOpenAnchorChannelIdState.value
        private set(value) { guideOpenAnchorChannelIdState.value = value }
    var tunedChannel: MediaEntry?
        get() = tunedChannelState.value
        internal set(value) { tunedChannelState.value = value }
    var previousTunedChannel: MediaEntry?
        get() = previousTunedChannelState.value
        private set(value) { previousTunedChannelState.value = value }
    var recentLiveChannels: List<MediaEntry>
        get() = recentLiveChannelsState.value
        private set(value) { recentLiveChannelsState.value = value }
    var playingItem: MediaEntry?
        get() = playingItemState.value
        private set(value) { playingItemState.value = value }
    var playingUrl: String?
        get() = playingUrlState.value
        private set(value) { playingUrlState.value = value }
    var playingUrlCandidates: List<String>
        get() = playingUrlCandidatesState.value
        private set(value) { playingUrlCandidatesState.value = value }
    var multiViewSlots: List<MediaEntry?>
        get() = multiViewSlotsState.value
        private set(value) { multiViewSlotsState.value = value }
    var selectedMovieDetail: MovieDetail?
        get() = selectedMovieDetailState.value
        internal set(value) { selectedMovieDetailState.value = value }
    var selectedSeriesDetail: SeriesDetail?
        get() = selectedSeriesDetailState.value
        internal set(value) { selectedSeriesDetailState.value = value }
    var searchQuery: String
        get() = searchQueryState.value
        private set(value) { searchQueryState.value = value }
    var searchResultsState: List<MediaEntry>
        get() = searchResultsStateHolder.value
        internal set(value) { searchResultsStateHolder.value = value }

    /**
     * Read-only view of the credentials state; setCredentials is its writer.
     */
    val credentials: Credentials? get() = credentialsState.value

    fun clearError() {
        error = null
    }
    /**
     * Server and username are trimmed, but the password is kept as typed. The blank check runs
     * after trimming, so a username of only spaces is rejected with the error message and nothing
     * is launched.
     */
    fun login(server: String, username: String, password: String) {
        val creds = Credentials(server.trim(), username.trim(), password)
        if (creds.serverUrl.isBlank() || creds.username.isBlank() || creds.password.isBlank()) {
            error = "Server, username and password are required."
            return
        }
        // A manual login is not a cold-start restore, so the last live channel is not resumed
        // automatically.
        restoringLastLive = false
        reconnect(creds, saveCredentials = true)
    }

    /**
     * saveCredentials defaults to false because the init path reconnects with credentials that
     * came from the store.
     */
    private fun reconnect(creds: Credentials, saveCredentials: Boolean = false) {
        viewModelScope.launch {
            reconnectWork(creds, saveCredentials)
        }
    }

    /**
     * Launches runScheduledReconnect with the given credentials in viewModelScope and returns at
     * once.
     */
    internal fun scheduleReconnect(creds: Credentials) {
        viewModelScope.launch {
            runScheduledReconnect(creds)
        }
    }

    /**
     * Runs the startup loading sequence: restores the fast live cache or the saved
     * startup snapshot when present, otherwise loads the live lineup, the guide and
     * the movie and series libraries.
     */
    internal suspend fun runStartupLoad(creds: Credentials) {
        // Every counter is reset first, so a second run does not show the previous run's numbers.
        startupStage = StartupStage.LIVE
        startupProgress = 0f
        startupDetail = "Loading complete Live TV lineup"
        startupLiveCount = 0
        startupEpgCompleted = 0
        startupEpgFound = 0
        startupEpgTotal = 0
        startupMovieCount = 0
        startupSeriesCount = 0

        // First path: the fast live cache. Its metadata is read first and the channel list only
        // when the metadata exists, both on the IO dispatcher.
        val fastMeta = withContext(Dispatchers.IO) { loadFastMeta(creds) }
        val fastLive = if (fastMeta != null) withContext(Dispatchers.IO) { loadFastLive(creds) } else null
        // The fast cache is used only with metadata and at least one channel; otherwise the method
        // falls through to the saved snapshot.
        if (fastMeta != null && fastLive != null && fastLive.channels.isNotEmpty()) {
            applyFastLiveCache(fastLive, fastMeta)
            startupStage = StartupStage.LIVE
            startupLiveCount = fastLive.channels.size
            startupProgress = 1f
            startupDetail = "${fastLive.channels.size} Live TV channels loaded"

            // The guide and library stages are marked done at once; their saved data loads in the
            // background coroutines launched below.
            startupStage = StartupStage.EPG
            startupProgress = 1f
            startupDetail = "Restoring saved TV guide"

            startupStage = StartupStage.LIBRARY
            startupProgress = 1f
            startupDetail = "Restoring saved Movies & Series"

            startupStage = StartupStage.READY
            startupDetail = "SeldeVo ready • saved library restoring"

            // Both jobs are launched in viewModelScope and not awaited, so runStartupLoad returns
            // while they run, and a failure in either does not reach this method.
            viewModelScope.launch { loadStartupCatalogs(creds, fastLive) }
            viewModelScope.launch { refreshStaleStartupCache(fastMeta, creds) }
            scheduleCompletenessSweep(creds)
            return
        }

        // Second path: the saved startup snapshot, read on the IO dispatcher.
        val cached = withContext(Dispatchers.IO) { readCachedCatalogs(creds) }
        if (cached != null) {
            applyStartupSnapshot(cached)
            // The app renders immediately from the saved snapshot; cache optimization
            // runs in the background on the IO dispatcher.
            viewModelScope.launch(Dispatchers.IO) { optimizeCache(creds, cached) }
            startupStage = StartupStage.READY
            startupDetail = "Local library ready • optimizing cache"
            delay(25)
            // The snapshot continuation runs as its own coroutine; this method returns right after
            // scheduling it and the completeness sweep.
            viewModelScope.launch { continueCachedSnapshot(cached, creds) }
            scheduleCompletenessSweep(creds)
            return
        }

        // No saved data: the movie and series libraries load in parallel with the
        // Live TV lineup. The guide loads after the lineup, since it needs channel ids.
        val libraryPrefetch = viewModelScope.async { libraryPrefetch(this@SeldeVoViewModel, creds) }
        // A failure of the live catalog propagates out of coroutineScope and ends runStartupLoad
        // before any live state is written.
        val (liveCategories, liveChannels) = coroutineScope { fetchLiveCatalog(creds) }
        categories = categories + (ContentType.LIVE to liveCategories)
        // The master list goes under the null category and each non-blank category gets its own
        // partition; entries with a blank category are reachable only through the master list.
        catalogCache[ContentType.LIVE to null] = liveChannels
        liveChannels.groupBy { it.categoryId }
            .forEach { (id, entries) -> if (id.isNotBlank()) catalogCache[ContentType.LIVE to id] = entries }
        catalogs = catalogs + (ContentType.LIVE to liveChannels)
        allLiveChannels = liveChannels
        // Derive the sports channel index once the Live TV lineup is present.
        rebuildSportsChannelIndex()
        // The live screen starts on the full lineup rather than on a category.
        selectedCategories = selectedCategories + (ContentType.LIVE to null)
        // The remembered channel wins while it is still present and visible, otherwise the first
        // channel is used; a channel that is already tuned is kept.
        selectedChannel = rememberedLiveChannel(creds, liveChannels) ?: liveChannels.firstOrNull()
        if (tunedChannel == null) {
            tunedChannel = selectedChannel
        }
        startupLiveCount = liveChannels.size
        // Live TV is marked complete before the TV guide loading begins.
        startupDetail = "${liveChannels.size} Live TV channels loaded"
        startupProgress = 1f

        startupStage = StartupStage.EPG
        startupProgress = 0.12f
        // The total is the lineup size; the completed and found counts below are measured against
        // it.
        startupEpgTotal = liveChannels.size
        startupDetail = "Starting EPG / TV guide"
        // A quick guide batch waits at most 2 seconds; a failure counts as an empty guide.
        // A non-empty result is installed as one batch.
        val firstGuide = runCatching {
            repository.fullEpg(
                creds,
                liveChannels,
                maxWorkMillis = 2000L
            )
        }.getOrDefault(emptyMap())
        if (firstGuide.isEmpty()) {
            // Nothing new was installed, so both counts come from whatever epgByChannel already
            // holds, for example guides that ensureEpg fetched for the selected channel.
            startupEpgCompleted = epgByChannel.size
            startupEpgFound = liveChannels.count { epgByChannel[it.id].orEmpty().isNotEmpty() }
            startupProgress = 1f
            startupDetail = "TV guide ready • complete EPG indexing continues in background"
        } else {
            // Replaces the guide: channels missing from the new guide lose their entries.
            applyEpgGuideSmoothly(firstGuide, clearExisting = true)
            startupEpgCompleted = liveChannels.size
            // Found counts lineup channels with a non-empty program list; 300 channels of which
            // 240 have programs give "240 of 300 channels have EPG data".
            startupEpgFound = liveChannels.count { (epgByChannel[it.id] ?: emptyList()).isNotEmpty() }
            startupProgress = 1f
            startupDetail = "$startupEpgFound of ${liveChannels.size} channels have EPG data"
        }

        startupStage = StartupStage.LIBRARY
        startupProgress = 0.08f
        startupDetail = "Scanning complete Movies & Series libraries"
        // Waits for the library prefetch started before the live load; a failure there is thrown
        // here.
        val libraries = libraryPrefetch.await()
        val (movieCategories, movies) = libraries.first
        val (seriesCategories, series) = libraries.second
        categories = categories + mapOf(
            ContentType.MOVIE to movieCategories,
            ContentType.SERIES to seriesCategories
        )
        // Movies and series get only master lists here; loadCategory slices their category
        // partitions later.
        catalogCache[ContentType.MOVIE to null] = movies
        catalogCache[ContentType.SERIES to null] = series
        catalogs = catalogs + mapOf(ContentType.MOVIE to movies, ContentType.SERIES to series)
        selectedCategories = selectedCategories + mapOf(ContentType.MOVIE to null, ContentType.SERIES to null)
        startupMovieCount = movies.size
        startupSeriesCount = series.size
        startupProgress = 1f
        startupDetail = "${movies.size} movies • ${series.size} series • complete catalogs ready"
        // Persisted before the stage turns READY, so the next cold start can take the saved
        // snapshot path.
        persistStartupSnapshot(creds)
        startupStage = StartupStage.READY
        // If the quick guide batch found nothing, run the complete guide indexer
        // in the background.
        if (firstGuide.isEmpty() && liveChannels.isNotEmpty()) {
            viewModelScope.launch { refreshEpgIndex(creds, liveChannels) }
        }
        // Scheduled on every path; from the saved timestamp and the suspicion check, the sweep
        // decides whether any repair actually starts.
        scheduleCompletenessSweep(creds)
        delay(50)
    }

    // Runs only on Home/Settings and when no program guide is busy.
    private suspend fun awaitBackgroundMaintenanceWindow() {
        // Polls once per second. The condition holds only at the moment it passes, so the user may
        // navigate away while the work that follows runs.
        val allowedScreens = setOf(AppScreen.HOME, AppScreen.SETTINGS)
        while (currentScreen !in allowedScreens || guideInteractionBusy) {
            delay(1_000)
        }
    }

    // Waits until the current screen allows a catalog repair of this type
    // and no program guide is busy.
    internal suspend fun awaitBackgroundCatalogWindow(type: ContentType) {
        // Movie repairs may also run on the movie screens, and series repairs on the series
        // screens, since the data they publish belongs to those screens; any other type needs Home
        // or Settings. Polls every 500 ms.
        val allowedScreens = when (type) {
            ContentType.MOVIE -> setOf(AppScreen.HOME, AppScreen.SETTINGS, AppScreen.MOVIES, AppScreen.MOVIE_DETAIL)
            ContentType.SERIES -> setOf(AppScreen.HOME, AppScreen.SETTINGS, AppScreen.SERIES, AppScreen.SERIES_DETAIL)
            else -> setOf(AppScreen.HOME, AppScreen.SETTINGS)
        }
        while (currentScreen !in allowedScreens || guideInteractionBusy) {
            delay(500)
        }
    }

    /**
     * Only movie and series catalogs are judged; live always returns false.
     */
    private fun catalogLooksSuspicious(type: ContentType): Boolean {
        if (type !in setOf(ContentType.MOVIE, ContentType.SERIES)) return false
        // El catálogo maestro SIEMPRE suele tener key null
        val master = catalogCache[type to null].orEmpty()

        // Caso extremo: catálogo totalmente vacío
        if (master.isEmpty()) return true

        // Si ya tenemos varias categorías reales pero el catálogo maestro sigue siendo pobre,
        // se considera sospechoso y conviene lanzar el repair.
        val catCount = categories[type].orEmpty().count { it.id.isNotBlank() }
        if (catCount <= 1) return false

        // Umbral heurístico: menos de “una muestra razonable” para el tamaño de categorías.
        val expectedFloor = max(40, catCount * 3)
        // Worked examples: 10 real categories give a floor of max(40, 30) = 40, so a master list
        // of 35 entries is suspicious, and 20 categories give 60. With one category or none, the
        // catalog is suspicious only when it is empty.
        return master.size < expectedFloor
    }

    private fun scheduleCompletenessSweep(creds: Credentials) {
        // Movies: primero; Series: después. Si parece incompleto, NO se
        // salta por el umbral de 24h y arranca con menos espera.
        launchCatalogRepair(
            creds,
            ContentType.MOVIE,
            delayMs = if (catalogLooksSuspicious(ContentType.MOVIE)) 350L else 4_000L,
            force = false
        )
        // Each call launches its own coroutine, so the two repairs are ordered only by their
        // delays: 4 s versus 6 s normally, and 350 ms versus 700 ms when a catalog looks
        // suspicious.
        launchCatalogRepair(
            creds,
            ContentType.SERIES,
            delayMs = if (catalogLooksSuspicious(ContentType.SERIES)) 700L else 6_000L,
            force = false
        )
    }

    /**
     * Starts at most one repair per type. The type is claimed in catalogRepairRunning before the
     * time check and released here only when the repair is skipped.
     */
    internal fun launchCatalogRepair(
        creds: Credentials,
        type: ContentType,
        delayMs: Long = 0L,
        force: Boolean = false
    ) {
        if (type !in setOf(ContentType.MOVIE, ContentType.SERIES)) return
        if (!catalogRepairRunning.add(type)) return

        val label = type.name.lowercase(Locale.ROOT)
        // The success key is scoped to content type, server URL and username, so each account
        // tracks its own last repair.
        val key = "catalog_complete_v0416_${label}_${creds.serverUrl.hashCode()}_${creds.username.hashCode()}"
        val lastSuccess = maintenancePrefs.getLong(key, 0L)
        val suspicious = catalogLooksSuspicious(type)

        // Skips when the last success is under 24 hours old (86,400,000 ms), unless the repair is
        // forced or the catalog looks suspicious. A missing timestamp reads as 0, so a first run
        // always passes.
        if (!force && !suspicious && System.currentTimeMillis() - lastSuccess < 24 * 60 * 60 * 1000L) {
            catalogRepairRunning.remove(type)
            return
        }

        viewModelScope.launch {
            repairCatalog(type, creds, key, delayMs)
        }
    }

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
        // Only movies and series with at least one group are swept; an empty group list returns
        // false at once.
        if (type !in setOf(ContentType.MOVIE, ContentType.SERIES)
            || groups.isEmpty()
        ) {
            return false
        }
        // Waits for an allowed screen before reading the master list, so the list the sweep starts
        // from is taken after the wait.
        awaitBackgroundCatalogWindow(type)
        // The unfiltered catalog is cached under a null category.
        val masterKey: Pair<ContentType, String?> = type to null
        val original = catalogCache[masterKey].orEmpty()
        // Keyed by id in insertion order. Existing entries keep their positions, new ids are
        // appended, and a repeated id replaces the value in place. Capacity is the larger of the
        // current size plus 1024 and 4096.
        val completeCache = LinkedHashMap<String, MediaEntry>(
            maxOf(original.size + 1024, 4096)
        )
        for (entry in original) {
            completeCache[entry.id] = entry
        }
        var successfulCalls = 0
        var failedCalls = 0
        var lastPublishedCount = original.size
        // Categories with a blank id are skipped; 30 remaining categories give batches of 12, 12
        // and 6.
        val scanGroups = groups.filter { it.id.isNotBlank() }
        for (batch in scanGroups.chunked(12)) {
            // Rechecked before each batch, so the sweep pauses whenever the user leaves the
            // allowed screens.
            awaitBackgroundCatalogWindow(type)
            val results = sweepCatalogResults(batch, this, creds, type)
            // Each category's result is handled on its own. A success stores its partition and
            // merges its entries into the master map, while a failure is only counted.
            for ((category, completeResult) in results) {
                completeResult.onSuccess { entries ->
                    successfulCalls++
                    catalogCache[type to category.id] = entries
                    completeCache.putAll(entries.associateBy { it.id })
                    // A user viewing that category sees its fresh entries at once.
                    if (selectedCategories[type] == category.id) {
                        catalogs = catalogs + (type to entries)
                    }
                }
                if (completeResult.exceptionOrNull() != null) failedCalls++
            }
            val selectedCategory = selectedCategories[type]
            // The growing master list is published only while no category is selected and only
            // when it grew since the last publish, so unchanged batches do not rewrite state.
            if (selectedCategory == null && completeCache.size > lastPublishedCount) {
                val snapshot = completeCache.values.toList()
                catalogCache[masterKey] = snapshot
                catalogs = catalogs + (type to snapshot)
                if (type == ContentType.MOVIE) {
                    startupMovieCount = snapshot.size
                } else {
                    startupSeriesCount = snapshot.size
                }
                lastPublishedCount = snapshot.size
            }
            // Lets other coroutines on the same dispatcher run between batches.
            yield()
        }
        val full = completeCache.values.toList()
        // The final list is installed only when it is at least as long as the starting list.
        if (full.size >= original.size) {
            catalogCache[masterKey] = full
            val selectedCategory = selectedCategories[type]
            // With a category selected, that category's partition is shown, or a filter of the
            // full list when no partition exists.
            val publishedFull = if (selectedCategory == null) {
                full
            } else {
                catalogCache[type to selectedCategory]
                    ?: full.filter { it.categoryId == selectedCategory }
            }
            catalogs = catalogs + (type to publishedFull)
            if (type == ContentType.MOVIE) startupMovieCount = full.size
            else startupSeriesCount = full.size
            // Persisted whenever the full list was installed, whatever the final result.
            persistStartupSnapshot(creds)
        }
        val catalogLooksComplete = !catalogLooksSuspicious(type)
        // True needs at least one successful call, no failed call and a catalog that no longer
        // looks suspicious. One failed category among 30 therefore makes it false, even when the
        // list grew.
        return successfulCalls > 0 && failedCalls == 0 &&
            catalogLooksComplete
    }

    /**
     * Waits for Home or Settings. A failed or empty full guide returns without changing anything,
     * so the previous guide stays; otherwise the guide and the counts are replaced.
     */
    internal suspend fun refreshFullEpgInBackground(
        creds: Credentials,
        liveList: List<MediaEntry>
    ) {
        awaitBackgroundMaintenanceWindow()
        val guide = runCatching { repository.fullEpg(creds, liveList) }
            .getOrNull()
            ?: return
        if (guide.isEmpty()) return
        applyEpgGuideSmoothly(guide, clearExisting = true)
        startupEpgTotal = liveList.size
        startupEpgCompleted = liveList.size
        startupEpgFound = liveList.count { epgByChannel[it.id].orEmpty().isNotEmpty() }
        persistStartupSnapshot(creds)
    }

    // Publishes the guide in small snapshot batches, pausing while the guide UI is being interacted with.
    internal suspend fun applyEpgGuideSmoothly(
        guide: Map<String, List<EpgProgram>>,
        clearExisting: Boolean
    ) {
        // Channels with empty program lists are not written. With clearExisting, retainAll keeps
        // every key of the guide, so a channel present with an empty list keeps its previous
        // programs. A guide of {a: [p], b: []} over {a, b, c} updates a, leaves b unchanged and
        // removes c.
        val entries = guide.entries.filter { it.value.isNotEmpty() }
        // A guide with no programs returns before anything is cleared.
        if (entries.isEmpty()) return

        // Waits out guide interaction before the clear, so the key set does not shrink while the
        // user browses.
        while (guideInteractionBusy) {
            delay(80L)
        }
        // Replacing a guide drops the channels the new guide no longer has.
        if (clearExisting) epgByChannel.keys.retainAll(guide.keys)

        // Each chunk of 8 channels is written inside one mutable snapshot, so readers see those 8
        // changes together, and an 8 ms pause follows; 100 channels take 13 chunks. The busy
        // checks between chunks keep writes out of active guide interaction.
        entries.chunked(8).forEach { chunk ->
            while (guideInteractionBusy) {
                delay(50L)
            }
            Snapshot.withMutableSnapshot {
                chunk.forEach { (channelId, programs) ->
                    epgByChannel[channelId] = programs
                }
            }
            delay(8L)
        }

        // Sports caches are invalidated only when a written channel has a detected league; other
        // guide updates leave them current.
        if (entries.any { (channelId, _) -> sportsChannelIndex.containsKey(channelId) }) {
            markSportsEpgChanged()
        }
    }

    /**
     * Installs the fast cache's live data: categories, the master list and its non-blank category
     * partitions, then the sports index and the tuned channel. Startup counts are copied from the
     * cache metadata.
     */
    private fun applyFastLiveCache(cache: FastLiveCache, meta: FastCacheMeta) {
        val restoredChannels = cache.channels
        categories = categories + (ContentType.LIVE to cache.categories)
        catalogCache[ContentType.LIVE to null] = restoredChannels
        restoredChannels.groupBy { it.categoryId }.forEach { (categoryId, entries) ->
            if (categoryId.isNotBlank()) {
                catalogCache[ContentType.LIVE to categoryId] = entries
            }
        }
        // Rewrites the three selections with their own values, which only makes sure each type has
        // a key; an empty map becomes LIVE, MOVIE and SERIES all mapped to null.
        selectedCategories = selectedCategories + mapOf(
            ContentType.LIVE to selectedCategories[ContentType.LIVE],
            ContentType.MOVIE to selectedCategories[ContentType.MOVIE],
            ContentType.SERIES to selectedCategories[ContentType.SERIES]
        )
        // Shows the slice for the live category selected before, or the whole list when none is
        // selected.
        catalogs = catalogs + (ContentType.LIVE to filterMaster(restoredChannels, selectedCategories[ContentType.LIVE]))
        allLiveChannels = restoredChannels
        rebuildSportsChannelIndex()
        // Keeps the tuned channel when the restored list still holds it, else takes the remembered
        // channel, else the first one; the guide selection follows the tuned channel.
        tunedChannel = restoredChannels.firstOrNull { it.id == tunedChannel?.id }
            ?: credentials?.let { rememberedLiveChannel(it, restoredChannels) }
            ?: restoredChannels.firstOrNull()
        selectedChannel = tunedChannel
        startupLiveCount = meta.liveCount
        startupEpgTotal = meta.liveCount
        // No guide is restored here, so completed starts at 0 while found comes from the metadata.
        startupEpgCompleted = 0
        startupEpgFound = meta.epgChannelCount
        startupMovieCount = meta.movieCount
        startupSeriesCount = meta.seriesCount
    }

    /**
     * Loads the cached EPG, movie and series segments one after another, each after a
     * short delay and a background maintenance window, and merges them into the
     * current state.
     */
    internal suspend fun hydrateSegmentedCache(creds: Credentials) {
        delay(1_250L)
        awaitBackgroundMaintenanceWindow()

        val epg = withContext(Dispatchers.IO) { loadCachedEpg(creds) }
        // Merged with clearExisting false, so guide entries already loaded for channels outside
        // the cached guide survive.
        if (epg != null && epg.guide.isNotEmpty()) {
            applyEpgGuideSmoothly(epg.guide, clearExisting = false)
            startupEpgCompleted = allLiveChannels.size
            // Found is counted against the cached guide rather than against epgByChannel.
            startupEpgFound = allLiveChannels.count { epg.guide[it.id].orEmpty().isNotEmpty() }
        }

        delay(350L)
        awaitBackgroundMaintenanceWindow()

        val movies = withContext(Dispatchers.IO) { loadCachedMovies(creds) }
        if (movies != null) {
            // An empty cached category list keeps the categories already loaded.
            if (movies.categories.isNotEmpty()) {
                categories = categories + (ContentType.MOVIE to movies.categories)
            }
            val existing = catalogCache[ContentType.MOVIE to null].orEmpty()
            // mergeCatalogWithoutShrinking keeps every entry already loaded, so the cached segment
            // can only add or update entries.
            val safeMovies = mergeCatalogWithoutShrinking(existing, movies.entries)
            catalogCache[ContentType.MOVIE to null] = safeMovies
            // The selected category stays in force; filterMaster returns the whole list when none
            // is selected.
            catalogs = catalogs + (ContentType.MOVIE to filterMaster(safeMovies, selectedCategories[ContentType.MOVIE]))
            startupMovieCount = safeMovies.size
        }

        delay(350L)
        awaitBackgroundMaintenanceWindow()

        val series = withContext(Dispatchers.IO) { loadCachedSeries(creds) }
        if (series != null) {
            if (series.categories.isNotEmpty()) {
                categories = categories + (ContentType.SERIES to series.categories)
            }
            val existing = catalogCache[ContentType.SERIES to null].orEmpty()
            val safeSeries = mergeCatalogWithoutShrinking(existing, series.entries)
            catalogCache[ContentType.SERIES to null] = safeSeries
            catalogs = catalogs + (ContentType.SERIES to filterMaster(safeSeries, selectedCategories[ContentType.SERIES]))
            startupSeriesCount = safeSeries.size
        }
    }

    /**
     * Installs a saved snapshot in one pass: categories, master lists, selections, displayed
     * catalogs, the sports index, the tuned channel and the startup counts.
     */
    private fun applyStartupSnapshot(snapshot: StartupSnapshot) {
        categories += mapOf(
            ContentType.LIVE to snapshot.liveCategories,
            ContentType.MOVIE to snapshot.movieCategories,
            ContentType.SERIES to snapshot.seriesCategories
        )

        // Clearing removes every category partition too. Afterwards only the three master lists
        // exist, and loadCategory slices partitions again on demand.
        catalogCache.clear()
        catalogCache[ContentType.LIVE to null] = snapshot.liveChannels
        catalogCache[ContentType.MOVIE to null] = snapshot.movies
        catalogCache[ContentType.SERIES to null] = snapshot.series

        // The self-assignments only guarantee a key for each type; an absent selection becomes an
        // explicit null, meaning the full catalog.
        val nextSelections = selectedCategories.toMutableMap()
        nextSelections[ContentType.LIVE] = nextSelections[ContentType.LIVE]
        nextSelections[ContentType.MOVIE] = nextSelections[ContentType.MOVIE]
        nextSelections[ContentType.SERIES] = nextSelections[ContentType.SERIES]
        selectedCategories = nextSelections

        catalogs += mapOf(
            ContentType.LIVE to filterMaster(snapshot.liveChannels, selectedCategories[ContentType.LIVE]),
            ContentType.MOVIE to filterMaster(snapshot.movies, selectedCategories[ContentType.MOVIE]),
            ContentType.SERIES to filterMaster(snapshot.series, selectedCategories[ContentType.SERIES])
        )
        allLiveChannels = snapshot.liveChannels
        rebuildSportsChannelIndex()

        // Keep the tuned channel if it is still present, else fall back to the remembered one, else the first.
        tunedChannel = tunedChannel
            ?.let { current -> snapshot.liveChannels.firstOrNull { it.id == current.id } }
            ?: credentials?.let { creds -> rememberedLiveChannel(creds, snapshot.liveChannels) }
            ?: snapshot.liveChannels.firstOrNull()
        selectedChannel = tunedChannel

        // The live guide map is emptied; the snapshot's guide is only counted below, not
        // installed.
        epgByChannel.clear()
        startupStage = StartupStage.LIVE
        startupLiveCount = snapshot.liveChannels.size
        startupProgress = 1f
        startupDetail = "${snapshot.liveChannels.size} Live TV channels restored locally"

        startupStage = StartupStage.EPG
        startupEpgTotal = snapshot.liveChannels.size
        startupEpgCompleted = snapshot.liveChannels.size
        // Found counts lineup channels that have programs in the snapshot's guide, for example 240
        // of 300.
        startupEpgFound = snapshot.liveChannels.count { snapshot.epgByChannel[it.id].orEmpty().isNotEmpty() }
        startupProgress = 1f
        startupDetail = "$startupEpgFound of ${snapshot.liveChannels.size} cached channels have EPG data"

        startupStage = StartupStage.LIBRARY
        startupMovieCount = snapshot.movies.size
        startupSeriesCount = snapshot.series.size
        startupProgress = 1f
        startupDetail = "${snapshot.movies.size} movies • ${snapshot.series.size} series restored locally"
    }

    /**
     * Groups entries by (type, categoryId) on the Default dispatcher. Unlike the startup
     * partitioning, blank category ids are kept and produce their own key.
     */
    private suspend fun buildCategoryIndex(
        type: ContentType,
        entries: List<MediaEntry>
    ): Map<Pair<ContentType, String?>, List<MediaEntry>> = withContext(Dispatchers.Default) {
        entries.groupBy { type to it.categoryId }
    }

    /**
     * Merges incoming entries into the existing catalog by id, keeping the existing
     * order and appending new ids. An empty list on either side returns the other one.
     */
    internal fun mergeCatalogWithoutShrinking(existing: List<MediaEntry>, incoming: List<MediaEntry>): List<MediaEntry> {
        if (existing.isEmpty()) return incoming
        if (incoming.isEmpty()) return existing
        // Incoming entries replace existing ones with the same id in place, and new ids go to the
        // end. Existing [a, b] with incoming [b2, c], where b2 has b's id, gives [a, b2, c].
        // Capacity is the larger size plus 256.
        val merged = LinkedHashMap<String, MediaEntry>(existing.size.coerceAtLeast(incoming.size) + 256)
        existing.forEach { merged[it.id] = it }
        incoming.forEach { merged[it.id] = it }
        return merged.values.toList()
    }

    /**
     * A null or blank category returns the master list instance itself; any other id gives a new
     * filtered list.
     */
    internal fun filterMaster(master: List<MediaEntry>, categoryId: String?): List<MediaEntry> =
        if (categoryId.isNullOrBlank()) master else master.filter { it.categoryId == categoryId }

    internal fun persistStartupSnapshot(creds: Credentials? = credentials) {
        // The snapshot is built on the calling thread from current state, including a copy of the
        // guide map; only the write runs on the IO dispatcher.
        val live = catalogCache[ContentType.LIVE to null].orEmpty()
        val movies = catalogCache[ContentType.MOVIE to null].orEmpty()
        val series = catalogCache[ContentType.SERIES to null].orEmpty()
        // Nothing is saved when all three master lists are empty, so an empty state never
        // overwrites a saved snapshot.
        if (live.isEmpty() && movies.isEmpty() && series.isEmpty()) return
        val snapshot = StartupSnapshot(
            "",
            System.currentTimeMillis(),
            categories[ContentType.LIVE].orEmpty(),
            live,
            epgByChannel.toMap(),
            categories[ContentType.MOVIE].orEmpty(),
            movies,
            categories[ContentType.SERIES].orEmpty(),
            series
        )
        // Calls the two-argument overload; without credentials nothing is written.
        viewModelScope.launch(Dispatchers.IO) {
            if (creds != null) persistStartupSnapshot(creds, snapshot)
        }
    }

    /**
     * Delegates to the MutableState through the Compose getValue and setValue operators imported
     * above, so readers recompose on each status change.
     */
    var playlistRefreshStatus by playlistRefreshStatusState
        internal set

    /**
     * Without credentials only the status text changes. While a refresh is already running, this
     * call returns without starting another.
     */
    fun updatePlaylistManually() {
        val creds = credentials ?: run {
            playlistRefreshStatus = "Sign in to update playlist"
            return
        }
        if (playlistRefreshRunning) return
        playlistRefreshRunning = true
        playlistRefreshStatus = "Updating playlist…"
        viewModelScope.launch {
            refreshPlaylistInBackground(creds)
        }
    }

    /**
     * A manual refresh starts at once; an automatic one first waits for Home or Settings.
     */
    internal suspend fun refreshStartupCacheInBackground(
        creds: Credentials,
        manual: Boolean = false,
    ) {
        if (!manual) awaitBackgroundMaintenanceWindow()
        try {
            // StartupDataLoader runs inside a child coroutineScope, so a failure in any of its
            // parallel loads cancels the rest and is rethrown here, landing in the catch below.
            val data = coroutineScope { with(StartupDataLoader(this@SeldeVoViewModel, creds)) { invoke() } }
            categories = categories + mapOf(
                ContentType.LIVE to data.liveCategories,
                ContentType.MOVIE to data.movieCategories,
                ContentType.SERIES to data.seriesCategories,
            )

            // Movies and series are merged, so the refresh can only add or replace entries and
            // never drops ones already loaded.
            val safeMovies = mergeCatalogWithoutShrinking(
                existing = catalogCache[ContentType.MOVIE to null] ?: emptyList(),
                incoming = data.movies,
            )
            val safeSeries = mergeCatalogWithoutShrinking(
                existing = catalogCache[ContentType.SERIES to null] ?: emptyList(),
                incoming = data.series,
            )
            // An empty cached live list falls back to the current live channels.
            val safeLive = mergeCatalogWithoutShrinking(
                existing = (catalogCache[ContentType.LIVE to null] ?: emptyList())
                    .ifEmpty { allLiveChannels },
                incoming = data.live,
            )

            // Replace only one logical live cache.
            catalogCache.keys
                .filter { it.first == ContentType.LIVE }
                .forEach(catalogCache::remove)
            // Only the live master list is written back here; the live partitions come from the
            // index rebuilt next.
            catalogCache[ContentType.LIVE to null] = safeLive
            catalogCache[ContentType.MOVIE to null] = safeMovies
            catalogCache[ContentType.SERIES to null] = safeSeries

            // Rebuild the live category partitions.
            val liveCategoryIndex = buildCategoryIndex(ContentType.LIVE, safeLive)
            // The rebuilt index has one partition per live category id, blank ones included.
            catalogCache.putAll(liveCategoryIndex)
            // Each type shows the slice for its current selection.
            catalogs = catalogs + mapOf(
                ContentType.LIVE to filterMaster(safeLive, selectedCategories[ContentType.LIVE]),
                ContentType.MOVIE to filterMaster(safeMovies, selectedCategories[ContentType.MOVIE]),
                ContentType.SERIES to filterMaster(safeSeries, selectedCategories[ContentType.SERIES]),
            )
            allLiveChannels = safeLive
            rebuildSportsChannelIndex()
            // An empty guide keeps the current one; a non-empty guide replaces it.
            if (data.epg.isNotEmpty()) applyEpgGuideSmoothly(data.epg, clearExisting = true)
            startupLiveCount = safeLive.size
            startupEpgTotal = safeLive.size
            startupEpgCompleted = safeLive.size
            // Found is counted after the guide was applied, against the merged lineup.
            startupEpgFound = safeLive.count { epgByChannel[it.id].orEmpty().isNotEmpty() }
            startupMovieCount = safeMovies.size
            startupSeriesCount = safeSeries.size

            persistStartupSnapshot(creds)

            // Rechecks movie and series completeness against the new data.
            scheduleCompletenessSweep(creds)
        } catch (e: Throwable) {
            // Only manual refreshes report their failure to the caller.
            if (manual) throw e
        }
    }

    /**
     * Ignored while a download runs; silent is passed on to the check.
     */
    fun checkForUpdates(silent: Boolean = false) {
        if (updateDownloading) return
        viewModelScope.launch { checkUpdate(silent) }
    }

    /**
     * A required update cannot be dismissed, and neither can an update whose download is running.
     * Otherwise the offer, any pending retry, and the status and error texts are cleared.
     */
    fun dismissUpdate() {
        val update = availableUpdate
        if (update?.required == true || updateDownloading) return
        availableUpdate = null
        pendingUpdateAfterPermission = null
        updateStatus = null
        updateError = null
    }

    /**
     * Without install permission, the update is parked in pendingUpdateAfterPermission and the
     * system permission screen opens; onAppResumed continues once the user returns with the
     * permission granted.
     */
    fun beginUpdate() {
        val update = availableUpdate ?: return
        if (updateDownloading) return
        updateError = null
        if (!updateManager.canInstallPackages()) {
            pendingUpdateAfterPermission = update
            updateStatus = "Allow SeldeVo to install updates, then return here."
            updateManager.openInstallPermission()
            return
        }
        downloadAndInstall(update)
    }

    /**
     * Called when the app returns to the foreground. The pending update is kept while the
     * permission is still missing, so each resume tries again.
     */
    fun onAppResumed() {
        val pending = pendingUpdateAfterPermission ?: return
        if (updateManager.canInstallPackages()) {
            pendingUpdateAfterPermission = null
            downloadAndInstall(pending)
        }
    }

    /**
     * Checks updateDownloading again because onAppResumed reaches here without the check that
     * beginUpdate makes.
     */
    private fun downloadAndInstall(update: AppUpdateInfo) {
        if (updateDownloading) return
        viewModelScope.launch { downloadUpdate(update) }
    }

    /**
     * PLAYER and the detail screens do not overwrite previousScreen, so leaving them returns to
     * the screen before: going from LIVE to PLAYER and back lands on LIVE.
     */
    fun navigate(screen: AppScreen) {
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
                // Clears the guide anchor so the guide opens without jumping to a channel, then
                // loads live data when it is missing.
                ensureLoaded(ContentType.LIVE)
            }
            AppScreen.MULTIVIEW -> {
                // Recordamos a dónde regresar: si no se abrió desde Live ni desde Favoritos,
                // volvemos a Live.
                val prev = previousScreen
                // prev is the screen just stored in previousScreen, that is, where the user came
                // from.
                multiViewReturnScreen =
                    if (prev == AppScreen.LIVE || prev == AppScreen.FAVORITES) prev else AppScreen.LIVE
                ensureLoaded(ContentType.LIVE)
                // Si se abre sin ningún canal, ponemos en el primer slot el canal sintonizado
                // (o el primer canal visible), para no presentar la rejilla completamente vacía.
                if (multiViewSlots.all { it == null }) {
                    val seed = tunedChannel ?: allVisibleLiveChannels().firstOrNull()
                    if (seed != null) multiViewSlots = multiViewSlots.toMutableList().also { it[0] = seed }
                }
            }
            // Entering sports always resets the league filter to ALL.
            AppScreen.SPORTS -> {
                selectedSportsLeague = SportLeague.ALL
                ensureLoaded(ContentType.LIVE)
                // Sin eventos en caché, la pantalla se marca como en preparación en vez de
                // mostrarse vacía.
                if (sportsEventsCache.isEmpty()) {
                    sportsPreparing = true
                    sportsLoadingStage = if (officialSportsSchedule.isEmpty()) {
                        "Loading today's games and scores…"
                    } else {
                        "Building Game Center…"
                    }
                }
                // The rebuild, the schedule refresh and the score tracking each guard against
                // running twice, so repeated visits do not stack work.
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
                // Opening the movie list with a suspicious catalog forces a repair at once, past
                // the 24-hour check; launchCatalogRepair still refuses a second concurrent repair.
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
    /**
     * Falls back to HOME when previousScreen is itself the player, so going back never reopens the
     * player.
     */
    fun backFromPlayer() {
        currentScreen = if (previousScreen == AppScreen.PLAYER) AppScreen.HOME else previousScreen
    }

    /** Opens the guide on the last watched live channel (playing, tuned or most recent). */
    fun openLastChannelInGuide() {
        val last = playingItem?.takeIf { it.type == ContentType.LIVE }
            ?: tunedChannel
            ?: recentLiveChannels.firstOrNull()
        // A hidden channel, or no last channel at all, leaves everything unchanged.
        val target = last?.takeIf(::isVisibleContent) ?: return
        val allLive = catalogCache[ContentType.LIVE to null].orEmpty()
        // The target's category is used only when it is non-blank and not hidden; otherwise the
        // guide shows the whole lineup.
        val targetCategory = target.categoryId?.takeIf {
            it.isNotBlank() && hiddenCategoryCache[ContentType.LIVE]?.contains(it) != true
        }
        val categoryScoped = if (targetCategory == null) {
            allLive
        } else {
            allLive.filter { it.categoryId == targetCategory }
        }
        // If the scoped list does not hold the target, the whole lineup is shown so the guide can
        // still anchor on it.
        val categoryContainsTarget = categoryScoped.any { it.id == target.id }
        if (categoryContainsTarget) {
            selectedCategories = selectedCategories + (ContentType.LIVE to targetCategory)
            // The slice is also cached as that category's partition.
            if (targetCategory != null) catalogCache[ContentType.LIVE to targetCategory] = categoryScoped
            catalogs = catalogs + (ContentType.LIVE to categoryScoped)
        } else {
            // Si la categoría no contiene el canal, mostrar el catálogo global para que el guide
            // pueda seleccionar el canal anclado.
            selectedCategories = selectedCategories + (ContentType.LIVE to null)
            if (allLive.isNotEmpty()) catalogs = catalogs + (ContentType.LIVE to allLive)
        }
        selectedChannel = target
        guideOpenAnchorChannelId = target.id
        // Unlike openGuideForPlayingChannel, this also starts playback of the target.
        setLivePlayer(target)
        currentScreen = AppScreen.LIVE
    }

    /** Refresca la guía de TV de todo el catálogo Live; onComplete(false) si no hay credenciales ni canales. */
    fun refreshTvGuideFromHome(onComplete: (Boolean) -> Unit = {}) {
        val creds = credentials ?: run {
            onComplete(false)
            return
        }
        // Uses the live master list, or the current lineup when the master list is empty; with
        // neither, onComplete receives false and nothing is launched.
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
        // A playing live item wins over the tuned channel; without either, the live screen opens
        // with no anchor.
        val target = playingItem?.takeIf { it.type == ContentType.LIVE } ?: tunedChannel
        if (target == null) {
            guideOpenAnchorChannelId = null
            currentScreen = AppScreen.LIVE
            return
        }
        val allLive = catalogCache[ContentType.LIVE to null].orEmpty()
        // True only for a non-blank category that is in the hidden set; a blank or visible
        // category gives false.
        val categoryHidden = target.categoryId
            ?.takeIf { it.isNotBlank() }
            ?.let { hiddenCategoryCache[ContentType.LIVE]?.contains(it) == true } == true
        val channelHidden = target.id in hiddenLiveChannelCache
        // A hidden target cannot be anchored, so the guide shows the whole lineup and selects its
        // first visible channel instead.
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
        // The category changes only when the target is missing from the list on screen; otherwise
        // the user's current list is kept.
        if (!inCurrentList) {
            val targetCategory = target.categoryId?.takeIf { it.isNotBlank() }
            // El canal no está en la lista actual: cargar su categoría, o el catálogo completo
            // si la categoría queda vacía.
            selectedCategories = selectedCategories + (ContentType.LIVE to targetCategory)
            val categoryChannels = if (targetCategory == null) allLive else allLive.filter { it.categoryId == targetCategory }
            // An empty category slice falls back to the whole lineup.
            if (categoryChannels.isNotEmpty()) {
                if (targetCategory != null) catalogCache[ContentType.LIVE to targetCategory] = categoryChannels
                catalogs = catalogs + (ContentType.LIVE to categoryChannels)
            } else if (allLive.isNotEmpty()) {
                selectedCategories = selectedCategories + (ContentType.LIVE to null)
                catalogs = catalogs + (ContentType.LIVE to allLive)
            }
        }
        selectedChannel = target
        // Tunes the target without starting playback and requests its guide.
        tunedChannel = target
        guideOpenAnchorChannelId = target.id
        ensureEpg(target)
        currentScreen = AppScreen.LIVE
    }

    fun backFromDetail() {
        currentScreen = detailReturnScreen
    }
    /**
     * Does nothing without credentials. A hidden category id is replaced by null, so the full
     * catalog is selected instead.
     */
    fun loadCategory(type: ContentType, categoryId: String?) {
        val creds = credentials ?: return
        // A hidden category falls back to ALL (null)
        val safeCategoryId = categoryId?.takeIf { hiddenCategoryCache[type]?.contains(it) != true }
        selectedCategories = selectedCategories + (type to safeCategoryId)

        // The favorites pseudo-category is built from the favorites and is never cached or
        // fetched.
        if (type == ContentType.LIVE && safeCategoryId == favoritesCategoryId) {
            val favoriteItems = favoriteLiveChannels()
            catalogs = catalogs + (ContentType.LIVE to favoriteItems)
            selectedChannel = favoriteItems.firstOrNull() ?: tunedChannel
            selectedChannel?.let(::ensureEpg)
            return
        }

        val cacheKey = type to safeCategoryId
        // A category with no partition yet is sliced from the master list. Live always slices;
        // movies and series slice only while their master list is not suspicious, so a thin master
        // list is not used to build partitions. The slice is cached even when empty, and no fetch
        // follows.
        if (safeCategoryId != null && !catalogCache.containsKey(cacheKey)) {
            val canSliceFromMaster = type == ContentType.LIVE || !catalogLooksSuspicious(type)
            val full = if (canSliceFromMaster) catalogCache[type to null] else null
            if (full != null) {
                // For example, a master list of 500 movies with 40 in the requested category gives
                // a cached slice of 40.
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
                    // The cached list shows at once while a fresh copy loads; a non-empty result
                    // replaces it, and a failure keeps it.
                    viewModelScope.launch {
                        try {
                            val fresh = repository.catalog(creds, type, safeCategoryId)
                            // Only entries that report the requested category are kept, and hidden
                            // categories are removed as well.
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
                val items = repository.catalog(creds, type, safeCategoryId)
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
                // Only full-catalog loads are checked for recovery.
                if (safeCategoryId == null) {
                    maybeScheduleRecovery(creds, type, items, customDelayMs = 0L)
                }
            } catch (e: Exception) {
                error = e.message ?: "Unable to load category"
            }
        }
    }

    /** Every loaded entry by id, filled as categories load. */
    private var itemsById = emptyMap<String, MediaEntry>()

    /** A full movie or series catalog that came back empty or looks incomplete gets a repair. */
    private fun maybeScheduleRecovery(creds: Credentials, type: ContentType, items: List<MediaEntry>, customDelayMs: Long) {
        if (items.isEmpty() || catalogLooksSuspicious(type)) launchCatalogRepair(creds, type, delayMs = customDelayMs, force = true)
    }

    /**
     * Preloads when either the category list or the displayed catalog of the type is empty.
     */
    fun ensureLoaded(type: ContentType) {
        if (categories[type].isNullOrEmpty() || catalogs[type].isNullOrEmpty()) preload(type)
    }

    /**
     * Loads every category list, selects the first visible category of the type and loads it. The
     * partition is cached as fetched, while catalogs gets it without hidden categories.
     */
    private fun preload(type: ContentType) {
        val creds = credentials ?: return
        viewModelScope.launch {
            try {
                val categoryMap = repository.loadCategories(creds)
                categories = categories + categoryMap
                val cats = categoryMap[type].orEmpty().filterNot { it.id in (hiddenCategoryCache[type] ?: emptySet()) }
                // With no visible category, the selection becomes null and nothing more loads.
                val firstCategoryId = cats.firstOrNull()?.id
                selectedCategories = selectedCategories + (type to firstCategoryId)
                if (firstCategoryId != null) {
                    val items = repository.catalog(creds, type, firstCategoryId)
                    catalogCache[type to firstCategoryId] = items
                    itemsById = itemsById + items.associateBy { it.id }
                    val filtered = items.filterNot { it.categoryId in (hiddenCategoryCache[type] ?: emptySet()) }
                    catalogs = catalogs + (type to filtered)
                    if (type == ContentType.LIVE) {
                        selectedChannel = filtered.firstOrNull() ?: selectedChannel
                        if (tunedChannel == null) tunedChannel = selectedChannel
                    }
                }
            } catch (e: Exception) {
                error = e.message ?: "Failed to load catalog"
            }
        }
    }
    /**
     * A non-live item is only recorded as the tuned item, with no playback; a live item goes
     * through setLivePlayer.
     */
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
        // previousTunedChannel changes only when a channel is replaced by a different channel.
        // Retuning the same channel keeps the older previous channel.
        if (previous != null && previous.id != item.id) {
            previousTunedChannel = previous
        }
        selectedChannel = item
        tunedChannel = item
        // Most recent first, deduplicated by id and capped at 30: [b, a, c] becomes [a, b, c]
        // after a is tuned.
        recentLiveChannels = (listOf(item) + recentLiveChannels.filterNot { it.id == item.id }).take(30)
        // Only live items are remembered for the next start.
        if (item.type == ContentType.LIVE) {
            credentials?.let { creds ->
                startupChannelPrefs
                    .edit()
                    .putString(lastChannelKey(creds), item.id)
                    .apply()
            }
        }
    }

    /**
     * Needs credentials. It records the tune and requests the guide before building URLs, so the
     * selection changes even when URL building fails. On failure, playingItem is already the new
     * item and an error is shown.
     */
    private fun setLivePlayer(item: MediaEntry) {
        val currentCreds = credentials ?: return
        LiveStreamTrace.selected(item.id, item.name)
        recordLiveTune(item)
        ensureEpg(item)
        if (item.type != ContentType.EPISODE) {
            playbackNextItem = null
        }
        playingItem = item
        runCatching { repository.streamUrlCandidates(currentCreds, item, settings.preferHlsLive) }
            .onSuccess {
                playingUrlCandidates = it
                // The first candidate plays; the rest stay in playingUrlCandidates.
                playingUrl = playingUrlCandidates.firstOrNull()
                // The item is remembered in the library only when its URLs were built.
                libraryStore.remember(item)
            }
            .onFailure {
                error = it.message ?: "Unable to create playback URL."
            }
    }

    /**
     * Steps through the list on screen, hidden channels excluded, wrapping at both ends.
     */
    fun tuneAdjacentLive(delta: Int) {
        val channels = catalogForDisplay(ContentType.LIVE)
        if (channels.isEmpty()) return
        val current = playingItem?.takeIf { it.type == ContentType.LIVE }
            ?: tunedChannel
        // A current channel missing from the list counts as index 0.
        val currentIndex = channels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0)

        // Example: with 5 channels, index 0 and delta -1 give (-1 % 5 + 5) % 5 = 4, the last
        // channel.
        val nextIndex = (currentIndex + delta).floorMod(channels.size)
        setLivePlayer(channels[nextIndex])
    }

    fun tunePreviousLive() {
        val current = playingItem?.takeIf { it.type == ContentType.LIVE }
            ?: tunedChannel
        val currentId = current?.id
        // The previous channel is used only when it differs from the current one and is still
        // visible. Otherwise the most recent other visible channel is used, and with none nothing
        // changes.
        val previous = previousTunedChannel
            ?.takeIf { it.id != currentId }
            ?.takeIf { isVisibleContent(it) }
        if (previous != null) {
            setLivePlayer(previous)
            return
        }

        val fallback = recentLiveChannels.firstOrNull { it.id != currentId && isVisibleContent(it) }
        if (fallback != null) setLivePlayer(fallback)
    }

    fun tuneLiveFromPlayer(item: MediaEntry) {
        if (item.type != ContentType.LIVE) return
        setLivePlayer(item)
    }

    /**
     * Removes the current live channel from the history; when it was also the previous channel,
     * the previous one moves to the most recent other entry, or null.
     */
    fun removeCurrentLiveFromHistory() {
        val current = playingItem?.takeIf { it.type == ContentType.LIVE } ?: tunedChannel
        val currentId = current?.id ?: return
        recentLiveChannels = recentLiveChannels.filterNot { it.id == currentId }
        if (previousTunedChannel?.id == currentId) {
            previousTunedChannel = recentLiveChannels.firstOrNull { it.id != currentId }
        }
    }

    // Wraps the value into 0 until size, also for negative values.
    private fun Int.floorMod(size: Int): Int {
        // size must be positive; tuneAdjacentLive returns before calling this with an empty list.
        return (this % size + size) % size
    }

    /**
     * Called by the guide UI; while set, guide publishing and background work pause, as described
     * at guideInteractionBusy.
     */
    fun setGuideInteractionBusy(isBusy: Boolean) {
        guideInteractionBusy = isBusy
    }

    /**
     * Fetches one channel's guide in the background. Skipped without credentials, during guide
     * interaction, for non-live items, when the channel already has an entry (even an empty one),
     * and while a request for it is running.
     */
    fun ensureEpg(item: MediaEntry) {
        val currentCreds = credentials ?: return
        if (guideInteractionBusy) return
        if (item.type != ContentType.LIVE) return
        if (epgByChannel.containsKey(item.id) || !epgLoadingIds.add(item.id)) return
        viewModelScope.launch {
            // A failure stores an empty list, so the channel is not retried until its entry is
            // removed.
            runCatching { repository.epg(currentCreds, item.id) }
            .onSuccess { epg -> epgByChannel.put(item.id, epg) }
            .onFailure {
                epgByChannel.put(item.id, emptyList())
            }
            // The id is released only after the entry is written, so no second request can start
            // in between.
            epgLoadingIds.remove(item.id)
        }
    }

    /**
     * Series open their detail screen instead of playing. Otherwise returnTo is stored as
     * previousScreen, which backFromPlayer uses.
     */
    fun play(item: MediaEntry, returnTo: AppScreen = currentScreen) {
        val currentCreds = credentials ?: return
        if (item.type == ContentType.SERIES) {
            openSeries(item, returnTo)
            return
        }
        previousScreen = returnTo

        if (item.type == ContentType.LIVE) {
            // Replaying the channel that already plays with a URL only records the tune and
            // requests its guide, so the player keeps its current URL instead of restarting.
            val alreadyPlayingThisChannel = playingItem?.type == ContentType.LIVE &&
                playingItem?.id == item.id &&
                !playingUrl.isNullOrBlank()
            if (alreadyPlayingThisChannel) {
                recordLiveTune(item)
                ensureEpg(item)
            } else {
                setLivePlayer(item)
            }
            currentScreen = AppScreen.PLAYER
            return
        }
        // Movies and episodes: only episodes keep the prepared next item.
        if (item.type != ContentType.EPISODE) {
            playbackNextItem = null
        }

        playingItem = item
        runCatching { repository.streamUrlCandidates(currentCreds, item, settings.preferHlsLive) }
            .onSuccess {
                playingUrlCandidates = it
                playingUrl = playingUrlCandidates.firstOrNull()
                // An empty first candidate shows an error and leaves the screen unchanged; the
                // return exits play from inside the inline onSuccess.
                if (playingUrl.isNullOrBlank()) {
                    error = "Provider did not return a playable stream URL."
                    return
                }
                libraryStore.remember(item)
                currentScreen = AppScreen.PLAYER
            }
            .onFailure {
                error = it.message ?: "Unable to create playback URL."
            }
    }

    /**
     * A cached detail opens at once. Otherwise the detail loads first and the screen changes only
     * on success, while a failure shows an error. detailReturnScreen is set in both cases.
     */
    fun openMovie(movie: MediaEntry, returnTo: AppScreen = currentScreen) {
        val currentCreds = credentials ?: return
        detailReturnScreen = returnTo
        movieDetailCache[movie.id]?.let {
            selectedMovieDetail = it
            currentScreen = AppScreen.MOVIE_DETAIL
            return
        }
        viewModelScope.launch {
            runCatching { repository.movieDetail(currentCreds, movie) }
                .onSuccess {
                    movieDetailCache[movie.id] = it
                    selectedMovieDetail = it
                    currentScreen = AppScreen.MOVIE_DETAIL
                }
                .onFailure {
                    error = it.message ?: "Unable to open movie details."
                }
        }
    }

    /**
     * Same flow as openMovie, with series details cached by series id.
     */
    fun openSeries(series: MediaEntry, returnTo: AppScreen = currentScreen) {
        val currentCreds = credentials ?: return
        detailReturnScreen = returnTo
        seriesDetailCache[series.id]?.let {
            selectedSeriesDetail = it
            currentScreen = AppScreen.SERIES_DETAIL
            return
        }
        viewModelScope.launch {
            runCatching { repository.seriesDetail(currentCreds, series) }
                .onSuccess {
                    seriesDetailCache[series.id] = it
                    selectedSeriesDetail = it
                    currentScreen = AppScreen.SERIES_DETAIL
                }
                .onFailure {
                    error = it.message ?: "Unable to open series details."
                }
        }
    }

    /**
     * The episode becomes a playable entry named after the selected series, and its next episode
     * is prepared before playback starts, so recordPlaybackProgress can pass it along.
     */
    fun playEpisode(episode: Episode) {
        val knownDetail = selectedSeriesDetail
        val episodeItem = repository.episodeAsMedia(episode, knownDetail?.series?.name.orEmpty())
        prepareNextEpisodeFor(episodeItem, knownDetail)
        play(episodeItem, AppScreen.SERIES_DETAIL)
    }

    /**
     * Only episodes with a series id get a next item; anything else clears it.
     */
    internal fun prepareNextEpisodeFor(item: MediaEntry, knownDetail: SeriesDetail? = null) {
        if (item.type != ContentType.EPISODE || item.seriesId.isBlank()) {
            playbackNextItem = null
            return
        }

        (knownDetail ?: seriesDetailCache[item.seriesId])?.let { detail ->
            val flatEpisodes = detail.episodes.toSortedMap().values.flatten()
            // Seasons are ordered by their map keys and flattened, and the next item is the one
            // after the current episode. Seasons {1: [e1, e2], 2: [e3]} with e2 playing give e3,
            // and the last episode gives null.
            val currentIndex = flatEpisodes.indexOfFirst { it.id == item.id }
            playbackNextItem = flatEpisodes.getOrNull(currentIndex + 1)?.let {
                repository.episodeAsMedia(it, detail.series.name)
            }
            return
        }

        // Without a known detail, the next item is cleared first and the detail fetched in the
        // background. The series is looked up only in the series master list, so a series missing
        // there gets no next item.
        playbackNextItem = null
        val currentCreds = credentials ?: return
        val seriesEntry = catalogCache[ContentType.SERIES to null]
            .orEmpty()
            .firstOrNull { it.id == item.seriesId }
            ?: return

        viewModelScope.launch {
            runCatching { repository.seriesDetail(currentCreds, seriesEntry) }
                .onSuccess { detail ->
                    val flatEpisodes = detail.episodes.toSortedMap().values.flatten()
                    val currentIndex = flatEpisodes.indexOfFirst { it.id == item.id }
                    val nextItem = flatEpisodes.getOrNull(currentIndex + 1)
                    // The result is applied only while this episode is still the one playing, so a
                    // late response cannot attach to a different item.
                    if (playingItem?.id == item.id) {
                        playbackNextItem = nextItem?.let {
                            repository.episodeAsMedia(it, detail.series.name)
                        }
                    }
                    // The fetched detail also refreshes the detail screen when it shows the same
                    // series.
                    if (selectedSeriesDetail?.series?.id == detail.series.id) {
                        selectedSeriesDetail = detail
                    }
                }
        }
    }

    /**
     * URL candidates for a live preview; empty without credentials, for non-live items, or when
     * building them fails.
     */
    fun livePreviewUrlCandidates(item: MediaEntry?): List<String> {
        val currentCreds = credentials ?: return emptyList()
        if (item == null || item.type != ContentType.LIVE) return emptyList()
        return runCatching { repository.streamUrlCandidates(currentCreds, item, settings.preferHlsLive) }
            .getOrDefault(emptyList())
    }

    /**
     * A single preview URL for anything except series; null when the URL cannot be built.
     */
    fun previewUrl(item: MediaEntry?): String? {
        val currentCreds = credentials ?: return null
        if (item == null || item.type == ContentType.SERIES) return null
        return runCatching { repository.streamUrl(currentCreds, item, settings.preferHlsLive) }.getOrNull()
    }

    /**
     * Invalidates both sports caches: revision 4 becomes 5 while both cache revisions become -1,
     * so the next read schedules a rebuild.
     */
    internal fun markSportsEpgChanged() {
        sportsEpgRevision += 1L
        sportsEventsCacheRevision = -1L
        sportsSummariesCacheRevision = -1L
    }

    /**
     * An open cycle is kept unless forceNew is set; a forced refresh opens a new cycle number even
     * in the middle of a cycle.
     */
    private fun beginSportsLoadCycle(forceNew: Boolean = false) {
        if (sportsLoadCycleInProgress && !forceNew) return
        sportsLoadCycle += 1L
        sportsLoadCycleInProgress = true
    }

    /**
     * Closes the cycle only when no schedule fetch, scan or rebuild is running, both caches match
     * sportsEpgRevision, and a schedule has been fetched or is present. Closing raises the notice
     * by incrementing the token and marking it pending.
     */
    internal fun maybeCompleteSportsLoadCycle() {
        if (!sportsLoadCycleInProgress) return
        if (sportsOfficialScheduleLoading || sportsScanning) return
        if (sportsDerivedBuildJob?.isActive == true) return
        val cachesCurrent = sportsEventsCacheRevision == sportsEpgRevision &&
            sportsSummariesCacheRevision == sportsEpgRevision
        if (!cachesCurrent) return
        val scheduleReady = sportsOfficialScheduleLastFetchEpoch > 0L || officialSportsSchedule.isNotEmpty()
        if (!scheduleReady) return

        sportsLoadCycleInProgress = false
        // sportsReadyCycle remembers the cycle already announced, so completing that cycle again
        // raises nothing.
        if (sportsReadyCycle == sportsLoadCycle) return
        sportsReadyCycle = sportsLoadCycle
        sportsReadyNoticeToken += 1L
        sportsReadyNoticePending = true
    }

    /**
     * Only the current token clears the notice, so a consumer holding an older token cannot hide a
     * newer notice.
     */
    fun consumeSportsReadyNotice(token: Long) {
        if (token == sportsReadyNoticeToken) {
            sportsReadyNoticePending = false
        }
    }

    /**
     * Starts the sports warm-up once; while a warm-up is running, this call does nothing.
     */
    fun scheduleSportsWarmupAfterStartup() {
        if (sportsPrefetchJob?.isActive == true) return
        sportsPrefetchJob = viewModelScope.launch {
            warmSportsAfterStartup(this@SeldeVoViewModel)
        }
    }

    internal fun rebuildSportsChannelIndex() {
        // Falls back to the displayed live catalog when the full lineup is empty.
        val liveChannels = allLiveChannels.ifEmpty { catalogs[ContentType.LIVE].orEmpty() }
        val categoryNames = categories[ContentType.LIVE].orEmpty().associate { it.id to it.name }
        val index = mutableMapOf<String, SportLeague>()
        val grouped = mutableMapOf<SportLeague, MutableList<MediaEntry>>()
        val allMatches = mutableListOf<MediaEntry>()
        liveChannels.forEach { channel ->
            val categoryName = categoryNames[channel.categoryId].orEmpty()
            // Channels with no detected league are left out of all three structures.
            val league = detectSportLeague(channel, categoryName) ?: return@forEach
            index[channel.id] = league
            grouped.getOrPut(league) { mutableListOf() }.add(channel)
            allMatches += channel
        }
        sportsChannelIndex = index
        sportsChannelsByLeague = grouped.mapValues { it.value.toList() }
        allSportsChannels = allMatches
        // The index changed, so derived sports data is invalidated.
        markSportsEpgChanged()
    }

    /**
     * Leagues in warm-up order: today's priority first, then leagues with live cached events
     * ranked by their live-event count, then the standard list; distinct keeps each league at its
     * first place. A Sunday with 3 live NBA events and 1 live NHL event gives NFL, NBA, NHL,
     * COLLEGE_FOOTBALL, MLB, WNBA.
     */
    internal fun sportsWarmupOrder(): List<SportLeague> {
        val standardLeagues = listOf(
            SportLeague.COLLEGE_FOOTBALL,
            SportLeague.NFL,
            SportLeague.MLB,
            SportLeague.NBA,
            SportLeague.NHL,
            SportLeague.WNBA,
        )
        // The weekday comes from the device's default time zone and locale.
        val todayPriority = when (java.util.Calendar.getInstance()[java.util.Calendar.DAY_OF_WEEK]) {
            java.util.Calendar.SUNDAY -> listOf(SportLeague.NFL)
            java.util.Calendar.SATURDAY -> listOf(SportLeague.COLLEGE_FOOTBALL)
            else -> emptyList()
        }
        val nowEpoch = System.currentTimeMillis() / 1000
        val cachedLivePriority = sportsEventsCache
            .asSequence()
            .filter { it.isLive(nowEpoch) && sportsScheduleRepository.supports(it.league) }
            .groupingBy { it.league }
            .eachCount()
            .entries
            .sortedByDescending { it.value }
            .map { it.key }
        return (todayPriority + cachedLivePriority + standardLeagues).distinct()
    }

    /**
     * Unsupported leagues return at once. Today and tomorrow are fetched separately, and each
     * failure counts as empty; with no official events at all, the method returns without touching
     * any cache.
     */
    internal suspend fun warmOfficialSportsLeague(league: SportLeague) {
        if (!sportsScheduleRepository.supports(league)) return
        // Today's and tomorrow's official schedule; a failed fetch counts as empty.
        val officialEvents = runCatching { sportsScheduleRepository.today(league) }
            .getOrDefault(emptyList()) + runCatching { sportsScheduleRepository.tomorrow(league) }
            .getOrDefault(emptyList())
        // Deduplicated by id and ordered by start time.
        val normalizedOfficial = officialEvents.distinctBy { it.id }.sortedBy { it.startEpoch }
        if (normalizedOfficial.isEmpty()) return
        // Replaces only this league's events in the official schedule; other leagues keep theirs.
        val updatedOfficial = (officialSportsSchedule.filterNot { it.league == league } + normalizedOfficial)
            .distinctBy { it.id }
            .sortedBy { it.startEpoch }
        // The revision moves only on a real change, so an identical fetch leaves it as it is.
        if (updatedOfficial != officialSportsSchedule) {
            officialSportsSchedule = updatedOfficial
            sportsOfficialRevision++
        }

        val providerEvents = sportsEventsCache.filter { it.league == league }
        // The merge sees only the league's visible channels.
        val channelsSnapshot = mapOf(league to sportsChannelsByLeague[league].orEmpty().filter { isVisibleContent(it) })
        // The merge runs on the Default dispatcher; the cache writes below happen back on the
        // caller's dispatcher.
        val merged = kotlinx.coroutines.withContext(Dispatchers.Default) {
            mergeOfficialLeague(providerEvents, normalizedOfficial, channelsSnapshot)
        }
        val nowEpoch = System.currentTimeMillis() / 1000
        // Order: live events first, then events not yet over, then finished ones, each group by
        // start time and title. An event with no end counts as over 3 hours (10,800 s) after its
        // start, so one that started 4 hours ago without an end sorts last.
        val all = (sportsEventsCache.filterNot { it.league == league } + merged)
            .distinctBy { it.id }
            .sortedWith(compareBy<SportsEvent> { if (it.isLive(nowEpoch)) 0 else if ((it.endEpoch ?: (it.startEpoch + 10_800)) > nowEpoch) 1 else 2 }.thenBy { it.startEpoch }.thenBy { it.title })
        sportsEventsCache = all
        val leagueChannels = channelsSnapshot[league].orEmpty().size
        val leagueEvents = merged.size
        val leagueLive = merged.count { it.isLive(nowEpoch) }
        // Replaces this league's summary and drops summaries with no channels and no events;
        // sortedBy on the enum orders leagues by declaration order.
        sportsSummariesCache = (sportsSummariesCache.filterNot { it.league == league } + SportsLeagueSummary(league, leagueChannels, leagueEvents, leagueLive))
            .filter { it.channelCount > 0 || it.eventCount > 0 }
            .sortedBy { it.league }
        // The preparing state ends once the sports screen has events.
        if (currentScreen == AppScreen.SPORTS && sportsEventsCache.isNotEmpty()) {
            sportsPreparing = false
        }
    }

    private fun startSportsLiveScoreTracking() {
        if (sportsLiveScoreJob?.isActive == true) return
        sportsLiveScoreJob = viewModelScope.launch {
            trackSportsLiveScores(this@SeldeVoViewModel)
        }
    }

    /**
     * Refreshes scores once, for leagues with an unfinished event that is live or started within
     * the last 20 minutes (1,200 s). Each league is fetched in parallel, and a failed fetch counts
     * as empty.
     */
    suspend fun refreshLiveSportsScoresOnce() {
        val now = System.currentTimeMillis() / 1000L
        // Leagues with a game that is live or started within the last 20 minutes.
        val activeLeagues = sportsEventsCache.asSequence()
            .filter { event ->
                sportsScheduleRepository.supports(event.league) &&
                    !event.completed &&
                    (event.isLive(now) || now in event.startEpoch..(event.startEpoch + 20 * 60L))
            }
            .map { it.league }
            .distinct()
            .toList()
        if (activeLeagues.isEmpty()) return

        val freshById = coroutineScope {
            activeLeagues.map { league ->
                async {
                    runCatching { sportsScheduleRepository.fetchEvents(listOf(league)) }
                        .getOrDefault(emptyList())
                }
            }.awaitAll().flatten()
        }.associateBy { it.id }
        // With no fresh events there is nothing to patch.
        if (freshById.isEmpty()) return

        var changed = false
        val patched = sportsEventsCache.map { event ->
            val fresh = freshById[event.id] ?: return@map event
            // Scores, ranks, status and completion always take the fresh values; logos, network
            // and venue keep the old value when the fresh one is blank.
            val updated = event.copy(
                awayLogo = fresh.awayLogo.ifBlank { event.awayLogo },
                homeLogo = fresh.homeLogo.ifBlank { event.homeLogo },
                awayScore = fresh.awayScore,
                homeScore = fresh.homeScore,
                awayRank = fresh.awayRank,
                homeRank = fresh.homeRank,
                status = fresh.status,
                network = fresh.network.ifBlank { event.network },
                venue = fresh.venue.ifBlank { event.venue },
                completed = fresh.completed,
            )
            if (updated != event) changed = true
            updated
        }
        // When no event changed, no state is written and nothing recomposes.
        if (!changed) return

        sportsEventsCache = patched
        // The official schedule gets the same patch, so both lists show the same scores.
        officialSportsSchedule = officialSportsSchedule.map { event ->
            val fresh = freshById[event.id] ?: return@map event
            event.copy(
                awayLogo = fresh.awayLogo.ifBlank { event.awayLogo },
                homeLogo = fresh.homeLogo.ifBlank { event.homeLogo },
                awayScore = fresh.awayScore,
                homeScore = fresh.homeScore,
                awayRank = fresh.awayRank,
                homeRank = fresh.homeRank,
                status = fresh.status,
                network = fresh.network.ifBlank { event.network },
                venue = fresh.venue.ifBlank { event.venue },
                completed = fresh.completed,
            )
        }
        // Event and live counts are recomputed from the patched cache; channel counts stay as they
        // were.
        sportsSummariesCache = sportsSummariesCache.map { summary ->
            val leagueEvents = sportsEventsCache.filter { it.league == summary.league }
            summary.copy(
                eventCount = leagueEvents.size,
                liveCount = leagueEvents.count { it.isLive(now) },
            )
        }
    }

    /**
     * Fetches the whole official schedule unless a fetch is already running or, when not forced, a
     * non-empty schedule is under 5 minutes (300 s) old. A schedule fetched at 1,000 and checked
     * at 1,200 is skipped.
     */
    private fun refreshOfficialSportsSchedule(force: Boolean = false) {
        val now = System.currentTimeMillis() / 1000L
        if (sportsOfficialScheduleLoading) return
        if (!force &&
            officialSportsSchedule.isNotEmpty() &&
            now - sportsOfficialScheduleLastFetchEpoch < 5 * 60L
        ) {
            // A fresh schedule with no events built yet still triggers a rebuild.
            if (sportsEventsCache.isEmpty()) scheduleSportsDerivedRebuild()
            return
        }

        // Opens a load cycle before the fetch, so completion waits for it.
        beginSportsLoadCycle()
        sportsOfficialScheduleLoading = true
        if (currentScreen == AppScreen.SPORTS && sportsEventsCache.isEmpty()) {
            sportsPreparing = true
            sportsLoadingStage = "Loading today's games and scores…"
        }

        viewModelScope.launch {
            runCatching {
                // Sorted by start time, then league label, then title.
                sportsScheduleRepository.fetchEvents(SportLeague.entries)
                    .sortedWith(compareBy<SportsEvent> { it.startEpoch }.thenBy { it.league.label }.thenBy { it.title })
            }.onSuccess { events ->
                officialSportsSchedule = events
                officialSportsScheduleErrors = emptyMap()
                // The fetch time is recorded only on success, so after a failure the throttle does
                // not hold back the next call.
                sportsOfficialScheduleLastFetchEpoch = System.currentTimeMillis() / 1000L
            }.onFailure { error ->
                officialSportsScheduleErrors = mapOf("sports" to friendlyError(error, "Could not load sports schedule"))
            }
            // Both outcomes clear the loading flag and schedule a rebuild, so a later call is not
            // blocked and the derived events reflect whatever schedule is present.
            sportsOfficialScheduleLoading = false
            scheduleSportsDerivedRebuild()
        }
    }

    /** Error texts of the last official schedule load, by source; empty after a success. */
    var officialSportsScheduleErrors: Map<String, String> = emptyMap()
        private set

    /**
     * Uses the throwable's message when it has text, otherwise the fallback.
     */
    private fun friendlyError(error: Throwable, fallback: String): String = error.message?.takeIf { it.isNotBlank() } ?: fallback

    /**
     * Attaches provider events and channels to official events. Each official event, in list
     * order, takes up to 4 unused provider events of its league within 3 hours that score at least
     * 12, so earlier official events claim matches first. Its feeds are those providers' feeds
     * plus up to 8 league channels scoring at least 8. Unmatched provider events are dropped in
     * leagues with official events; leagues without any keep their provider events.
     */
    fun mergeOfficialSportsSchedule(
        providerEvents: List<SportsEvent>,
        officialEvents: List<SportsEvent>,
        channelsByLeague: Map<SportLeague, List<MediaEntry>> = sportsChannelsByLeague,
    ): List<SportsEvent> {
        if (officialEvents.isEmpty()) return providerEvents
        val usedProviderIds = linkedSetOf<String>()
        val providerByLeague = providerEvents.groupBy { it.league }
        val merged = officialEvents.map { official ->
            val candidates = providerByLeague[official.league].orEmpty().asSequence()
                .filter { it.id !in usedProviderIds }
                .filter { kotlin.math.abs(it.startEpoch - official.startEpoch) <= 3 * 60 * 60L }
                .map { it to sportsEventMatchScore(it, official) }
                .filter { it.second >= 12 }
                .sortedByDescending { it.second }
                .take(4)
                .map { it.first }
                .toList()
            candidates.forEach { usedProviderIds += it.id }
            val feedById = linkedMapOf<String, MediaEntry>()
            // Keyed by id, so a feed shared by several candidates appears once, and a channel
            // matched below replaces a feed with the same id while keeping its position.
            candidates.flatMap { it.feeds }.forEach { feed -> feedById[feed.id] = feed }
            channelsByLeague[official.league].orEmpty().asSequence()
                .map { channel -> channel to sportsChannelMatchScore(channel, official) }
                .filter { it.second >= 8 }
                .sortedByDescending { it.second }
                .take(8)
                .forEach { (channel, _) -> feedById[channel.id] = channel }
            // The description comes from the first matched provider event that has one, otherwise
            // from the official event.
            official.copy(
                feeds = feedById.values.toList(),
                description = candidates.firstOrNull { it.description.isNotBlank() }?.description.orEmpty().ifBlank { official.description },
            )
        }
        val leaguesWithOfficialSchedule = officialEvents.map { it.league }.toSet()
        val unmatchedProviderOnlyLeagues = providerEvents.filter {
            it.id !in usedProviderIds && it.league !in leaguesWithOfficialSchedule
        }
        return merged + unmatchedProviderOnlyLeagues
    }

    /**
     * Both teams must appear in the provider's title or description, and -1 rejects the pair.
     * Timing adds 4 within 15 minutes and 2 within 30, and takes off 2 at 120 minutes or more.
     * Away 8 and home 6 at 10 minutes apart give 18; the same teams 150 minutes apart give 12,
     * still enough for the threshold of 12.
     */
    private fun sportsEventMatchScore(provider: SportsEvent, official: SportsEvent): Int {
        if (provider.league != official.league) return -1
        if (official.awayTeam.isBlank() || official.homeTeam.isBlank()) return -1
        val withinRange = kotlin.math.abs(provider.startEpoch - official.startEpoch) <= 3 * 60 * 60L
        if (!withinRange) return -1
        val providerText = normalizeSportsMatchText("${provider.title} ${provider.description}")
        val awayScore = sportsTeamMatchScore(providerText, official.awayTeam, official.awayAliases)
        val homeScore = sportsTeamMatchScore(providerText, official.homeTeam, official.homeAliases)
        if (awayScore <= 0 || homeScore <= 0) return -1
        val minutesApart = kotlin.math.abs(provider.startEpoch - official.startEpoch) / 60L
        val timingScore = when {
            minutesApart <= 15L -> 4
            minutesApart <= 30L -> 2
            minutesApart >= 120L -> -2
            else -> 0
        }
        return awayScore + homeScore + timingScore
    }

    /**
     * Scores a channel name against an official event. A name matching both teams at 6 or more
     * gets their sum plus 4. A one-team name needs a team score of at least 6 and either an exact
     * team card, such as the team name followed by " tv", or an alias as a whole word. It then
     * scores max(8, score), which clears the merge threshold of 8. For example, "Comets TV" with
     * alias "Comets" normalizes to "comets tv", scores 6 and returns 8.
     */
    private fun sportsChannelMatchScore(channel: MediaEntry, official: SportsEvent): Int {
        val name = normalizeSportsMatchText(channel.name)
        if (name.isBlank()) return -1

        val awayScore = sportsTeamMatchScore(name, official.awayTeam, official.awayAliases)
        val homeScore = sportsTeamMatchScore(name, official.homeTeam, official.homeAliases)

        if (awayScore >= 6 && homeScore >= 6) return awayScore + homeScore + 4

        val bestSingleScore = maxOf(awayScore, homeScore)
        val normalizedAliases = buildList {
            addAll(official.awayAliases)
            addAll(official.homeAliases)
            add(official.awayTeam)
            add(official.homeTeam)
        }.map(::normalizeSportsMatchText)
            .filter { it.isNotBlank() }

        val exactTeamCard = normalizedAliases.any { alias ->
            name == alias || name == "$alias tv" || name == "$alias channel"
        }

        // Accept one-team cards only when the provider channel itself names the team.
        val haystack = " $name "
        val aliasCard = bestSingleScore >= 6 && normalizedAliases.any { alias ->
            alias.length >= 2 && haystack.contains(" $alias ")
        }
        // Parsed as (neither card form matched) or (best score below 6).
        if (!exactTeamCard && !aliasCard || bestSingleScore < 6) return -1
        return maxOf(8, bestSingleScore)
    }

    /**
     * Best score over the team name and its aliases after normalization: 10 for an exact name, 8
     * for a multi-word alias found as whole words, 6 for a one-word alias of 2 or more characters
     * as a whole word, 5 for an alias of 5 or more characters found inside the text, and 0
     * otherwise. For "comets vs rangers" with team "river comets" and alias "comets", the alias
     * gives 6 and the team name 0, so 6 is returned.
     */
    private fun sportsTeamMatchScore(name: String, team: String, aliases: List<String>): Int {
        if (name.isBlank() || team.isBlank()) return 0
        val candidates = (listOf(team) + aliases).map(::normalizeSportsMatchText).filter { it.isNotBlank() }.distinct()
        var best = 0
        // Spaces around the text let " alias " match as a whole word at the start and end too.
        val haystack = " $name "
        candidates.forEach { normalized ->
            val words = normalized.split(' ').filter { it.isNotBlank() }
            val containsWholeAlias = haystack.contains(" $normalized ")
            val teamNameScore = when {
                name == normalized -> 10
                words.size >= 2 && containsWholeAlias -> 8
                // Short team names such as "Jazz" or "Mets" are useful only as
                // full-word matches.
                words.size == 1 && normalized.length >= 2 && containsWholeAlias -> 6
                normalized.length >= 5 && name.contains(normalized) -> 5
                else -> 0
            }
            if (teamNameScore > best) best = teamNameScore
        }
        return best
    }

    companion object {
        /**
         * Lowercases, turns "&" into "and", replaces every run of characters outside a-z and 0-9
         * with one space and trims. "Bay & River" becomes "bay and river", and an accented letter
         * splits a word: "Montréal" gives "montr al".
         */
        internal fun normalizeSportsMatchText(value: String): String {
            return value.lowercase()
                .replace("&", " and ")
                .replace(Regex("[^a-z0-9]+"), " ")
                .replace(Regex("\\s+"), " ")
                .trim()
        }
    }

    /**
     * A specific league triggers a league refresh and, when the official schedule has no events
     * for it, a full league load.
     */
    fun selectSportsLeague(league: SportLeague) {
        selectedSportsLeague = league
        if (league != SportLeague.ALL) {
            refreshSports(league = league)
            if (sportsScheduleRepository.supports(league) && officialSportsSchedule.none { it.league == league }) {
                viewModelScope.launch {
                    loadSportsLeague(league)
                }
            }
        }
    }

    fun exitMultiView() {
        currentScreen = multiViewReturnScreen
    }

    /**
     * A null channel clears the slot, and non-live items are ignored. The list is copied so the
     * state sees a new value.
     */
    fun setMultiViewSlot(index: Int, channel: MediaEntry?) {
        if (index !in 0 until 4) return
        if (channel != null && channel.type != ContentType.LIVE) return
        val slots = multiViewSlots.toMutableList()
        slots[index] = channel
        multiViewSlots = slots
    }

    /**
     * Reading contentVisibilityRevision registers it as a dependency, so Compose callers re-run
     * after visibility changes even though the value is unused.
     */
    fun allVisibleLiveChannels(): List<MediaEntry> {
        contentVisibilityRevision
        // Takes the lineup, or the live master list when the lineup is empty, with hidden items
        // removed and ids deduplicated.
        val source = if (allLiveChannels.isNotEmpty()) allLiveChannels else catalogCache[ContentType.LIVE to null].orEmpty()
        return source.filter(::isVisibleContent).distinctBy { it.id }
    }

    fun liveChannelsForCategory(categoryId: String?): List<MediaEntry> {
        contentVisibilityRevision
        // The favorites pseudo-category returns the favorite channels; a null or blank id returns
        // every visible channel.
        if (categoryId == favoritesCategoryId) return favoriteLiveChannels()
        val base = allVisibleLiveChannels()
        if (categoryId.isNullOrBlank()) return base
        return base.filter { it.categoryId == categoryId }
    }

    fun sportsCandidateChannels(league: SportLeague = SportLeague.ALL): List<MediaEntry> {
        contentVisibilityRevision
        // Builds the sports index lazily when it is empty but live channels exist.
        if (sportsChannelIndex.isEmpty() && (allLiveChannels.isNotEmpty() || catalogs[ContentType.LIVE].orEmpty().isNotEmpty())) {
            rebuildSportsChannelIndex()
        }
        val source = if (league == SportLeague.ALL) allSportsChannels else sportsChannelsByLeague[league].orEmpty()
        return source.filter(::isVisibleContent)
    }

    /**
     * Returns the cached events at once. When they are stale, a rebuild is scheduled, and a later
     * recomposition picks up its result through the state-backed cache.
     */
    fun sportsEvents(league: SportLeague = selectedSportsLeague): List<SportsEvent> {
        val allEvents = allSportsEventsCached()
        if (league == SportLeague.ALL) return allEvents
        return allEvents.filter { it.league == league }
    }

    private fun allSportsEventsCached(): List<SportsEvent> {
        if (sportsEventsCacheRevision != sportsEpgRevision) {
            scheduleSportsDerivedRebuild()
        }
        return sportsEventsCache
    }

    /**
     * Starts one background rebuild unless one is already running. Every input is copied here on
     * the calling thread, so the job works on a stable snapshot while state keeps changing, and
     * the previous caches are passed along as fallback.
     */
    internal fun scheduleSportsDerivedRebuild() {
        if (sportsDerivedBuildJob?.isActive == true) return
        if (sportsChannelIndex.isEmpty() && (allLiveChannels.isNotEmpty() || catalogs[ContentType.LIVE].orEmpty().isNotEmpty())) {
            rebuildSportsChannelIndex()
        }
        val revision = sportsEpgRevision
        val officialRevision = sportsOfficialRevision
        // Uses the indexed sports channels, or the candidate list when the index produced none,
        // keeping only visible channels unique by id.
        val channels = (allSportsChannels.ifEmpty { sportsCandidateChannels(SportLeague.ALL) })
            .filter(::isVisibleContent)
            .distinctBy { it.id }
        val categoryNamesById = categories[ContentType.LIVE].orEmpty().associate { it.id to it.name }
        // Only the guide data of those channels is copied.
        val programsByChannelId = channels.associate { channel ->
            channel.id to epgByChannel[channel.id].orEmpty().toList()
        }
        val officialSnapshot = officialSportsSchedule.toList()
        val channelIndexSnapshot = sportsChannelIndex.toMap()
        val channelsByLeagueSnapshot = sportsChannelsByLeague.mapValues { entry ->
            entry.value.filter(::isVisibleContent).distinctBy { it.id }
        }
        val fallbackEvents = sportsEventsCache.toList()
        val fallbackSummaries = sportsSummariesCache.toList()
        sportsDerivedBuildJob = viewModelScope.launch {
            runSportsDerivedRebuild(
                previousEvents = fallbackEvents,
                previousSummaries = fallbackSummaries,
                revision = revision,
                officialRevision = officialRevision,
                channels = channels,
                categoryNames = categoryNamesById,
                epgSnapshot = programsByChannelId,
                officialSnapshot = officialSnapshot,
                sportsChannelIndexSnapshot = channelIndexSnapshot,
                channelsByLeagueSnapshot = channelsByLeagueSnapshot
            )
        }
    }

    /**
     * Turns guide programs of sports channels into events. Programs overlapping the window from
     * the start of the local day to localSportsWindowEndEpoch are grouped by league, normalized
     * title and 10-minute start bucket. The result is then merged with the official schedule and
     * summarized per league.
     */
    internal fun buildSportsDerivedData(
        channels: List<MediaEntry>,
        categoryNames: Map<String, String>,
        epgSnapshot: Map<String, List<EpgProgram>>,
        officialSnapshot: List<SportsEvent>,
        sportsChannelIndexSnapshot: Map<String, SportLeague>,
        channelsByLeagueSnapshot: Map<SportLeague, List<MediaEntry>>
    ): Pair<List<SportsEvent>, List<SportsLeagueSummary>> {
        val (dayStartEpoch: Long, _) = localDayBoundsEpoch()
        val sportsHorizonEnd: Long = localSportsWindowEndEpoch()

        val grouped: LinkedHashMap<String, MutableSportsEvent> = linkedMapOf()

        for (channel in channels) {
            val blocks: List<EpgProgram> = epgSnapshot.get(channel.id) ?: continue
            if (blocks.isEmpty()) continue
            val categoryName: String = categoryNames[channel.categoryId] ?: ""

            val dayBlocks: Sequence<EpgProgram> = blocks.asSequence().filter { block ->
                block.endEpoch > dayStartEpoch && block.startEpoch < sportsHorizonEnd
            }

            for (block in dayBlocks) {
                // League detection on the program text wins; otherwise the channel's indexed
                // league is used, and without either the program is skipped.
                val detectedLeague: SportLeague = detectSportLeague(channel, categoryName, block.title, block.description) ?: sportsChannelIndexSnapshot[channel.id] ?: continue
                val cleanTitle: String = cleanSportsTitle(block.title).ifBlank { channel.name }
                if (!looksLikeSportsProgram(cleanTitle, categoryName, detectedLeague)) {
                    continue
                }
                // Programs of the same league and normalized title that start in the same
                // 600-second bucket form one event. Starts at 1,200 and 1,790 share bucket 2,
                // while 1,800 falls into bucket 3 and makes a second event.
                val tenMinuteBucket: Long = block.startEpoch / 600
                val eventKey: String = "${detectedLeague.name}:${normalizeSportsEventTitle(cleanTitle)}:$tenMinuteBucket"

                // The first program creates the event; later ones widen its time range, fill a
                // blank description and add their channel as a feed once.
                val event: MutableSportsEvent = grouped.getOrPut(eventKey) {
                    MutableSportsEvent(detectedLeague, cleanTitle, block.startEpoch, block.endEpoch, block.description)
                }

                event.startEpoch = minOf(event.startEpoch, block.startEpoch)
                event.endEpoch = maxOf(event.endEpoch, block.endEpoch)

                if (event.description.isBlank() && block.description.isNotBlank()) {
                    event.description = block.description
                }

                if (event.feeds.none { it.id == channel.id }) {
                    event.feeds.add(channel)
                }
            }
        }

        val currentEpoch: Long = System.currentTimeMillis() / 1000

        val builtEvents: List<SportsEvent> = grouped.map { (eventId, event) ->
            SportsEvent(
                id = eventId,
                league = event.league,
                title = event.title,
                startEpoch = event.startEpoch,
                endEpoch = event.endEpoch,
                feeds = event.feeds.toList(),
                description = event.description
            )
        }

        // The grouping key also serves as the built event's id, so distinctBy keeps one event per
        // id. Live events come first, then the rest by start time and title.
        val mergedForUi: List<SportsEvent> = mergeOfficialSportsSchedule(builtEvents, officialSnapshot, channelsByLeagueSnapshot)
            .distinctBy(SportsEvent::id)
            .sortedWith(
                compareBy<SportsEvent> { if (it.isLive(currentEpoch)) 0 else 1 }
                    .thenBy { it.startEpoch }
                    .thenBy { it.title }
            )

        val eventsByLeague: Map<SportLeague, List<SportsEvent>> = mergedForUi.groupBy(SportsEvent::league)
        // One summary per league except ALL, in enum order, dropping leagues with no channels and
        // no events.
        val summaries: List<SportsLeagueSummary> = SportLeague.entries
            .asSequence()
            .filter { it != SportLeague.ALL }
            .map { league ->
                val leagueEvents: List<SportsEvent> = eventsByLeague[league].orEmpty()
                val channelsForLeague: List<MediaEntry> = channelsByLeagueSnapshot[league].orEmpty()
                SportsLeagueSummary(
                    league = league,
                    channelCount = channelsForLeague.size,
                    eventCount = leagueEvents.size,
                    liveCount = leagueEvents.count { it.isLive(currentEpoch) }
                )
            }
            .filter { it.channelCount > 0 || it.eventCount > 0 }
            .toList()
        return mergedForUi to summaries
    }

    /**
     * Same stale check as sportsEvents: returns the cache and schedules a rebuild when it lags
     * behind.
     */
    fun sportsLeagueSummaries(): List<SportsLeagueSummary> {
        if (sportsSummariesCacheRevision != sportsEpgRevision) {
            scheduleSportsDerivedRebuild()
        }
        return sportsSummariesCache
    }

    /**
     * Counts the cached events that are live at the current second.
     */
    fun sportsLiveCount(): Int {
        val nowEpoch: Long = System.currentTimeMillis() / 1000
        return allSportsEventsCached().count { it.isLive(nowEpoch) }
    }

    /**
     * Refreshes sports data in two steps. First comes the official schedule: the full schedule for
     * ALL, or one supported league when forced or when it has no official events yet. Then comes a
     * guide scan of sports channels, limited by credentials, a running scan, a 10-minute
     * per-league throttle and a per-pass cap.
     */
    fun refreshSports(force: Boolean = false, league: SportLeague = SportLeague.ALL) {
        if (force) {
            // A forced refresh opens a new load cycle and clears the ready flag.
            beginSportsLoadCycle(forceNew = true)
            sportsBackgroundReady = false
        }

        // Primero la agenda oficial. Si el calendario oficial todavía no trae esta liga,
        // se vuelve a pedir.
        if (league == SportLeague.ALL) {
            refreshOfficialSportsSchedule(force)
        } else if (sportsScheduleRepository.supports(league)) {
            val hasOfficialLeague: Boolean = officialSportsSchedule.any { it.league == league }
            if (force || !hasOfficialLeague) {
                viewModelScope.launch {
                    val payload: LeagueScheduleResult = sportsScheduleRepository.fetchLeagueSchedule(league)
                    when (payload) {
                        is LeagueScheduleResult.Success -> {
                            // Replaces that league's events and keeps the others; a league new to
                            // the schedule is added after the existing ones.
                            val mergedByLeague: Map<SportLeague, List<SportsEvent>> = (officialSportsSchedule.groupBy(SportsEvent::league).toMutableMap()).apply {
                                put(payload.league, payload.events)
                            }
                            officialSportsSchedule = mergedByLeague.values.flatten()
                            scheduleSportsDerivedRebuild()
                        }
                        is LeagueScheduleResult.Failure -> {
                            // Mantenemos el caché oficial existente si una liga falla.
                        }
                    }
                }
            }
        }

        val creds: Credentials = credentials ?: return
        if (sportsScanning) return

        // Sin forzar, la vista general no dispara un barrido EPG; solo marca la hora del último escaneo.
        if (league == SportLeague.ALL && !force) {
            sportsLastScanEpoch = System.currentTimeMillis() / 1000
            return
        }

        val candidates: List<MediaEntry> = sportsCandidateChannels(league)
        if (candidates.isEmpty()) return

        val nowEpoch: Long = System.currentTimeMillis() / 1000
        val lastScan: Long = sportsLastLeagueScanEpoch[league] ?: 0L
        // Ten minutes in seconds: a last scan at 1,000 checked at 1,500 gives 500, under 600, so
        // the scan is skipped.
        val sportsLiveCacheTtlSeconds = 600L

        if (!force && nowEpoch - lastScan < sportsLiveCacheTtlSeconds) {
            return
        }

        // Without force, only channels with no guide entry are scanned; when all of them have one,
        // the scan time is recorded without a request.
        val missing: List<MediaEntry> = if (force) candidates else candidates.filterNot { epgByChannel.containsKey(it.id) }
        if (missing.isEmpty()) {
            sportsLastLeagueScanEpoch[league] = nowEpoch
            if (league == SportLeague.ALL) sportsLastScanEpoch = nowEpoch
            return
        }

        // At most 24 channels for ALL and 18 for a single league in one pass; the rest wait for a
        // later pass.
        val maxFeedsThisPass: Int = if (league == SportLeague.ALL) 24 else 18
        val limited: List<MediaEntry> = missing.take(maxFeedsThisPass)

        viewModelScope.launch {
            scanSportsCandidates(limited, league, creds)
        }
    }

    /** Loads the guide of one pass of sports channels, then rebuilds the sports events from it. */
    private suspend fun scanSportsCandidates(channels: List<MediaEntry>, league: SportLeague, creds: Credentials) {
        // The scan flags are set before the fetch. The finally block clears scanning and schedules
        // a rebuild even when the fetch fails, while the scan times and the invalidation happen
        // only on success.
        sportsScanning = true
        sportsScanTotal = channels.size
        sportsScanCompleted = 0
        try {
            fetchBatchEpg(channels, creds).forEach { (channelId, programs) -> epgByChannel[channelId] = programs }
            sportsScanCompleted = channels.size
            val nowEpoch = System.currentTimeMillis() / 1000
            sportsLastLeagueScanEpoch[league] = nowEpoch
            if (league == SportLeague.ALL) sportsLastScanEpoch = nowEpoch
            markSportsEpgChanged()
        } finally {
            sportsScanning = false
            scheduleSportsDerivedRebuild()
        }
    }

    fun playSportsChannel(channel: MediaEntry) = play(channel, AppScreen.SPORTS)

    /**
     * Switches the library store to the new profile before reading favorites and hidden sets. It
     * then clears the old profile's recent channels and multiview, refreshes the favorites list if
     * shown, bumps the revisions and goes home.
     */
    fun selectProfile(profile: HouseholdProfile) {
        activeProfile = profileStore.select(profile.id)
        libraryStore.setActiveProfile(activeProfile.id)
        favoriteKeys = libraryStore.favoriteKeys()
        refreshContentVisibilityCache()
        contentVisibilityRevision += 1
        searchIndexStamp = null
        recentLiveChannels = emptyList()
        multiViewSlots = List(4) { null }
        if (selectedCategories.get(ContentType.LIVE) == favoritesCategoryId) {
            catalogs = catalogs + (ContentType.LIVE to favoriteLiveChannels())
        }
        playbackRevision += 1
        currentScreen = AppScreen.HOME
    }

    /**
     * Creates a profile without switching to it.
     */
    fun createProfile(name: String) { profiles = profileStore.create(name) }

    /**
     * The active profile is re-read in case the renamed profile is the active one.
     */
    fun renameProfile(profile: HouseholdProfile, name: String) {
        profiles = profileStore.rename(profile.id, name)
        activeProfile = profileStore.activeProfile()
    }

    /**
     * The last remaining profile cannot be deleted. The profile's library and playback data are
     * cleared first, then the store picks the active profile. The same per-profile reset as in
     * selectProfile follows, without changing the screen.
     */
    fun deleteProfile(profile: HouseholdProfile) {
        if (profiles.size <= 1) return
        libraryStore.clearProfile(profile.id)
        playbackStore.clearProfile(profile.id)
        profiles = profileStore.delete(profile.id)
        activeProfile = profileStore.activeProfile()
        libraryStore.setActiveProfile(activeProfile.id)
        favoriteKeys = libraryStore.favoriteKeys()
        refreshContentVisibilityCache()
        contentVisibilityRevision += 1
        searchIndexStamp = null
        recentLiveChannels = emptyList()
        multiViewSlots = List(4) { null }
        if (selectedCategories.get(ContentType.LIVE) == favoritesCategoryId) {
            catalogs = catalogs + (ContentType.LIVE to favoriteLiveChannels())
        }
        playbackRevision += 1
    }

    fun continueWatching(): List<PlaybackProgress> {
        // Lecturas de revisión: el resultado se recalcula al cambiar progresos o visibilidad.
        playbackRevision
        contentVisibilityRevision
        // Progress entries of hidden items are left out.
        return playbackStore.continueWatching(activeProfile.id).filter { isVisibleContent(it.item) }
    }

    fun playbackPosition(item: MediaEntry?): Long {
        if (item == null) return 0L
        // Posición guardada; 0 si no hay progreso o ya terminó.
        val progress = playbackStore.progress(activeProfile.id, item)
        return if (progress == null || progress.completed) 0L else progress.positionMs
    }

    /**
     * The entry is built with the selected series' name, as in playEpisode.
     */
    fun episodeProgress(episode: Episode): PlaybackProgress? {
        playbackRevision
        val seriesName: String = selectedSeriesDetail?.series?.name.orEmpty()
        val episodeItem: MediaEntry = repository.episodeAsMedia(episode, seriesName)
        return playbackStore.progress(activeProfile.id, episodeItem)
    }

    // Recording playback, favourites, and the order and filters of categories and the live guide.
    fun recordPlaybackProgress(item: MediaEntry?, positionMs: Long, durationMs: Long, ended: Boolean) {
        val target = item ?: return
        if (target.type !in setOf(ContentType.MOVIE, ContentType.EPISODE)) return
        val actuallyEnded = ended || (durationMs > 0L && positionMs >= (durationMs * 0.95).toLong())
        playbackStore.record(
            profileId = activeProfile.id,
            item = target,
            positionMs = if (actuallyEnded) durationMs.coerceAtLeast(positionMs) else positionMs,
            durationMs = durationMs,
            completed = actuallyEnded,
            nextItem = if (target.type == ContentType.EPISODE) playbackNextItem else null
        )
        libraryStore.remember(target)
        playbackRevision += 1L

        if (ended && target.type == ContentType.EPISODE && settings.autoplayNextEpisode && playbackNextItem != null) {
            val next = playbackNextItem ?: return
            // The next episode returns to wherever the finished one would have returned, never to
            // the player itself.
            val returnScreen = previousScreen.takeIf { it != AppScreen.PLAYER } ?: AppScreen.HOME
            // Prepares the episode after next before starting the next one.
            prepareNextEpisodeFor(next)
            play(next, returnScreen)
        }
    }

    fun playContinueWatching(progress: PlaybackProgress) {
        val item = progress.item
        // Episodes prepare their next item before playing, and every item returns to HOME.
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

        // Only a change of the live transport preference rebuilds stream URLs. They are rebuilt
        // for the playing live item, or for the tuned channel when nothing plays; a playing movie
        // or episode leaves them untouched.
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
                playingUrl = playingUrlCandidates.firstOrNull()
            }
        }
    }

    /**
     * Reads the guide order revision so callers re-run after a sort change; the global channel
     * sort is the fallback.
     */
    fun guideSortForCategory(categoryId: String?): String {
        guideOrderRevision
        return libraryStore.guideSortForCategory(categoryId, settings.channelSort)
    }
    fun setGuideSortForCategory(categoryId: String?, sort: String) {
        // A null or blank category changes the global setting; a real category stores its own
        // sort.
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
        // Blank and repeated ids are dropped, and an empty result saves nothing.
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
        // Example: with saved order [a, b, c, d], a lineup that adds e and a shown order of [c,
        // a], merged is [a, b, c, d, e]. The slots holding a and c receive c and a in shown order,
        // so [c, b, a, d, e] is saved.
        val merged = (existing + loadedCandidateIds + newVisible).distinct().toMutableList()
        val visibleSet = newVisible.toHashSet()
        var replacementIndex = 0
        for (index in merged.indices) {
            if (merged[index] in visibleSet && replacementIndex < newVisible.size) {
                merged[index] = newVisible[replacementIndex]
                replacementIndex++
            }
        }
        while (replacementIndex < newVisible.size) {
            merged.add(newVisible[replacementIndex])
            replacementIndex++
        }
        libraryStore.saveManualGuideOrder(merged.distinct(), favorites, categoryId)
        guideOrderRevision += 1
    }
    fun toggleFavorite(item: MediaEntry): Boolean {
        // Returns the new state and re-reads all favorite keys; the live favorites list is rebuilt
        // only when it is the one shown.
        val nowFavorite = libraryStore.toggle(item)
        favoriteKeys = libraryStore.favoriteKeys()
        if (item.type == ContentType.LIVE && selectedCategories[ContentType.LIVE] == favoritesCategoryId) {
            catalogs = catalogs + (ContentType.LIVE to favoriteLiveChannels())
        }
        return nowFavorite
    }
    /**
     * Keys have the form "TYPE:id", for example "LIVE:42".
     */
    fun isFavorite(item: MediaEntry): Boolean = "${item.type.name}:${item.id}" in favoriteKeys
    fun lastPlayed(): MediaEntry? {
        contentVisibilityRevision
        return libraryStore.lastPlayed()?.takeIf { isVisibleContent(it) }
    }
    /**
     * Stored favorites come first, so distinctBy keeps the stored copy over a loaded one with the
     * same type and id.
     */
    fun favoritesFromLoaded(): List<MediaEntry> {
        contentVisibilityRevision
        return (libraryStore.favoriteItems() + catalogs.values.flatten().filter { isFavorite(it) })
            .filter { isVisibleContent(it) }
            .distinctBy { "${it.type.name}:${it.id}" }
    }
    fun isFavoritesGuideSelected(): Boolean = selectedCategories[ContentType.LIVE] == favoritesCategoryId

    /**
     * Returns provider categories in the profile's manual order, followed by unranked ones in
     * provider order. Provider [A, B, C, D] with manual [C, A] gives [C, A, B, D]. The favorites
     * pseudo-category is excluded, and the result is memoized per type.
     */
    fun categoryManagementList(type: ContentType): List<Category> {
        val source = categories[type].orEmpty()
        val revision = contentVisibilityRevision
        // The memo is reused only for the same list instance (===) and the same revision.
        orderedCategoryCache[type]?.takeIf { it.source === source && it.revision == revision }?.let { return it.ordered }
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
    /**
     * The ordered list with hidden categories removed, memoized per type against the visibility
     * revision.
     */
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
        // Sorted by lowercased name, so case does not affect order.
        return source.filter { it.id in snapshot }.sortedWith(HiddenLiveChannelsComparator)
    }
    fun moveCategory(type: ContentType, categoryId: String, delta: Int) {
        val current = categoryManagementList(type).toMutableList()
        val from = current.indexOfFirst { it.id == categoryId }
        if (from < 0) return
        // The target index is clamped to the list: moving the last of [A, B, C] by -5 gives index
        // 0 and [C, A, B]. When the category does not move, nothing is stored.
        val to = (from + delta).coerceIn(0, current.lastIndex)
        if (to == from) return
        val item = current.removeAt(from)
        current.add(to, item)
        // The whole order is saved, and the revision bump invalidates the memo in
        // categoryManagementList.
        libraryStore.saveCategoryOrder(type, current.map { it.id })
        contentVisibilityRevision += 1
    }

    /**
     * Saves a complete order: known shown ids first, then every other provider id in provider
     * order. Provider [A, B, C, D] with shown [C, X, A] saves [C, A, B, D], and the unknown X is
     * dropped.
     */
    fun saveCategoryOrder(type: ContentType, orderedVisibleIds: List<String>) {
        val providerIds = (categories[type] ?: emptyList())
            .filterNot { it.id == favoritesCategoryId }
            .map { it.id }
        if (providerIds.isEmpty()) return
        val knownIds = providerIds.toHashSet()
        val visibleIds = orderedVisibleIds
            .filter(knownIds::contains)
            .distinct()
        val alreadyOrdered = visibleIds.toHashSet()
        val completeOrder = visibleIds + providerIds.filterNot(alreadyOrdered::contains)
        libraryStore.saveCategoryOrder(type, completeOrder)
        contentVisibilityRevision += 1
    }

    fun toggleCategoryHidden(type: ContentType, categoryId: String) {
        // Blank ids and the favorites pseudo-category cannot be hidden.
        if (categoryId.isBlank() || categoryId == favoritesCategoryId) return
        val nowHidden = libraryStore.toggleCategoryHidden(type, categoryId)
        refreshContentVisibilityCache()
        // Hiding the selected category switches that type to the full catalog.
        if (nowHidden && selectedCategories[type] == categoryId) {
            selectedCategories = selectedCategories + (type to null)
            val allItems = catalogCache[type to null].orEmpty()
            if (allItems.isNotEmpty()) {
                catalogs = catalogs + (type to allItems)
            }
        }
        contentVisibilityRevision += 1
        searchIndexStamp = null
        // Search results are filtered right away, and the cleared index stamp keeps the next
        // search from matching the old one.
        searchResultsState = searchResultsState.filter(::isVisibleContent)
        // Sports channels in that category change visibility, so derived sports data is
        // invalidated.
        markSportsEpgChanged()
    }

    fun toggleLiveChannelHidden(channel: MediaEntry) {
        if (channel.type != ContentType.LIVE) return
        val nowHidden = libraryStore.toggleLiveChannelHidden(channel.id)
        refreshContentVisibilityCache()
        // A newly hidden channel leaves the history and the multiview, and a hidden previous
        // channel is replaced by the newest recent one.
        if (nowHidden) {
            recentLiveChannels = recentLiveChannels.filter(::isVisibleContent)
            multiViewSlots = multiViewSlots.map { if (it?.id == channel.id) null else it }
            if (previousTunedChannel?.let(::isVisibleContent) == false) {
                previousTunedChannel = recentLiveChannels.firstOrNull { it.id != channel.id }
            }
        }
        contentVisibilityRevision += 1
        searchIndexStamp = null
        searchResultsState = searchResultsState.filter(::isVisibleContent)
        // The guide selection moves to the first visible channel when it pointed at this one.
        if (selectedChannel?.id == channel.id) {
            selectedChannel = catalogForDisplay(ContentType.LIVE).firstOrNull()
        }
        markSportsEpgChanged()
    }

    /**
     * Visible entries of the full master list, independent of the selected category.
     */
    fun catalogForSearch(type: ContentType): List<MediaEntry> {
        return catalogCache[type to null].orEmpty().filter(::isVisibleContent)
    }

    /**
     * The type's on-screen list with hidden items removed, memoized against the visibility
     * revision.
     */
    fun catalogForDisplay(type: ContentType): List<MediaEntry> {
        val revision = contentVisibilityRevision
        val source = catalogs[type].orEmpty()
        return visibleCatalogCache.getOrPut(type) { VisibleCatalogCache() }
            .get(source, revision, ::isVisibleContent)
    }

    /**
     * An item with a blank category is never hidden by category, and the hidden channel set
     * applies only to live items; a movie in a visible category is visible even if its id is in
     * the channel set.
     */
    internal fun isVisibleContent(item: MediaEntry): Boolean {
        val categoryVisible = item.categoryId.isBlank() || item.categoryId !in hiddenCategoryCache[item.type].orEmpty()
        val channelVisible = item.type != ContentType.LIVE || item.id !in hiddenLiveChannelCache
        return categoryVisible && channelVisible
    }

    fun liveGuideCategories(): List<Category> {
        val providerCategories = visibleCategories(ContentType.LIVE)
        // The favorites entry comes first when there are favorite channels or it is selected, so a
        // selected but emptied favorites list stays reachable.
        val hasFavorites = favoriteLiveChannels().isNotEmpty() || selectedCategories[ContentType.LIVE] == favoritesCategoryId
        return if (hasFavorites) {
            listOf(Category(favoritesCategoryId, "Favorites")) + providerCategories.filterNot { it.id == favoritesCategoryId }
        } else {
            providerCategories
        }
    }

    /**
     * Loaded favorites come first so their current copies win. Stored favorites are swapped for
     * loaded copies by id, and those missing from the lineup stay as stored. All are filtered for
     * visibility and kept unique by id.
     */
    fun favoriteLiveChannels(): List<MediaEntry> {
        contentVisibilityRevision
        val storedFavorites = libraryStore.favoriteItems().filter { it.type == ContentType.LIVE }
        val loadedLive = allLiveChannels.ifEmpty { catalogs[ContentType.LIVE].orEmpty() }
        val loadedFavorites = loadedLive.filter(::isFavorite)
        val loadedById = loadedLive.associateBy { it.id }
        val resolvedStoredFavorites = storedFavorites.map { stored -> loadedById[stored.id] ?: stored }
        return (loadedFavorites + resolvedStoredFavorites)
            .filter(::isVisibleContent)
            .distinctBy { it.id }
    }

    /**
     * Cancels the running search, then empties the results for a blank query or launches a new
     * search with the trimmed, lowercased query.
     */
    fun updateSearchQuery(query: String) {
        searchQuery = query
        searchJob?.cancel()
        val normalizedQuery = query.trim().lowercase(Locale.ROOT)
        if (normalizedQuery.isBlank()) {
            searchResultsState = emptyList()
            return
        }
        val liveVisible = catalogCache[ContentType.LIVE to null].orEmpty().ifEmpty { allLiveChannels }
        val moviesVisible = catalogCache[ContentType.MOVIE to null].orEmpty().ifEmpty { catalogs[ContentType.MOVIE].orEmpty() }
        val seriesVisible = catalogCache[ContentType.SERIES to null].orEmpty().ifEmpty { catalogs[ContentType.SERIES].orEmpty() }
        // Identifies the catalogs the search will use by identity hash, size and visibility
        // revision; a replaced list normally gets a new identity hash, so the stamp changes when
        // the data changes.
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
            applySearchQuery(normalizedQuery, indexStamp, liveVisible, moviesVisible, seriesVisible)
        }
    }

    fun searchResults(): List<MediaEntry> {
        return searchResultsState
    }

    /**
     * The last-channel key is removed before the credentials are cleared, because building the key
     * needs them. Everything bound to the account is reset: catalogs, caches, guide, sports state,
     * search, selection and playback.
     */
    fun logout() {
        // Forget the saved "last tuned channel" for the current account.
        credentials?.let { startupChannelPrefs.edit().remove(lastChannelKey(it)).apply() }
        credentialStore.clear()
        setCredentials(null)
        session = null
        categories = emptyMap()
        catalogs = emptyMap()
        allLiveChannels = emptyList()
        sportsChannelIndex = emptyMap()
        sportsChannelsByLeague = emptyMap()
        allSportsChannels = emptyList()
        sportsEventsCache = emptyList()
        sportsEventsCacheRevision = -1L
        sportsSummariesCache = emptyList()
        sportsSummariesCacheRevision = -1L
        sportsEpgRevision = 0L
        sportsLastLeagueScanEpoch.clear()
        officialSportsSchedule = emptyList()
        sportsOfficialScheduleLastFetchEpoch = 0L
        sportsOfficialScheduleLoading = false
        catalogCache.clear()
        visibleCatalogCache.clear()
        orderedCategoryCache.clear()
        visibleCategoryCache.clear()
        movieDetailCache.clear()
        seriesDetailCache.clear()
        searchJob?.cancel()
        searchJob = null
        searchIndexStamp = null
        searchIndex = emptyList()
        searchQuery = ""
        searchResultsState = emptyList()
        selectedChannel = null
        guideOpenAnchorChannelId = null
        guideInteractionBusy = false
        tunedChannel = null
        previousTunedChannel = null
        recentLiveChannels = emptyList()
        epgByChannel.clear()
        // After the guide is emptied, the sports caches are invalidated; sportsEpgRevision was
        // reset to 0 above and becomes 1 here.
        markSportsEpgChanged()
        selectedSportsLeague = SportLeague.ALL
        sportsScanning = false
        sportsScanCompleted = 0
        sportsScanTotal = 0
        sportsLastScanEpoch = 0L
        sportsPreparing = false
        sportsLoadingStage = "Loading SeldeVo Game Center…"
        sportsReadyNoticeToken = 0L
        sportsReadyNoticePending = false
        sportsLoadCycle = 0L
        sportsReadyCycle = -1L
        sportsLoadCycleInProgress = false
        sportsPrefetchJob?.cancel()
        sportsPrefetchJob = null
        selectedMovieDetail = null
        selectedSeriesDetail = null
        playingItem = null
        playingUrl = null
        playingUrlCandidates = emptyList()
        multiViewSlots = List(4) { null }
        error = null
        currentScreen = AppScreen.HOME
    }

    /**
     * Live, movie and series categories and entries, plus the live guide by channel id, bundled as
     * one result.
     */
    internal data class BackgroundStartupData(
        val liveCategories: List<Category>,
        val live: List<MediaEntry>,
        val epg: Map<String, List<EpgProgram>>,
        val movieCategories: List<Category>,
        val movies: List<MediaEntry>,
        val seriesCategories: List<Category>,
        val series: List<MediaEntry>,
    )

    /**
     * Memo entry for categoryManagementList: the source list, compared by identity, the revision
     * it was built at, and the ordered result.
     */
    private data class OrderedCategorySnapshot(
        val source: List<Category>,
        val revision: Long,
        val ordered: List<Category>,
    )

    /**
     * Fingerprint of the three catalogs behind the search index plus the visibility revision; as a
     * data class, two stamps are equal only when every field is.
     */
    internal data class SearchIndexStamp(
        val liveIdentity: Int,
        val liveSize: Int,
        val movieIdentity: Int,
        val movieSize: Int,
        val seriesIdentity: Int,
        val seriesSize: Int,
        val visibilityRevision: Long,
    )

    /**
     * A catalog entry paired with its name normalized for matching.
     */
    internal data class SearchIndexEntry(
        val item: MediaEntry,
        val normalizedName: String,
    )
}

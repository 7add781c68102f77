package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.sync.Semaphore
import tv.seldevo.nativeplayer.data.AppUpdateInfo
import tv.seldevo.nativeplayer.data.AppUpdateManager
import tv.seldevo.nativeplayer.data.CredentialStore
import tv.seldevo.nativeplayer.data.LibraryStore
import tv.seldevo.nativeplayer.data.PlaybackStore
import tv.seldevo.nativeplayer.data.ProfileStore
import tv.seldevo.nativeplayer.data.SettingsStore
import tv.seldevo.nativeplayer.data.SportsScheduleRepository
import tv.seldevo.nativeplayer.data.StartupCacheStore
import tv.seldevo.nativeplayer.data.VisibleCatalogCache
import tv.seldevo.nativeplayer.data.XtreamRepository
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.MovieDetail
import tv.seldevo.nativeplayer.model.SeriesDetail
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    internal val repository = XtreamRepository()
    internal val sportsScheduleRepository = SportsScheduleRepository()
    internal val credentialStore = CredentialStore(application)
    private val profileStore = ProfileStore(application)
    private val playbackStore = PlaybackStore(application)
    /**
     * The store is scoped to the active profile here because the property initializers below
     * (hiddenCategoryCache, hiddenLiveChannelCache, favoriteKeysState) read from it. Kotlin runs
     * initializers in textual order, so moving this scoping later would load another profile's
     * data.
     */
    private val libraryStore = LibraryStore(application).also { store ->
        store.setActiveProfile(profileStore.activeProfile().id)
    }
    private val settingsStore = SettingsStore(application)
    internal val startupCacheStore = StartupCacheStore(application)
    internal val updateManager = AppUpdateManager(application)
    /**
     * Mode 0 is Context.MODE_PRIVATE.
     */
    internal val maintenancePrefs = application.getSharedPreferences("seldevo_maintenance", 0)
    /**
     * Holds the last tuned channel id per server and account, under keys built by lastChannelKey.
     */
    private val startupChannelPrefs = application.getSharedPreferences("seldevo_last_live", 0)
    internal val epgLoadingIds = mutableSetOf<String>()
    /**
     * At most two EPG fetches run at once.
     */
    internal val epgFetchGate = Semaphore(2)
    /**
     * At most four catalog fetches run at once.
     */
    internal val catalogFetchGate = Semaphore(4)
    internal val catalogRepairRunning = mutableSetOf<ContentType>()
    private var searchJob: Job? = null
    internal var playlistRefreshRunning = false
    internal var guideInteractionBusy = false
    private var pendingUpdateAfterPermission: AppUpdateInfo? = null
    private var playbackNextItem: MediaEntry? = null

    internal var sportsEpgRevision = 0L
    private var sportsLoadCycleInProgress = false
    private var sportsLoadCycle = 0L
    /**
     * Starts at -1 so it never equals sportsEpgRevision, which starts at 0. The first check
     * therefore always treats the cache as stale.
     */
    internal var sportsEventsCacheRevision = -1L
    /**
     * Held in Compose state so reads during composition recompose when the cache is replaced. The
     * property wrappers below only forward to these holders.
     */
    private val sportsEventsCacheState = mutableStateOf<List<SportsEvent>>(emptyList())
    /**
     * Same -1 sentinel as sportsEventsCacheRevision, so summaries are built on first use.
     */
    internal var sportsSummariesCacheRevision = -1L
    private val sportsSummariesCacheState = mutableStateOf<List<SportsLeagueSummary>>(emptyList())

    internal var sportsChannelIndex: Map<String, SportLeague> = emptyMap()
    private var sportsChannelsByLeague: Map<SportLeague, List<MediaEntry>> = emptyMap()
    private var allSportsChannels: List<MediaEntry> = emptyList()
    internal val sportsLastLeagueScanEpoch = mutableMapOf<SportLeague, Long>()
    internal var sportsLiveScoreJob: Job? = null
    internal var sportsPrefetchJob: Job? = null
    internal var sportsDerivedBuildJob: Job? = null
    private val officialSportsScheduleState = mutableStateOf<List<SportsEvent>>(emptyList())

    internal var sportsOfficialScheduleLastFetchEpoch = 0L
    internal var sportsOfficialRevision = 0L
    internal var sportsOfficialScheduleLoading = false

    private val sportsBackgroundLoadingState = mutableStateOf(false)
    private val sportsBackgroundCategoryState = mutableStateOf("")
    private val sportsBackgroundReadyState = mutableStateOf(false)

    /**
     * Keyed by content type and category id, so the same id under LIVE and MOVIE is cached
     * separately.
     */
    internal val catalogCache = mutableMapOf<Pair<ContentType, String>, List<MediaEntry>>()
    private val visibleCatalogCache = mutableMapOf<ContentType, VisibleCatalogCache<MediaEntry>>()
    private val orderedCategoryCache = mutableMapOf<ContentType, OrderedCategorySnapshot>()
    private val visibleCategoryCache = mutableMapOf<ContentType, VisibleCatalogCache<Category>>()
    internal val movieDetailCache = mutableMapOf<String, MovieDetail>()
    internal val seriesDetailCache = mutableMapOf<String, SeriesDetail>()
    private val favoritesCategoryId = "__seldevo_favorites__"
    private var hiddenCategoryCache = mapOf(
        ContentType.LIVE to libraryStore.hiddenCategoryIds(ContentType.LIVE),
        ContentType.MOVIE to libraryStore.hiddenCategoryIds(ContentType.MOVIE),
        ContentType.SERIES to libraryStore.hiddenCategoryIds(ContentType.SERIES)
    )
    private var hiddenLiveChannelCache = libraryStore.hiddenLiveChannelIds()
    internal var searchIndex = emptyList<SearchIndexEntry>()
    internal var searchIndexStamp: SearchIndexStamp? = null

    private val credentialsState = mutableStateOf(credentialStore.load())
    private val sessionState = mutableStateOf<SessionInfo?>(null)
    private val settingsState = mutableStateOf(settingsStore.load())
    private val profilesState = mutableStateOf(profileStore.profiles())
    private val activeProfileState = mutableStateOf(profileStore.activeProfile())
    private val favoriteKeysState = mutableStateOf(libraryStore.favoriteKeys())
    private val playbackRevisionState = mutableStateOf(0L)
    private val guideOrderRevisionState = mutableStateOf(0L)
    private val contentVisibilityRevisionState = mutableStateOf(0L)
    /**
     * True from the start whenever saved credentials exist, because init immediately reconnects
     * with them.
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
    private val categoriesState = mutableStateOf<Map<ContentType, List<Category>>>(emptyMap())
    private val catalogsState = mutableStateOf<Map<ContentType, List<MediaEntry>>>(emptyMap())
    private val allLiveChannelsState = mutableStateOf<List<MediaEntry>>(emptyList())
    private val selectedCategoriesState = mutableStateOf<Map<ContentType, Category?>>(emptyMap())
    private val selectedSportsLeagueState = mutableStateOf(SportLeague.ALL)
    private val sportsScanningState = mutableStateOf(false)
    private val sportsScanCompletedState = mutableStateOf(0)
    private val sportsScanTotalState = mutableStateOf(0)
    private val sportsLastScanEpochState = mutableStateOf(0L)
    private val sportsPreparingState = mutableStateOf(false)
    private val sportsLoadingStageState = mutableStateOf("Loading SeldeVo Game Center…")
    private val sportsReadyNoticeTokenState = mutableStateOf(0L)
    private val sportsReadyNoticePendingState = mutableStateOf(false)
    /**
     * -1 never matches sportsLoadCycle, which starts at 0, so no cycle counts as ready before one
     * has run.
     */
    private var sportsReadyCycle = -1L
    private val selectedChannelState = mutableStateOf<MediaEntry?>(null)
    private val guideOpenAnchorChannelIdState = mutableStateOf<String?>(null)
    private val tunedChannelState = mutableStateOf<MediaEntry?>(null)
    private val previousTunedChannelState = mutableStateOf<MediaEntry?>(null)
    private val recentLiveChannelsState = mutableStateOf<List<MediaEntry>>(emptyList())
    private val epgByChannel = mutableStateMapOf<String, List<EpgProgram>>()
    private val playingItemState = mutableStateOf<MediaEntry?>(null)
    private val playingUrlState = mutableStateOf<String?>(null)
    private val playingUrlCandidatesState = mutableStateOf<List<String>>(emptyList())
    /**
     * Always four slots. A null slot is empty.
     */
    private val multiViewSlotsState = mutableStateOf<List<MediaEntry?>>(List(4) { null })
    private var multiViewReturnScreen = AppScreen.LIVE
    private val selectedMovieDetailState = mutableStateOf<MovieDetail?>(null)
    private val selectedSeriesDetailState = mutableStateOf<SeriesDetail?>(null)
    private val searchQueryState = mutableStateOf("")
    private val searchResultsState = mutableStateOf<List<MediaEntry>>(emptyList())

    /**
     * Runs after every property declared above it has been initialized. Reconnection starts only
     * when saved credentials were loaded, which matches the initial value of
     * restoringLastLiveState.
     */
    init {
        credentialsState.value?.let { reconnect(it) }
    }

    private val playlistRefreshStatusState = mutableStateOf("Ready")

    // Preference key for the last tuned live channel, scoped to server and account.
    private fun lastChannelKey(creds: Credentials) = "channel_" + (creds.serverUrl.trimEnd('/') + "|" + creds.username).hashCode()

    /**
     * Returns null when no channel was saved for this server and account, when the saved id is no
     * longer in the list, or when that channel is now hidden. Ids are compared as strings because
     * that is how they are stored.
     */
    private fun rememberedLiveChannel(creds: Credentials, channels: List<MediaEntry>): MediaEntry? {
        val remembered = startupChannelPrefs.getString(lastChannelKey(creds), null) ?: return null
        return channels.firstOrNull { it.id.toString() == remembered && isVisibleContent(it) }
    }

    /**
     * Does nothing until a session exists. With no usable remembered channel it still lands on the
     * LIVE screen instead of staying where it was.
     */
    private fun resumeLastLiveAfterAuth(creds: Credentials) {
        if (session == null) return
        val channels = allLiveChannels
        rememberedLiveChannel(creds, channels)?.let { play(it, AppScreen.LIVE) } ?: run {
            currentScreen = AppScreen.LIVE
        }
    }

    internal var sportsEventsCache: List<SportsEvent>
        get() = sportsEventsCacheState.value
        set(value) { sportsEventsCacheState.value = value }

    private var sportsSummariesCache: List<SportsLeagueSummary>
        get() = sportsSummariesCacheState.value
        set(value) { sportsSummariesCacheState.value = value }

    internal var officialSportsSchedule: List<SportsEvent>
        get() = officialSportsScheduleState.value
        set(value) { officialSportsScheduleState.value = value }

    /**
     * Readable from anywhere but only writable inside the module.
     */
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
     * Drops every derived visibility cache and re-reads the hidden sets from libraryStore. Call it
     * after hidden categories or channels change, or the store's profile changes, so visible lists
     * are rebuilt from the new sets rather than served stale.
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

    internal fun setCredentials(credentials: Credentials?) {
        credentialsState.value = credentials
    }

}

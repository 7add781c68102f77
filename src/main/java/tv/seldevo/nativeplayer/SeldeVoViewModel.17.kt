package tv.seldevo.nativeplayer

import android.app.Application
import android.content.SharedPreferences
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import kotlinx.coroutines.Job
import tv.seldevo.nativeplayer.data.CredentialStore
import tv.seldevo.nativeplayer.data.VisibleCatalogCache
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.MovieDetail
import tv.seldevo.nativeplayer.model.SeriesDetail
import tv.seldevo.nativeplayer.model.SportLeague

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {

    internal var guideInteractionBusy: Boolean = false
    internal var searchIndexStamp: SearchIndexStamp? = null
    private var searchJob: Job? = null
    internal var sportsEpgRevision: Long = 0L
    private var sportsLoadCycle: Long = 0L
    private var sportsLoadCycleInProgress: Boolean = false
    internal var sportsOfficialScheduleLastFetchEpoch: Long = 0L
    internal var sportsOfficialScheduleLoading: Boolean = false
    internal var sportsPrefetchJob: Job? = null
    internal lateinit var credentialStore: CredentialStore
    private lateinit var startupChannelPrefs: SharedPreferences
    internal var sportsEventsCacheRevision: Long = -1L
    internal var sportsSummariesCacheRevision: Long = -1L
    internal var sportsChannelIndex: Map<String, SportLeague> = emptyMap()
    private var sportsChannelsByLeague: Map<SportLeague, List<MediaEntry>> = emptyMap()
    private var allSportsChannels: List<MediaEntry> = emptyList()
    internal val sportsLastLeagueScanEpoch: MutableMap<SportLeague, Long> = mutableMapOf()
    internal val catalogCache: MutableMap<Pair<ContentType, String>, List<MediaEntry>> = mutableMapOf()
    private val visibleCatalogCache: MutableMap<ContentType, VisibleCatalogCache<MediaEntry>> = mutableMapOf()
    private val orderedCategoryCache: MutableMap<ContentType, OrderedCategorySnapshot> = mutableMapOf()
    private val visibleCategoryCache: MutableMap<ContentType, VisibleCatalogCache<Category>> = mutableMapOf()
    internal val movieDetailCache: MutableMap<String, MovieDetail> = mutableMapOf()
    internal val seriesDetailCache: MutableMap<String, SeriesDetail> = mutableMapOf()
    internal var searchIndex: List<SearchIndexEntry> = emptyList()
    private var sportsReadyCycle: Long = -1L
    private val epgByChannel: SnapshotStateMap<String, List<EpgProgram>> = mutableStateMapOf()

    fun logout() {
        // Forget the saved "last tuned channel" for the current account.
        getCredentials()?.let { startupChannelPrefs.edit().remove(lastChannelKey(it)).apply() }
        // The last-channel key is built from the current credentials, so the removal above has to
        // run before they are cleared here.
        credentialStore.clear()
        setCredentials(null)
        setSession(null)
        setCategories(emptyMap())
        setCatalogs(emptyMap())
        setAllLiveChannels(emptyList())
        sportsChannelIndex = emptyMap()
        sportsChannelsByLeague = emptyMap()
        allSportsChannels = emptyList()
        setSportsEventsCache(emptyList())
        // Both cache revisions go back to -1, the value they start with, not 0 like the EPG
        // revision below.
        sportsEventsCacheRevision = -1L
        setSportsSummariesCache(emptyList())
        sportsSummariesCacheRevision = -1L
        sportsEpgRevision = 0L
        sportsLastLeagueScanEpoch.clear()
        setOfficialSportsSchedule(emptyList())
        sportsOfficialScheduleLastFetchEpoch = 0L
        sportsOfficialScheduleLoading = false
        catalogCache.clear()
        visibleCatalogCache.clear()
        orderedCategoryCache.clear()
        visibleCategoryCache.clear()
        movieDetailCache.clear()
        seriesDetailCache.clear()
        // The search job is cancelled before the index is emptied. The stamp is set to null, so no
        // stamp from the old lists matches the next build.
        searchJob?.cancel()
        searchJob = null
        searchIndexStamp = null
        searchIndex = emptyList()
        setSearchQuery("")
        setSearchResultsState(emptyList())
        setSelectedChannel(null)
        setGuideOpenAnchorChannelId(null)
        guideInteractionBusy = false
        setTunedChannel(null)
        setPreviousTunedChannel(null)
        setRecentLiveChannels(emptyList())
        // This is a Compose snapshot map, so clearing it is seen by any UI reading the guide data.
        epgByChannel.clear()
        markSportsEpgChanged()
        setSelectedSportsLeague(SportLeague.ALL)
        setSportsScanning(false)
        setSportsScanCompleted(0)
        setSportsScanTotal(0)
        setSportsLastScanEpoch(0L)
        setSportsPreparing(false)
        setSportsLoadingStage("Loading SeldeVo Game Center…")
        setSportsReadyNoticeToken(0L)
        setSportsReadyNoticePending(false)
        sportsLoadCycle = 0L
        // This restores the pair a fresh instance starts with: load cycle 0 and ready cycle -1.
        sportsReadyCycle = -1L
        sportsLoadCycleInProgress = false
        sportsPrefetchJob?.cancel()
        sportsPrefetchJob = null
        setSelectedMovieDetail(null)
        setSelectedSeriesDetail(null)
        setPlayingItem(null)
        setPlayingUrl(null)
        setPlayingUrlCandidates(emptyList())
        // Four null slots, not an empty list, so the multi-view keeps its fixed slot count.
        setMultiViewSlots(List(4) { null })
        setError(null)
        setCurrentScreen(AppScreen.HOME)
    }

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
     * Ordered categories are kept with the source list and revision they came from. The ordered
     * list can be reused while both match.
     */
    private data class OrderedCategorySnapshot(
        val source: List<Category>,
        val revision: Long,
        val ordered: List<Category>,
    )

    /**
     * Holds the identity and size of each of the live, movie and series lists, plus the visibility
     * revision. A change in any one makes a different stamp.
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
     * The normalized name is stored once per entry, so a query does not normalize every name
     * again.
     */
    internal data class SearchIndexEntry(
        val item: MediaEntry,
        val normalizedName: String,
    )
}

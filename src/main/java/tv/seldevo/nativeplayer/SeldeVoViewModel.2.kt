package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.AppUpdateInfo
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.HouseholdProfile
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.MovieDetail
import tv.seldevo.nativeplayer.model.SeriesDetail
import tv.seldevo.nativeplayer.model.SessionInfo
import tv.seldevo.nativeplayer.model.SportLeague

// State-backed properties for session, settings, playback, updates, startup,
// sports and search, plus the login and reconnect actions.
class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * Each field is a Compose MutableState, so a composable that reads the matching property below
     * recomposes when that value changes. Writes go only through the property setters.
     */
    private val settingsState: MutableState<AppSettings?>
    private val profilesState: MutableState<List<HouseholdProfile>?>
    private val activeProfileState: MutableState<HouseholdProfile?>
    private val favoriteKeysStateHolder: MutableState<Set<String>?>
    private val playbackRevisionState: MutableState<Long>
    private val guideOrderRevisionState: MutableState<Long>
    private val contentVisibilityRevisionState: MutableState<Long>
    private val credentialsState: MutableState<Credentials?>
    private val sessionState: MutableState<SessionInfo?>
    private val restoringLastLiveState: MutableState<Boolean>
    private val currentScreenState: MutableState<AppScreen>
    private val previousScreenState: MutableState<AppScreen?>
    private val detailReturnScreenState: MutableState<AppScreen?>
    private val loadingState: MutableState<Boolean>
    private val errorState: MutableState<String?>
    private val availableUpdateState: MutableState<AppUpdateInfo?>
    private val updateDownloadingState: MutableState<Boolean>
    private val updateProgressState: MutableState<Int>
    private val updateStatusState: MutableState<String?>
    private val updateErrorState: MutableState<String?>
    private val startupLoadingState: MutableState<Boolean>
    private val startupStageState: MutableState<StartupStage?>
    private val startupProgressState: MutableState<Float>
    private val startupDetailState: MutableState<String?>
    private val startupLiveCountState: MutableState<Int>
    private val startupEpgCompletedState: MutableState<Int>
    private val startupEpgFoundState: MutableState<Int>
    private val startupEpgTotalState: MutableState<Int>
    private val startupMovieCountState: MutableState<Int>
    private val startupSeriesCountState: MutableState<Int>
    private val categoriesState: MutableState<Map<ContentType, List<Category>>>
    private val catalogsState: MutableState<Map<ContentType, List<MediaEntry>>>
    private val allLiveChannelsState: MutableState<List<MediaEntry>>
    private val selectedCategoriesState: MutableState<Map<ContentType, String>>
    private val selectedSportsLeagueState: MutableState<SportLeague?>
    private val sportsScanningState: MutableState<Boolean>
    private val sportsScanCompletedState: MutableState<Int>
    private val sportsScanTotalState: MutableState<Int>
    private val sportsLastScanEpochState: MutableState<Long>
    private val sportsPreparingState: MutableState<Boolean>
    private val sportsLoadingStageState: MutableState<String?>
    private val sportsReadyNoticeTokenState: MutableState<Long>
    private val sportsReadyNoticePendingState: MutableState<Boolean>
    private val selectedChannelState: MutableState<MediaEntry?>
    private val guideOpenAnchorChannelIdState: MutableState<String?>
    private val tunedChannelState: MutableState<MediaEntry?>
    private val previousTunedChannelState: MutableState<MediaEntry?>
    private val recentLiveChannelsState: MutableState<List<MediaEntry>>
    /**
     * Exposed as a SnapshotStateMap rather than behind a setter, so callers can put and remove
     * entries per channel id directly, and each change is observed without replacing the whole
     * map.
     */
    val epgByChannel: SnapshotStateMap<String, List<EpgProgram>>
    private val playingItemState: MutableState<MediaEntry?>
    private val playingUrlState: MutableState<String?>
    private val playingUrlCandidatesState: MutableState<List<String>>
    private val multiViewSlotsState: MutableState<List<MediaEntry>>
    private val selectedMovieDetailState: MutableState<MovieDetail?>
    private val selectedSeriesDetailState: MutableState<SeriesDetail?>
    private val searchQueryState: MutableState<String>
    private val searchResultsStateHolder: MutableState<List<MediaEntry>>

    /**
     * Setters marked private can only be written from this class; those marked internal can also
     * be written from elsewhere in the same module.
     */
    var settings: AppSettings?
        get() = settingsState.value
        private set(value) { settingsState.value = value }
    var profiles: List<HouseholdProfile>?
        get() = profilesState.value
        private set(value) { profilesState.value = value }
    var activeProfile: HouseholdProfile?
        get() = activeProfileState.value
        private set(value) { activeProfileState.value = value }
    var favoriteKeysState: Set<String>?
        get() = favoriteKeysStateHolder.value
        private set(value) { favoriteKeysStateHolder.value = value }
    /**
     * These three Long revisions have private setters, so only this class can change them.
     */
    var playbackRevision: Long
        get() = playbackRevisionState.value
        private set(value) { playbackRevisionState.value = value }
    var guideOrderRevision: Long
        get() = guideOrderRevisionState.value
        private set(value) { guideOrderRevisionState.value = value }
    var contentVisibilityRevision: Long
        get() = contentVisibilityRevisionState.value
        private set(value) { contentVisibilityRevisionState.value = value }
    var session: SessionInfo?
        get() = sessionState.value
        internal set(value) { sessionState.value = value }
    var restoringLastLive: Boolean
        get() = restoringLastLiveState.value
        internal set(value) { restoringLastLiveState.value = value }
    var currentScreen: AppScreen
        get() = currentScreenState.value
        internal set(value) { currentScreenState.value = value }
    var previousScreen: AppScreen?
        get() = previousScreenState.value
        private set(value) { previousScreenState.value = value }
    /**
     * Unlike previousScreen, both reading and writing are private to this class.
     */
    private var detailReturnScreen: AppScreen?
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
    var startupLoading: Boolean
        get() = startupLoadingState.value
        internal set(value) { startupLoadingState.value = value }
    var startupStage: StartupStage?
        get() = startupStageState.value
        internal set(value) { startupStageState.value = value }
    var startupProgress: Float
        get() = startupProgressState.value
        internal set(value) { startupProgressState.value = value }
    var startupDetail: String?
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
    var selectedCategories: Map<ContentType, String>
        get() = selectedCategoriesState.value
        internal set(value) { selectedCategoriesState.value = value }
    var selectedSportsLeague: SportLeague?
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
    var sportsLoadingStage: String?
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
    var multiViewSlots: List<MediaEntry>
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
     * Read-only view with no setter, so credentialsState can only be changed inside this class.
     */
    val credentials: Credentials? get() = credentialsState.value

    /**
     * Only resets the message; loading and session state are left as they are.
     */
    fun clearError() {
        error = null
    }
    /**
     * Validates the input, then starts a reconnect that asks for the credentials to be saved.
     */
    fun login(server: String, username: String, password: String) {
        // Server and username are trimmed, but the password is kept exactly as typed. For example,
        // "  alice " becomes "alice", while " pw " keeps its spaces.
        val creds = Credentials(server.trim(), username.trim(), password)
        // The check runs after trimming, so a server or username of only spaces is rejected. A
        // password of only spaces is also rejected, because isBlank ignores whitespace even though
        // the password itself is not trimmed.
        if (creds.serverUrl.isBlank() || creds.username.isBlank() || creds.password.isBlank()) {
            // Invalid input sets this message and returns before anything is launched, so no
            // coroutine starts and restoringLastLive keeps its previous value.
            error = "Server, username and password are required."
            return
        }
        // Cleared before the coroutine starts, so the work launched next never sees a true left
        // over from an earlier restore.
        restoringLastLive = false
        // Within this class, this is the only call that passes saveCredentials = true.
        reconnect(creds, saveCredentials = true)
    }

    /**
     * Defaults to not saving. Callers that only re-establish a session keep saveCredentials false.
     */
    private fun reconnect(creds: Credentials, saveCredentials: Boolean = false) {
        // viewModelScope cancels this coroutine when the ViewModel is cleared. Every call launches
        // a new coroutine and nothing here cancels an earlier one, so two quick logins can run
        // reconnectWork at the same time.
        viewModelScope.launch {
            reconnectWork(creds, saveCredentials)
        }
    }

    /**
     * Internal entry point that launches runScheduledReconnect instead of reconnectWork. It does
     * not touch error or restoringLastLive, and the same caveats apply: it is cancelled with the
     * ViewModel, and overlapping calls run in parallel.
     */
    internal fun scheduleReconnect(creds: Credentials) {
        viewModelScope.launch {
            runScheduledReconnect(creds)
        }
    }

}

package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.LibraryStore
import tv.seldevo.nativeplayer.data.LiveStreamTrace
import tv.seldevo.nativeplayer.data.XtreamRepository
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.Episode
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.MovieDetail
import tv.seldevo.nativeplayer.model.SeriesDetail

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    private var guideInteractionBusy = false
    private var playbackNextItem: MediaEntry? = null
    private var sportsDerivedBuildJob: Job? = null
    private var sportsEpgRevision = 0L
    private var sportsLoadCycle = 0L
    private var sportsLoadCycleInProgress = false
    private var sportsOfficialScheduleLastFetchEpoch = 0L
    private var sportsOfficialScheduleLoading = false
    private val repository = XtreamRepository()
    private lateinit var libraryStore: LibraryStore
    private val epgLoadingIds = mutableSetOf<String>()
    private var sportsEventsCacheRevision = -1L
    private var sportsSummariesCacheRevision = -1L
    private val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()
    private val movieDetailCache = mutableMapOf<String, MovieDetail>()
    private val seriesDetailCache = mutableMapOf<String, SeriesDetail>()
    private var sportsReadyCycle = 0L

    private val epgByChannel = mutableStateMapOf<String, List<EpgProgram>>()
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
                playingUrl = playingUrlCandidates.firstOrNull()
                libraryStore.remember(item)
            }
            .onFailure {
                error = it.message ?: "Unable to create playback URL."
            }
    }

    fun tuneAdjacentLive(delta: Int) {
        val channels = catalogForDisplay(ContentType.LIVE)
        if (channels.isEmpty()) return
        val current = playingItem?.takeIf { it.type == ContentType.LIVE }
            ?: tunedChannel
        // An id that is missing from the list gives -1, which is treated as 0, so stepping starts
        // from the first channel.
        val currentIndex = channels.indexOfFirst { it.id == current?.id }.coerceAtLeast(0)

        // With 5 channels, index 0 and delta -1 give 4, and index 4 and delta +1 give 0.
        val nextIndex = (currentIndex + delta).floorMod(channels.size)
        setLivePlayer(channels[nextIndex])
    }

    fun tunePreviousLive() {
        val current = playingItem?.takeIf { it.type == ContentType.LIVE }
            ?: tunedChannel
        val currentId = current?.id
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

    fun removeCurrentLiveFromHistory() {
        val current = playingItem?.takeIf { it.type == ContentType.LIVE } ?: tunedChannel
        val currentId = current?.id ?: return
        recentLiveChannels = recentLiveChannels.filterNot { it.id == currentId }
        if (previousTunedChannel?.id == currentId) {
            // This falls back to the most recent other channel, or null when there is none.
            previousTunedChannel = recentLiveChannels.firstOrNull { it.id != currentId }
        }
    }

    // Wraps the value into 0 until size, also for negative values.
    private fun Int.floorMod(size: Int): Int {
        // For example, -1 % 5 is -1, then (-1 + 5) % 5 is 4. size must be above zero, which the
        // empty-list check in tuneAdjacentLive ensures.
        return (this % size + size) % size
    }

    fun setGuideInteractionBusy(isBusy: Boolean) {
        guideInteractionBusy = isBusy
    }

    fun ensureEpg(item: MediaEntry) {
        val currentCreds = credentials ?: return
        // Nothing is marked as loading here, so a later call made after the guide is idle can
        // still start the load.
        if (guideInteractionBusy) return
        if (item.type != ContentType.LIVE) return
        // The map check skips channels that already have a guide, and add() returning false skips
        // channels whose load is still running, so each channel is fetched at most once at a time.
        if (epgByChannel.containsKey(item.id) || !epgLoadingIds.add(item.id)) return
        viewModelScope.launch {
            runCatching { repository.loadEpg(currentCreds, item.channelId, item.id) }
            .onSuccess { epg -> epgByChannel.put(item.id, epg) }
            .onFailure {
                // A failed load stores an empty list, so the containsKey check above stops this
                // channel from being fetched again.
                epgByChannel.put(item.id, emptyList())
            }
            // This runs after success or failure, so the id never stays stuck in the loading set.
            epgLoadingIds.remove(item.id)
        }
    }

    fun play(item: MediaEntry, returnTo: AppScreen = currentScreen) {
        val currentCreds = credentials ?: return
        if (item.type == ContentType.SERIES) {
            openSeries(item, returnTo)
            return
        }
        previousScreen = returnTo

        if (item.type == ContentType.LIVE) {
            // Re-selecting the channel that is already playing keeps the current URL, so the
            // stream is not restarted. The tune is still recorded and the guide still ensured.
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
        // Episodes keep the next item that prepareNextEpisodeFor set just before this call.
        if (item.type != ContentType.EPISODE) {
            playbackNextItem = null
        }

        playingItem = item
        runCatching { repository.streamUrlCandidates(currentCreds, item, settings.preferHlsLive) }
            .onSuccess {
                playingUrlCandidates = it
                playingUrl = playingUrlCandidates.firstOrNull()
                // For non-live items a blank first candidate keeps the current screen and reports
                // an error.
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

    fun openMovie(movie: MediaEntry, returnTo: AppScreen = currentScreen) {
        val currentCreds = credentials ?: return
        detailReturnScreen = returnTo
        // A cached detail opens at once. Failed loads are not cached, so they are tried again on
        // the next open.
        movieDetailCache[movie.id]?.let {
            selectedMovieDetail = it
            currentScreen = AppScreen.MOVIE_DETAIL
            return
        }
        viewModelScope.launch {
            runCatching { repository.getMovieDetail(currentCreds, movie) }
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

    fun openSeries(series: MediaEntry, returnTo: AppScreen = currentScreen) {
        val currentCreds = credentials ?: return
        detailReturnScreen = returnTo
        seriesDetailCache[series.id]?.let {
            selectedSeriesDetail = it
            currentScreen = AppScreen.SERIES_DETAIL
            return
        }
        viewModelScope.launch {
            runCatching { repository.getSeriesDetail(currentCreds, series) }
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

    fun playEpisode(episode: Episode) {
        val knownDetail = selectedSeriesDetail
        val episodeItem = repository.episodeAsMedia(episode, knownDetail?.series?.name.orEmpty())
        // This must run before play(), because play() reads playbackNextItem for episodes.
        prepareNextEpisodeFor(episodeItem, knownDetail)
        play(episodeItem, AppScreen.SERIES_DETAIL)
    }

    private fun prepareNextEpisodeFor(item: MediaEntry, knownDetail: SeriesDetail? = null) {
        if (item.type != ContentType.EPISODE || item.seriesId.isBlank()) {
            playbackNextItem = null
            return
        }

        (knownDetail ?: seriesDetailCache[item.seriesId])?.let { detail ->
            val flatEpisodes = detail.episodes.toSortedMap().values.flatten()
            val currentIndex = flatEpisodes.indexOfFirst { it.id == item.id }
            playbackNextItem = flatEpisodes.getOrNull(currentIndex + 1)?.let {
                repository.episodeAsMedia(it, detail.series.name)
            }
            return
        }

        // This is cleared first so a next item left over from an earlier episode is not used while
        // the fetch runs.
        playbackNextItem = null
        val currentCreds = credentials ?: return
        // Only the unfiltered series catalog is searched. If the series is not cached there, no
        // next item is set.
        val seriesEntry = catalogCache[ContentType.SERIES to null]
            .orEmpty()
            .firstOrNull { it.id == item.seriesId }
            ?: return

        viewModelScope.launch {
            runCatching { repository.getSeriesDetail(currentCreds, seriesEntry) }
                .onSuccess { detail ->
                    val flatEpisodes = detail.episodes.toSortedMap().values.flatten()
                    val currentIndex = flatEpisodes.indexOfFirst { it.id == item.id }
                    val nextItem = flatEpisodes.getOrNull(currentIndex + 1)
                    // The result is dropped if another item started playing while the detail
                    // loaded.
                    if (playingItem?.id == item.id) {
                        playbackNextItem = nextItem?.let {
                            repository.episodeAsMedia(it, detail.series.name)
                        }
                    }
                    // The open detail screen is refreshed only when it shows the same series.
                    if (selectedSeriesDetail?.series?.id == detail.series.id) {
                        selectedSeriesDetail = detail
                    }
                }
        }
    }

    fun livePreviewUrlCandidates(item: MediaEntry?): List<String> {
        val currentCreds = credentials ?: return emptyList()
        if (item == null || item.type != ContentType.LIVE) return emptyList()
        // A failure gives an empty list instead of setting an error.
        return runCatching { repository.streamUrlCandidates(currentCreds, item, settings.preferHlsLive) }
            .getOrDefault(emptyList())
    }

    fun previewUrl(item: MediaEntry?): String? {
        val currentCreds = credentials ?: return null
        if (item == null || item.type == ContentType.SERIES) return null
        return runCatching { repository.streamUrl(currentCreds, item, settings.preferHlsLive) }.getOrNull()
    }

    private fun markSportsEpgChanged() {
        sportsEpgRevision += 1L
        // -1 never matches a revision, so both caches count as stale until they are rebuilt at the
        // current revision.
        sportsEventsCacheRevision = -1L
        sportsSummariesCacheRevision = -1L
    }

    private fun beginSportsLoadCycle(forceNew: Boolean = false) {
        // forceNew starts a fresh cycle even while one is still running.
        if (sportsLoadCycleInProgress && !forceNew) return
        sportsLoadCycle += 1L
        sportsLoadCycleInProgress = true
    }

    private fun maybeCompleteSportsLoadCycle() {
        if (!sportsLoadCycleInProgress) return
        if (sportsOfficialScheduleLoading || sportsScanning) return
        if (sportsDerivedBuildJob?.isActive == true) return
        val cachesCurrent = sportsEventsCacheRevision == sportsEpgRevision &&
            sportsSummariesCacheRevision == sportsEpgRevision
        if (!cachesCurrent) return
        // One completed fetch counts as ready even if it returned no events.
        val scheduleReady = sportsOfficialScheduleLastFetchEpoch > 0L || officialSportsSchedule.isNotEmpty()
        if (!scheduleReady) return

        sportsLoadCycleInProgress = false
        // The notice is raised at most once per cycle.
        if (sportsReadyCycle == sportsLoadCycle) return
        sportsReadyCycle = sportsLoadCycle
        // A new token lets consumeSportsReadyNotice ignore acknowledgements of older notices.
        sportsReadyNoticeToken += 1L
        sportsReadyNoticePending = true
    }

    fun consumeSportsReadyNotice(token: Long) {
        // A stale token leaves a newer pending notice in place.
        if (token == sportsReadyNoticeToken) {
            sportsReadyNoticePending = false
        }
    }

}

package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.seldevo.nativeplayer.data.XtreamRepository
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {

    val repository = XtreamRepository()
    val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()
    private val epgByChannel: SnapshotStateMap<String, List<EpgProgram>> = mutableStateMapOf()

    /**
     * Runs the startup loading sequence: restores the fast live cache or the saved
     * startup snapshot when present, otherwise loads the live lineup, the guide and
     * the movie and series libraries.
     */
    internal suspend fun runStartupLoad(creds: Credentials) {
        // Reset every progress counter so a repeated startup does not show counts left over from
        // an earlier run.
        startupStage = StartupStage.LIVE
        startupProgress = 0f
        startupDetail = "Loading complete Live TV lineup"
        startupLiveCount = 0
        startupEpgCompleted = 0
        startupEpgFound = 0
        startupEpgTotal = 0
        startupMovieCount = 0
        startupSeriesCount = 0

        val fastMeta = withContext(Dispatchers.IO) { repository.readFastCacheMeta(creds) }
        // The live cache is read only when its metadata exists. The fast path needs both, plus at
        // least one channel.
        val fastLive = if (fastMeta != null) withContext(Dispatchers.IO) { repository.readFastLiveCache(creds) } else null
        if (fastMeta != null && fastLive != null && fastLive.channels.isNotEmpty()) {
            applyFastLiveCache(fastLive, fastMeta)
            // Each stage is marked complete in order, so observers still see LIVE, EPG, LIBRARY
            // and then READY on the fast path.
            startupStage = StartupStage.LIVE
            startupLiveCount = fastLive.channels.size
            startupProgress = 1f
            startupDetail = "${fastLive.channels.size} Live TV channels loaded"

            startupStage = StartupStage.EPG
            startupProgress = 1f
            startupDetail = "Restoring saved TV guide"

            startupStage = StartupStage.LIBRARY
            startupProgress = 1f
            startupDetail = "Restoring saved Movies & Series"

            startupStage = StartupStage.READY
            startupDetail = "SeldeVo ready • saved library restoring"

            // Live and library refreshes run in viewModelScope after this function returns.
            // Readiness does not wait for them.
            viewModelScope.launch { refreshLiveInBackground(creds, fastLive) }
            viewModelScope.launch { refreshLibraryInBackground(fastMeta, creds) }
            scheduleCompletenessSweep(creds)
            return
        }

        // The saved snapshot is tried only when the fast live cache is missing or has no channels.
        val cached = withContext(Dispatchers.IO) { readCachedCatalogs(creds) }
        if (cached != null) {
            applyStartupSnapshot(cached)
            // The app renders immediately from the saved snapshot; cache optimization
            // runs in the background on the IO dispatcher.
            viewModelScope.launch(Dispatchers.IO) { optimizeCache(creds, cached) }
            startupStage = StartupStage.READY
            startupDetail = "Local library ready • optimizing cache"
            delay(25)
            viewModelScope.launch { continueCachedSnapshot(cached, creds) }
            scheduleCompletenessSweep(creds)
            return
        }

        // No saved data: the movie and series libraries load in parallel with the
        // Live TV lineup. The guide loads after the lineup, since it needs channel ids.
        val libraryPrefetch = viewModelScope.async { fetchLibraryCatalogs(creds) }
        val (liveCategories, liveChannels) = coroutineScope { fetchLiveCatalog(creds) }
        categories = categories + (ContentType.LIVE to liveCategories)
        catalogCache[ContentType.LIVE to null] = liveChannels
        // Channels with a blank category id get no per-category entry. They are reachable only
        // through the (LIVE, null) entry.
        liveChannels.groupBy { it.categoryId }
            .forEach { (id, entries) -> if (id.isNotBlank()) catalogCache[ContentType.LIVE to id] = entries }
        catalogs = catalogs + (ContentType.LIVE to liveChannels)
        allLiveChannels = liveChannels
        // Derive the sports channel index once the Live TV lineup is present.
        rebuildSportsChannelIndex()
        selectedCategories = selectedCategories + (ContentType.LIVE to null)
        // This is null when the lineup is empty.
        selectedChannel = rememberedLiveChannel(creds, liveChannels) ?: liveChannels.firstOrNull()
        // A channel that is already tuned is kept, so startup never switches playback away from
        // it.
        if (tunedChannel == null) {
            tunedChannel = selectedChannel
        }
        startupLiveCount = liveChannels.size
        // Live TV is marked complete before the TV guide loading begins.
        startupDetail = "${liveChannels.size} Live TV channels loaded"
        startupProgress = 1f

        startupStage = StartupStage.EPG
        startupProgress = 0.12f
        startupEpgTotal = liveChannels.size
        startupDetail = "Starting EPG / TV guide"
        // A quick guide batch waits at most 2 seconds; a failure counts as an empty guide.
        // A non-empty result is installed as one batch.
        val firstGuide = runCatching {
            repository.fullEpg(
                creds,
                liveChannels,
                timeoutMs = 2000L
            )
        }.getOrDefault(emptyMap())
        if (firstGuide.isEmpty()) {
            // Here completed is the size of the existing guide map, not the channel count, so it
            // reflects only guide data loaded earlier.
            startupEpgCompleted = epgByChannel.size
            startupEpgFound = liveChannels.count { epgByChannel[it.id].orEmpty().isNotEmpty() }
            startupProgress = 1f
            startupDetail = "TV guide ready • complete EPG indexing continues in background"
        } else {
            applyEpgGuideSmoothly(firstGuide, replace = true)
            // Every channel counts as completed even when it got no programs. For example, 500
            // channels with 320 having programs shows "320 of 500 channels have EPG data".
            startupEpgCompleted = liveChannels.size
            startupEpgFound = liveChannels.count { (epgByChannel[it.id] ?: emptyList()).isNotEmpty() }
            startupProgress = 1f
            startupDetail = "$startupEpgFound of ${liveChannels.size} channels have EPG data"
        }

        startupStage = StartupStage.LIBRARY
        startupProgress = 0.08f
        startupDetail = "Scanning complete Movies & Series libraries"
        val libraries = libraryPrefetch.await()
        val (movieCategories, movies) = libraries.first
        val (seriesCategories, series) = libraries.second
        categories = categories + mapOf(
            ContentType.MOVIE to movieCategories,
            ContentType.SERIES to seriesCategories
        )
        catalogCache[ContentType.MOVIE to null] = movies
        catalogCache[ContentType.SERIES to null] = series
        catalogs = catalogs + mapOf(ContentType.MOVIE to movies, ContentType.SERIES to series)
        selectedCategories = selectedCategories + mapOf(ContentType.MOVIE to null, ContentType.SERIES to null)
        startupMovieCount = movies.size
        startupSeriesCount = series.size
        startupProgress = 1f
        startupDetail = "${movies.size} movies • ${series.size} series • complete catalogs ready"
        // Saved only after movies and series are installed, so a snapshot taken here includes both
        // libraries.
        persistStartupSnapshot(creds)
        startupStage = StartupStage.READY
        // If the quick guide batch found nothing, run the complete guide indexer
        // in the background.
        if (firstGuide.isEmpty() && liveChannels.isNotEmpty()) {
            viewModelScope.launch { refreshEpgIndex(creds, liveChannels) }
        }
        scheduleCompletenessSweep(creds)
        delay(50)
    }

}

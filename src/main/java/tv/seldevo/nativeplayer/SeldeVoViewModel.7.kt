package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import tv.seldevo.nativeplayer.data.StartupSnapshot
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    /**
     * A key with a null category holds the full master list for that content type.
     */
    internal val catalogCache: MutableMap<Pair<ContentType, String?>, List<MediaEntry>> = mutableMapOf()
    private val epgByChannel = mutableStateMapOf<String, List<EpgProgram>>()

    /**
     * Loads the cached EPG, movie and series segments one after another, each after a
     * short delay and a background maintenance window, and merges them into the
     * current state.
     */
    internal suspend fun hydrateSegmentedCache(creds: Credentials) {
        delay(1_250L)
        awaitBackgroundMaintenanceWindow()

        val epg = withContext(Dispatchers.IO) { repository.readEpgCache(creds) }
        // A missing or empty guide leaves the current EPG untouched. With clearExisting false,
        // cached programs are added without wiping what is already shown.
        if (epg != null && epg.guide.isNotEmpty()) {
            applyEpgGuideSmoothly(epg.guide, clearExisting = false)
            startupEpgCompleted = allLiveChannels.size
            startupEpgFound = allLiveChannels.count { epg.guide[it.id].orEmpty().isNotEmpty() }
        }

        delay(350L)
        awaitBackgroundMaintenanceWindow()

        val movies = withContext(Dispatchers.IO) { repository.readMovieCache(creds) }
        if (movies != null) {
            // Empty cached categories never replace the categories already known.
            if (movies.categories.isNotEmpty()) {
                categories = categories + (ContentType.MOVIE to movies.categories)
            }
            val existing = catalogCache[ContentType.MOVIE to null].orEmpty()
            // Merging means a smaller cached list can never shrink a catalog that is already
            // loaded.
            val safeMovies = mergeCatalogWithoutShrinking(existing, movies.entries)
            catalogCache[ContentType.MOVIE to null] = safeMovies
            catalogs = catalogs + (ContentType.MOVIE to filterMaster(safeMovies, selectedCategories[ContentType.MOVIE]))
            startupMovieCount = safeMovies.size
        }

        delay(350L)
        awaitBackgroundMaintenanceWindow()

        val series = withContext(Dispatchers.IO) { repository.readSeriesCache(creds) }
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

    private fun applyStartupSnapshot(snapshot: StartupSnapshot) {
        categories += mapOf(
            ContentType.LIVE to snapshot.liveCategories,
            ContentType.MOVIE to snapshot.movieCategories,
            ContentType.SERIES to snapshot.seriesCategories
        )

        // Clearing drops every per-category key, leaving only the three master lists taken from
        // the snapshot.
        catalogCache.clear()
        catalogCache[ContentType.LIVE to null] = snapshot.liveChannels
        catalogCache[ContentType.MOVIE to null] = snapshot.movies
        catalogCache[ContentType.SERIES to null] = snapshot.series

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

        // The live EPG map is emptied here. The counts below are taken from the snapshot's own EPG
        // map instead.
        epgByChannel.clear()
        startupStage = StartupStage.LIVE
        startupLiveCount = snapshot.liveChannels.size
        startupProgress = 1f
        startupDetail = "${snapshot.liveChannels.size} Live TV channels restored locally"

        startupStage = StartupStage.EPG
        startupEpgTotal = snapshot.liveChannels.size
        startupEpgCompleted = snapshot.liveChannels.size
        startupEpgFound = snapshot.liveChannels.count { snapshot.epgByChannel[it.id].orEmpty().isNotEmpty() }
        startupProgress = 1f
        startupDetail = "$startupEpgFound of ${snapshot.liveChannels.size} cached channels have EPG data"

        startupStage = StartupStage.LIBRARY
        startupMovieCount = snapshot.movies.size
        startupSeriesCount = snapshot.series.size
        startupProgress = 1f
        startupDetail = "${snapshot.movies.size} movies • ${snapshot.series.size} series restored locally"
    }

    private suspend fun buildCategoryIndex(
        type: ContentType,
        entries: List<MediaEntry>
    ): Map<Pair<ContentType, String?>, List<MediaEntry>> = withContext(Dispatchers.Default) {
        // Entries with a null categoryId land under (type, null), which is the same key shape the
        // master lists use in catalogCache.
        entries.groupBy { type to it.categoryId }
    }

    /**
     * Merges incoming entries into the existing catalog by id, keeping the existing
     * order and appending new ids. An empty list on either side returns the other one.
     */
    internal fun mergeCatalogWithoutShrinking(existing: List<MediaEntry>, incoming: List<MediaEntry>): List<MediaEntry> {
        if (existing.isEmpty()) return incoming
        if (incoming.isEmpty()) return existing
        // The capacity is the larger input size plus 256 spare slots, so appending new ids rarely
        // forces a rehash.
        val merged = LinkedHashMap<String, MediaEntry>(existing.size.coerceAtLeast(incoming.size) + 256)
        existing.forEach { merged[it.id] = it }
        incoming.forEach { merged[it.id] = it }
        return merged.values.toList()
    }

    internal fun filterMaster(master: List<MediaEntry>, categoryId: String?): List<MediaEntry> =
        if (categoryId.isNullOrBlank()) master else master.filter { it.categoryId == categoryId }

    internal fun persistStartupSnapshot(creds: Credentials? = credentials) {
        val live = catalogCache[ContentType.LIVE to null].orEmpty()
        val movies = catalogCache[ContentType.MOVIE to null].orEmpty()
        val series = catalogCache[ContentType.SERIES to null].orEmpty()
        // When all three catalogs are empty, nothing is written, so a stored snapshot is never
        // replaced by an empty one.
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
        // The snapshot is built on the calling thread, and only the disk write runs on IO.
        viewModelScope.launch(Dispatchers.IO) {
            repository.writeStartupSnapshot(creds, snapshot)
        }
    }

    var playlistRefreshStatus by mutableStateOf("")
        internal set
    internal var playlistRefreshRunning = false

    fun updatePlaylistManually() {
        val creds = credentials ?: run {
            playlistRefreshStatus = "Sign in to update playlist"
            return
        }
        // While the flag is true, further calls return early, so it has to be cleared once the
        // refresh ends.
        if (playlistRefreshRunning) return
        playlistRefreshRunning = true
        playlistRefreshStatus = "Updating playlist…"
        viewModelScope.launch {
            refreshPlaylistInBackground(creds)
        }
    }

}

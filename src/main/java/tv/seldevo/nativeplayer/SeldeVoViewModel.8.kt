package tv.seldevo.nativeplayer

import android.app.Application
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import tv.seldevo.nativeplayer.data.AppUpdateInfo
import tv.seldevo.nativeplayer.data.AppUpdateManager
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry

class SeldeVoViewModel(application: Application) : AndroidViewModel(application) {
    private var pendingUpdateAfterPermission: AppUpdateInfo? = null
    private val updateManager = AppUpdateManager(application)
    /**
     * A null second element keys the full list for a type; other keys hold its category
     * partitions.
     */
    private val catalogCache = mutableMapOf<Pair<ContentType, String?>, List<MediaEntry>>()
    private val epgByChannel: SnapshotStateMap<String, List<EpgProgram>> = mutableStateMapOf()

    private suspend fun refreshStartupCacheInBackground(
        creds: Credentials,
        manual: Boolean = false,
    ) {
        if (!manual) awaitBackgroundMaintenanceWindow()
        try {
            // coroutineScope makes a failure in any fetch started inside fetchStartupData cancel
            // the others and rethrow here, before any state changes.
            val data = coroutineScope { fetchStartupData(creds) }
            categories = categories + mapOf(
                ContentType.LIVE to data.liveCategories,
                ContentType.MOVIE to data.movieCategories,
                ContentType.SERIES to data.seriesCategories,
            )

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
            catalogCache[ContentType.LIVE to null] = safeLive
            catalogCache[ContentType.MOVIE to null] = safeMovies
            catalogCache[ContentType.SERIES to null] = safeSeries

            // Rebuild the live category partitions.
            val liveCategoryIndex = buildCategoryIndex(ContentType.LIVE, safeLive)
            catalogCache.putAll(liveCategoryIndex)
            catalogs = catalogs + mapOf(
                ContentType.LIVE to filterMaster(safeLive, selectedCategories[ContentType.LIVE]),
                ContentType.MOVIE to filterMaster(safeMovies, selectedCategories[ContentType.MOVIE]),
                ContentType.SERIES to filterMaster(safeSeries, selectedCategories[ContentType.SERIES]),
            )
            allLiveChannels = safeLive
            rebuildSportsChannelIndex()
            // An empty guide leaves the existing EPG in place instead of clearing it.
            if (data.epg.isNotEmpty()) applyEpgGuideSmoothly(data.epg, clearExisting = true)
            startupLiveCount = safeLive.size
            // Total and completed are set to the same count, so startup EPG progress reads as
            // finished.
            startupEpgTotal = safeLive.size
            startupEpgCompleted = safeLive.size
            // This runs after the guide is applied, so it counts channels that have at least one
            // program in the new guide.
            startupEpgFound = safeLive.count { epgByChannel[it.id].orEmpty().isNotEmpty() }
            startupMovieCount = safeMovies.size
            startupSeriesCount = safeSeries.size

            persistStartupSnapshot(creds)

            scheduleCompletenessSweep(creds)
        } catch (e: Throwable) {
            // Only manual refreshes report their failure to the caller.
            if (manual) throw e
        }
    }

    fun checkForUpdates(silent: Boolean = false) {
        if (updateDownloading) return
        viewModelScope.launch { checkUpdate(silent) }
    }

    fun dismissUpdate() {
        val update = availableUpdate
        // A required update cannot be dismissed, and nothing is cleared while a download runs.
        if (update?.required == true || updateDownloading) return
        availableUpdate = null
        pendingUpdateAfterPermission = null
        updateStatus = null
        updateError = null
    }

    fun beginUpdate() {
        val update = availableUpdate ?: return
        if (updateDownloading) return
        updateError = null
        // Without install permission the update is parked; onAppResumed resumes it once the user
        // returns with permission granted.
        if (!updateManager.canInstallPackages()) {
            pendingUpdateAfterPermission = update
            updateStatus = "Allow SeldeVo to install updates, then return here."
            updateManager.openInstallPermission()
            return
        }
        downloadAndInstall(update)
    }

    fun onAppResumed() {
        val pending = pendingUpdateAfterPermission ?: return
        if (updateManager.canInstallPackages()) {
            // Cleared before downloading, so a second resume cannot start the same update again.
            pendingUpdateAfterPermission = null
            downloadAndInstall(pending)
        }
    }

    private fun downloadAndInstall(update: AppUpdateInfo) {
        if (updateDownloading) return
        viewModelScope.launch { downloadUpdate(update) }
    }

}

/*
 * Fetches a series' detail, caches it by entry id and opens the detail screen; on failure the
 * error is set and the screen stays unchanged.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun SeldeVoViewModel.openSeriesDetail(credentials: Credentials, series: MediaEntry) {
    loading = true
    error = null
    try {
        val detail = repository.seriesDetail(credentials, series)
        seriesDetailCache[series.id] = detail
        selectedSeriesDetail = detail
        currentScreen = AppScreen.SERIES_DETAIL
    } catch (t: Throwable) {
        error = t.message ?: "Unable to load series."
    } finally {
        loading = false
    }
}

/*
 * Runs a background startup cache refresh and sets playlistRefreshStatus to counts or a failure
 * notice, always clearing playlistRefreshRunning afterwards.
 */
package tv.seldevo.nativeplayer

import java.util.concurrent.CancellationException
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.refreshPlaylistInBackground(credentials: Credentials) {
    try {
        try {
            refreshStartupCacheInBackground(credentials, true)
            playlistRefreshStatus = "Playlist update finished • Movies: ${startupMovieCount} • Series: ${startupSeriesCount}"
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of reporting failure.
            throw e
        } catch (e: Exception) {
            playlistRefreshStatus = "Playlist update failed • saved library preserved"
        }
    } finally {
        playlistRefreshRunning = false
    }
}

package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Credentials

private suspend fun SeldeVoViewModel.updatePlaylistManually(credentials: Credentials) {
    try {
        try {
            refreshStartupCacheInBackground(credentials, true)
            setPlaylistRefreshStatus("Playlist update finished • Movies: ${startupMovieCount} • Series: ${startupSeriesCount}")
        } catch (e: Exception) {
            setPlaylistRefreshStatus("Playlist update failed • saved library preserved")
        }
    } finally {
        // Cleared however the refresh ends, including cancellation, so the running flag is never
        // left set.
        playlistRefreshRunning = false
    }
}

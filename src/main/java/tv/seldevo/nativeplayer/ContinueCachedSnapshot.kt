/*
 * Shows the cached snapshot's guide, then waits a per-user delay before refreshing the startup
 * cache in the background.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.data.StartupSnapshot
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.continueCachedSnapshot(
    cached: StartupSnapshot,
    credentials: Credentials,
) {
    applyEpgGuideSmoothly(cached.epgByChannel, true)

    // A masked hash of 125000 gives 30000 + 5000 = 35000 ms, so the delay ranges from 30 s to just
    // under 90 s.
    val jitter = 30_000L + (credentials.username.hashCode().toLong().and(0x7fffffffL) % 60_000L)
    delay(jitter)
    refreshStartupCacheInBackground(credentials)
}

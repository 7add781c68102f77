/*
 * Saves the given snapshot again under these credentials, with its save time reset to the current
 * time.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.StartupSnapshot
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.optimizeCache(
    credentials: Credentials,
    cached: StartupSnapshot
) {
    startupCacheStore.save(credentials, cached.copy(savedAtMillis = System.currentTimeMillis()))
}

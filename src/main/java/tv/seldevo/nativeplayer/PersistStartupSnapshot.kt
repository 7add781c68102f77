/*
 * Hands the given startup snapshot and credentials to the startup cache store for saving.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.StartupSnapshot
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.persistStartupSnapshot(credentials: Credentials, snapshot: StartupSnapshot) {
    startupCacheStore.save(credentials, snapshot)
}

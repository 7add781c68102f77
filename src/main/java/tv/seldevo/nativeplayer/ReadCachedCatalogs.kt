/*
 * Loads the whole startup snapshot for these credentials from the startup cache store, and the
 * result may be null.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.StartupSnapshot
import tv.seldevo.nativeplayer.model.Credentials

internal suspend fun SeldeVoViewModel.readCachedCatalogs(credentials: Credentials): StartupSnapshot? =
    startupCacheStore.load(credentials)

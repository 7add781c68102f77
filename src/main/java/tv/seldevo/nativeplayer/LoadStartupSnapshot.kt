package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.data.StartupSnapshot
import tv.seldevo.nativeplayer.model.Credentials

/**
 * The result is nullable, so callers must handle a missing snapshot.
 */
private suspend fun SeldeVoViewModel.loadStartupSnapshot(credentials: Credentials): StartupSnapshot? =
    startupCacheStore.load(credentials)

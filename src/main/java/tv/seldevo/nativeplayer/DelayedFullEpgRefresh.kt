package tv.seldevo.nativeplayer

import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry

/**
 * Atualização da grade completa em segundo plano, após 30 segundos.
 */
internal suspend fun SeldeVoViewModel.refreshEpgIndex(
    credentials: Credentials,
    liveList: List<MediaEntry>,
) {
    // Fixed 30 s wait; cancelling during the delay skips the refresh.
    delay(30_000)
    refreshFullEpgInBackground(credentials, liveList)
}

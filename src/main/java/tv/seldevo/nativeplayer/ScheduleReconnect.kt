/*
 * Retries authentication after each delay, stopping if the credentials changed or a session
 * exists; success stores the session, clears the error and reloads startup data when no live
 * channels exist.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.model.Credentials

// Retries authentication up to 8 times, doubling the wait each time (capped at 30 s).
internal suspend fun SeldeVoViewModel.runScheduledReconnect(credentials: Credentials) {
    var backoffMs = 2_000L
    repeat(8) {
        delay(backoffMs)
        if (this.credentials != credentials || session != null) return
        val recovered = runCatching { repository.authenticate(credentials) }.getOrNull()
        if (recovered != null) {
            session = recovered
            error = null
            if (allLiveChannels.isEmpty()) runCatching { runStartupLoad(credentials) }
            return
        }
        // The eight waits run 2, 4, 8, 16, then 30 s.
        backoffMs = (backoffMs * 2).coerceAtMost(30_000)
    }
}

package tv.seldevo.nativeplayer

import kotlinx.coroutines.delay
import tv.seldevo.nativeplayer.data.FastCacheMeta
import tv.seldevo.nativeplayer.model.Credentials

/**
 * Atualiza o cache de inicialização com atraso quando ele tem 20 minutos ou mais.
 */
internal suspend fun SeldeVoViewModel.refreshStaleStartupCache(
    fastMeta: FastCacheMeta,
    credentials: Credentials,
) {
    val ageMillis = System.currentTimeMillis() - fastMeta.savedAtMillis
    // Caches under 20 minutes (1,200,000 ms) old skip the refresh.
    if (ageMillis < 20 * 60_000L) return
    // Atraso estável por usuário, entre 45 s e 120 s.
    val jitter = 45_000L + (credentials.username.hashCode().toLong().and(0x7fffffffL) % 75_000L)
    // The masked hash is never negative, so a hash of 100,000 waits 70 s.
    delay(jitter)
    refreshStartupCacheInBackground(credentials)
}

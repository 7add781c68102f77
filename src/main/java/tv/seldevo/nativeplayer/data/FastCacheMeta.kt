package tv.seldevo.nativeplayer.data

import java.io.Serializable

/**
 * Meta file of the split startup cache: whose cache it is, when it was saved and what it holds.
 */
data class FastCacheMeta(
    val fingerprint: String,
    val savedAtMillis: Long,
    val liveCount: Int,
    val epgChannelCount: Int,
    val movieCount: Int,
    val seriesCount: Int,
) : Serializable

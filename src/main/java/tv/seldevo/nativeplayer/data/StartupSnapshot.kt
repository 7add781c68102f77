/*
 * Holds the catalog and guide data that StartupCacheStore serializes whole and also splits into
 * per-section cache files.
 */
package tv.seldevo.nativeplayer.data

import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import java.io.Serializable

/**
 * Save overwrites fingerprint with the trimmed, lowercased server URL and username, and load drops
 * snapshots whose fingerprint differs.
 */
data class StartupSnapshot(
    val fingerprint: String,
    val savedAtMillis: Long,
    val liveCategories: List<Category>,
    val liveChannels: List<MediaEntry>,
    val epgByChannel: Map<String, List<EpgProgram>>,
    val movieCategories: List<Category>,
    val movies: List<MediaEntry>,
    val seriesCategories: List<Category>,
    val series: List<MediaEntry>,
) : Serializable

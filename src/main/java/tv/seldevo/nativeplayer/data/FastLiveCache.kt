package tv.seldevo.nativeplayer.data

import java.io.Serializable
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.MediaEntry

/**
 * Serializable cache of live categories and a flat list of live channels.
 */
data class FastLiveCache(
    val categories: List<Category>,
    val channels: List<MediaEntry>,  // flat (not grouped by category)
) : Serializable

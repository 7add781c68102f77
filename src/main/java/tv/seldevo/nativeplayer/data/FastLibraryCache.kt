package tv.seldevo.nativeplayer.data

import java.io.Serializable
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.MediaEntry

/**
 * Serializable cache of library categories and their media entries.
 */
data class FastLibraryCache(
    val categories: List<Category>,
    val entries: List<MediaEntry>,
) : Serializable

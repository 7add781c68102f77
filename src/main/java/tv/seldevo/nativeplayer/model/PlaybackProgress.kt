/*
 * Records how far an item was played, with an optional following item.
 */
package tv.seldevo.nativeplayer.model

data class PlaybackProgress(
    val item: MediaEntry,
    val positionMs: Long,
    val durationMs: Long,
    val updatedAt: Long,
    val completed: Boolean = false,
    val nextItem: MediaEntry? = null,
)

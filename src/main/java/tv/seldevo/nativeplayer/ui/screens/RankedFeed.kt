/*
 * Pairs a feed entry with an integer score, a reason and a quality label.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.model.MediaEntry

internal data class RankedFeed(
    val feed: MediaEntry,
    val score: Int,
    val reason: String,
    val quality: String,
)

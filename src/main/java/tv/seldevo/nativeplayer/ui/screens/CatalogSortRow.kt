/*
 * Bundles one media entry with a name, a year and a rating.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.model.MediaEntry

private data class CatalogSortRow(
    val entry: MediaEntry,
    val name: String,
    val year: Int,
    val rating: Double,
)

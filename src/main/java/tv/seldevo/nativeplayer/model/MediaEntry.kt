/*
 * Describes one media item of any ContentType as a single flat record, so one type serves every
 * kind of content.
 */
package tv.seldevo.nativeplayer.model

import java.io.Serializable

/**
 * Only id, type and name are required, and every other field defaults to an empty string or zero.
 */
data class MediaEntry(
    val id: String,
    val type: ContentType,
    val name: String,
    val categoryId: String = "",
    val image: String = "",
    val extension: String = "",
    val epgChannelId: String = "",
    val number: Int = 0,
    val rating: String = "",
    val year: String = "",
    val plot: String = "",
    val seriesId: String = "",
    val season: Int = 0,
    val episodeNumber: Int = 0,
    val seriesName: String = "",
    val directSource: String = "",
    val addedEpoch: Long = 0,
) : Serializable

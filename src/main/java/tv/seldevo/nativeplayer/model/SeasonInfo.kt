/*
 * Holds one season's number plus optional descriptive fields that default to empty or zero.
 */
package tv.seldevo.nativeplayer.model

data class SeasonInfo(
    val seasonNumber: Int,
    val name: String = "",
    val overview: String = "",
    val airDate: String = "",
    val episodeCount: Int = 0
)

package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague

/** A provider event while EPG blocks are grouped into it; each channel joins feeds once. */
internal class MutableSportsEvent(
    val league: SportLeague,
    val title: String,
    var startEpoch: Long,
    var endEpoch: Long,
    var description: String,
) {
    val feeds: MutableList<MediaEntry> = mutableListOf()
}

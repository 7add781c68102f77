/*
 * Orders media entries alphabetically by name, ignoring case, by comparing lowercased names.
 */
package tv.seldevo.nativeplayer

import java.util.Comparator

import tv.seldevo.nativeplayer.model.MediaEntry

object HiddenLiveChannelsComparator : Comparator<MediaEntry> {
    override fun compare(a: MediaEntry, b: MediaEntry): Int = compareValues(a.name.lowercase(), b.name.lowercase())
}

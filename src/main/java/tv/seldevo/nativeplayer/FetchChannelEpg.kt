/*
 * Loads one channel's guide listing and pairs it with that channel's id.
 */
package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry

internal suspend fun SeldeVoViewModel.fetchChannelEpg(channel: MediaEntry, credentials: Credentials): Pair<String, List<EpgProgram>> {
    // Any failure from repository.epg becomes an empty list, so the caller always gets a pair
    // back.
    val programs = runCatching { repository.epg(credentials, channel.id, 10) }.getOrElse { emptyList() }
    return channel.id to programs
}

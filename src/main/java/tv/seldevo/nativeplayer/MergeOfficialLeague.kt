package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent

/** Merges the provider schedule of one league with the official one. */
internal fun SeldeVoViewModel.mergeOfficialLeague(
    providerForLeague: List<SportsEvent>,
    official: List<SportsEvent>,
    leagueChannels: Map<SportLeague, List<MediaEntry>>,
): List<SportsEvent> = mergeOfficialSportsSchedule(providerForLeague, official, leagueChannels)

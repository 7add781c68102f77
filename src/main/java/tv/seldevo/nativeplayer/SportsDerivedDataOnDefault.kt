/*
 * Computes the derived sports event list and league summaries off the caller's thread. It runs
 * buildSportsDerivedData on Dispatchers.Default, and the suspend call resumes in the caller's
 * context with the resulting pair.
 */
package tv.seldevo.nativeplayer

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent
import tv.seldevo.nativeplayer.model.SportsLeagueSummary

/**
 * The snapshot arguments pass through unchanged. The caller suspends until the build finishes, and
 * cancelling the caller cancels the withContext block.
 */
internal suspend fun SeldeVoViewModel.sportsDerivedDataOnDefault(
    channels: List<MediaEntry>,
    categoryNames: Map<String, String>,
    epgSnapshot: Map<String, List<EpgProgram>>,
    officialSnapshot: List<SportsEvent>,
    sportsChannelIndexSnapshot: Map<String, SportLeague>,
    channelsByLeagueSnapshot: Map<SportLeague, List<MediaEntry>>,
): Pair<List<SportsEvent>, List<SportsLeagueSummary>> =
    withContext(Dispatchers.Default) {
        buildSportsDerivedData(
            channels = channels,
            categoryNames = categoryNames,
            epgSnapshot = epgSnapshot,
            officialSnapshot = officialSnapshot,
            sportsChannelIndexSnapshot = sportsChannelIndexSnapshot,
            channelsByLeagueSnapshot = channelsByLeagueSnapshot,
        )
    }

package tv.seldevo.nativeplayer

import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent

/** One league's official schedule: its events, or a Failure that leaves the cached ones as they are. */
sealed class LeagueScheduleResult {
    data class Success(val league: SportLeague, val events: List<SportsEvent>) : LeagueScheduleResult()
    object Failure : LeagueScheduleResult()
}

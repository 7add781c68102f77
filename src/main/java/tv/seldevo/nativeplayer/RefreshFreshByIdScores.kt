package tv.seldevo.nativeplayer

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent

/**
 * Fetches today's events for every active league in parallel on the IO
 * dispatcher and flattens the results; a league whose fetch fails
 * contributes an empty list.
 */
internal class RefreshFreshByIdScores(
    private val activeLeagues: List<SportLeague>,
    private val model: SeldeVoViewModel,
) {
    /**
     * Results keep activeLeagues order; with no leagues, nothing is launched and the result is
     * empty.
     */
    suspend operator fun invoke(scope: CoroutineScope): List<SportsEvent> =
        activeLeagues.map { league ->
            scope.async(Dispatchers.IO) {
                // Catching here stops one failing league from failing awaitAll and losing every
                // other league's events.
                try { model.sportsScheduleRepository.today(league) }
                catch (e: Throwable) { emptyList<SportsEvent>() }
            }
        }.awaitAll().flatten()
}

/*
 * Holds per-league totals of channels, events and live events.
 */
package tv.seldevo.nativeplayer.model

data class SportsLeagueSummary(
    val league: SportLeague,
    val channelCount: Int,
    val eventCount: Int,
    val liveCount: Int,
)

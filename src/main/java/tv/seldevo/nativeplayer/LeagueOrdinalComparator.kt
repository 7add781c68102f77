/*
 * Sorts league summaries in ascending order of their league's ordinal, and summaries sharing a
 * league compare equal.
 */
package tv.seldevo.nativeplayer

import kotlin.comparisons.compareValues

import tv.seldevo.nativeplayer.model.SportsLeagueSummary

private class LeagueOrdinalComparator : Comparator<SportsLeagueSummary> {
    override fun compare(a: SportsLeagueSummary, b: SportsLeagueSummary): Int =
        compareValues(a.league.ordinal, b.league.ordinal)
}

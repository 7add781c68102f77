/*
 * Orders pairs by their Int second value, highest first, with null values after all numbers; any
 * other input throws on the cast.
 */
package tv.seldevo.nativeplayer

import kotlin.comparisons.compareValues

class ScheduleScoreComparator2<T> : Comparator<T> {
        override fun compare(a: T, b: T): Int {
            val first = a as Pair<*, *>
            val second = b as Pair<*, *>
            return compareValues(second.second as Int?, first.second as Int?)
        }
    }

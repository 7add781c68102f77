/*
 * Holds one sports event's teams, scores and feeds, and judges whether it is live from its status
 * text first, then from its start–end window.
 */
package tv.seldevo.nativeplayer.model

data class SportsEvent(
    val id: String,
    val league: SportLeague,
    val title: String,
    val startEpoch: Long,
    val endEpoch: Long,
    val feeds: List<MediaEntry>,
    val description: String = "",
    val awayTeam: String = "",
    val homeTeam: String = "",
    val awayAliases: List<String> = emptyList(),
    val homeAliases: List<String> = emptyList(),
    val awayLogo: String = "",
    val homeLogo: String = "",
    val awayScore: String = "",
    val homeScore: String = "",
    val awayRank: Int = 0,
    val homeRank: Int = 0,
    val status: String = "",
    val network: String = "",
    val venue: String = "",
    val official: Boolean = false,
    val completed: Boolean = false,
) {
    fun isLive(nowEpoch: Long): Boolean {
        // Lowercasing makes the keyword checks case-insensitive, so "LIVE" and "Live" both match.
        val normalizedStatus = status.lowercase()
        // Completion or any status containing "final" overrides every live keyword and the time
        // window.
        if (completed || normalizedStatus.contains("final")) return false
        if (
            normalizedStatus.contains("live") ||
            normalizedStatus.contains("in progress") ||
            normalizedStatus.contains("halftime") ||
            normalizedStatus.contains("quarter")
        ) return true
        // With no keyword, the end is exclusive: start 100 and end 200 give live at 199 but not at
        // 200.
        return nowEpoch in startEpoch until endEpoch
    }
}

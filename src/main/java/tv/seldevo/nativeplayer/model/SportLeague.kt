/*
 * Enumerates sport leagues, each paired with a human-readable label string.
 */
package tv.seldevo.nativeplayer.model

/**
 * Declaration order sets the ordinals, so ALL is first and OTHER is last in values().
 */
enum class SportLeague(val label: String) {
    ALL("All Sports"),
    NFL("NFL"),
    COLLEGE_FOOTBALL("College Football"),
    NBA("NBA"),
    WNBA("WNBA"),
    MLB("MLB"),
    NHL("NHL"),
    SOCCER("Soccer"),
    GOLF("Golf"),
    COMBAT("UFC / Boxing"),
    MOTORSPORTS("Motorsports"),
    TENNIS("Tennis"),
    COLLEGE_BASKETBALL("College Basketball"),
    PPV("PPV"),
    OTHER("Other Sports")
}

/*
 * Sorts channels and their programmes into sports leagues by finding keywords and team names in
 * lowercased text, and prepares titles and local-day time bounds. detectSportLeague joins four
 * text fields and tests ordered keyword groups, returning the first league that matches or null.
 * looksLikeSportsProgram takes that result and, only for OTHER, also requires a sport-like word.
 * cleanSportsTitle strips quality tags, and normalizeSportsEventTitle builds on it so that "@",
 * "vs" and "versus" give the same key. The epoch helpers find local midnights with Calendar in the
 * default time zone.
 */
package tv.seldevo.nativeplayer

import java.util.Calendar

import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague

/**
 * Full team names are listed in lowercase to match the lowercased text. A bare nickname such as
 * "cardinals" is never a term, so it cannot clash with the baseball team of that name.
 */
private val NFL_TEAMS = listOf(
    "arizona cardinals", "atlanta falcons", "baltimore ravens", "buffalo bills", "carolina panthers",
    "chicago bears", "cincinnati bengals", "cleveland browns", "dallas cowboys", "denver broncos",
    "detroit lions", "green bay packers", "houston texans", "indianapolis colts", "jacksonville jaguars",
    "kansas city chiefs", "las vegas raiders", "los angeles chargers", "los angeles rams", "miami dolphins",
    "minnesota vikings", "new england patriots", "new orleans saints", "new york giants", "new york jets",
    "philadelphia eagles", "pittsburgh steelers", "san francisco 49ers", "seattle seahawks",
    "tampa bay buccaneers", "tennessee titans", "washington commanders"
)

/**
 * The "st louis" and "st. louis" forms are both listed because matching keeps punctuation.
 * "athletics" stands alone, so it matches any text that contains that word.
 */
private val MLB_TEAMS = listOf(
    "arizona diamondbacks", "atlanta braves", "baltimore orioles", "boston red sox", "chicago cubs",
    "chicago white sox", "cincinnati reds", "cleveland guardians", "colorado rockies", "detroit tigers",
    "houston astros", "kansas city royals", "los angeles angels", "los angeles dodgers", "miami marlins",
    "milwaukee brewers", "minnesota twins", "new york mets", "new york yankees", "athletics",
    "philadelphia phillies", "pittsburgh pirates", "san diego padres", "san francisco giants",
    "seattle mariners", "st louis cardinals", "st. louis cardinals", "tampa bay rays", "texas rangers",
    "toronto blue jays", "washington nationals"
)

/**
 * This list is checked only after the football, baseball and hockey lists, so a text naming teams
 * from two leagues returns the earlier league.
 */
private val NBA_TEAMS = listOf(
    "atlanta hawks", "boston celtics", "brooklyn nets", "charlotte hornets", "chicago bulls",
    "cleveland cavaliers", "dallas mavericks", "denver nuggets", "detroit pistons", "golden state warriors",
    "houston rockets", "indiana pacers", "la clippers", "los angeles clippers", "los angeles lakers",
    "memphis grizzlies", "miami heat", "milwaukee bucks", "minnesota timberwolves", "new orleans pelicans",
    "new york knicks", "oklahoma city thunder", "orlando magic", "philadelphia 76ers", "phoenix suns",
    "portland trail blazers", "sacramento kings", "san antonio spurs", "toronto raptors", "utah jazz",
    "washington wizards"
)

/**
 * These teams are checked before any other league, so "las vegas aces" gives WNBA even if an NBA
 * team is named too.
 */
private val WNBA_TEAMS = listOf(
    "atlanta dream", "chicago sky", "connecticut sun", "dallas wings", "golden state valkyries",
    "indiana fever", "las vegas aces", "los angeles sparks", "minnesota lynx", "new york liberty",
    "phoenix mercury", "seattle storm", "washington mystics", "portland fire", "toronto tempo"
)

private val NHL_TEAMS = listOf(
    "anaheim ducks", "boston bruins", "buffalo sabres", "calgary flames", "carolina hurricanes",
    "chicago blackhawks", "colorado avalanche", "columbus blue jackets", "dallas stars", "detroit red wings",
    "edmonton oilers", "florida panthers", "los angeles kings", "minnesota wild", "montreal canadiens",
    "nashville predators", "new jersey devils", "new york islanders", "new york rangers", "ottawa senators",
    "philadelphia flyers", "pittsburgh penguins", "san jose sharks", "seattle kraken", "st louis blues",
    "st. louis blues", "tampa bay lightning", "toronto maple leafs", "utah mammoth", "vancouver canucks",
    "vegas golden knights", "washington capitals", "winnipeg jets"
)

// League codes that stand with no letter beside them, so "conflict" or "unbalanced" holds none.
private val NFL_CODE = Regex("(?<![a-z])nfl(?![a-z])")
/**
 * The lookbehind keeps "wnba" from matching. A digit next to the code is allowed, so "nba2k" still
 * matches.
 */
private val NBA_CODE = Regex("(?<![a-z])nba(?![a-z])")

// Terms are matched as substrings of the lowercased channel, category and programme text, in priority order;
// the codes "nfl" and "nba" only as NFL_CODE and NBA_CODE.
internal fun detectSportLeague(
    channel: MediaEntry,
    categoryName: String,
    programTitle: String = "",
    programDescription: String = ""
): SportLeague? {
    // Fields are joined with single spaces, so empty optional fields add only trailing spaces.
    // Channel "ESPN" in category "Sports" gives "espn sports  ", and a term ending in a space,
    // such as "cfb ", can match a word that ends a field.
    val text = listOf(channel.name, categoryName, programTitle, programDescription).joinToString(" ").lowercase()
        .replace("&", " and ")
    // Checks run in order and the first match wins. WNBA comes first because its full name contains
    // "national basketball association" and would otherwise be taken as NBA.
    if ("wnba" in text || "women's national basketball" in text || "womens national basketball" in text || WNBA_TEAMS.any { it in text }) {
        return SportLeague.WNBA
    }
    // The college checks run before the professional ones, so text containing "ncaa football" is
    // college football even if it names an NFL team.
    if ("college football" in text || "ncaa football" in text || "ncaaf" in text || "cfb " in text || " sec network" in text || "acc network" in text || "big ten network" in text || "b1g" in text) {
        return SportLeague.COLLEGE_FOOTBALL
    }
    if ("college basketball" in text || "ncaa basketball" in text || "ncaab" in text || "march madness" in text) {
        return SportLeague.COLLEGE_BASKETBALL
    }
    if (NFL_CODE in text || "national football league" in text || "nfl redzone" in text || "sunday ticket" in text || NFL_TEAMS.any { it in text }) {
        return SportLeague.NFL
    }
    // Unlike the NFL and NBA codes, "mlb" and "nhl" are plain substrings, so these letters in a
    // row anywhere count.
    if ("mlb" in text || "major league baseball" in text || "mlb extra innings" in text || MLB_TEAMS.any { it in text }) {
        return SportLeague.MLB
    }
    if ("nhl" in text || "national hockey league" in text || "nhl center ice" in text || NHL_TEAMS.any { it in text }) {
        return SportLeague.NHL
    }
    if (NBA_CODE in text || "national basketball association" in text || "nba league pass" in text || NBA_TEAMS.any { it in text }) {
        return SportLeague.NBA
    }
    // This check is reached only when no North American league matched. "football" alone is not a
    // term here.
    if ("soccer" in text || "football club" in text || "premier league" in text || "uefa" in text || "champions league" in text || "europa league" in text || "la liga" in text || "serie a" in text || "bundesliga" in text || "ligue 1" in text || "mls" in text || "fifa" in text || "concacaf" in text || "copa " in text) {
        return SportLeague.SOCCER
    }
    if ("golf" in text || "pga" in text || "lpga" in text || "ryder cup" in text || "the masters" in text || "open championship" in text) {
        return SportLeague.GOLF
    }
    if ("ufc" in text || "mma" in text || "boxing" in text || "fight night" in text || "bare knuckle" in text || "bkfc" in text || "bellator" in text || "pfl " in text) {
        return SportLeague.COMBAT
    }
    // " f1 " needs a space on both sides, so an "f1" inside a longer token is ignored.
    if ("nascar" in text || "formula 1" in text || "formula one" in text || " f1 " in text || "indycar" in text || "motogp" in text || "motorsport" in text || "racing" in text) {
        return SportLeague.MOTORSPORTS
    }
    if ("tennis" in text || " atp " in text || " wta " in text || "wimbledon" in text || "us open tennis" in text || "australian open" in text || "french open" in text) {
        return SportLeague.TENNIS
    }
    if ("ppv" in text || "pay per view" in text || "pay-per-view" in text || "wwe" in text || "aew" in text || "wrestlemania" in text) {
        return SportLeague.PPV
    }
    // Catch-all for general sports channels. "tsn" and "stadium" are plain substrings.
    if ("sports" in text || "sport)" in text || "(sport" in text || "espn" in text || "fox sports" in text || "cbs sports" in text || "nbc sports" in text || "sky sports" in text || "bein sports" in text || "sportsnet" in text || "tsn" in text || "stadium" in text) {
        return SportLeague.OTHER
    }
    // Null means no sports term was found in any of the four fields.
    return null
}

// A specific league always counts; for generic sports channels the programme text has to look like sport.
internal fun looksLikeSportsProgram(title: String, categoryName: String, league: SportLeague): Boolean {
    if (league != SportLeague.OTHER) return true
    val text = "$title $categoryName".lowercase()
    // The match is a plain substring test: "Lakers vs Celtics" passes on "vs", while title
    // "Weather Update" in category "News" matches nothing and returns false. " at " is padded with
    // spaces so that words such as "later" do not count.
    return listOf(
        "sport", "game", "match", "vs", " at ", "live", "football", "baseball", "basketball", "hockey",
        "soccer", "golf", "tennis", "boxing", "mma", "racing", "highlights", "sportscenter"
    ).any { it in text }
}

// Strips quality tags such as HD or 4K and surrounding separators from a title.
internal fun cleanSportsTitle(raw: String): String =
    raw.replace(Regex("\\s+"), " ")
        .replace(Regex("(?i)\\b(UHD|FHD|HD|4K|HEVC|H265|H264)\\b"), "")
        .replace(Regex("\\s+"), " ")
        .trim(' ', '-', '|', ':')

// Produces a comparison key where "@", "vs" and "versus" all become "at".
internal fun normalizeSportsEventTitle(raw: String): String =
    cleanSportsTitle(raw).lowercase()
        .replace("@", " at ")
        .replace(Regex("(?i)\\bversus\\b|\\bvs\\.?\\b"), " at ")
        .replace(Regex("[^a-z0-9]+"), " ")
        .replace(Regex("\\s+"), " ")
        .trim()

// Start and end of the current local day, in epoch seconds.
internal fun localDayBoundsEpoch(): Pair<Long, Long> {
    // Zeroing the hour, minute, second and millisecond moves the calendar to today's local
    // midnight in the default time zone.
    val calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
    }
    val start = calendar.timeInMillis / 1000L
    // Adding a calendar day rather than 86,400 seconds puts the end at the next local midnight, so
    // a daylight-saving day spans 23 or 25 hours.
    calendar.add(Calendar.DAY_OF_MONTH, 1)
    return start to calendar.timeInMillis / 1000L
}

// Local midnight two days from today, in epoch seconds.
internal fun localSportsWindowEndEpoch(): Long {
    val calendar = Calendar.getInstance().apply {
        set(Calendar.HOUR_OF_DAY, 0)
        set(Calendar.MINUTE, 0)
        set(Calendar.SECOND, 0)
        set(Calendar.MILLISECOND, 0)
        // Called at any time on a Monday, this gives Wednesday 00:00 local time, covering the rest
        // of today and all of tomorrow.
        add(Calendar.DAY_OF_MONTH, 2)
    }
    return calendar.timeInMillis / 1000L
}

/*
 * Builds game lists for six leagues by querying a public scoreboard API once per league and date,
 * with the official MLB schedule API as a fallback for baseball. Public entry points turn a day
 * offset into New York date keys. They then either fetch one league's dates in sequence or fan out
 * over every matching league and date, with at most six requests at once. Each request is retried
 * once after a short pause when it yields nothing, and network or parse failures inside a request
 * become an empty list. Parsed games become SportsEvent values whose ids combine league and source
 * id, so merged lists are de-duplicated by id and sorted by start time in seconds.
 */
package tv.seldevo.nativeplayer.data

import java.net.HttpURLConnection
import java.net.URL
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

import org.json.JSONArray
import org.json.JSONObject

import tv.seldevo.nativeplayer.BuildConfig
import tv.seldevo.nativeplayer.LeagueScheduleResult
import tv.seldevo.nativeplayer.model.SportLeague
import tv.seldevo.nativeplayer.model.SportsEvent

/**
 * Loads game schedules for the supported leagues from public scoreboard APIs.
 */

class SportsScheduleRepository(
) {
    /**
     * Pairs a league with the sport and league path segment that is spliced into the scoreboard
     * URL; fetch, fetchEspnOnce and parse all receive it.
     */
    private data class Endpoint(
        val league: SportLeague,
        val path: String
    )

    /**
     * Only leagues listed here can be fetched. A SportLeague without an entry gets an empty list
     * from fetchLeagueDates and is filtered out in fetchDates. The list order sets the order in
     * which fetchDates launches its requests.
     */
    private val endpoints = listOf(
        Endpoint(SportLeague.NFL, "football/nfl"),
        Endpoint(SportLeague.COLLEGE_FOOTBALL, "football/college-football"),
        Endpoint(SportLeague.MLB, "baseball/mlb"),
        Endpoint(SportLeague.NBA, "basketball/nba"),
        Endpoint(SportLeague.WNBA, "basketball/wnba"),
        Endpoint(SportLeague.NHL, "hockey/nhl")
    )

    /**
     * True when an endpoint exists, which lets a caller tell an unsupported league apart from a
     * league that has no games on a given day.
     */
    fun supports(league: SportLeague): Boolean = endpoints.any { it.league == league }

    /**
     * One date key across every league that has an endpoint, so this makes one request per
     * endpoint through the shared gate.
     */
    suspend fun today(): List<SportsEvent> = fetchDates(dateKeysFrom(offsetDays = 0, count = 1))

    suspend fun tomorrow(): List<SportsEvent> = fetchDates(dateKeysFrom(offsetDays = 1, count = 1))

    /**
     * Single-league variants go through fetchLeagueDates, which fetches dates one after another
     * without the semaphore.
     */
    suspend fun today(league: SportLeague): List<SportsEvent> =
        fetchLeagueDates(
            league = league,
            dates = dateKeysFrom(offsetDays = 0, count = 1)
        )

    suspend fun tomorrow(league: SportLeague): List<SportsEvent> =
        fetchLeagueDates(
            league = league,
            dates = dateKeysFrom(offsetDays = 1, count = 1)
        )

    /**
     * Runs the two all-league fetches one after the other, each with its own six-permit gate. It
     * then de-duplicates by id across both and sorts again, since the same game can appear under
     * both date keys.
     */
    suspend fun todayAndTomorrow(): List<SportsEvent> =
        (today() + tomorrow())
            .distinctBy { it.id }
            .sortedBy { it.startEpoch }

    /** Today's and tomorrow's games of the given leagues, all fetched through the gate. */
    suspend fun fetchEvents(leagues: List<SportLeague>): List<SportsEvent> =
        fetchDates(dateKeysFrom(offsetDays = 0, count = 2), leagues)

    /**
     * One league's games for today and tomorrow. Errors look like an empty day here, so an empty
     * result is a Failure and the caller keeps what it had.
     */
    suspend fun fetchLeagueSchedule(league: SportLeague): LeagueScheduleResult {
        // count = 2 yields today's and tomorrow's New York date keys, which are fetched in that
        // order.
        val events = fetchLeagueDates(league = league, dates = dateKeysFrom(offsetDays = 0, count = 2))
        return if (events.isEmpty()) LeagueScheduleResult.Failure else LeagueScheduleResult.Success(league, events)
    }

    private suspend fun fetchLeagueDates(
        league: SportLeague,
        dates: List<String>
    ): List<SportsEvent> = withContext(Dispatchers.IO) {
        // An unsupported league returns empty here, and fetchLeagueSchedule then reports that as
        // Failure.
        val endpoint = endpoints.firstOrNull { it.league == league } ?: return@withContext emptyList()
        // distinctBy keeps the first copy of each id, so today's entry wins over tomorrow's when
        // both responses list the same game.
        dates.flatMap { date -> fetch(endpoint, date) }
            .distinctBy { it.id }
            .sortedBy { it.startEpoch }
    }

    private suspend fun fetchDates(
        dates: List<String>,
        leagues: List<SportLeague> = SportLeague.entries
    ): List<SportsEvent> = withContext(Dispatchers.IO) {
        // coroutineScope waits for every async child; if one of them throws, the rest are
        // cancelled and the exception propagates to the caller.
        coroutineScope {
            // Limits the number of concurrent scoreboard requests.
            val gate = Semaphore(6)

            // Starts one async job per endpoint and date. All six leagues over two dates gives
            // twelve jobs: six hold permits at a time while the others suspend until a permit is
            // released.
            endpoints.filter { it.league in leagues }.flatMap { endpoint ->
                dates.map { date ->
                    async {
                        // fetch blocks its thread for socket I/O and the retry pause, so the
                        // permit also caps how many IO threads are tied up at once.
                        gate.withPermit {
                            fetch(endpoint, date)
                        }
                    }
                }
            }
                .awaitAll()
                .flatten()
                .distinctBy { it.id }
                .sortedBy { it.startEpoch }
        }
    }


    /**
     * Returns the first non-empty result. An empty list stands for both "no games" and "request
     * failed", so a genuinely empty day costs two scoreboard requests, and for MLB a third request
     * to the official schedule.
     */
    private fun fetch(endpoint: Endpoint, date: String): List<SportsEvent> {
        // Try ESPN twice with a short pause; MLB falls back to the official MLB schedule.
        repeat(2) { attempt ->
            val events = fetchEspnOnce(endpoint, date)
            if (events.isNotEmpty()) return events
            // The pause follows only the first attempt; an empty second attempt falls through to
            // the fallback.
            if (attempt == 0) {
                try { Thread.sleep(180) } catch (_: Throwable) {}
            }
        }

        // Only baseball has a second source.
        if (endpoint.league == SportLeague.MLB) {
            val official = fetchMlbOfficialSchedule(date)
            if (official.isNotEmpty()) return official
        }

        return emptyList()
    }

    private fun fetchEspnOnce(endpoint: Endpoint, date: String): List<SportsEvent> {
        // limit=300 asks for up to that many events in one response; dates is the yyyyMMdd key
        // built by dateKeysFrom.
        val url = URL("https://site.api.espn.com/apis/site/v2/sports/${endpoint.path}/scoreboard?limit=300&dates=$date")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4_500
            readTimeout = 7_500
            useCaches = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SeldeVo-Native/${BuildConfig.VERSION_NAME} AndroidTV")
        }

        return try {
            val code = connection.responseCode
            // Returning from inside try still runs the finally block, so the connection is
            // disconnected on this path too.
            if (code !in 200..299) return emptyList()
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            // A body that is not a JSON object throws here, and the catch below turns it into an
            // empty list.
            parse(endpoint.league, JSONObject(body))
        } catch (_: Throwable) {
            emptyList()
        } finally {
            connection.disconnect()
        }
    }

    private fun fetchMlbOfficialSchedule(dateKey: String): List<SportsEvent> {
        // Expects a yyyyMMdd key. Substrings 0–4, 4–6 and 6–8 become year, month and day, joined
        // with hyphens for the API's date parameter.
        if (dateKey.length != 8) return emptyList()
        val isoDate = "${dateKey.substring(0, 4)}-${dateKey.substring(4, 6)}-${dateKey.substring(6, 8)}"
        val url = URL("https://statsapi.mlb.com/api/v1/schedule?sportId=1&date=$isoDate&hydrate=team,venue")
        val connection = (url.openConnection() as HttpURLConnection).apply {
            requestMethod = "GET"
            connectTimeout = 4_500
            readTimeout = 7_500
            useCaches = true
            setRequestProperty("Accept", "application/json")
            setRequestProperty("User-Agent", "SeldeVo-Native/${BuildConfig.VERSION_NAME} AndroidTV")
        }

        return try {
            val code = connection.responseCode
            if (code !in 200..299) return emptyList()
            val body = connection.inputStream.bufferedReader().use { it.readText() }
            parseMlbOfficial(JSONObject(body))
        } catch (_: Throwable) {
            emptyList()
        } finally {
            connection.disconnect()
        }
    }

    private fun parseMlbOfficial(root: JSONObject): List<SportsEvent> {
        // Walks the dates, then the games in each. A game missing its teams block, either side, a
        // team name or a parseable start is skipped instead of failing the whole response.
        val dates = root.optJSONArray("dates") ?: return emptyList()
        val out = mutableListOf<SportsEvent>()
        for (d in 0 until dates.length()) {
            val dateObj = dates.optJSONObject(d) ?: continue
            val games = dateObj.optJSONArray("games") ?: continue
            for (g in 0 until games.length()) {
                val game = games.optJSONObject(g) ?: continue
                val teams = game.optJSONObject("teams") ?: continue
                val awayWrap = teams.optJSONObject("away") ?: continue
                val homeWrap = teams.optJSONObject("home") ?: continue
                val awayTeam = awayWrap.optJSONObject("team")
                val homeTeam = homeWrap.optJSONObject("team")
                // name wins over teamName. A missing team object gives blank strings, and the game
                // is then dropped below.
                val awayName = firstNonBlank(awayTeam?.optString("name").orEmpty(), awayTeam?.optString("teamName").orEmpty())
                val homeName = firstNonBlank(homeTeam?.optString("name").orEmpty(), homeTeam?.optString("teamName").orEmpty())
                if (awayName.isBlank() || homeName.isBlank()) continue
                val start = parseIsoEpoch(game.optString("gameDate"))
                if (start <= 0L) continue
                val status = game.optJSONObject("status")
                val detail = firstNonBlank(status?.optString("detailedState").orEmpty(), status?.optString("abstractGameState").orEmpty())
                // A game counts as final when abstractGameState equals Final in any case, or when
                // the chosen detail text contains "final".
                val isFinal = status?.optString("abstractGameState")?.equals("Final", true) == true || detail.contains("final", true)
                val venue = game.optJSONObject("venue")?.optString("name").orEmpty()
                // A gamePk that is 0 or absent switches the id to an away-home-start composite, so
                // the id still differs per matchup and start time.
                val gamePk = game.optLong("gamePk", 0L)
                // endEpoch is a fixed four hours (14400 seconds) after start. A missing or
                // negative score becomes an empty string rather than 0.
                out += SportsEvent(
                    id = "official:MLB:${if (gamePk > 0L) gamePk.toString() else "$awayName-$homeName-$start"}",
                    league = SportLeague.MLB,
                    title = "$awayName @ $homeName",
                    startEpoch = start,
                    endEpoch = start + 4 * 60 * 60,
                    feeds = emptyList(),
                    description = venue,
                    awayTeam = awayName,
                    homeTeam = homeName,
                    awayAliases = mlbTeamAliases(awayTeam, awayName),
                    homeAliases = mlbTeamAliases(homeTeam, homeName),
                    awayScore = awayWrap.optInt("score", -1).takeIf { it >= 0 }?.toString().orEmpty(),
                    homeScore = homeWrap.optInt("score", -1).takeIf { it >= 0 }?.toString().orEmpty(),
                    status = detail,
                    venue = venue,
                    official = true,
                    completed = isFinal
                )
            }
        }
        return out
    }

    private fun mlbTeamAliases(team: JSONObject?, fallback: String): List<String> {
        // The list starts with the resolved display name, followed by the API's name variants and
        // a combined "location teamName" string.
        val aliases = buildList {
            add(fallback)
            team?.let { t ->
                add(t.optString("name"))
                add(t.optString("teamName"))
                add(t.optString("clubName"))
                add(t.optString("locationName"))
                add(t.optString("abbreviation"))
                val location = t.optString("locationName").trim()
                val teamName = t.optString("teamName").trim()
                if (location.isNotBlank() && teamName.isNotBlank()) add("$location $teamName")
            }
        }
        // Trimming, dropping blanks and distinct keep first-seen order, so the fallback name stays
        // first.
        return aliases.map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }


    private fun parse(league: SportLeague, root: JSONObject): List<SportsEvent> {
        val events = root.optJSONArray("events") ?: return emptyList()
        return buildList {
            for (i in 0 until events.length()) {
                val event = events.optJSONObject(i) ?: continue
                // Only the first competition of each event is read.
                val comp = event.optJSONArray("competitions")?.optJSONObject(0) ?: continue
                val competitors = comp.optJSONArray("competitors")
                var away = ""
                var home = ""
                var awayAliases: List<String> = emptyList()
                var homeAliases: List<String> = emptyList()
                var awayLogo = ""
                var homeLogo = ""
                var awayScore = ""
                var homeScore = ""
                var awayRank = 0
                var homeRank = 0
                if (competitors != null) {
                    for (j in 0 until competitors.length()) {
                        val competitor = competitors.optJSONObject(j) ?: continue
                        val team = competitor.optJSONObject("team")
                        val teamName = firstNonBlank(
                            team?.optString("displayName").orEmpty(),
                            team?.optString("shortDisplayName").orEmpty(),
                            competitor.optString("displayName")
                        )
                        val aliases = teamAliases(team, teamName)
                        // A rank counts only within 1..99; anything else, including a missing
                        // rank, becomes 0.
                        val rank = competitor.optJSONObject("curatedRank")?.optInt("current", 0)?.takeIf { it in 1..99 } ?: 0
                        // Sides are assigned by homeAway, compared in lowercase. Other values are
                        // ignored, and if a side appears twice the later competitor overwrites the
                        // earlier one.
                        when (competitor.optString("homeAway").lowercase(Locale.ROOT)) {
                            "away" -> {
                                away = teamName
                                awayAliases = aliases
                                awayLogo = teamLogo(team)
                                awayScore = competitor.optString("score")
                                awayRank = rank
                            }
                            "home" -> {
                                home = teamName
                                homeAliases = aliases
                                homeLogo = teamLogo(team)
                                homeScore = competitor.optString("score")
                                homeRank = rank
                            }
                        }
                    }
                }
                // Events lacking either side are skipped.
                if (away.isBlank() || home.isBlank()) continue

                val start = parseIsoEpoch(event.optString("date"))
                if (start <= 0L) continue
                val status = event.optJSONObject("status")
                val statusType = status?.optJSONObject("type")
                val finished = statusType?.optBoolean("completed", false) ?: false
                val stateName = statusType?.optString("state").orEmpty()
                // The detail text falls back from shortDetail to detail to description. Only when
                // all three are blank and the state is "in" does it read LIVE.
                val detail = firstNonBlank(
                    statusType?.optString("shortDetail").orEmpty(),
                    statusType?.optString("detail").orEmpty(),
                    statusType?.optString("description").orEmpty(),
                    if (stateName.equals("in", true)) "LIVE" else ""
                )
                val networks = broadcastNames(comp)
                // Assumed game length in seconds: 14400 for both football leagues and MLB, 10800
                // otherwise. For example, an NBA start S gets endEpoch S + 10800.
                val stopOffset = when (league) {
                    SportLeague.NFL, SportLeague.COLLEGE_FOOTBALL -> 4 * 60 * 60
                    SportLeague.MLB -> 4 * 60 * 60
                    else -> 3 * 60 * 60
                }
                // The id falls back to away-home-start when the event has no id. The official:
                // prefix plus the league name keeps ids from different leagues apart.
                add(
                    SportsEvent(
                        id = "official:${league.name}:${event.optString("id", "$away-$home-$start")}",
                        league = league,
                        title = "$away @ $home",
                        startEpoch = start,
                        endEpoch = start + stopOffset,
                        feeds = emptyList(),
                        description = firstNonBlank(comp.optJSONObject("venue")?.optString("fullName").orEmpty(), event.optString("shortName")),
                        awayTeam = away,
                        homeTeam = home,
                        awayAliases = awayAliases,
                        homeAliases = homeAliases,
                        awayLogo = awayLogo,
                        homeLogo = homeLogo,
                        awayScore = awayScore,
                        homeScore = homeScore,
                        awayRank = awayRank,
                        homeRank = homeRank,
                        status = detail,
                        network = networks,
                        venue = comp.optJSONObject("venue")?.optString("fullName").orEmpty(),
                        official = true,
                        completed = finished
                    )
                )
            }
        }
    }

    private fun teamLogo(team: JSONObject?): String {
        if (team == null) return ""
        // A non-blank logo string wins; otherwise the first non-blank href in logos is used, or an
        // empty string if there is none.
        team.optString("logo").trim().takeIf { it.isNotBlank() }?.let { return it }
        val logos = team.optJSONArray("logos") ?: return ""
        for (i in 0 until logos.length()) {
            val href = logos.optJSONObject(i)?.optString("href").orEmpty().trim()
            if (href.isNotBlank()) return href
        }
        return ""
    }

    private fun teamAliases(team: JSONObject?, displayName: String): List<String> {
        // Without a team object only the display name survives, and not even that if it is blank.
        if (team == null) return listOf(displayName).filter { it.isNotBlank() }
        return listOf(
            displayName,
            team.optString("displayName"),
            team.optString("shortDisplayName"),
            team.optString("name"),
            team.optString("abbreviation"),
            team.optString("location")
        ).map { it.trim() }.filter { it.isNotBlank() }.distinct()
    }

    private fun broadcastNames(comp: JSONObject): String {
        // The linked set drops repeated network names while keeping first-seen order; no
        // broadcasts gives an empty string.
        val out = linkedSetOf<String>()
        val broadcasts = comp.optJSONArray("broadcasts")
        if (broadcasts != null) {
            for (i in 0 until broadcasts.length()) {
                val item = broadcasts.optJSONObject(i) ?: continue
                val names = item.optJSONArray("names")
                if (names != null) {
                    for (j in 0 until names.length()) {
                        names.optString(j).trim().takeIf { it.isNotBlank() }?.let(out::add)
                    }
                }
            }
        }
        return out.joinToString(" / ")
    }

    private fun dateKeysFrom(offsetDays: Int, count: Int): List<String> {
        // Keys follow New York time, so around midnight they can differ from the calendar day in
        // UTC or on the device.
        val tz = TimeZone.getTimeZone("America/New_York")
        val formatter = SimpleDateFormat("yyyyMMdd", Locale.US).apply { timeZone = tz }
        val out = mutableListOf<String>()
        val cal = Calendar.getInstance(tz)
        // Calendar.add rolls over month and year, so an offset past the end of a month still gives
        // a valid key.
        if (offsetDays != 0) cal.add(Calendar.DAY_OF_MONTH, offsetDays)
        // Each iteration records the current day and then advances by one day; count = 2 yields
        // today and tomorrow, in that order.
        repeat(count) {
            out += formatter.format(cal.time)
            cal.add(Calendar.DAY_OF_MONTH, 1)
        }
        return out
    }

    private fun parseIsoEpoch(raw: String): Long {
        // Patterns are tried from most to least precise, each in UTC, and X accepts Z or a numeric
        // offset. A value with minutes but no seconds fails the first two patterns and parses with
        // the third.
        val patterns = listOf(
            "yyyy-MM-dd'T'HH:mm:ss.SSSX",
            "yyyy-MM-dd'T'HH:mm:ssX",
            "yyyy-MM-dd'T'HH:mmX"
        )
        for (pattern in patterns) {
            // runCatching swallows parse errors so the next pattern gets a turn. The result is in
            // seconds since the epoch, not milliseconds.
            val parsed = runCatching {
                SimpleDateFormat(pattern, Locale.US).apply {
                    timeZone = TimeZone.getTimeZone("UTC")
                }.parse(raw)?.time?.div(1000L)
            }.getOrNull()
            if (parsed != null && parsed > 0L) return parsed
        }
        // 0 signals failure; both parsers skip any event whose start is not above 0.
        return 0L
    }

    /**
     * Returns an empty string when every value is blank or no value is given.
     */
    private fun firstNonBlank(vararg values: String): String =
        values.firstOrNull { it.isNotBlank() }.orEmpty()
}

/*
 * Checks SportsScheduleRepository against the scoreboards served at site.api.espn.com, which the
 * test changes through the __stub/sports admin path. original is the data as read when the test
 * instance is built. editLeagues puts back a changed copy of its leagues object, and restore puts
 * original back after each test. fetchLeagueSchedule gives a per-league Success or Failure, while
 * fetchEvents merges several leagues into one list and leaves failed leagues out.
 */
package tv.seldevo.nativeplayer.data

import java.net.HttpURLConnection
import java.net.URL
import java.time.LocalDate
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.seldevo.nativeplayer.LeagueScheduleResult
import tv.seldevo.nativeplayer.model.SportLeague

/** Against the stand-in scoreboards (stubs/sports.json); the admin API changes them between fetches. */
@RunWith(RobolectricTestRunner::class)
class SportsScheduleRepositoryTest {
    private val repository = SportsScheduleRepository()
    /**
     * Read when the instance is built, before any edit in this test, so it holds the data every
     * edit starts from.
     */
    private val original = stub("GET")

    /**
     * GET returns the current scoreboard data; PUT with [body] replaces it.
     */
    private fun stub(method: String, body: String? = null): String {
        val c = URL("https://site.api.espn.com/__stub/sports").openConnection() as HttpURLConnection
        c.requestMethod = method
        if (body != null) c.apply { doOutput = true }.outputStream.use { it.write(body.toByteArray()) }
        return c.inputStream.bufferedReader().use { it.readText() }
    }

    private fun editLeagues(edit: JSONObject.() -> Unit) {
        // Each edit starts from original, not from earlier edits, so two calls do not stack.
        val sports = JSONObject(original)
        sports.getJSONObject("leagues").edit()
        stub("PUT", sports.toString())
    }

    @After
    fun restore() {
        stub("PUT", original)
    }

    @Test
    fun todayAndTomorrowForOneLeagueAndForSeveral() = runBlocking {
        // The cast throws if the fetch gave Failure.
        val nba = repository.fetchLeagueSchedule(SportLeague.NBA) as LeagueScheduleResult.Success
        assertEquals(SportLeague.NBA, nba.league)
        // Ids have the form official:<league>:<event id>. They are compared sorted, so fetch order
        // does not matter.
        assertEquals((1..4).map { "official:NBA:40177400$it" }, nba.events.map { it.id }.sorted())
        val bulls = nba.events.single { it.id == "official:NBA:401774004" }
        assertEquals("Milwaukee Bucks @ Chicago Bulls", bulls.title)
        val ny = ZoneId.of("America/New_York")
        // Expected start is 19:30 New York time tomorrow, as epoch seconds, so the check holds
        // whatever the test machine's zone.
        assertEquals(LocalDate.now(ny).plusDays(1).atTime(LocalTime.of(19, 30)).atZone(ny).toEpochSecond(), bulls.startEpoch)

        val several = repository.fetchEvents(listOf(SportLeague.NFL, SportLeague.NHL))
        assertEquals(
            listOf("NFL:401772001", "NFL:401772002", "NHL:401775001", "NHL:401775002").map { "official:$it" },
            several.map { it.id }.sorted()
        )
        // The merged list of several leagues comes back sorted by start time.
        assertEquals(several.sortedBy { it.startEpoch }, several)
        // The event's broadcast network is carried as given.
        assertEquals("NBC / Peacock", several.single { it.id == "official:NFL:401772002" }.network)
    }

    @Test
    fun liveScoreAndStateChangeBetweenTwoFetches() = runBlocking {
        val id = "official:NBA:401774002"
        val now = System.currentTimeMillis() / 1000
        val before = repository.fetchEvents(listOf(SportLeague.NBA)).single { it.id == id }
        assertEquals(listOf("78", "81"), listOf(before.awayScore, before.homeScore))
        // Before the edit, the game is live at now.
        assertTrue(before.isLive(now))

        editLeagues {
            // Edits the second NBA event, index 1, which is this game, to finished with a new
            // score.
            getJSONObject("nba").getJSONArray("events").getJSONObject(1)
                .put("state", "post").put("awayScore", 95).put("homeScore", 99)
        }
        val after = repository.fetchEvents(listOf(SportLeague.NBA)).single { it.id == id }
        // State post gives status Final and completed, so the game is no longer live at the same
        // now.
        assertEquals(listOf("95", "99", "Final"), listOf(after.awayScore, after.homeScore, after.status))
        assertTrue(after.completed)
        assertFalse(after.isLive(now))
    }

    @Test
    fun mlbScheduleStandsInWhenTheScoreboardIsEmpty() = runBlocking {
        // Today's MLB games are only on the MLB schedule; tomorrow's game is on both.
        val mlb = repository.fetchEvents(listOf(SportLeague.MLB)).associateBy { it.id }
        // All three MLB schedule games come back, though the scoreboard has none today.
        assertEquals(setOf("official:MLB:777001", "official:MLB:777002", "official:MLB:777003"), mlb.keys)
        val yankees = mlb.getValue("official:MLB:777001")
        assertEquals("New York Yankees @ Boston Red Sox", yankees.title)
        // Score and status of the live game come from the MLB schedule.
        assertEquals(listOf("3", "2", "In Progress"), listOf(yankees.awayScore, yankees.homeScore, yankees.status))
        // The team's short code is kept among the away aliases.
        assertTrue("NYY" in yankees.awayAliases)
        // The second game's away score is an empty string, not null.
        assertEquals("", mlb.getValue("official:MLB:777002").awayScore)
        assertEquals("Marquee Sports Network", mlb.getValue("official:MLB:777003").network)
    }

    @Test
    fun scoreboardErrorGivesFailureAndSparesOtherLeagues() = runBlocking {
        editLeagues { remove("nhl") } // the NHL scoreboard now answers 404
        // Failure is a single object, so assertSame can compare it.
        assertSame(LeagueScheduleResult.Failure, repository.fetchLeagueSchedule(SportLeague.NHL))
        val events = repository.fetchEvents(listOf(SportLeague.NHL, SportLeague.NBA))
        // The failed NHL fetch drops only NHL, and NBA events still come back.
        assertEquals(setOf(SportLeague.NBA), events.map { it.league }.toSet())
    }
}

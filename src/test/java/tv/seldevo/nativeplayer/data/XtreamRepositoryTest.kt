/*
 * Runs XtreamRepository against the server configured for the build, with fixed demo content, and
 * asserts on what comes back. Results from one call feed the next: category ids go into catalog,
 * channel ids into the guides, and catalog entries into the detail and stream URL calls. The
 * assertions depend on the server's fixed data, such as channel names, two series titles and two
 * seasons. The stream test also opens plain HTTP connections to the produced URLs to confirm the
 * server serves them.
 */
package tv.seldevo.nativeplayer.data

import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.seldevo.nativeplayer.BuildConfig
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry
import java.net.HttpURLConnection
import java.net.URL

/** The provider's API through XtreamRepository, against the stand-in at media-server.example. */
@RunWith(RobolectricTestRunner::class)
class XtreamRepositoryTest {
    private val repository = XtreamRepository()
    /**
     * Every test shares these credentials. The server URL comes from BuildConfig, so the tests
     * follow the build's configured server.
     */
    private val creds = Credentials(BuildConfig.DEFAULT_SERVER_URL, "demo", "demo123")

    @Test
    fun accountCheck() = runBlocking {
        val session = repository.authenticate(creds)
        assertEquals("demo", session.username)
        assertEquals("Active", session.status)
        assertEquals(2, session.maxConnections)
        // A wrong password must throw rather than return a session. runCatching captures the
        // exception so its exact message can be compared.
        val rejected = runCatching { repository.authenticate(creds.copy(password = "wrong")) }.exceptionOrNull()
        assertEquals("Provider rejected the username/password", rejected?.message)
    }

    @Test
    fun categoriesAndListsForEachType() = runBlocking {
        val live = repository.categories(creds, ContentType.LIVE)
        assertEquals("News", live.first { it.id == "1" }.name)
        val news = repository.catalog(creds, ContentType.LIVE, "1")
        assertEquals(listOf("Metro News 24", "World Report", "Business Today"), news.map { it.name })
        assertTrue(news.all { it.categoryId == "1" && it.epgChannelId.isNotBlank() })
        // Leaving out the category lists channels beyond category 1, so the full list is longer.
        assertTrue(repository.catalog(creds, ContentType.LIVE).size > news.size)

        val movies = repository.catalog(creds, ContentType.MOVIE, repository.categories(creds, ContentType.MOVIE).first().id)
        assertTrue(movies.isNotEmpty() && movies.all { it.type == ContentType.MOVIE && it.extension.isNotBlank() })
        val series = repository.catalog(creds, ContentType.SERIES)
        assertEquals(setOf("Harbor Lights", "Office Hours"), series.map { it.name }.toSet())
        // EPISODE is not a browsable catalog type: the call yields an empty list, not an error.
        assertEquals(emptyList<MediaEntry>(), repository.catalog(creds, ContentType.EPISODE))
    }

    @Test
    fun shortGuideAndXmltvGuide() = runBlocking {
        val channels = repository.catalog(creds, ContentType.LIVE, "1")
        // Seconds, to match the units of startEpoch and endEpoch.
        val now = System.currentTimeMillis() / 1000
        val short = repository.epg(creds, channels.first().id)
        assertTrue(short.isNotEmpty())
        assertTrue(short.any { it.startEpoch <= now && now < it.endEpoch })
        // U+FFFD is the replacement character. Its absence shows the titles decoded without
        // invalid byte sequences.
        assertTrue(short.all { it.title.isNotBlank() && it.title.none { c -> c == '\uFFFD' } })

        val full = repository.fullEpg(creds, channels)
        // The full guide has exactly one key per requested channel id, with none extra.
        assertEquals(channels.map { it.id }.toSet(), full.keys)
        // The short guide and the full guide must agree on the programme airing now for the first
        // channel.
        assertEquals(short.first { now in it.startEpoch until it.endEpoch }.title, full.getValue(channels.first().id).first { now in it.startEpoch until it.endEpoch }.title)
    }

    @Test
    fun movieAndSeriesDetail() = runBlocking {
        val movie = repository.catalog(creds, ContentType.MOVIE).first()
        val detail = repository.movieDetail(creds, movie)
        assertEquals(movie.id, detail.movie.id)
        assertTrue(detail.plot.isNotBlank() && detail.cast.isNotBlank() && detail.movie.year.isNotBlank())

        val series = repository.catalog(creds, ContentType.SERIES).first()
        val seriesDetail = repository.seriesDetail(creds, series)
        assertEquals(setOf(1, 2), seriesDetail.episodes.keys)
        // Season 1's stated episode count must equal the number of episodes listed for it.
        assertEquals(seriesDetail.episodes.getValue(1).size, seriesDetail.seasons.getValue(1).episodeCount)
        val episode = repository.episodeAsMedia(seriesDetail.episodes.getValue(2).first(), series.name)
        assertEquals(ContentType.EPISODE, episode.type)
        assertEquals(2, episode.season)
    }

    @Test
    fun streamUrlCandidatesAreServedInOrder() = runBlocking {
        val channel = repository.catalog(creds, ContentType.LIVE).first()
        val live = repository.streamUrlCandidates(creds, channel, preferHlsLive = true)
        // With preferHlsLive set, the m3u8 form comes first and ts follows, so order is asserted,
        // not just membership.
        assertEquals(listOf("m3u8", "ts"), live.map { it.substringAfterLast('.') })
        assertTrue(live.all { it.startsWith("http://media-server.example/live/demo/demo123/${channel.id}.") })
        val movie = repository.catalog(creds, ContentType.MOVIE).first()
        val candidates = repository.streamUrlCandidates(creds, movie)
        // streamUrl returns the first candidate.
        assertEquals(candidates.first(), repository.streamUrl(creds, movie))
        // The URL is the assertion message, so a failing candidate is named in the report.
        for (url in live + candidates.first()) {
            assertEquals(url, 200, (URL(url).openConnection() as HttpURLConnection).responseCode)
        }
        // Putting a different password in the path must fail with 400 or higher, which shows the
        // server checks the credentials embedded in stream URLs.
        val wrong = live.first().replace("/demo123/", "/wrong/")
        assertTrue((URL(wrong).openConnection() as HttpURLConnection).responseCode >= 400)
    }
}

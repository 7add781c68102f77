/*
 * Checks that each store keeps what it saves. A value is written through one instance and read
 * back through a new one on the same application context, as after a restart. The tests cover
 * credentials and settings, profiles and their cap, per-profile library state, playback progress
 * with continue watching, and the startup cache tied to one account.
 */
package tv.seldevo.nativeplayer.data

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import tv.seldevo.nativeplayer.model.Category
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry

/** Each store keeps what it was given across a new instance, as after a restart. */
@RunWith(RobolectricTestRunner::class)
class StoresTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val creds = Credentials("http://media-server.example", "demo", "demo123")
    private val movie = MediaEntry("m1", ContentType.MOVIE, "Movie One")
    private val episode = MediaEntry("e1", ContentType.EPISODE, "Pilot", seriesId = "s1", season = 1, episodeNumber = 1)
    /**
     * Same series s1 and season 1 as episode, but with id e2 and episode 2.
     */
    private val nextEpisode = episode.copy(id = "e2", name = "Second", episodeNumber = 2)

    @Test
    fun credentialsAndSettingsAreKept() {
        CredentialStore(context).save(creds)
        assertEquals(creds, CredentialStore(context).load())
        CredentialStore(context).clear()
        // After clear, load gives null.
        assertNull(CredentialStore(context).load())

        // Saves a copy of the loaded settings with two fields changed, so all other fields keep
        // their loaded values.
        SettingsStore(context).save(SettingsStore(context).load().copy(colorTheme = "Midnight Blue", epgTimeOffsetHours = -2))
        val settings = SettingsStore(context).load()
        assertEquals("Midnight Blue", settings.colorTheme)
        assertEquals(-2, settings.epgTimeOffsetHours)
    }

    @Test
    fun profilesAreKeptAndCappedAtThree() {
        val store = ProfileStore(context)
        // create returns the whole list after adding, so last() is the new profile.
        val second = store.create("Kids").last()
        store.select(second.id)
        store.rename(second.id, "Children")
        store.create("Guest")
        // With Main, Children and Guest present, creating Fourth adds nothing and the list stays
        // at three.
        assertEquals(3, store.create("Fourth").size)
        val restarted = ProfileStore(context)
        // Creation order and the rename both survive the restart.
        assertEquals(listOf("Main", "Children", "Guest"), restarted.profiles().map { it.name })
        // The active profile survives too.
        assertEquals(second.id, restarted.activeProfile().id)
        restarted.delete(second.id)
        // Deleting the active profile makes main active again.
        assertEquals("main", ProfileStore(context).activeProfile().id)
    }

    @Test
    fun libraryIsKeptPerProfile() {
        val live = MediaEntry("7", ContentType.LIVE, "News 24")
        LibraryStore(context).apply {
            // toggle returns true when it adds the favourite.
            assertTrue(toggle(live))
            toggleCategoryHidden(ContentType.MOVIE, "vod-2")
            toggleLiveChannelHidden("9")
            // The saved order drops the empty id and the repeated 3, keeping its first place, so
            // 3, "", 1, 3 reads back as 3, 1.
            saveManualGuideOrder(listOf("3", "", "1", "3"), categoryId = "10")
            saveCategoryOrder(ContentType.LIVE, listOf("12", "10"))
        }
        val restarted = LibraryStore(context)
        assertTrue(restarted.isFavorite(live))
        assertEquals(listOf(live), restarted.favoriteItems())
        assertEquals(setOf("vod-2"), restarted.hiddenCategoryIds(ContentType.MOVIE))
        assertEquals(setOf("9"), restarted.hiddenLiveChannelIds())
        assertEquals(listOf("3", "1"), restarted.manualGuideOrder(categoryId = "10"))
        assertEquals(listOf("12", "10"), restarted.categoryOrder(ContentType.LIVE))
        restarted.setActiveProfile("kids")
        // Library state is per profile, so kids starts without main's favourite.
        assertFalse(restarted.isFavorite(live))
        // Kids adds the same channel to its own favourites.
        assertTrue(restarted.toggle(live))
        restarted.setActiveProfile("main")
        // Back on main, toggle removes the existing favourite and returns false.
        assertFalse(restarted.toggle(live))
    }

    @Test
    fun playbackProgressIsKeptAndCompletedEpisodesHandOnToTheNext() {
        PlaybackStore(context).apply {
            // record takes the profile, item, position and duration in ms, and a completed flag.
            record("main", movie, 60_000, 600_000, completed = false)
            // A live channel is recorded, but it does not appear in continue watching below.
            record("main", MediaEntry("7", ContentType.LIVE, "News 24"), 1, 2, completed = false)
            // A completed episode with nextItem puts the next episode into continue watching in
            // its place.
            record("main", episode, 1_000, 1_000, completed = true, nextItem = nextEpisode)
        }
        val restarted = PlaybackStore(context)
        assertEquals(60_000L, restarted.progress("main", movie)?.positionMs)
        // e2 comes first, then the movie; the live channel and the completed e1 are absent.
        assertEquals(listOf("e2", "m1"), restarted.continueWatching("main").map { it.item.id })
        // Progress is per profile, and kids has none.
        assertTrue(restarted.continueWatching("kids").isEmpty())
        restarted.removeFromContinueWatching("main", nextEpisode)
        // The removal is saved too.
        assertEquals(listOf("m1"), PlaybackStore(context).continueWatching("main").map { it.item.id })
    }

    @Test
    fun startupCacheIsKeptForTheSameAccountOnly() {
        val channel = MediaEntry("7", ContentType.LIVE, "News 24", categoryId = "10")
        val snapshot = StartupSnapshot(
            fingerprint = "",
            savedAtMillis = 1_000,
            liveCategories = listOf(Category("10", "News")),
            liveChannels = listOf(channel),
            epgByChannel = mapOf("7" to listOf(EpgProgram("Headlines", startEpoch = 1, endEpoch = 2))),
            movieCategories = listOf(Category("20", "Action")),
            movies = listOf(movie),
            seriesCategories = emptyList(),
            series = emptyList(),
        )
        StartupCacheStore(context).save(creds, snapshot)
        val restarted = StartupCacheStore(context)
        // The fingerprint is taken from the stored meta itself, so this compares the save time and
        // the four counts.
        assertEquals(FastCacheMeta(restarted.loadMeta(creds)!!.fingerprint, 1_000, 1, 1, 1, 0), restarted.loadMeta(creds))
        assertEquals(listOf(channel), restarted.loadLive(creds)?.channels)
        // Live and movie parts can each be loaded on their own.
        assertEquals(listOf(movie), restarted.loadMovies(creds)?.entries)
        assertEquals("Headlines", restarted.load(creds)?.epgByChannel?.get("7")?.single()?.title)
        // A different username gets no meta back.
        assertNull(restarted.loadMeta(creds.copy(username = "other")))
        // It gets no snapshot either.
        assertNull(restarted.load(creds.copy(username = "other")))
    }
}

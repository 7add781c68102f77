/*
 * Runs a new user's tasks on SeldeVoViewModel directly, with no activity, against the default
 * server. Each test builds a view model on the test Application, usually signed in through
 * signedIn(), and polls its state with waitFor, which advances the main looper while background IO
 * runs in real time. Several tests then build a second view model on the same Application to show
 * what was saved: credentials, the tuned channel, settings and the startup cache.
 */
package tv.seldevo.nativeplayer

import android.app.Application
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import tv.seldevo.nativeplayer.data.CredentialStore
import tv.seldevo.nativeplayer.model.ContentType
import tv.seldevo.nativeplayer.model.Credentials
import tv.seldevo.nativeplayer.model.MediaEntry
import tv.seldevo.nativeplayer.model.SportLeague

/** A new user's jobs through SeldeVoViewModel, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
class SeldeVoViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The provider URL the stubbed server answers on; the expected playback URLs below are built
     * from it.
     */
    private val server = BuildConfig.DEFAULT_SERVER_URL

    /** Runs the main looper (its clock too) while IO work goes on in real time, until [done]. */
    private fun waitFor(what: String, seconds: Long = 30, done: () -> Boolean) {
        // The deadline uses the wall clock, not the looper's simulated clock, since IO threads run
        // in real time.
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            // done() runs before every check, so a condition that already holds returns without
            // idling; once time is up, check throws IllegalStateException naming what was awaited.
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each pass moves the simulated main clock on by 50 ms and runs due tasks, then sleeps
            // 10 ms of real time so background work can post its results.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    /**
     * Returns only once a session exists and startup loading has ended, so tests can read catalogs
     * and channels straight away.
     */
    private fun signedIn(): SeldeVoViewModel = SeldeVoViewModel(app).apply {
        login(server, "demo", "demo123")
        waitFor("startup") { session != null && !startupLoading }
    }

    @Test
    fun logInThenReconnectAndStartupFromCache() {
        val vm = SeldeVoViewModel(app)
        val stages = mutableListOf<StartupStage>()
        // Surrounding spaces in server and username must be trimmed: the session username is
        // "demo" and the stored credentials hold the server without spaces.
        vm.login(" $server ", " demo ", "demo123")
        // Stages are sampled on every poll; the sortedBy check below means they only ever moved
        // forward through the enum, repeats allowed.
        waitFor("startup") { stages += vm.startupStage; vm.session != null && !vm.startupLoading }
        assertEquals("demo", vm.session?.username)
        assertEquals(Credentials(server, "demo", "demo123"), CredentialStore(app).load())
        assertEquals(stages.sortedBy { it.ordinal }, stages)
        assertEquals(StartupStage.READY, vm.startupStage)
        assertEquals(listOf(19, 6, 2), listOf(vm.startupLiveCount, vm.startupMovieCount, vm.startupSeriesCount))
        assertEquals(15, vm.startupEpgFound)
        assertEquals(AppScreen.HOME, vm.currentScreen)
        // The second view model must not start until the cache file exists, because its startup is
        // expected to restore from that cache.
        waitFor("startup cache") { File(app.filesDir, "startup-cache/catalog-v3-meta.bin").exists() }

        // No login call: the view model signs in by itself from the credentials the first one
        // stored.
        val again = SeldeVoViewModel(app)
        waitFor("reconnect") { again.session != null && !again.startupLoading }
        assertEquals(again.error, "SeldeVo ready • saved library restoring", again.startupDetail)
        assertEquals(listOf(19, 6, 2), listOf(again.startupLiveCount, again.startupMovieCount, again.startupSeriesCount))
        assertEquals(19, again.allLiveChannels.size)
    }

    @Test
    fun wrongPasswordLeavesErrorAndNoSessionButAnUnreachableProviderKeepsTheAccount() {
        val vm = SeldeVoViewModel(app)
        vm.login(server, "demo", "nope")
        // A rejected password stores nothing, so the failed login leaves no session and no saved
        // credentials.
        waitFor("login") { vm.error != null && !vm.loading }
        assertEquals("Provider rejected the username/password", vm.error)
        assertNull(vm.session)
        assertNull(vm.credentials)
        assertNull(CredentialStore(app).load())
        vm.login(server, " ", "x")
        // Blank fields are refused at once, with no waiting, before any network call.
        assertEquals("Server, username and password are required.", vm.error)

        // Nothing answers at this address, so the provider cannot be reached; the saved account
        // must still survive the failed resume.
        val saved = Credentials("http://127.0.0.1:9", "demo", "demo123")
        CredentialStore(app).save(saved)
        val resumed = SeldeVoViewModel(app)
        waitFor("resume") { resumed.error != null && !resumed.startupLoading }
        assertNull(resumed.session)
        assertEquals(saved, resumed.credentials)
        assertEquals(saved, CredentialStore(app).load())
    }

    @Test
    fun navigateLoadCategoryAndBackFromDetail() {
        val vm = signedIn()
        vm.navigate(AppScreen.MOVIES)
        vm.navigate(AppScreen.LIVE)
        // The screen left by the last navigate is kept as previousScreen.
        assertEquals(AppScreen.MOVIES, vm.previousScreen)
        vm.loadCategory(ContentType.MOVIE, "11")
        waitFor("category") { vm.catalogs[ContentType.MOVIE]?.map { it.name } == listOf("Weekend at Grandma's", "The Wrong Wedding") }
        assertEquals("11", vm.selectedCategories[ContentType.MOVIE])
        // Passing MOVIES as the origin is what backFromDetail returns to.
        vm.openMovie(vm.catalogs.getValue(ContentType.MOVIE).first(), AppScreen.MOVIES)
        waitFor("detail") { vm.currentScreen == AppScreen.MOVIE_DETAIL }
        assertEquals("203", vm.selectedMovieDetail?.movie?.id)
        vm.backFromDetail()
        assertEquals(AppScreen.MOVIES, vm.currentScreen)
    }

    @Test
    fun selectPlayRememberAndTuneBack() {
        val vm = signedIn()
        val (news, report) = vm.allLiveChannels
        // Selecting the second channel and then playing the first makes the selected one the
        // previous tuned channel.
        vm.selectChannel(report)
        vm.play(news, AppScreen.LIVE)
        assertEquals(AppScreen.PLAYER, vm.currentScreen)
        assertEquals(listOf("$server/live/demo/demo123/101.ts"), vm.playingUrlCandidates)
        assertEquals(report, vm.previousTunedChannel)
        vm.tunePreviousLive()
        assertEquals(report, vm.playingItem)
        // Lists the channel tuned back to first, then the one played before it.
        assertEquals(listOf(report, news), vm.recentLiveChannels)
        vm.backFromPlayer()
        assertEquals(AppScreen.LIVE, vm.currentScreen)
        // A new view model restores the last tuned channel from saved state.
        val again = SeldeVoViewModel(app)
        waitFor("reconnect") { again.session != null && !again.startupLoading }
        assertEquals(report, again.tunedChannel)
    }

    @Test
    fun guideLoadsOnDemandUnlessTheGuideIsBusy() {
        val vm = signedIn()
        val channel = vm.allLiveChannels.first()
        vm.epgByChannel.remove(channel.id)
        // While the guide is busy, ensureEpg must not load; the 300 ms sleep plus idle gives any
        // load the chance to finish before the null check.
        vm.setGuideInteractionBusy(true)
        vm.ensureEpg(channel)
        Thread.sleep(300)
        shadowOf(Looper.getMainLooper()).idle()
        assertNull(vm.epgByChannel[channel.id])
        vm.setGuideInteractionBusy(false)
        vm.ensureEpg(channel)
        waitFor("guide") { vm.epgByChannel[channel.id].orEmpty().isNotEmpty() }
        assertEquals("Midday Report", vm.epgByChannel.getValue(channel.id).first().title)
    }

    @Test
    fun favouritesHiddenAndReorderedCategoriesAndChannels() {
        val vm = signedIn()
        // The first two live channels in category "2".
        val (drama, cinema) = vm.allLiveChannels.filter { it.categoryId == "2" }
        // toggleFavorite returns the channel's new state: true when added, false when removed.
        assertTrue(vm.toggleFavorite(drama))
        assertTrue(vm.isFavorite(drama))
        // The first guide category is the favourites one, which loads only the favourite channels.
        val favourites = vm.liveGuideCategories().first()
        vm.loadCategory(ContentType.LIVE, favourites.id)
        assertEquals(listOf(drama), vm.catalogs[ContentType.LIVE])
        assertFalse(vm.toggleFavorite(drama))
        // Removing the last favourite empties the loaded favourites list at once.
        assertEquals(emptyList<Any>(), vm.catalogs[ContentType.LIVE])

        vm.toggleCategoryHidden(ContentType.LIVE, "3")
        // With category 3 hidden, moving 5 back by four places puts it first, while 1, 2 and 4
        // keep their relative order.
        vm.moveCategory(ContentType.LIVE, "5", -4)
        assertEquals(listOf("5", "1", "2", "4"), vm.visibleCategories(ContentType.LIVE).map { it.id })
        vm.toggleLiveChannelHidden(drama)
        vm.toggleLiveChannelHidden(cinema)
        // Hidden channels come back as cinema then drama, not in the order they were hidden.
        assertEquals(listOf(cinema, drama), vm.hiddenLiveChannels())
        assertTrue(vm.allVisibleLiveChannels().none { it == drama || it.categoryId == "3" })
        // Saving only two ids still yields a full order, whose first three here are 103, 102, 101.
        vm.saveManualGuideOrder(listOf("103", "101"))
        assertEquals(listOf("103", "102", "101"), vm.manualGuideOrder().take(3))
    }

    @Test
    fun searchCoversLiveMoviesAndSeriesButNotHiddenContent() {
        val vm = signedIn()
        // The query is trimmed and matched regardless of case, so "  HARBOR " finds a series and a
        // movie.
        vm.updateSearchQuery("  HARBOR ")
        waitFor("results") { vm.searchResults().isNotEmpty() }
        assertEquals(listOf("Harbor Lights", "Iron Harbor"), vm.searchResults().map { it.name })
        vm.updateSearchQuery("o")
        waitFor("results") { vm.searchResults().map { it.type }.toSet().size == 3 }
        // Iron Harbor sits in movie category 10, so hiding that category leaves only the series in
        // the results.
        vm.toggleCategoryHidden(ContentType.MOVIE, "10")
        vm.updateSearchQuery("harbor")
        waitFor("results") { vm.searchResults().size == 1 }
        assertEquals(ContentType.SERIES, vm.searchResults().single().type)
    }

    @Test
    fun profilesKeepTheirOwnFavourites() {
        val vm = signedIn()
        val main = vm.activeProfile
        val channel = vm.allLiveChannels.first()
        vm.toggleFavorite(channel)
        vm.createProfile("Kids")
        val kids = vm.profiles.last()
        vm.renameProfile(kids, "Little ones")
        // Switching to the new profile shows none of the main profile's favourites; switching back
        // brings them back.
        vm.selectProfile(vm.profiles.last())
        assertEquals("Little ones", vm.activeProfile.name)
        assertFalse(vm.isFavorite(channel))
        vm.selectProfile(main)
        assertTrue(vm.isFavorite(channel))
        vm.deleteProfile(kids)
        assertEquals(listOf(main), vm.profiles)
        // Deleting the only remaining profile leaves it in place.
        vm.deleteProfile(main)
        assertEquals(listOf(main), vm.profiles)
    }

    @Test
    fun settingsAreSavedAndApplied() {
        val vm = signedIn()
        vm.selectChannel(vm.allLiveChannels.first())
        // Changing settings with a channel selected rebuilds its URL candidates at once: the .m3u8
        // first, then the .ts.
        vm.updateSettings(vm.settings.copy(preferHlsLive = true, channelSort = "Name"))
        assertEquals(listOf("$server/live/demo/demo123/101.m3u8", "$server/live/demo/demo123/101.ts"), vm.playingUrlCandidates)
        assertEquals("Name", vm.guideSortForCategory(null))
        // A new view model reads the saved setting back.
        assertTrue(SeldeVoViewModel(app).settings.preferHlsLive)
    }

    @Test
    fun progressContinueWatchingAndNextEpisode() {
        val vm = signedIn()
        val movie = vm.catalogs.getValue(ContentType.MOVIE).first()
        vm.play(movie)
        // 60 s of 600 s, not ended, puts the movie in Continue Watching at that position.
        vm.recordPlaybackProgress(movie, 60_000, 600_000, ended = false)
        assertEquals(listOf(movie), vm.continueWatching().map { it.item })
        assertEquals(60_000L, vm.playbackPosition(movie))

        vm.openSeries(vm.catalogs.getValue(ContentType.SERIES).first { it.name == "Harbor Lights" })
        waitFor("series") { vm.currentScreen == AppScreen.SERIES_DETAIL }
        val (first, second) = vm.selectedSeriesDetail!!.episodes.getValue(1)
        vm.playEpisode(first)
        assertEquals("$server/series/demo/demo123/3101.mp4", vm.playingUrl)
        // Ending the first episode starts the next one; Continue Watching then lists that episode
        // before the movie, and the first episode does not appear.
        vm.recordPlaybackProgress(vm.playingItem, 2_700_000, 2_700_000, ended = true)
        assertEquals(second.id, vm.playingItem?.id)
        assertEquals(listOf(second.id, movie.id), vm.continueWatching().map { it.item.id })
    }

    @Test
    fun playlistRefreshReplacesTheGuide() {
        val vm = signedIn()
        // An entry for an unknown id shows that a refresh replaces the guide rather than merging
        // into it.
        vm.epgByChannel["gone"] = vm.epgByChannel.values.first()
        vm.updatePlaylistManually()
        // The status is set before any work runs, so it can be checked right after the call.
        assertEquals("Updating playlist…", vm.playlistRefreshStatus)
        waitFor("refresh") { !vm.playlistRefreshRunning }
        assertEquals("Playlist update finished • Movies: 6 • Series: 2", vm.playlistRefreshStatus)
        assertNull(vm.epgByChannel["gone"])
        // The refreshed guide holds 15 channels, the same number counted at startup.
        assertEquals(15, vm.epgByChannel.size)
    }

    @Test
    fun sportsEventsAndLeagueSummaries() {
        val vm = signedIn()
        vm.navigate(AppScreen.SPORTS)
        waitFor("sports") { vm.sportsEvents().any { it.homeTeam.contains("Lakers") && it.feeds.isNotEmpty() } }
        val game = vm.sportsEvents().first { it.homeTeam.contains("Lakers") }
        assertEquals(setOf("110", "112", "116"), game.feeds.map { it.id }.toSet())
        // isLive takes epoch seconds, like the guide entries.
        assertTrue(game.isLive(System.currentTimeMillis() / 1000))
        val nba = vm.sportsLeagueSummaries().first { it.league == SportLeague.NBA }
        assertEquals(2, nba.channelCount)
        assertTrue(nba.liveCount >= 1)
        // Selecting a league narrows sportsEvents() to that league.
        vm.selectSportsLeague(SportLeague.NHL)
        assertTrue(vm.sportsEvents().all { it.league == SportLeague.NHL })
        // A news programme whose words hold a league code is no sport.
        assertNull(detectSportLeague(MediaEntry("9", ContentType.LIVE, "World Report"), "News", "Evening News", "How the conflict will influence markets"))
    }

    @Test
    fun multiviewSlotsAndLogout() {
        val vm = signedIn()
        vm.navigate(AppScreen.LIVE)
        // Entering Multiview from the guide fills slot 0 with the first live channel and leaves
        // the other three empty.
        vm.navigate(AppScreen.MULTIVIEW)
        val (first, second) = vm.allLiveChannels
        assertEquals(listOf(first, null, null, null), vm.multiViewSlots)
        vm.setMultiViewSlot(2, second)
        // A movie is not accepted in a slot, so slot 3 stays null.
        vm.setMultiViewSlot(3, vm.catalogs.getValue(ContentType.MOVIE).first())
        assertEquals(listOf(first, null, second, null), vm.multiViewSlots)
        vm.setMultiViewSlot(0, null)
        assertEquals(listOf(null, null, second, null), vm.multiViewSlots)
        vm.exitMultiView()
        assertEquals(AppScreen.LIVE, vm.currentScreen)

        // Logout also clears the saved credentials, the catalogs, the channels and every Multiview
        // slot, and returns to Home.
        vm.logout()
        assertNull(vm.session)
        assertNull(vm.credentials)
        assertNull(CredentialStore(app).load())
        assertTrue(vm.catalogs.isEmpty() && vm.allLiveChannels.isEmpty())
        assertEquals(List(4) { null }, vm.multiViewSlots)
        assertEquals(AppScreen.HOME, vm.currentScreen)
    }

    @Test
    fun updateCheckExposesTheAvailableUpdate() {
        val vm = SeldeVoViewModel(app)
        // With no session, the refresh stops at once with a sign-in message.
        vm.updatePlaylistManually()
        assertEquals("Sign in to update playlist", vm.playlistRefreshStatus)
        vm.checkForUpdates()
        assertEquals("Checking for updates…", vm.updateStatus)
        // The status is cleared once an update is found.
        waitFor("update") { vm.availableUpdate != null }
        assertEquals(130, vm.availableUpdate?.versionCode)
        assertNull(vm.updateStatus)
        vm.dismissUpdate()
        assertNull(vm.availableUpdate)
    }
}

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

/** A new user's jobs through SeldeVoViewModel, against the stand-ins (stubs/). */
@RunWith(RobolectricTestRunner::class)
class SeldeVoViewModelTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val server = BuildConfig.DEFAULT_SERVER_URL

    /** Runs the main looper (its clock too) while IO work goes on in real time, until [done]. */
    private fun waitFor(what: String, seconds: Long = 30, done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000
        while (!done()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
            Thread.sleep(10)
        }
    }

    private fun signedIn(): SeldeVoViewModel = SeldeVoViewModel(app).apply {
        login(server, "demo", "demo123")
        waitFor("startup") { session != null && !startupLoading }
    }

    @Test
    fun logInThenReconnectAndStartupFromCache() {
        val vm = SeldeVoViewModel(app)
        val stages = mutableListOf<StartupStage>()
        vm.login(" $server ", " demo ", "demo123")
        waitFor("startup") { stages += vm.startupStage; vm.session != null && !vm.startupLoading }
        assertEquals("demo", vm.session?.username)
        assertEquals(Credentials(server, "demo", "demo123"), CredentialStore(app).load())
        assertEquals(stages.sortedBy { it.ordinal }, stages)
        assertEquals(StartupStage.READY, vm.startupStage)
        assertEquals(listOf(19, 6, 2), listOf(vm.startupLiveCount, vm.startupMovieCount, vm.startupSeriesCount))
        assertEquals(15, vm.startupEpgFound)
        assertEquals(AppScreen.HOME, vm.currentScreen)
        waitFor("startup cache") { File(app.filesDir, "startup-cache/catalog-v3-meta.bin").exists() }

        val again = SeldeVoViewModel(app)
        waitFor("reconnect") { again.session != null && !again.startupLoading }
        assertEquals(again.error, "SeldeVo ready • saved library restoring", again.startupDetail)
        assertEquals(listOf(19, 6, 2), listOf(again.startupLiveCount, again.startupMovieCount, again.startupSeriesCount))
        assertEquals(19, again.allLiveChannels.size)
    }

    @Test
    fun wrongPasswordLeavesErrorAndNoSession() {
        val vm = SeldeVoViewModel(app)
        vm.login(server, "demo", "nope")
        waitFor("login") { vm.error != null && !vm.loading }
        assertEquals("Provider rejected the username/password", vm.error)
        assertNull(vm.session)
        assertNull(vm.credentials)
        assertNull(CredentialStore(app).load())
        vm.login(server, " ", "x")
        assertEquals("Server, username and password are required.", vm.error)
    }
}

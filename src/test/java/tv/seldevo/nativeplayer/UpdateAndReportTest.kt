/*
 * Checks the update prompt after sign-in and the problem report, both through the app's screens.
 * Update tests read the manifest the app fetches from downloads.example. withManifest edits that
 * manifest for one test through the __stub admin paths and resets it afterwards. Report tests send
 * the form from the login screen, then check either the stored report file or the error shown.
 * Waits of 40 cover sign-in plus the update check.
 */
package tv.seldevo.nativeplayer

import android.content.Intent
import android.provider.Settings
import androidx.activity.ComponentActivity
import androidx.lifecycle.ViewModelProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowBuild

/** The update prompt after sign-in and the support report from the screens, through the app. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-television-mdpi")
class UpdateAndReportTest {
    @After
    fun closeApps() = AppDriver.closeAll()

    /**
     * Sends [method] to /__stub/[name], writing [body] as JSON when given, and returns the reply
     * text. Reading inputStream is what sends the request.
     */
    private fun stub(method: String, name: String, body: JSONObject? = null): String {
        val connection = URL("http://downloads.example/__stub/$name").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /** Runs [block] with the manifest changed by [change], then restores the stand-in's data. */
    private fun withManifest(change: JSONObject.() -> Unit, block: () -> Unit) {
        // Fetches the current manifest, applies [change] to the parsed copy and puts it back, so
        // fields left unchanged keep their values.
        stub("PUT", "update", JSONObject(stub("GET", "update")).apply(change))
        // The reset runs in finally, so a failing block does not leave the edited manifest for the
        // next test.
        try { block() } finally { stub("POST", "reset") }
    }

    @Test
    fun newerVersionIsOfferedAfterLoginAndLaterHidesIt() {
        // A signed-in start shows the prompt without any click.
        val app = AppDriver(signedIn = true).waitFor("SELDEVO UPDATE AVAILABLE", 40.0)
        assertTrue(app.shows("Version 0.5.14"))
        app.click("LATER")
        // LATER closes the prompt.
        assertFalse(app.shows("SELDEVO UPDATE"))
    }

    @Test
    fun requiredUpdateOffersNoWayOut() = withManifest({ put("required", true) }) {
        // With required set, the title changes and LATER is not offered.
        val app = AppDriver(signedIn = true).waitFor("SELDEVO UPDATE REQUIRED", 40.0)
        assertFalse(app.shows("LATER"))
        // After 2 more seconds, the prompt still offers UPDATE NOW.
        app.settle(2.0)
        assertTrue(app.shows("UPDATE NOW"))
    }

    @Test
    fun updateAsksInstallPermissionThenDownloadsAndStartsInstaller() {
        val app = AppDriver(signedIn = true).waitFor("UPDATE NOW", 40.0)
        // The application's shadow records the activities the app starts, in order.
        val started = shadowOf(app.activity.application)
        app.click("UPDATE NOW").waitFor("Allow SeldeVo to install updates")
        // Without the install permission, UPDATE NOW first opens the system screen that grants it.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, started.nextStartedActivity.action)
        // Back from the permission screen with the permission granted: the install goes on.
        shadowOf(app.activity.packageManager).setCanRequestPackageInstalls(true)
        // Pausing and resuming the activity is how the return from that screen reaches the app,
        // which then goes on with the install.
        app.controller.pause().resume()
        app.waitFor("Opening Android installer")
        val vm = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]
        // The download completes before the installer opens.
        assertEquals(100, vm.updateProgress)
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        // The installer receives the APK through the FileProvider content URI.
        assertEquals("content://tv.seldevo.nativeplayer.fileprovider/updates/SeldeVo-0.5.14.apk", install.data.toString())
        // The package is saved under filesDir/updates at its full 204800 bytes.
        assertEquals(204800L, File(app.activity.filesDir, "updates/SeldeVo-0.5.14.apk").length())
    }

    @Test
    fun sameVersionOffersNothing() = withManifest({ put("versionCode", BuildConfig.VERSION_CODE) }) {
        // WATCH LIVE shows that home was reached. The 6 s wait leaves time for the automatic check
        // to run.
        val app = AppDriver(signedIn = true).waitFor("WATCH LIVE", 40.0)
        app.settle(6.0)
        assertFalse(app.shows("SELDEVO UPDATE"))
        // What Settings' CHECK runs (its list is missing from the screen's semantics under Robolectric).
        val vm = ViewModelProvider(app.activity as ComponentActivity)[SeldeVoViewModel::class.java]
        vm.checkForUpdates()
        // Polls up to 40 times, 0.25 s apart, about 10 s in all. return@withManifest ends the
        // lambda, and so the test, once the status matches.
        repeat(40) { if (vm.updateStatus == "SeldeVo 0.5.13 is up to date.") return@withManifest; app.settle(0.25) }
        // Reached only when the status never matched in time.
        error("no status: ${vm.updateStatus}")
    }

    @Test
    fun reportFromLoginIsAcceptedWithItsId() {
        // Opens the report form from the login screen, without signing in.
        val app = AppDriver().click("FORGOT LOGIN / REPORT A PROBLEM")
        app.type("How can we help?", "I forgot my password.").click("SEND REPORT")
        app.waitFor("Report sent to the SeldeVo team")
        // The report id has the form R, eight digits, dash, six digits, dash, six lowercase hex
        // digits; !! fails the test if no id is shown.
        val id = Regex("R\\d{8}-\\d{6}-[0-9a-f]{6}").find(app.screenText())!!.value
        // What the endpoint stored (beside the trust store the tests use).
        val stored = JSONObject(File(File(System.getProperty("javax.net.ssl.trustStore")).parentFile, "reports/$id.json").readText())
        // A report sent from login is filed as Login / Account.
        assertEquals("Login / Account", stored.getString("issueType"))
        assertEquals("I forgot my password.", stored.getString("comment"))
    }

    @Test
    fun reportTheServerRejectsShowsItsError() {
        // The client sends the device model uncapped; the endpoint takes at most 200 characters.
        ShadowBuild.setModel("M".repeat(201))
        // Sends the form without typing a comment.
        val app = AppDriver().click("FORGOT LOGIN / REPORT A PROBLEM").click("SEND REPORT")
        // The server's error text is shown as sent.
        app.waitFor("field longer than 200 characters: device")
        // The form stays open, so it can be sent again.
        assertTrue(app.shows("SEND REPORT"))
    }
}

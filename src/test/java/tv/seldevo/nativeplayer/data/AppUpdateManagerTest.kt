/*
 * Runs AppUpdateManager's update job step by step. checkForUpdate reads the manifest from
 * downloads.example and gives an update or null. downloadUpdate saves the named package while
 * reporting progress. canInstallPackages, openInstallPermission and launchInstaller hand that
 * package to Android. publish edits the manifest through the __stub admin path, and reset restores
 * it after each test, so every test starts from the same manifest.
 */
package tv.seldevo.nativeplayer.data

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The update job through AppUpdateManager, against the stand-in at downloads.example. */
@RunWith(RobolectricTestRunner::class)
class AppUpdateManagerTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Built on the test application, whose shadow records the activities the manager starts.
     */
    private val manager = AppUpdateManager(app)

    /**
     * Sends [method] to /__stub/[name] with an optional JSON body, and returns the reply text.
     */
    private fun stub(method: String, name: String, body: JSONObject? = null): String {
        val connection = URL("http://downloads.example/__stub/$name").openConnection() as HttpURLConnection
        connection.requestMethod = method
        if (body != null) connection.apply { doOutput = true }.outputStream.use { it.write(body.toString().toByteArray()) }
        return connection.inputStream.bufferedReader().use { it.readText() }
    }

    /**
     * Fetches, edits and puts back the whole manifest, so only the changed fields differ.
     */
    private fun publish(change: JSONObject.() -> Unit) = stub("PUT", "update", JSONObject(stub("GET", "update")).apply(change))

    @After
    fun reset() {
        // Runs after each test, including after a failed one, so a publish never carries over.
        stub("POST", "reset")
    }

    @Test
    fun newerBuildIsOffered() = runBlocking {
        val update = manager.checkForUpdate(true)!!
        // The parsed manifest gives the version code, the name, not required and three release
        // notes.
        assertEquals(130, update.versionCode)
        assertEquals("0.5.14", update.versionName)
        assertFalse(update.required)
        assertEquals(3, update.notes.size)
    }

    @Test
    fun sameBuildIsCurrentAndRequiredIsCarried() = runBlocking {
        publish { put("versionCode", 129) }
        // A manifest naming build 129 gives null, meaning nothing to offer.
        assertNull(manager.checkForUpdate(false))
        publish { put("versionCode", 131).put("required", true) }
        // Build 131 with required set gives an update that keeps the flag.
        assertTrue(manager.checkForUpdate(false)!!.required)
    }

    @Test
    fun downloadReportsRisingProgressAndKeepsWholePackage() = runBlocking {
        val manifest = JSONObject(stub("GET", "update"))
        val progress = mutableListOf<Int>()
        // The callback collects every percentage reported during the download.
        val file = manager.downloadUpdate(manager.checkForUpdate(true)!!) { progress += it }
        // Saved under filesDir/updates and named after the version.
        assertEquals(File(app.filesDir, "updates/SeldeVo-0.5.14.apk"), file)
        assertEquals(manifest.getLong("size"), file.length())
        // Lowercase hex SHA-256 of the saved file, two digits per byte, compared with the
        // manifest's sha256.
        val sha = MessageDigest.getInstance("SHA-256").digest(file.readBytes()).joinToString("") { "%02x".format(it) }
        assertEquals(manifest.getString("sha256"), sha)
        // Progress is reported more than twice, strictly rising and ending at 100. A repeated
        // value would fail zipWithNext's a < b.
        assertTrue(progress.size > 2 && progress.zipWithNext().all { (a, b) -> a < b } && progress.last() == 100)
    }

    @Test
    fun missingPackageFailsTheDownload() = runBlocking {
        // Points apkUrl at a package the server does not have.
        publish { put("apkUrl", "https://downloads.example/seldevo-updates/missing.apk") }
        // runCatching keeps the thrown failure, whose message names the HTTP status.
        val failure = runCatching { manager.downloadUpdate(manager.checkForUpdate(true)!!) {} }.exceptionOrNull()
        assertEquals("Update download returned HTTP 404", failure?.message)
    }

    @Test
    fun installerGetsContentUriOrPermissionScreenOpensFirst() {
        val started = shadowOf(app)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // Without the permission, the manager reports it cannot install.
        assertFalse(manager.canInstallPackages())
        manager.openInstallPermission()
        val settings = started.nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        // The package: URI opens this app's own entry in the unknown-sources settings.
        assertEquals(Uri.parse("package:tv.seldevo.nativeplayer"), settings.data)

        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        assertTrue(manager.canInstallPackages())
        // Writes a small file at the path downloadUpdate saves to, the one the content URI below
        // maps.
        val file = File(app.filesDir, "updates/SeldeVo-0.5.14.apk").apply { parentFile!!.mkdirs(); writeText("apk") }
        manager.launchInstaller(file)
        val install = started.nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("content://tv.seldevo.nativeplayer.fileprovider/updates/SeldeVo-0.5.14.apk", install.data.toString())
        assertEquals("application/vnd.android.package-archive", install.type)
        // The intent grants the installer read access to the content URI.
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }
}

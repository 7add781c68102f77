/*
 * Sends a user's support report as a JSON POST to the build-configured endpoint and turns every
 * outcome into a SupportReportResult instead of throwing. submit builds the payload from the
 * issue, comment and SupportReportContext fields, adds an install ID and a device label from the
 * two helpers below, and runs the HTTP exchange on the IO dispatcher. The install ID is kept in
 * private shared preferences, so reports from one installation share it.
 */
package tv.seldevo.nativeplayer.data

import android.content.Context
import android.os.Build
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject
import tv.seldevo.nativeplayer.BuildConfig

object SupportReportClient {
    private const val PREFS = "seldevo_support"
    private const val INSTALL_ID = "install_id"

    suspend fun submit(
        context: Context,
        issueType: String,
        comment: String,
        details: SupportReportContext
    ): SupportReportResult = withContext(Dispatchers.IO) {
        val endpoint = BuildConfig.REPORT_ENDPOINT_URL
        // A blank endpoint ends the call here, before any preferences access or network work.
        if (endpoint.isBlank()) {
            return@withContext SupportReportResult(
                ok = false,
                error = "Reporting service is not configured."
            )
        }

        val requestBody = JSONObject().apply {
            // Each field is cut to a fixed length so the payload stays bounded; the comment is
            // trimmed first, so 600 characters with leading spaces become its first 500
            // non-padding characters.
            put("issueType", issueType.take(80))
            put("comment", comment.trim().take(500))
            put("installId", installationId(context))
            put("appPackage", context.packageName)
            put("device", buildDeviceLabel())
            // Falls back to the numeric SDK level when the release string is null.
            put("androidVersion", Build.VERSION.RELEASE ?: Build.VERSION.SDK_INT.toString())
            put("appVersion", BuildConfig.VERSION_NAME)
            put("build", BuildConfig.VERSION_CODE.toString())
            put("accountHint", details.accountHint.take(80))
            put("profile", details.profile.take(80))
            put("channelName", details.channelName.take(150))
            put("channelNumber", details.channelNumber.take(30))
            put("program", details.program.take(200))
            put("contentType", details.contentType.take(40))
            put("sportsEvent", details.sportsEvent.take(200))
            put("sportsFeed", details.sportsFeed.take(200))
            put("resolution", details.resolution.take(40))
            put("codec", details.codec.take(60))
            put("playerState", details.playerState.take(60))
            put("bufferedPercent", details.bufferedPercent.take(20))
            put("droppedFrames", details.droppedFrames.take(30))
        }

        // Declared outside the try so the finally block can disconnect even when opening or
        // writing fails.
        var connection: HttpURLConnection? = null
        return@withContext try {
            connection = URL(endpoint).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.connectTimeout = 7_000
            connection.readTimeout = 12_000
            connection.doOutput = true
            connection.useCaches = false
            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8")
            connection.setRequestProperty("Accept", "application/json")
            connection.setRequestProperty("Cache-Control", "no-cache")
            connection.setRequestProperty("User-Agent", "SeldeVo/${BuildConfig.VERSION_NAME} Android")

            // Closing the writer finishes the body; responseCode then blocks until the server
            // answers.
            connection.outputStream.bufferedWriter(Charsets.UTF_8).use { writer ->
                writer.write(requestBody.toString())
            }

            val status = connection.responseCode
            // A failure while reading the response body is treated as an empty body.
            val text = runCatching {
                // Non-2xx answers are read from errorStream, which may be null; null yields an
                // empty body.
                val stream = if (status in 200..299) connection.inputStream else connection.errorStream
                stream?.bufferedReader(Charsets.UTF_8)?.use { it.readText() }.orEmpty()
            }.getOrDefault("")
            // A body that is not JSON gives a null response and is handled as a failure below.
            val response = runCatching { JSONObject(text) }.getOrNull()

            // Success needs both a 2xx status and "ok": true; a 200 carrying
            // {"ok":false,"error":"x"} returns error "x", while a 500 with an empty body returns
            // "Unable to send report (HTTP 500)."
            if (status !in 200..299 || response?.optBoolean("ok") != true) {
                SupportReportResult(
                    ok = false,
                    error = response?.optString("error").orEmpty().ifBlank {
                        "Unable to send report (HTTP $status)."
                    }
                )
            } else {
                SupportReportResult(
                    ok = true,
                    reportId = response.optString("reportId"),
                    message = response.optString("message", "Report sent to the SeldeVo team")
                )
            }
        } catch (error: Throwable) {
            // Timeouts, malformed URLs and I/O errors all end up here as a failed result.
            SupportReportResult(
                ok = false,
                error = error.message ?: "Unable to contact the reporting service."
            )
        } finally {
            connection?.disconnect()
        }
    }

    /**
     * Returns the stored ID, or generates and stores a new UUID when none exists or the stored one
     * is blank; apply writes asynchronously, but the caller gets the new value at once.
     */
    fun installationId(context: Context): String {
        val preferences = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val existing = preferences.getString(INSTALL_ID, null)
        if (!existing.isNullOrBlank()) return existing

        val generated = UUID.randomUUID().toString()
        preferences.edit().putString(INSTALL_ID, generated).apply()
        return generated
    }

    /**
     * Drops blank parts and case-insensitive duplicates, so manufacturer "Google" with model
     * "google" gives "Google"; if both are blank, the fixed label is used.
     */
    fun buildDeviceLabel(): String {
        val manufacturer = Build.MANUFACTURER?.trim().orEmpty()
        val model = Build.MODEL?.trim().orEmpty()
        return listOf(manufacturer, model)
            .filter { it.isNotBlank() }
            .distinctBy { it.lowercase(Locale.ROOT) }
            .joinToString(" ")
            .ifBlank { "Android TV device" }
    }
}

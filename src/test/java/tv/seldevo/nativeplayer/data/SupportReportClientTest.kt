/*
 * Checks that a support report reaches the report endpoint and that its answer lands in the
 * caller's state. The first test drives sendSupportReport with Compose state holders for the
 * sending flag, the sent id and the error, then reads those holders once the call returns. The
 * second calls SupportReportClient.submit directly and compares the whole result. runBlocking lets
 * each suspending call finish before any assertion runs.
 */
package tv.seldevo.nativeplayer.data

import androidx.compose.runtime.mutableStateOf
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import tv.seldevo.nativeplayer.ui.components.SupportIssue
import tv.seldevo.nativeplayer.ui.components.sendSupportReport

/** The report dialog's send call through SupportReportClient, against the stand-in endpoint. */
@RunWith(RobolectricTestRunner::class)
class SupportReportClientTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Starts true so that the false check after sending shows the helper cleared it.
     */
    private val sending = mutableStateOf(true)
    private val sent = mutableStateOf<String?>(null)
    private val error = mutableStateOf<String?>(null)

    @Test
    fun reportIsAcceptedWithAnId() = runBlocking {
        // The endpoint refuses a comment over 500 characters: the client trims and caps it.
        val comment = mutableStateOf("  " + "x".repeat(600))
        sendSupportReport(app, SupportReportContext(accountHint = "demo"), mutableStateOf(SupportIssue.BUFFERING), comment, sending, sent, error)
        assertFalse(sending.value)
        assertNull(error.value)
        // The id is R, eight digits, a dash, six digits, a dash and six lowercase hex digits. It
        // is also the failure message, so a mismatch prints it.
        assertTrue(sent.value!!, sent.value!!.matches(Regex("R\\d{8}-\\d{6}-[0-9a-f]{6}")))
    }

    @Test
    fun rejectedReportShowsTheServersError() = runBlocking {
        val result = SupportReportClient.submit(app, "", "", SupportReportContext())
        // The expected error is the server's own text naming the blank issue type.
        assertEquals(SupportReportResult(ok = false, error = "empty field: issueType"), result)
    }
}

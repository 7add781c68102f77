/*
 * Submits a support report built from the selected issue's label, the comment text and the context
 * details, then writes the outcome into Compose state holders passed in by the caller.
 */
package tv.seldevo.nativeplayer.ui.components

import android.content.Context
import androidx.compose.runtime.MutableState
import tv.seldevo.nativeplayer.data.SupportReportClient
import tv.seldevo.nativeplayer.data.SupportReportContext

internal suspend fun sendSupportReport(
    context: Context,
    details: SupportReportContext,
    selected: MutableState<SupportIssue>,
    comment: MutableState<String>,
    sending: MutableState<Boolean>,
    sentId: MutableState<String?>,
    error: MutableState<String?>
) {
    val result = SupportReportClient.submit(
        context,
        selected.value.label,
        comment.value,
        details
    )
    // Cleared for any returned result. Only one of sentId or error is written, and a blank id or
    // error falls back to fixed text.
    sending.value = false
    if (result.ok) sentId.value = result.reportId.ifBlank { "Report received" }
    else error.value = result.error.ifBlank { "Unable to send report. Please try again." }
}

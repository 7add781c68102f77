/*
 * Holds a report outcome: a success flag, plus optional id, message and error text.
 */
package tv.seldevo.nativeplayer.data

data class SupportReportResult(
    val ok: Boolean,
    val reportId: String = "",
    val message: String = "",
    val error: String = ""
)

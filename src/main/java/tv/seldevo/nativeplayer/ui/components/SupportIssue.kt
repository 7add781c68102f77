/*
 * Lists the categories a support report can be filed under; each label is the text sent as the
 * report's issue.
 */
package tv.seldevo.nativeplayer.ui.components

enum class SupportIssue(val label: String) {
    CHANNEL_DOWN("Channel Down"),
    BUFFERING("Buffering / Freezing"),
    AV_SYNC("Audio / Video Sync"),
    GUIDE("Wrong Guide Info"),
    SPORTS("Sports Feed Problem"),
    VOD("Movie / Series Problem"),
    LOGIN("Login / Account"),
    OTHER("Other")
}

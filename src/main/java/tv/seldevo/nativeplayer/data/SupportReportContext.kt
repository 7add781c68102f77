/*
 * Bundles account, channel, program and playback details for a support report, all as plain
 * strings.
 */
package tv.seldevo.nativeplayer.data

/**
 * Every field defaults to empty, so callers set only what they know.
 */
data class SupportReportContext(
    val accountHint: String = "",
    val profile: String = "",
    val channelName: String = "",
    val channelNumber: String = "",
    val program: String = "",
    val contentType: String = "",
    val sportsEvent: String = "",
    val sportsFeed: String = "",
    val resolution: String = "",
    val codec: String = "",
    val playerState: String = "",
    val bufferedPercent: String = "",
    val droppedFrames: String = ""
)

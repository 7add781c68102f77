package tv.seldevo.nativeplayer.ui.components

import android.net.Uri
import android.util.Log
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.util.UUID
import tv.seldevo.nativeplayer.data.LiveStreamTrace

internal enum class LivePlaybackPhase { Selected, Verifying, Stopping, Stopped }

/**
 * A media id of its own for each live session, so errors and trace requests of an earlier session
 * never count against this one.
 */
internal fun liveMediaId(key: String, candidates: List<String>, selectedUrl: String): String =
    "live:$key:${candidates.indexOf(selectedUrl) + 1}/${candidates.size}:${UUID.randomUUID()}"

/**
 * Follows one live session for the stream diagnostics: selecting a source begins its
 * LiveStreamTrace session under the session's media id (where DiagnosticMediaSourceFactory records
 * the requests) and stopping ends it; phases, states and errors go to the log.
 */
internal class LivePlaybackDiagnostics(
    private val player: ExoPlayer,
    private val mediaId: String?,
    private val channelKey: String,
    private val channelName: String
) : AnalyticsListener {
    val listener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            Log.d(TAG, "$channelName: state $playbackState")
        }
    }

    override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
        Log.w(TAG, "$channelName: error ${error.errorCodeName}")
    }

    fun setPhase(phase: LivePlaybackPhase, url: String? = null, number: Int = 0, total: Int = number, status: String = "") {
        when (phase) {
            LivePlaybackPhase.Selected -> {
                // The URL holds the account's credentials: only its kind is recorded.
                val kind = if (Uri.parse(url.orEmpty()).path?.endsWith(".m3u8", true) == true) "HLS" else "TS/OTHER"
                mediaId?.let { LiveStreamTrace.begin(it, kind, channelKey, channelName) }
            }
            LivePlaybackPhase.Stopping -> mediaId?.let(LiveStreamTrace::ending)
            else -> Unit
        }
        Log.d(TAG, "$channelName: $phase $number/$total $status (player state ${player.playbackState})")
    }

    private companion object {
        const val TAG = "SeldeVoLive"
    }
}

package tv.seldevo.nativeplayer.ui.components

import android.net.Uri
import android.os.SystemClock
import androidx.compose.runtime.MutableState
import androidx.lifecycle.Lifecycle
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import tv.seldevo.nativeplayer.data.LiveRecoveryPolicy
import tv.seldevo.nativeplayer.data.LiveStreamTrace

/**
 * Drives one live session until cancelled or until another caller replaces the player's media
 * item; it tears the player down only while its own item is still current.
 */
internal suspend fun runLivePlaybackSession(
    player: ExoPlayer,
    candidates: List<String>,
    url: String,
    lifecycle: Lifecycle,
    autoPlay: Boolean,
    diagnosticChannelKey: String?,
    diagnosticChannelName: String?,
    status: MutableState<String?>
) {
    val sessionScope = coroutineContext
    val sessionId = UUID.randomUUID().toString()
    var sessionAttempt = 0L
    var ownedMediaId: String? = null
    var playerFailed = false
    val eventWindow = Timeline.Window()
    // Flags failures raised for the media item owned by this session
    val listener = object : AnalyticsListener {
        override fun onPlayerError(eventTime: AnalyticsListener.EventTime, error: PlaybackException) {
            // Callbacks can still arrive after the session is cancelled; they are ignored.
            if (!sessionScope.isActive) return
            val eventMediaId = if (eventTime.timeline.isEmpty) {
                player.currentMediaItem?.mediaId
            } else {
                eventTime.timeline.getWindow(eventTime.windowIndex, eventWindow).mediaItem.mediaId
            }
            // While ownedMediaId is null (between items), any error counts as this session's
            // failure.
            if (ownedMediaId == null || ownedMediaId == eventMediaId) playerFailed = true
        }
    }
    player.addAnalyticsListener(listener)
    try {
        suspend fun prepareFresh(source: String): Boolean {
            sessionScope.ensureActive()
            return try {
                ownedMediaId?.let(LiveStreamTrace::ending)
                ownedMediaId = null
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
                // Checked again after stopping, so a cancelled session never loads a new item.
                sessionScope.ensureActive()
                sessionAttempt += 1
                // Each attempt gets a unique id such as "<uuid>:3", so errors from earlier
                // attempts do not match.
                ownedMediaId = "$sessionId:$sessionAttempt"
                val kind = if (Uri.parse(source).path?.endsWith(".m3u8", true) == true) "HLS" else "TS/OTHER"
                LiveStreamTrace.begin(ownedMediaId!!, kind, diagnosticChannelKey, diagnosticChannelName)
                player.setMediaItem(MediaItem.Builder().setUri(source).setMediaId(ownedMediaId!!).build())
                player.prepare()
                player.playWhenReady = autoPlay
                playerFailed = false
                true
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                playerFailed = true
                false
            }
        }

        // With candidates [a, b, c] and url b, the list is [b, c]; an unlisted url becomes a
        // single-entry list.
        val sourceList = if (url in candidates) candidates.dropWhile { it != url } else listOf(url)
        // Resumes from the source the player already holds; a miss (-1) falls back to index 0.
        var sourceIndex = sourceList.indexOf(player.currentMediaItem?.localConfiguration?.uri?.toString()).coerceAtLeast(0)
        var url = sourceList[sourceIndex]
        while (!lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)) {
            delay(250L)
        }
        // One fallback to the next candidate if the first source cannot be prepared
        if (!prepareFresh(url) && sourceIndex < sourceList.lastIndex) {
            sourceIndex += 1
            url = sourceList[sourceIndex]
            prepareFresh(url)
        }
        val recovery = LiveRecoveryPolicy(SystemClock.elapsedRealtime())
        var lastPos = player.currentPosition
        var lastFrames = -1
        var hasBaseline = false
        var noProgressStart = 0L
        while (true) {
            delay(1_000L)
            sessionScope.ensureActive()
            // Another caller replaced the media item, so this session stops without touching the
            // player.
            if (ownedMediaId != null &&
                player.currentMediaItem?.mediaId != ownedMediaId
            ) return
            val now = SystemClock.elapsedRealtime()
            val foreground = lifecycle.currentState.isAtLeast(Lifecycle.State.RESUMED)
            val wanted = foreground && autoPlay &&
                player.playWhenReady && player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
                (player.playbackState != Player.STATE_IDLE || playerFailed || player.playerError != null)
            // A value of -1 means no decoder counters, so progress is judged by position instead.
            val frames = player.videoDecoderCounters?.apply { ensureUpdated() }?.renderedOutputBufferCount ?: -1
            val pos = player.currentPosition
            val videoTele = player.videoFormat != null && frames >= 0
            // The first sample only records a baseline and never counts as progress.
            val progressed = hasBaseline && player.playbackState == Player.STATE_READY &&
                if (videoTele) frames > lastFrames else pos > lastPos
            hasBaseline = true
            lastFrames = frames
            lastPos = pos
            if (progressed && wanted && player.playerError == null) {
                playerFailed = false
                status.value = null
                noProgressStart = 0L
            }
            if (!wanted) { status.value = null; noProgressStart = 0L }
            val hasError = playerFailed || player.playerError != null
            val action = recovery.sample(now, wanted, progressed, hasError)
            if (action > 0) {
                status.value = "Reconnecting..."
                noProgressStart = now
                try {
                    val isHls = Uri.parse(url).path?.endsWith(".m3u8", true) == true
                    // HLS sources move to the next candidate before retrying in place; other
                    // sources always retry the same url.
                    if (isHls && sourceIndex < sourceList.lastIndex) {
                        sourceIndex += 1
                        url = sourceList[sourceIndex]
                        prepareFresh(url)
                    } else when (action) {
                        1 -> if (player.playerError == null && player.playbackState != Player.STATE_IDLE) {
                            if (player.isCurrentMediaItemSeekable) {
                                player.seekTo(player.currentPosition)
                                player.playWhenReady = true
                            } else prepareFresh(url)
                        } else {
                            // Preparing again restarts an idle or failed player on the same item.
                            player.prepare()
                            player.playWhenReady = true
                            playerFailed = false
                        }
                        2 -> if (player.isCurrentMediaItemLive && player.isCurrentMediaItemSeekable) {
                            // Jumps to the live edge rather than resuming a stale position.
                            player.seekToDefaultPosition()
                            player.prepare()
                            player.playWhenReady = true
                            playerFailed = false
                        } else prepareFresh(url)
                        else -> prepareFresh(url)
                    }
                } catch (e: CancellationException) {
                    throw e
                } catch (_: Exception) {
                    playerFailed = true
                }
            }
            // The message appears only after the policy is exhausted and 20 s have passed since
            // the last recovery attempt.
            if (recovery.isExhausted && noProgressStart > 0 && now - noProgressStart >= 20_000L) {
                status.value = "Stream unavailable — change channel to retry"
            }
        }
    } finally {
        player.removeAnalyticsListener(listener)
        // Evaluated before ownedMediaId is cleared, so a player taken over by someone else is left
        // running.
        val owns = ownedMediaId != null && player.currentMediaItem?.mediaId == ownedMediaId
        ownedMediaId?.let(LiveStreamTrace::ending)
        ownedMediaId = null
        if (owns) {
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
        }
    }
}

/*
 * Runs one live playback session on a player the caller already owns. The URLs are tried in order
 * from the selected one, and each is prepared under the caller's media id. A loop then polls once
 * a second: it merges the caller's failure flag with the player's own error, checks whether
 * rendered frames or position advanced, and hands these to LiveRecoveryPolicy to get a recovery
 * action. The session ends on cancellation or when the player's item no longer carries the owned
 * media id. The finally block stops and clears the player only if it still holds this session's
 * item.
 */
package tv.seldevo.nativeplayer.ui.components

import android.net.Uri
import android.os.SystemClock
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import tv.seldevo.nativeplayer.data.LiveRecoveryPolicy

/**
 * Starts live playback on the caller's own player (the same surface): the stream URL candidates
 * are played in order from the selected one under the caller's media id, and the session is
 * driven until cancelled or until another caller replaces the player's media item. The caller's
 * error listener raises the failure read here for errors on that item; status gets the line to
 * show over the video, null for none.
 */
internal suspend fun AppIngressStartCoordinator.playSameSurface(
    player: ExoPlayer,
    mediaId: String?,
    candidates: List<String>,
    selectedUrl: String,
    autoPlay: Boolean,
    onCandidate: (url: String, number: Int, total: Int) -> Unit,
    readFailure: () -> Boolean,
    clearFailure: () -> Unit,
    status: (String?) -> Unit
) {
    // Captured so the nested prepareFresh and the loop check cancellation against this session's
    // job.
    val sessionContext = coroutineContext
    // Null means this session has set no item, so the loop's exit check and the final cleanup are
    // both skipped.
    var ownedMediaId: String? = null
    var playerFailed = false
    try {
        // Candidates before the selected one are never tried: with [a, b, c] and b selected the
        // list is [b, c], and a selected d not in the list gives [d].
        val sourceList = if (selectedUrl in candidates) candidates.dropWhile { it != selectedUrl } else listOf(selectedUrl)
        // If the player already plays a URL from the list, the session starts at that index;
        // otherwise indexOf returns -1, which is raised to 0.
        var sourceIndex = sourceList.indexOf(player.currentMediaItem?.localConfiguration?.uri?.toString()).coerceAtLeast(0)
        var url = sourceList[sourceIndex]

        suspend fun prepareFresh(source: String): Boolean {
            sessionContext.ensureActive()
            return try {
                // Cleared before the reset, so a throw partway through leaves the session owning
                // nothing and the finally block leaves the player alone.
                ownedMediaId = null
                player.playWhenReady = false
                player.stop()
                player.clearMediaItems()
                // Checked again after the reset so that a session cancelled meanwhile never
                // installs a new item.
                sessionContext.ensureActive()
                // Every attempt carries the caller's media id, so its error listener follows
                // each candidate in turn.
                ownedMediaId = mediaId
                // The candidate number is 1-based out of the list size.
                onCandidate(source, sourceIndex + 1, sourceList.size)
                player.setMediaItem(MediaItem.Builder().setUri(source).setMediaId(mediaId.orEmpty()).build())
                player.prepare()
                player.playWhenReady = autoPlay
                playerFailed = false
                clearFailure()
                true
            } catch (e: CancellationException) {
                // Rethrown so the generic catch below cannot swallow cancellation.
                throw e
            } catch (_: Exception) {
                // Marks the failure so the next tick reports an error to the recovery policy.
                playerFailed = true
                false
            }
        }

        // One fallback to the next candidate if the first source cannot be prepared
        if (!prepareFresh(url) && sourceIndex < sourceList.lastIndex) {
            sourceIndex += 1
            url = sourceList[sourceIndex]
            // The result of this second attempt is ignored; the polling loop handles any further
            // failure.
            prepareFresh(url)
        }
        val recovery = LiveRecoveryPolicy(SystemClock.elapsedRealtime())
        var lastPos = player.currentPosition
        // With hasBaseline false, the first tick only records a baseline and never counts as
        // progress.
        var lastFrames = -1
        var hasBaseline = false
        var noProgressStart = 0L
        while (true) {
            delay(1_000L)
            sessionContext.ensureActive()
            // An error the caller's listener saw on this session's item counts from here on.
            if (readFailure()) {
                playerFailed = true
                clearFailure()
            }
            // Another caller has replaced the item; returning lets finally see a different id and
            // skip cleanup.
            if (ownedMediaId != null &&
                player.currentMediaItem?.mediaId != ownedMediaId
            ) return
            val now = SystemClock.elapsedRealtime()
            // An idle player counts as wanting playback only when an error is known, so a player
            // stopped on purpose is not recovered.
            val wanted = autoPlay &&
                player.playWhenReady && player.playbackSuppressionReason == Player.PLAYBACK_SUPPRESSION_REASON_NONE &&
                (player.playbackState != Player.STATE_IDLE || playerFailed || player.playerError != null)
            // Counters are refreshed before reading; -1 means no video decoder counters exist.
            val frames = player.videoDecoderCounters?.apply { ensureUpdated() }?.renderedOutputBufferCount ?: -1
            val pos = player.currentPosition
            val countFrames = player.videoFormat != null && frames >= 0
            // Frames are preferred when a video format exists: 120 to 145 frames is progress, but
            // 145 to 145 is not, even if the position moved.
            val progressed = hasBaseline && player.playbackState == Player.STATE_READY &&
                if (countFrames) frames > lastFrames else pos > lastPos
            hasBaseline = true
            lastFrames = frames
            lastPos = pos
            if (progressed && wanted && player.playerError == null) {
                playerFailed = false
                status(null)
                noProgressStart = 0L
            }
            if (!wanted) { status(null); noProgressStart = 0L }
            val hasError = playerFailed || player.playerError != null
            val action = recovery.sample(now, wanted, progressed, hasError)
            if (action > 0) {
                status("Reconnecting...")
                noProgressStart = now
                try {
                    // For an HLS URL with a later candidate, any action moves forward to that
                    // candidate; the index never wraps back.
                    val isHls = Uri.parse(url).path?.endsWith(".m3u8", true) == true
                    if (isHls && sourceIndex < sourceList.lastIndex) {
                        sourceIndex += 1
                        url = sourceList[sourceIndex]
                        prepareFresh(url)
                    } else when (action) {
                        // Action 1 seeks in place on a healthy seekable item or rebuilds an
                        // unseekable one; an errored or idle player is re-prepared on its existing
                        // item.
                        1 -> if (player.playerError == null && player.playbackState != Player.STATE_IDLE) {
                            if (player.isCurrentMediaItemSeekable) {
                                player.seekTo(player.currentPosition)
                                player.playWhenReady = true
                            } else prepareFresh(url)
                        } else {
                            player.prepare()
                            player.playWhenReady = true
                            playerFailed = false
                        }
                        // Action 2 jumps a seekable live item to its default position; anything
                        // else is rebuilt from the URL.
                        2 -> if (player.isCurrentMediaItemLive && player.isCurrentMediaItemSeekable) {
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
            // noProgressStart is 0 until a recovery action sets it, and progress or unwanted
            // playback resets it, so the message needs 20 s since the last action without
            // progress.
            if (recovery.isExhausted && noProgressStart > 0 && now - noProgressStart >= 20_000L) {
                status("Stream unavailable — change channel to retry")
            }
        }
    } finally {
        // Compares ids, so a player another caller has taken over is never stopped.
        val owns = ownedMediaId != null && player.currentMediaItem?.mediaId == ownedMediaId
        ownedMediaId = null
        if (owns) {
            player.playWhenReady = false
            player.stop()
            player.clearMediaItems()
        }
    }
}

/**
 * Receiver for playSameSurface; it declares no members and holds no state.
 */
internal object AppIngressStartCoordinator

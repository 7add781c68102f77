/*
 * Runs a live playback attempt on a shared ExoPlayer while the host lifecycle is at least STARTED,
 * and exposes its status text to Compose. Each run resets the player and attaches diagnostics and
 * an error listener. It then hands control to AppIngressStartCoordinator.playSameSurface, which
 * reads and clears a local failure flag and sets the status through callbacks. When the run is
 * cancelled, a finally block tears it down.
 */
package tv.seldevo.nativeplayer.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.repeatOnLifecycle
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Timeline
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.analytics.AnalyticsListener
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

@Composable
internal fun rememberLivePlaybackSessionStatus(
    player: ExoPlayer,
    url: String?,
    candidates: List<String>,
    autoPlay: Boolean,
    diagnosticChannelKey: String,
    diagnosticChannelName: String
): String? {
    val lifecycleOwner = androidx.lifecycle.compose.LocalLifecycleOwner.current
    val lifecycle = lifecycleOwner.lifecycle
    // Remembered per player and url, so switching either one starts the status again from null.
    var status by remember(player, url) { mutableStateOf<String?>(null) }
    // candidates and the diagnostic key and name are not keys, so changing only them keeps the
    // values captured when this run launched.
    LaunchedEffect(player, url, autoPlay, lifecycle) {
        // A null or blank url starts nothing, and the status stays null.
        if (url.isNullOrBlank()) {
            return@LaunchedEffect
        }
        // Restart only when the surface is visible.
        lifecycle.repeatOnLifecycle(Lifecycle.State.STARTED) {
            // Captured so that the error listener, which the player calls outside this coroutine,
            // can ignore errors once this run has been cancelled.
            val sessionContext = currentCoroutineContext()
            var ownedMediaId: String? = liveMediaId(
                key = diagnosticChannelKey,
                candidates = candidates,
                selectedUrl = url
            )
            // Written by the error listener, and read and reset by playSameSurface through the
            // callbacks below.
            var failure = false
            status = "STARTING"
            val diagnostics = LivePlaybackDiagnostics(
                player = player,
                mediaId = ownedMediaId,
                channelKey = diagnosticChannelKey,
                channelName = diagnosticChannelName
            )
            // Drops any items and video track overrides left by an earlier run and re-enables
            // video, so this run starts from an empty playlist with video allowed.
            player.clearMediaItems()
            player.trackSelectionParameters = player.trackSelectionParameters
                .buildUpon()
                .clearOverridesOfType(C.TRACK_TYPE_VIDEO)
                .setTrackTypeDisabled(C.TRACK_TYPE_VIDEO, false)
                .build()
            diagnostics.setPhase(LivePlaybackPhase.Selected, url, candidates.size)
            player.addListener(diagnostics.listener)
            player.addAnalyticsListener(diagnostics)
            val eventWindow = Timeline.Window()
            // Flags a failure only for errors on this session's own media item.
            val errorListener = object : AnalyticsListener {
                override fun onPlayerError(
                    eventTime: AnalyticsListener.EventTime,
                    error: PlaybackException
                ) {
                    if (!sessionContext.isActive || ownedMediaId == null) return
                    val eventTimeline = eventTime.timeline
                    // An index outside the event's timeline is ignored rather than read, as
                    // happens with an empty timeline.
                    if (eventTime.windowIndex !in 0 until eventTimeline.windowCount) return
                    val failedId = eventTimeline.getWindow(
                        eventTime.windowIndex,
                        eventWindow
                    ).mediaItem.mediaId
                    // Both must match, so an error from an item this run is no longer playing does
                    // not mark the run as failed.
                    if (failedId == ownedMediaId && player.currentMediaItem?.mediaId == ownedMediaId) {
                        failure = true
                    }
                }
            }
            player.addAnalyticsListener(errorListener)
            player.volume = 1f
            player.playbackParameters = PlaybackParameters.DEFAULT
            player.playWhenReady = autoPlay
            try {
                AppIngressStartCoordinator.playSameSurface(
                    player = player,
                    mediaId = ownedMediaId,
                    candidates = candidates,
                    selectedUrl = url,
                    autoPlay = autoPlay,
                    onCandidate = { candidateUrl, number, total ->
                        diagnostics.setPhase(
                            LivePlaybackPhase.Verifying,
                            candidateUrl,
                            number,
                            total,
                            "STARTING"
                        )
                    },
                    readFailure = { failure },
                    clearFailure = { failure = false },
                    status = { text -> status = text }
                )
            } finally {
                // Runs on normal return, on an exception and when the lifecycle drops below
                // STARTED. Listeners come off in reverse order of adding, then the player is
                // stopped, emptied and muted.
                diagnostics.setPhase(LivePlaybackPhase.Stopping)
                player.removeAnalyticsListener(errorListener)
                player.removeAnalyticsListener(diagnostics)
                player.removeListener(diagnostics.listener)
                player.stop()
                player.clearMediaItems()
                player.volume = 0f
                status = null
                diagnostics.setPhase(LivePlaybackPhase.Stopped)
            }
        }
    }
    // Null before a run starts and after teardown, and "STARTING" while setting up. Otherwise it
    // holds the last text that playSameSurface reported.
    return status
}

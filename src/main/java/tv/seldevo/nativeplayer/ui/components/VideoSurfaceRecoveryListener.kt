/*
 * Counts playback errors on players that are not managed live, and bumps recoverySignal for each
 * error it counts. When managedLive is true, both callbacks do nothing.
 */
package tv.seldevo.nativeplayer.ui.components

import androidx.compose.runtime.MutableState
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

internal class VideoSurfaceRecoveryListener(
    private val managedLive: Boolean,
    private val recoveryCount: MutableState<Int>,
    private val recoverySignal: MutableState<Int>
) : Player.Listener {
    override fun onPlayerError(error: PlaybackException) {
        // Example: with count 0, two errors raise it to 2, and a third is ignored until
        // STATE_READY resets the count to 0.
        if (!managedLive && recoveryCount.value < 2) {
            recoveryCount.value += 1
            recoverySignal.value += 1
        }
    }

    override fun onPlaybackStateChanged(playbackState: Int) {
        if (!managedLive && playbackState == Player.STATE_READY) recoveryCount.value = 0
    }
}

/*
 * Detaches a VideoSurfaceRecoveryListener from the player when the owning Compose disposable
 * effect is disposed, so the listener stops receiving player events.
 */
package tv.seldevo.nativeplayer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class RemovePlayerListenerOnDispose(
    private val player: ExoPlayer,
    private val listener: VideoSurfaceRecoveryListener
) : DisposableEffectResult {
    override fun dispose() {
        player.removeListener(listener)
    }
}

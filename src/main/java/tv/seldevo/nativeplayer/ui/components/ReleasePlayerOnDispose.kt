/*
 * Releases the player unconditionally when the Compose disposable effect that returned this object
 * is disposed.
 */
package tv.seldevo.nativeplayer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ReleasePlayerOnDispose(
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        player.release()
    }
}

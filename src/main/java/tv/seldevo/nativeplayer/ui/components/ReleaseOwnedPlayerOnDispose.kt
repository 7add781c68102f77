/*
 * Releases the player when its Compose disposable effect ends, but only if ownsPlayer is true,
 * leaving a player it doesn't own untouched.
 */
package tv.seldevo.nativeplayer.ui.components

import androidx.compose.runtime.DisposableEffectResult
import androidx.media3.exoplayer.ExoPlayer

internal class ReleaseOwnedPlayerOnDispose(
    private val ownsPlayer: Boolean,
    private val player: ExoPlayer
) : DisposableEffectResult {
    override fun dispose() {
        if (ownsPlayer) player.release()
    }
}

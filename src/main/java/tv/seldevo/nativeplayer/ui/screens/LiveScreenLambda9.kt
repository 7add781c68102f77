package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.MediaEntry

// Holds the captured values of a composable lambda in LiveScreen and forwards them on invocation.
class LiveScreenLambda9(val scope: BoxScope,
    val settings: AppSettings,
    val isVisible: Boolean,
    val title: String,
    val onPlay: (MediaEntry) -> Unit,
    val entry: MediaEntry,
    val onSelect: (MediaEntry) -> Unit,
    val isPlaying: Boolean,
    val onFocus: (MediaEntry) -> Unit,
    val onDismiss: () -> Unit,
    val onLongPress: (MediaEntry) -> Unit,
    val onAction1: (() -> Unit)?,
    val onAction2: (() -> Unit)?,
    val onAction3: (() -> Unit)?,
    val isMuted: Boolean,
    val index: Int,
    val count: Int,
    val total: Int) : Function2<Composer, Int, Unit> {
    /**
     * onAction1 to onAction3 may be null and are passed on unchanged. The four (MediaEntry) ->
     * Unit callbacks share a type, so a swap compiles silently.
     */
    override fun invoke (p0: Composer, p1: Int) = liveScreenLambda9(scope, settings, isVisible, title, onPlay, entry, onSelect, isPlaying, onFocus, onDismiss, onLongPress, onAction1, onAction2, onAction3, isMuted, index, count, total, p0, p1)
}

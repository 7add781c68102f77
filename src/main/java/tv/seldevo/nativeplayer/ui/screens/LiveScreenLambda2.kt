package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.runtime.Composer
import tv.seldevo.nativeplayer.model.EpgProgram
import tv.seldevo.nativeplayer.model.MediaEntry

// Holds the captured values of a composable lambda in LiveScreen and forwards them on invocation.
class LiveScreenLambda2(val entry: MediaEntry,
    val program: EpgProgram,
    val isLive: Boolean,
    val progress: Float,
    val onSeek: (EpgProgram) -> Unit,
    val isFocused: Boolean,
    val isSelected: Boolean,
    val onPlay: () -> Unit,
    val onLongPress: () -> Unit,
    val showProgress: Boolean,
    val isCurrent: Boolean,
    val startMillis: Long,
    val endMillis: Long,
    val index: Int,
    val count: Int) : Function2<Composer, Int, Unit> {
    /**
     * The Booleans, Longs and Ints repeat types, so an argument swap still compiles. Keep this
     * order identical to liveScreenLambda2's parameters, with Composer and flag int last.
     */
    override fun invoke (p0: Composer, p1: Int) = liveScreenLambda2(entry, program, isLive, progress, onSeek, isFocused, isSelected, onPlay, onLongPress, showProgress, isCurrent, startMillis, endMillis, index, count, p0, p1)
}

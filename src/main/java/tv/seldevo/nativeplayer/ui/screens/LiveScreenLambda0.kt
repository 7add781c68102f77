package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.runtime.Composer
import tv.seldevo.nativeplayer.model.AppSettings
import tv.seldevo.nativeplayer.model.MediaEntry

// Holds the captured values of a composable lambda in LiveScreen and forwards them on invocation.
class LiveScreenLambda0(val entry: MediaEntry,
    val channels: List<MediaEntry>,
    val isSelected: Boolean,
    val hasEpg: Boolean,
    val timeMillis: Long,
    val width: Float,
    val height: Float,
    val settings: AppSettings,
    val index: Int,
    val isEditing: Boolean,
    val onClick: () -> Unit,
    val count: Int,
    val total: Int) : Function2<Composer, Int, Unit> {
    /**
     * Arguments go in declaration order, with the Composer and its flag int last. Several captured
     * values share types, so a swapped argument would still compile.
     */
    override fun invoke (p0: Composer, p1: Int) = liveScreenLambda0(entry, channels, isSelected, hasEpg, timeMillis, width, height, settings, index, isEditing, onClick, count, total, p0, p1)
}

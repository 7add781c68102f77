package tv.seldevo.nativeplayer.ui.screens

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.Composer

// Holds the captured values of a composable lambda in LiveScreen and forwards them on invocation.
class LiveScreenLambda29(val scope: BoxScope,
    val items: List<String>,
    val title: String,
    val spacing: Float,
    val onItemClick: (String) -> Unit,
    val onAction1: () -> Unit,
    val onAction2: () -> Unit,
    val onAction3: () -> Unit,
    val index: Int) : Function2<Composer, Int, Unit> {
    /**
     * onAction1 to onAction3 share the type () -> Unit, so swapping them compiles but rewires
     * which action fires.
     */
    override fun invoke (p0: Composer, p1: Int) = liveScreenLambda29(scope, items, title, spacing, onItemClick, onAction1, onAction2, onAction3, index, p0, p1)
}

/*
 * Zero-argument callback bound to one channel entry, which it hands to onUnhideLiveChannel when
 * invoked.
 */
package tv.seldevo.nativeplayer.ui.screens

import tv.seldevo.nativeplayer.model.MediaEntry

internal class UnhideLiveChannel(
    private val onUnhideLiveChannel: (MediaEntry) -> Unit,
    private val channel: MediaEntry,
) : () -> Unit {
    override fun invoke() {
        onUnhideLiveChannel(channel)
    }
}

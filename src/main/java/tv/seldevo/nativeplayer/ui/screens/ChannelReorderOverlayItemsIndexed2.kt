package tv.seldevo.nativeplayer.ui.screens

import kotlin.jvm.internal.Lambda

// Content type for the reorder list: every item has none.
class ChannelReorderOverlayItemsIndexed2(private val items: List<Any?>) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke (index: Int): Any? {
        // The read still throws for an out-of-range index.
        items[index]
        // Null gives every row the same content type.
        return null
    }
}

package tv.seldevo.nativeplayer.ui.screens

import kotlin.jvm.internal.Lambda

// Item key for the reorder list: applies the key function to an index and the item at it.
class ChannelReorderOverlayItemsIndexed1(private val key: (index: Int, item: Any?) -> Any,
    private val items: List<Any?>
) : Lambda<Any>(1), Function1<Int, Any> {
    /**
     * An index outside items throws, and the key must not be null.
     */
    override fun invoke (index: Int) = key(index, items[index])
}

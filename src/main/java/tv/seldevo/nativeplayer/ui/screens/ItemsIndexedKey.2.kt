package tv.seldevo.nativeplayer.ui.screens

/**
 * Turns an index into key(index, item). The index must lie within items.
 */
class ItemsIndexedKey(
    private val key: (Int, Any?) -> Any,
    private val items: List<Any?>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        return key(index, items[index])
    }
}
